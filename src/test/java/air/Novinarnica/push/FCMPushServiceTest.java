/*
 * Feeds push intents to the app the way Play services hands them over. deliver sends the wrapped
 * RECEIVE broadcast, waits for the service the receiver starts, then creates and runs
 * FCMPushService with that intent and idles the main looper while it works. The test first sends a
 * new-token intent and checks the debug log line. It then makes the process look cached and sends
 * a notification message, expecting the base handling to post it. LogCat's debug level is static,
 * so it is put back in finally.
 */
package air.Novinarnica.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.dalmeria.studio.LogCat;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** J37: pushes reach FCMPushService the way Google Play services hands them over. */
@RunWith(RobolectricTestRunner.class)
public class FCMPushServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Play services' broadcast to the manifest's receiver, which starts the service the manifest declares for it. */
	private void deliver(Intent push) throws Exception
	{
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("wrapped_intent", push));
		// Runs the broadcast's receiver so it can start the service.
		ShadowLooper.idleMainLooper();
		Intent started = null;
		// Polls up to 100 times at 20 ms, about two seconds, for the service start.
		for (int i = 0; i < 100 && (started = shadowOf(app).getNextStartedService()) == null; i++)
			Thread.sleep(20);
		Robolectric.buildService(FCMPushService.class, started).create().startCommand(0, 1);
		// Another 50 rounds of 20 ms, about one second, let the handling finish and reach the main
		// thread.
		for (int i = 0; i < 50; i++)
		{
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void tokenLogsAndMessageGoesToTheBaseHandling() throws Exception
	{
		int level = LogCat.mDebugLevel;
		// The token log line is written at debug level, so the level is raised for the first
		// delivery only.
		LogCat.mDebugLevel = LogCat.LEVEL_DEBUG;
		try
		{
			deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"));
			assertTrue(ShadowLog.getLogsForTag("LogCat").stream().anyMatch(item -> item.type == Log.DEBUG && item.msg.equals("Push notification new token received")));
		}
		finally
		{
			LogCat.mDebugLevel = level;
		}

		// with the app in the background, the base shows a notification message itself
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		// IMPORTANCE_CACHED puts the app in the background, where the notification is shown by the
		// base handling.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234").putExtra("google.message_id", "m1")
				.putExtra("gcm.n.e", "1").putExtra("gcm.notification.title", "Novo izdanje").putExtra("gcm.notification.body", "Stiglo je novo izdanje."));

		// The first posted notification must carry the message's title extra.
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Novo izdanje", shown.extras.getString(Notification.EXTRA_TITLE));
	}
}
