/*
 * Confirms a purchase of a book or publication, showing its name, price, whether it renews as a
 * subscription, the user's current credits and its cover; OK hands control to the listener.
 */
package air.Novinarnica.dialogs;

import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.User;

import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;

public class DialogConfirmPurchase extends DialogBase {

	public interface OnConfirmedListener {
		void onConfirmed();
	}

	public DialogConfirmPurchase(final DalmeriaActivity activity, Type type, Record data, int price, boolean autoRenew, final OnConfirmedListener listener){
		super(activity, true, new DialogActionListener() {
			@Override
			public boolean onOK(DialogBase dialog) {
				// listener is called without a null check, so callers must pass one.
				listener.onConfirmed();
				return true;
			}

			@Override
			public boolean onCancel(DialogBase dialog) {
				return true;
			}
		});
		// The renew text is " (" + subscription label + ")" only for auto-renewing purchases and
		// empty otherwise; it is the third format argument after name and price, with credits
		// fourth.
		String renew = ((autoRenew) ? " (" + activity.getString(R.string.subscription) + ")" : "");
		String fmt = activity.getString(R.string.purchase_confirmation_dialog_text, data.get("name"), price, renew, User.getCurrentCredits(activity));
		((TextView)findViewById(R.id.txt_message)).setText(fmt);
		ImageRecord image = getImage(type, data);
		image.showImage((ImageView)findViewById(R.id.cover));
	}
	@Override
	protected int defineLayout() {
		return R.layout.dialog__confirm_purchase;
	}

}
