/*
 * Builds a Notification with whichever API the running platform offers. Honeycomb and later use
 * Notification.Builder, finishing with build() from Jelly Bean or getNotification() before it.
 * Older versions use the constructor plus setLatestEventInfo. The builder path leaves a zero icon,
 * null large icon or empty text unset, while the old path passes them through unchanged.
 */
package com.torvivio.lib.common.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

public class NotificationUtils {
	
	public static Notification buildNotification(Context context, int smallIcon, Bitmap largeIcon, 
			String tickerText, String contentTitle, String contentText, PendingIntent contentIntent) {
		Notification notification = null;
		// The choice depends only on the runtime SDK level, so the newer-API methods are never
		// reached on older platforms.
		if (SdkUtils.isHoneyCombSupported()) {
			notification = buildNewNotification(context, smallIcon, largeIcon, 
					tickerText, contentTitle, contentText, contentIntent);
		} else {
			notification = buildOldNotification(context, smallIcon, largeIcon, 
					tickerText, contentTitle, contentText, contentIntent);
		}
		return notification;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Notification buildNewNotification(Context context, int smallIcon, Bitmap largeIcon, 
			String tickerText, String contentTitle, String contentText, PendingIntent contentIntent) {
		Notification.Builder builder = new Notification.Builder(context);
		if (smallIcon != 0) {
			builder.setSmallIcon(smallIcon);
		}

		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}

		if (!TextUtils.isEmpty(tickerText)) {
			builder.setTicker(tickerText);
		}

		if (!TextUtils.isEmpty(contentTitle)) {
			builder.setContentTitle(contentTitle);
		}

		if (!TextUtils.isEmpty(contentText)) {
			builder.setContentText(contentText);
		}

		// The content intent is set even when null, leaving the notification with no tap action.
		builder.setContentIntent(contentIntent);
		
		// build() is the Jelly Bean name for the call that getNotification() performs on earlier
		// versions.
		if (SdkUtils.isJellyBeanSupported()) {
			return buildJellyBean(builder);
		} else {
			return buildHoneyComb(builder);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static Notification buildJellyBean(Notification.Builder builder) {
		return builder.build();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Notification buildHoneyComb(Notification.Builder builder) {
		return builder.getNotification();
	}

	public static Notification buildOldNotification(Context context, int smallIcon, Bitmap largeIcon, 
			String tickerText, String contentTitle, String contentText, PendingIntent contentIntent) {
		// The notification is stamped with the current wall-clock time.
		Notification notification = new Notification(smallIcon, tickerText, System.currentTimeMillis());
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		return notification;
	}
}
