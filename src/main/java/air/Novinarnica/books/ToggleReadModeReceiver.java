/*
 * An in-app broadcast signals that the reading mode has changed. broadcast() sends an Intent with
 * a fixed action string, and register() listens for it on the given context.
 */
package air.Novinarnica.books;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ToggleReadModeReceiver extends BroadcastReceiver{

	private static final String FILTER = "ToggleReadModeReceiver:FILTER";
	
	public static void broadcast(Context context){
		context.sendBroadcast(new Intent(FILTER));
	}
	
	/**
	 * The receiver is returned so the caller can unregister it later from the same context.
	 */
	public static ToggleReadModeReceiver register(final Context context, final OnReceivedListener listener){
		ToggleReadModeReceiver receiver = new ToggleReadModeReceiver() {
			
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				try{	
					// Night mode is read when the broadcast arrives, not carried in the Intent;
					// any exception the listener throws is printed and swallowed.
					listener.onReadingModeChange(Book.isNightMode(receiverContext));
				}
				catch(Exception e){ e.printStackTrace(); }
			}
		};

		context.registerReceiver(receiver, new IntentFilter(FILTER));
		return receiver;
	}
	
	public interface OnReceivedListener{
		void onReadingModeChange(boolean isNight);
	}
}
