/*
 * Shown when the download limit is reached: it lists three downloaded items with covers and
 * checkboxes, lets the user pick which to remove, and on OK deletes the chosen items' directories
 * in a background task and then starts the pending download. The chosen records live in the static
 * files list, which the constructor clears and the checkbox listeners fill; the background task
 * reads it once OK is pressed. Books and publications differ in the label text and in which
 * download class resolves the directory to delete.
 */
package air.Novinarnica.dialogs;

import air.Novinarnica.AppActivity;
import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.download.BookDownload;
import air.Novinarnica.download.PublicationDownload;
import air.Novinarnica.download.ReadFile;
import air.Novinarnica.fonts.RobotoCodensedRegular;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DialogDeleteMaxDownload extends DialogBase {

    public interface OnConfirmedListener {
        void onConfirmed();
    }

    @SuppressLint("SetTextI18n")
    private DialogDeleteMaxDownload(final DalmeriaActivity activity, int message,
                                    String type, final Type epGalleryType,
                                    ArrayList<Record> data, final BaseDownload download) {
        // onOK always returns true, so the dialog closes even when nothing was chosen; in that
        // case only a toast appears and the download is not started.
        super(activity, true, new DialogActionListener() {


            @SuppressLint("StaticFieldLeak")
            @Override
            public boolean onOK(DialogBase dialog) {

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {

                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        // This runs off the UI thread, so the empty-selection toast is posted with
                        // runOnUiThread. Otherwise the records are deleted by the helper matching
                        // epGalleryType: BOOK uses BookDownload directories, every other type
                        // PublicationDownload ones.
                        if (files.size() == 0)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, R.string.please_select_atleast_one_to_delete, Toast.LENGTH_SHORT).show();
                                }
                            });
                        else if (epGalleryType == Type.BOOK)
                            deleteSelectedBook(files, activity);
                        else
                            deleteSelectedPublication(files, activity);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Runs on the UI thread after doInBackground returns, so the download
                        // starts after the deletion has finished. With nothing chosen it does not.
                        if (files.size() == 0)
                            return;
                        activity.showToast(R.string.Content_has_been_successfully_deleted);
                        download.start();
                    }
                }.execute();
                return true;
            }

            @Override
            public boolean onCancel(DialogBase dialog) {
                return true;
            }
        });
        // Each dialog starts with nothing chosen.
        files.clear();
        // data must hold at least three records; DialogConfirmDownload only calls this when its
        // list is over the cap, so indices 0 to 2 exist. Extra records are ignored.
        Record book1 = data.get(0);
        Record book2 = data.get(1);
        Record book3 = data.get(2);

        ((TextView) findViewById(R.id.txt_title)).setText(message);
        ((TextView) findViewById(R.id.txt_message_header)).setText(type);

        ImageView cover1 = (ImageView) findViewById(R.id.cover1);
        RobotoCodensedRegular bookName1 = (RobotoCodensedRegular) findViewById(R.id.txt_message1);

        CheckBox checkbox1 = (CheckBox) findViewById(R.id.checkbox1);

        ImageView cover2 = (ImageView) findViewById(R.id.cover2);
        RobotoCodensedRegular bookName2 = (RobotoCodensedRegular) findViewById(R.id.txt_message2);

        CheckBox checkbox2 = (CheckBox) findViewById(R.id.checkbox2);

        ImageView cover3 = (ImageView) findViewById(R.id.cover3);
        RobotoCodensedRegular bookName3 = (RobotoCodensedRegular) findViewById(R.id.txt_message3);

        CheckBox checkbox3 = (CheckBox) findViewById(R.id.checkbox3);

        String number1 = book1.isEmpty("number") ? "" : "\n" + book1.get("number");
        // Books show name and size, as "name\n\nsize"; publications show the name, an optional
        // number line and two newlines, with no size.
        if (epGalleryType == Type.BOOK)
            bookName1.setText(book1.get("name") + "\n\n" + ReadFile.toHumanFriendlySize(book1.getInt("size")));
        else
            bookName1.setText(book1.get("name") + number1 + "\n\n");
        // getImage in DialogBase picks Book or Edition by epGalleryType and sizes the image from
        // the screen width and the record's "aspect_ratio".
        ImageRecord image = getImage(epGalleryType, book1);
        image.showImage(cover1);

        String number2 = book2.isEmpty("number") ? "" : "\n" + book2.get("number");
        if (epGalleryType == Type.BOOK)
            bookName2.setText(book2.get("name") + "\n\n" + ReadFile.toHumanFriendlySize(book2.getInt("size")));
        else
            bookName2.setText(book2.get("name") + number2 + "\n\n");
        ImageRecord image2 = getImage(epGalleryType, book2);
        image2.showImage(cover2);

        String number3 = book3.isEmpty("number") ? "" : "\n" + book3.get("number");
        if (epGalleryType == Type.BOOK)
            bookName3.setText(book3.get("name") + "\n\n" + ReadFile.toHumanFriendlySize(book3.getInt("size")));
        else
            bookName3.setText(book3.get("name") + number3 + "\n\n");
        ImageRecord image3 = getImage(epGalleryType, book3);
        image3.showImage(cover3);


        // Each checkbox adds its record to files when checked and removes it when unchecked, so
        // files tracks the checked items.
        final Record finalBook = book1;
        checkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    files.add(finalBook);
                else
                    files.remove(finalBook);
            }
        });
        final Record finalBook2 = book2;
        checkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    files.add(finalBook2);
                else
                    files.remove(finalBook2);
            }
        });
        final Record finalBook3 = book3;
        checkbox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked)
                    files.add(finalBook3);
                else
                    files.remove(finalBook3);
            }
        });
    }


    /**
     * Shared by all instances: the constructor empties it, the checkbox listeners change it on the
     * UI thread, and the delete task reads it in doInBackground.
     */
    private static final ArrayList<Record> files = new ArrayList<>();


    /**
     * Entry point used by DialogConfirmDownload, since the constructor is private.
     */
    public static void show(DalmeriaActivity activity, final int message, final String type, final Type epGalleryType, ArrayList<Record> data, final BaseDownload download){
        new DialogDeleteMaxDownload(activity,message,type, epGalleryType,data, download);
    }

    /**
     * Resolves each chosen record's directory through a BookDownload built from its "id" and
     * "name", then deletes them; the ids come from "book_id" as set in DialogConfirmDownload.
     */
    private static void deleteSelectedBook(List<Record> files, Activity activity) {

        ArrayList<File> checkedFilePackage = new ArrayList<>();

        for (int i = 0; i < files.size(); i++) {

            BookDownload bookDownload = new BookDownload(activity, files.get(i).getInt("id"), files.get(i).get("name"));
            checkedFilePackage.add(bookDownload.defineTargetDirectory());

        }


        // All paths are gathered before any deletion starts, so an exception while building a
        // download object leaves nothing deleted.
        for (File file : checkedFilePackage) {
            ReadFile.delete(file);
        }
    }

    private static void deleteSelectedPublication(List<Record> files, Activity activity) {

        ArrayList<File> checkedFilePackage = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            // The activity is cast to AppActivity, so this path requires the caller's activity to
            // be one; the ids come from "publication_id".
            PublicationDownload publicationDownload = new PublicationDownload((AppActivity) activity, files.get(i).getInt("id"), files.get(i).get("name"));
            checkedFilePackage.add(publicationDownload.defineTargetDirectory());
        }

        for (File file : checkedFilePackage) {
            ReadFile.delete(file);
        }
    }


    @Override
    protected int defineLayout() {
        return R.layout.dialog_delete_maxed;
    }

}
