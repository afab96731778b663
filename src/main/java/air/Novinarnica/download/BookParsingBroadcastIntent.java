/*
 * An Intent that carries a parsing percentage, plus a helper that registers a receiver and
 * forwards each received value to a listener. Values from 1 to 100 count as progress, values above
 * 100 signal that a layout is done, and values of 0 or less are dropped. The caller must
 * unregister the returned receiver.
 */
package air.Novinarnica.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BookParsingBroadcastIntent extends Intent {

    public interface BookParsingUpdateListener {
        public void onBookParsingUpdate(int progress);
        public void onBookParsingDone();
    }

    private static final String INTENT_FILTER = "BookParsingBroadcastIntent: INTENT_FILTER";
    private static final String PERCENTAGE = "percentage";

    public BookParsingBroadcastIntent(int currentProgress, int total) {
        super(INTENT_FILTER);
        // Integer arithmetic: 3 of 8 gives 300 / 8 = 37. A total of 0 throws ArithmeticException.
        putExtra(PERCENTAGE, currentProgress * 100 / total);
    }

    public BookParsingBroadcastIntent(int percentage) {
        super(INTENT_FILTER);
        putExtra(PERCENTAGE, percentage);
    }

    public void send(Context context) {
        context.sendBroadcast(this);
    }

    public static BroadcastReceiver setBookParsingUpdateListener(Context context, final BookParsingUpdateListener bookParsingUpdateListener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra defaults to 0, which the check below ignores.
                int currentProgress = intent.getIntExtra(PERCENTAGE, 0);
                if (currentProgress > 0) {
                    if (currentProgress <= 100)
                        bookParsingUpdateListener.onBookParsingUpdate(currentProgress);
                    else
                        bookParsingUpdateListener.onBookParsingDone();
                }
            }
        };
        // Registered on the given context, and the receiver is returned so the caller can
        // unregister it.
        context.registerReceiver(receiver, new IntentFilter(INTENT_FILTER));
        return receiver;
    }
}
