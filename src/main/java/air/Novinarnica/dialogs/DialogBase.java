/*
 * Base for the app's confirm dialogs: a subclass supplies its layout through defineLayout, and
 * load() installs it, calls onDialogCreated, then wires btn_ok and btn_cancel to a
 * DialogActionListener whose boolean result decides whether the dialog closes. getImage builds the
 * cover image for a book or publication record.
 */
package air.Novinarnica.dialogs;

import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.base.Base;
import air.Novinarnica.books.Book;
import air.Novinarnica.editions.Edition;
import air.Novinarnica.editions.EditionMeasurements;

import android.view.View;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;

public abstract class DialogBase extends DialogMain {

	public interface DialogActionListener{
		boolean onOK(DialogBase dialog);
		boolean onCancel(DialogBase dialog);
	}

	DialogActionListener mListener;

	public DialogBase(DalmeriaActivity activity, boolean load, DialogActionListener listener){
		super(activity,load);
		mListener = listener;
		// When load is true the layout is set inside this constructor, so subclass constructors
		// can call findViewById right after super; defineLayout runs before any subclass field is
		// assigned, so an override must not rely on such fields.
		if(load) load();
	}

	public void setListener(DialogActionListener listener){
		mListener = listener;
	}

	protected void load(){
		setContentView(defineLayout());
		onDialogCreated();
		// Without a listener neither button gets a click handler.
		if(mListener==null) return;
		View view = findViewById(R.id.btn_ok);
		if(view!=null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener.onOK(DialogBase.this)) DialogBase.this.dismiss();
				}
			});
		}
		view = findViewById(R.id.btn_cancel);
		if(view!=null){
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mListener.onCancel(DialogBase.this))  DialogBase.this.dismiss();
				}
			});
		}

	}

	public void onDialogCreated(){
	}

	protected abstract int defineLayout();

	protected ImageRecord getImage(Type type, Record data){
		Base book = null;
		switch (type){
			case PUBLICATION:
				book = new Edition(getContext());
				break;
			case BOOK:
				book = new Book(getContext());
				break;
		}
		String base_url = book.getImageBaseURL(data.getInt("pdf_id"));
		EditionMeasurements measurements = new EditionMeasurements(getContext(), ImageRecord.getScreenWidth(getContext()));
		return measurements.getImageRecord(base_url, data.getFloat("aspect_ratio"));
	}

}
