/*
 * Asks the user to confirm deleting a set of files and folders and shows how much space that
 * frees. show() builds the dialog at once when the size text is known, or first computes it off
 * the UI thread with StorageStats and builds the dialog in onSuccess. Confirming deletes every
 * target with ReadFile.delete in a background task, then toasts and refreshes the activity.
 */
package air.Novinarnica.dialogs;

import air.Novinarnica.PleaseWait;
import air.Novinarnica.R;
import air.Novinarnica.download.ReadFile;
import air.Novinarnica.download.StorageStats;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.SpannableBuilder;

import java.io.File;

public class DialogConfirmDelete extends DialogBase {

	public interface OnConfirmedListener {
		void onConfirmed();
	}

	public static void show(final DalmeriaActivity activity, final File[] targets, final int message, final String type, final String size){
		if (size != null){
			new DialogConfirmDelete(activity,targets, message, type, size);
		} else {
			new PleaseWait<String>(activity) {
				@Override
				public boolean requiresNetwork() {
					return false;
				}
				@Override
				public String doInBackground() throws Exception {
					return new StorageStats(activity, targets).getUsedString();
				}
				@Override
				public void onSuccess(String data) {
					new DialogConfirmDelete(activity,targets, message, type, data);
				}
			}.execute(activity);
		}
	}

	private DialogConfirmDelete(final DalmeriaActivity activity, final File[] targets, int message, String type, String size){
		// onOK returns true, so the dialog closes at once while the deletion keeps running in the
		// background task.
		super(activity, true, new DialogActionListener() {
			@SuppressLint("StaticFieldLeak")
			@Override
			public boolean onOK(DialogBase dialog) {
				new AsyncTask<Void,Void,Void>(){
					@Override
					protected void onPreExecute() {

					}
					@Override
					protected Void doInBackground(Void... voids) {
						for(File file : targets){
							ReadFile.delete(file);
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void aVoid) {
                        activity.showToast(R.string.Content_has_been_successfully_deleted);
						// refresh runs only after every target has been deleted, so the activity
						// reloads without the removed content.
						activity.refresh();
					}
				}.execute();
				return true;
			}

			@Override
			public boolean onCancel(DialogBase dialog) {
				return true;
			}
		});
		((TextView)findViewById(R.id.txt_title)).setText(message);
		((TextView)findViewById(R.id.txt_message)).setText(type);
		// The text reads the Delete_will_free string, a space, the size coloured txt_blue, then a
		// period.
		SpannableBuilder builder = new SpannableBuilder(activity.getString(R.string.Delete_will_free) + " ");
		builder.append(size, new ForegroundColorSpan(activity.getResources().getColor(R.color.txt_blue)));
		builder.append(".");
		((TextView)findViewById(R.id.txt_size)).setText(builder.toSpannable());
	}

	@Override
	protected int defineLayout() {
		return R.layout.dialog__confirm_delete;
	}
}
