/*
 * Tests RemoteAsyncTask's outcome callbacks with Probe, a task whose work returns a fixed string
 * and can be held on a latch. A task started online delivers its result once the main looper is
 * idled. One started offline reports no network at once without running onPreExecute. One whose
 * work never ends reports timeout once the main looper has run past the limit passed to execute.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import air.Novinarnica.AppDriver;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RemoteAsyncTaskTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	/** Notes the callback the task ends in; its work waits for the latch, when one is given. */
	private static class Probe extends RemoteAsyncTask<String> {
		/**
		 * Null means the work returns at once.
		 */
		private final CountDownLatch mLatch;
		boolean preExecuted = false;
		/**
		 * Stays null until one of the callbacks ends the task.
		 */
		String outcome;

		Probe(CountDownLatch latch) {
			mLatch = latch;
		}

		@Override
		protected void onPreExecute() {
			preExecuted = true;
		}

		@Override
		protected String doInBackground() throws Exception {
			if (mLatch != null)
				mLatch.await();
			return "catalogue";
		}

		@Override
		protected void onSuccess(String result) {
			outcome = "success " + result;
		}

		@Override
		protected void onError_NoNetwork() {
			outcome = "no network";
		}

		@Override
		protected void onError_NetworkTimeout() {
			outcome = "timeout";
		}

		@Override
		protected void onError_Other(Exception e) {
			outcome = "other " + e;
		}

		@Override
		protected void onCancelled() {
			outcome = "cancelled";
		}
	}

	@Test
	public void deliversTheResultOnTheMainThread() throws Exception {
		Probe task = new Probe(null);
		task.execute(mContext, 10);

		// Polls up to 500 times at 10 ms, five seconds, idling the main looper each round since
		// the result is delivered there.
		for (int i = 0; i < 500 && task.outcome == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals("success catalogue", task.outcome);
	}

	@Test
	public void reportsNoNetworkOfflineWithoutStarting() {
		AppDriver.network(false);

		Probe task = new Probe(null);
		task.execute(mContext, 10);

		// The outcome is set during execute itself, before any looper is idled.
		assertEquals("no network", task.outcome);
		assertFalse(task.preExecuted);
	}

	@Test
	public void reportsTimeoutOnceTheWorkOutlastsIt() {
		// Never counted down, so the work blocks for the whole test.
		CountDownLatch never = new CountDownLatch(1);
		Probe task = new Probe(never);
		task.execute(mContext, 2);

		// With the limit of 2 passed to execute, one second of main looper time is not enough for
		// the timeout.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(task.outcome);

		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The second second reaches the limit and ends the task with timeout.
		assertEquals("timeout", task.outcome);
	}
}
