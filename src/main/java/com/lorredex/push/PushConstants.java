/*
 * Holds shared keys and settings for the push package. serverHost is assigned in a static
 * initializer when the class loads; being non-final and package-private, it can be reassigned by
 * other code in the package.
 */
package com.lorredex.push;

public final class PushConstants {

  static{
    serverHost = "push.service.example";
  }

  static String serverHost;
  public static final String DEFAULT_CHANNEL = "default";
  public static final String PUBLIC_CHANNEL = "public/default";
  public final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

  /**
   * Intent extra keys for notification actions; their string values, not the field names, are what
   * appear in intents.
   */
  public static final String ACTION_ID = "CHABOK_ACTION_ID";
  public static final String ACTION_URL = "CHABOK_ACTION_URL";
  public static final String ACTION_TITLE = "CHABOK_ACTION_TITLE";
  public static final String CHABOK_ACTION_BUTTON = "CHABOK_ACTION_BUTTON";
  public static final String CHABOK_DISMISS_NOTIFICATION = "CHABOK_DISMISS_NOTIFICATION";
  public static final String CLICK_URL = "clickUrl";

  public static final String CHK_HAS_DATA = "CHK_HAS_DATA";
  public static final String CHK_INFLUENCE = "CHK_INFLUENCE";
  public static final String CHK_USER_INFO = "CHK_USER_INFO";
  public static final String CHK_EVENT_PAYLOADS = "CHK_EVENT_PAYLOADS";
}
