/*
 * Holds the content of one status-bar notification and posts it through NotificationManager, using
 * its id both as the notification id and as the PendingIntent request code. Setters change fields
 * in place and take effect only on a later dispatch; setTriggeredActivity must also come before
 * dispatch for a click target to be attached. dispatch builds the same notification either way and
 * adds a BigTextStyle of the message when expanding is wanted and the platform is Jelly Bean or
 * newer.
 */
package com.dalmeria.studio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class DalmeriaNotification {
	private String mFlash;
	private String mTitle;
	private String mMessage;
	private String mInfo;
	/**
	 * Resource ids; zero for mLargeIcon means none, and dispatch then skips decoding it.
	 */
	private int mIcon, mLargeIcon;
	/**
	 * Dispatching again with the same id replaces the notification already shown under it.
	 */
	private final int mId;
	/**
	 * Defaults to the system notification sound.
	 */
	private Uri mSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	private boolean mAutoCancel = true;
	private PendingIntent mOnClickIntent = null;

	public DalmeriaNotification(int id, int icon, String flash, String title,
			String message) {
		super();

		this.mIcon = icon;
		this.mFlash = flash;
		this.mTitle = title;
		this.mMessage = message;
		this.mId = id;
	}

	public void setAutoCancel(boolean setting) {
		this.mAutoCancel = setting;
	}

	public void setSound(Uri newValue) {
		this.mSound = newValue;
	}

	public void setIcon(int newValue) {
		this.mIcon = newValue;
	}

	public void setLargeIcon(int newValue) {
		this.mLargeIcon = newValue;
	}

	public void setFlash(String newValue) {
		this.mFlash = newValue;
	}

	public void setTitle(String newValue) {
		this.mTitle = newValue;
	}

	public void setInfo(String newValue) {
		this.mInfo = newValue;
	}

	public void setMessage(String newValue) {
		this.mMessage = newValue;
	}

	/**
	 * Defines an activity to be triggered when the user clicks the notification
	 * 
	 * @param context
	 * @param activity
	 * @param data
	 */
	public void setTriggeredActivity(Context context,
			Class<? extends DalmeriaActivity> activity, Object... data) {
		// No action is set; the extras come from data through DalmeriaActivity.actionIntent.
		Intent intent = DalmeriaActivity.actionIntent(context, activity, null,
				data);
		// FLAG_UPDATE_CURRENT with the id as request code keeps one PendingIntent per notification
		// id and replaces its extras on every call.
		mOnClickIntent = PendingIntent.getActivity(context, mId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

	}

	@SuppressWarnings("deprecation")
	public NotificationCompat.Builder dispatch(Context context,
			boolean supportExpanding) {
		NotificationCompat.Builder builder = null;

		// Expansion is skipped before Jelly Bean even when supportExpanding is true.
		if (!supportExpanding || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// Older version
			builder = new NotificationCompat.Builder(context)
					.setAutoCancel(mAutoCancel).setSmallIcon(this.mIcon);

			if (this.mLargeIcon != 0)
				builder.setLargeIcon(BitmapFactory.decodeResource(
						context.getResources(), this.mLargeIcon));

			builder.setContentTitle(this.mTitle).setContentText(this.mMessage)
					.setContentInfo(this.mInfo);
			// Ticker and sound are written both to the builder and to its deprecated Notification
			// object, which is why the deprecation warning is suppressed.
			builder.getNotification().tickerText = this.mFlash;
			builder.setTicker(this.mFlash);

			builder.getNotification().sound = this.mSound;
			builder.setSound(this.mSound);

			if (this.mOnClickIntent != null)
				builder.setContentIntent(mOnClickIntent);

			builder.build();
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(this.mId, builder.build());
		} else {

			// Expandable notifications supported!
			builder = new NotificationCompat.Builder(context)
					.setAutoCancel(mAutoCancel).setSmallIcon(this.mIcon);

			if (this.mLargeIcon != 0)
				builder.setLargeIcon(BitmapFactory.decodeResource(
						context.getResources(), this.mLargeIcon));
			builder.setContentTitle(this.mTitle).setContentText(this.mMessage)
					.setContentInfo(this.mInfo);
			builder.getNotification().tickerText = this.mFlash;
			builder.setTicker(this.mFlash);
			builder.getNotification().sound = this.mSound;
			builder.setSound(this.mSound);

			if (this.mOnClickIntent != null)
				builder.setContentIntent(mOnClickIntent);

			// Constructing the style with the builder attaches it, so the build passed to notify
			// carries the expanded text.
			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(
					builder).bigText(mMessage);
			bigStyle.build();

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(this.mId, builder.build());
		}

		// The returned builder has already been posted.
		return builder;
	}
}
