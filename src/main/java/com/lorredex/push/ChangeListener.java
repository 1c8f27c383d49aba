package com.lorredex.push;

import android.content.Context;
import android.content.Intent;

/**
 * Callback for observed changes, delivered with the triggering intent.
 */
public interface ChangeListener {
  /**
   * Receives the context along with the intent that reported the change.
   */
  void onChange(Context context, Intent intent);
}
