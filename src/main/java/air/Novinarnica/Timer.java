/*
 * Logs elapsed wall-clock milliseconds through one lazily created shared instance. start and close
 * time a single span per name. startLoop and endLoop add many spans under one name into a running
 * total that printLoops logs for every name.
 */
package air.Novinarnica;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Timer {
	private final HashMap<String, TimerSub> mStack = new HashMap<>();
	private final HashMap<String, TimerSub> mLoops = new HashMap<>();
	private static Timer mInstance;
	private static final String LOG_TAG = "TIMER";

	private static Timer getInstance() {
		if(null == Timer.mInstance) {
			Timer.mInstance = new Timer();
		}
		return Timer.mInstance;
	}

	public static void start(String name) {
		// Starting a name that is already running replaces it, so the earlier start time is lost.
		Timer.getInstance().mStack.put(name, Timer.getInstance().new TimerSub(name));
	}

	public static void close(String name) {
		Timer timer = Timer.getInstance();
		TimerSub found = timer.mStack.get(name);
		if(null != found) {
			found.print();
			timer.mStack.remove(name);
		} else {
			Log.w(Timer.LOG_TAG, "Timer `"+name+"` not found");
		}
	}

	public static void startLoop(String name) {
		Timer timer = Timer.getInstance();
		TimerSub found = timer.mLoops.get(name);
		// A loop entry is created once and kept, so its total grows across calls; startLoop only
		// moves the start time.
		if(null == found) {
			found = timer.new TimerSub(name);
			timer.mLoops.put(name, found);
		}
		found.reset();
	}

	public static void endLoop(String name) {
		Timer timer = Timer.getInstance();
		TimerSub found = timer.mLoops.get(name);
		if(null != found) {
			found.increment();
		} else {
			Log.w(Timer.LOG_TAG, "Timer `"+name+"` not found");
		}
	}

	public static void printLoops() {
		Timer timer = Timer.getInstance();
		for(Map.Entry<String, TimerSub> each : timer.mLoops.entrySet()) {
			Log.i(Timer.LOG_TAG, " - "+each.getKey()+": "+each.getValue().mTotal);
		}
	}

	private class TimerSub {
		private final String mCode;
		private long mStartTime;
		private long mTotal = 0;
		public TimerSub(String code) {
			this.mCode = code;
			this.mStartTime = System.currentTimeMillis();
		}

		public void reset() {
			this.mStartTime = System.currentTimeMillis();
		}
		public long increment() {
			// Adds the time since the last reset to the total. For example, a reset at 1000 and a
			// call at 1250 adds 250.
			return this.mTotal += System.currentTimeMillis() - this.mStartTime;
		}

		public void print() {
			// For a start/close entry the total begins at 0, so this logs the milliseconds since
			// start.
			Log.i(Timer.LOG_TAG, this.mCode+": "+this.increment());
		}
	}
}
