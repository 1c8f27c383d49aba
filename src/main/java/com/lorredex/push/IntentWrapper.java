/*
 * Holds an optional Intent for passing around, and offers a static check of whether text reads
 * left to right.
 */
package com.lorredex.push;

import android.content.Intent;

import java.text.Bidi;

public class IntentWrapper {

  private Intent intent;

  public IntentWrapper(Intent intent) {
    this.intent = intent;
  }

  public final Intent getIntent() {
    return this.intent;
  }

  public IntentWrapper() {
  }

  public static boolean isLTR(String message) {
    if (message == null)
      return true;
    // Null counts as left to right; otherwise the result is true only when the whole text is
    // left-to-right, so text containing any right-to-left run returns false.
    return new Bidi(message, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).isLeftToRight();
  }
}
