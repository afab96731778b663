/*
 * Dialog offered before opening an edition in the reader. OK opens the reader at the first PDF id
 * in pdfIds, cancel opens it at pdfId. When pdfIds holds more than one entry the button and
 * message switch to plural texts that include the count.
 */
package air.Novinarnica.dialogs;

import air.Novinarnica.R;
import air.Novinarnica.editions.EditionReaderAcitivity;

import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.RecordSet;

public class DialogReader extends DialogBase {

    private TextView mAddsButton;
    private TextView mText;

	public DialogReader(final DalmeriaActivity activity, final int id, final String basePath,
                        final int pdfId, final RecordSet pdfIds) {
		super(activity, true, new DialogActionListener() {

			@Override
			public boolean onOK(DialogBase dialog) {
                // Reads pdf_id from the first record, so pdfIds must hold at least one entry or
                // get(0) fails.
                activity.triggerActivity(EditionReaderAcitivity.class, id, basePath,
                        pdfIds.get(0).getInt("pdf_id").intValue(), true);
				return true;
			}

			@Override
			public boolean onCancel(DialogBase dialog) {
                activity.triggerActivity(EditionReaderAcitivity.class, id, basePath, pdfId, true);
				return true;
			}
		});
        mAddsButton = (TextView) findViewById(R.id.btn_ok);
        mText = (TextView) findViewById(R.id.txt_message);

        // Example: with 3 records the button text is the read_add_on_multiiple string formatted
        // with 3; with 0 or 1 the layout's default texts remain.
        if (pdfIds.size() > 1) {
            mAddsButton.setText(activity.getString(R.string.read_add_on_multiiple, pdfIds.size()));
            mText.setText(R.string.read_publication_text_multiple);
        }
	}

	@Override
	protected int defineLayout() {
		return R.layout.dialog__reader;
	}

}
