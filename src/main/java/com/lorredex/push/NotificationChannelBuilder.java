/*
 * Builds and registers an Android notification channel. Callers set the context, channel id and
 * name, and optionally a sound, light color and importance through fluent setters, then call
 * build(). build() reads those fields, creates the channel, applies sound and lights, and hands
 * the channel to NotificationManager. Importance defaults to high and light color to white, which
 * build() treats as "no custom light". A name must be set before build(), because build()
 * capitalizes its first character.
 */
package com.lorredex.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.O)
public final class NotificationChannelBuilder {

  private Context context;
  private String channelId;
  private String channelName;

  private String sound;
  private int lightColor = Color.WHITE;
  private int importance = NotificationManager.IMPORTANCE_HIGH;

  public final Context getContext() {
    return this.context;
  }

  public final NotificationChannelBuilder setContext(Context context) {
    this.context = context;
    return this;
  }


  public final String getChannelId() {
    return this.channelId;
  }

  public final NotificationChannelBuilder setChannelId(String channelId) {
    this.channelId = channelId;
    return this;
  }

  public final String getSound() {
    return this.sound;
  }

  public final NotificationChannelBuilder setSound(String sound) {
    this.sound = sound;
    return this;
  }

  public final int getLightColor() {
    return this.lightColor;
  }

  public final NotificationChannelBuilder setLightColor(int color) {
    this.lightColor = color;
    return this;
  }


  public final int getImportance() {
    return importance;
  }

  public final NotificationChannelBuilder setImportance(int importance) {
    this.importance = importance;
    return this;
  }


  public final String getChannelName() {
    return channelName;
  }

  public final NotificationChannelBuilder setChannelName(String channelName) {
    this.channelName = channelName;
    return this;
  }

  /**
   * Kept private so public construction always goes through the constructor that takes a channel
   * id and a context.
   */
  private NotificationChannelBuilder() {
  }

  public NotificationChannelBuilder(String channelId, Context context) {
    this.context = context;
    setChannelId(channelId);
  }

  @Nullable
  public final NotificationChannel build() {

    NotificationChannel notificationChannel = null;
    final String channelId = this.getChannelId();
    final String channelName = this.getChannelName();
    final int importance = this.getImportance();
    final String sound = this.getSound();
    final int lightColor = this.getLightColor();

    NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Capitalizes only the first character, e.g. "promo news" becomes "Promo news"; a null or
      // empty name throws here because substring(0, 1) needs at least one character.
      notificationChannel = new NotificationChannel(channelId, channelName.substring(0, 1).toUpperCase() + channelName.substring(1), importance);

      // Starts from the device's default notification sound, which stays in use unless a matching
      // raw resource replaces it below.
      Uri path = RingtoneManager.getActualDefaultRingtoneUri(this.getContext(), RingtoneManager.TYPE_NOTIFICATION);

      AudioAttributes audioAttributes = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
      }

      if (sound != null && ResourceUtils.isResourceFileExists(sound, "raw", this.getContext())) {
        path = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + this.getContext().getPackageName() + "/raw/" + sound);
      }

      if (audioAttributes != null) {
        // The literal strings "null" or "nil" make the channel silent, so a caller can ask for no
        // sound through a string value.
        if (sound != null && (sound.contentEquals("null") || sound.contentEquals("nil"))) {
          notificationChannel.setSound(null, null);
        } else {
          notificationChannel.setSound(path, audioAttributes);
        }
      }

      // White counts as unset, so lights are enabled only for another color; white itself can
      // never be chosen as the light color.
      if (lightColor != Color.WHITE) {
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(lightColor);
      }
      if (notificationManager != null) {
        // Android keeps the sound and lights of a channel that already exists under the same id,
        // so changing those needs a new channel id; without a NotificationManager the channel is
        // returned but not registered.
        notificationManager.createNotificationChannel(notificationChannel);
      }
    } else {
      Logger.d("AdpPushLibrary", "Couldn't create notification channel, because is require api level 26");
    }
    // Null only from the branch for API levels below 26; otherwise this is the built channel,
    // whether or not it was registered.
    return notificationChannel;
  }
}
