/*
 * Shows footnote text in a dialog with the book_reader__footnote_dialog layout, putting the given
 * spanned text into its message view. Both the OK and the cancel actions dismiss the dialog and
 * return false.
 */
package air.Novinarnica.books.reader;

import air.Novinarnica.R;
import air.Novinarnica.dialogs.DialogBase;

import android.content.DialogInterface;
import android.text.Spanned;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;

public class FootnoteDialog extends DialogBase {

    public FootnoteDialog(DalmeriaActivity ac, Spanned spanned) {
        super(ac, true, new DialogActionListener() {
            @Override public boolean onOK(DialogBase dialog) {
                dialog.dismiss();
                return false;
            }

            @Override public boolean onCancel(DialogBase dialog) {
                dialog.dismiss();
                return false;
            }
        });

        // This cancel listener does nothing; dismissal on cancel is left to the action listener's
        // onCancel.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
            }
        });

        TextView messageView = (TextView)findViewById(R.id.txt_message);
        messageView.setText(spanned);
    }

    @Override protected int defineLayout() {
        return R.layout.book_reader__footnote_dialog;
    }

}
