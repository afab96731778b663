/*
 * A ListView that can be locked: locking disables it, hides its vertical scrollbar and swallows
 * finger-move touches so the list cannot be scrolled, and unlocking restores all three.
 */
package air.Novinarnica.books.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class BookListView extends ListView {

	private boolean mIsLocked;

	public BookListView(Context context) {
		super(context);
		mIsLocked = false;
	}

	public BookListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mIsLocked = false;
	}

	public BookListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mIsLocked = false;
	}

	public void setLocked(boolean locked) {
		mIsLocked = locked;
		setEnabled(!locked);
		setClickable(!locked);
		setVerticalScrollBarEnabled(!locked);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// Only ACTION_MOVE is consumed while locked, so down and up events still reach the list.
		if (mIsLocked && event.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		} else {
			return super.dispatchTouchEvent(event);
		}

	}
}
