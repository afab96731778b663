/*
 * Lists downloaded books and lets the user select and delete them. getRecordSet builds one record
 * per non-empty download folder. It reads a plain data.json, or an encoded archive at the same
 * path when that cannot be read or parsed, then sorts by date. The header button toggles selection
 * mode, and showCheck keeps the files list of selected records in step with each row's box. The
 * activity's shared delete button hands that list to deleteSelected for confirmation.
 */
package air.Novinarnica.library.downloaded;

import air.Novinarnica.API;
import air.Novinarnica.R;
import air.Novinarnica.books.BookListFragment;
import air.Novinarnica.books.BooksDetailsActivity;
import air.Novinarnica.dialogs.DialogConfirmDelete;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.download.BookDownload;
import air.Novinarnica.download.NovDecoder;
import air.Novinarnica.download.ZIP;
import air.Novinarnica.interfaces.HeaderButtonClickListener;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.data.ViewHolder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadedBookListFragment extends BookListFragment implements HeaderButtonClickListener {

    /**
     * Selection mode: when true, rows show check boxes and taps do not open details.
     */
    private boolean mIsActivated;
    /**
     * Records the user has selected, updated by showCheck and read when the delete button is
     * pressed.
     */
    private ArrayList<Record> files = new ArrayList<>();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setOnClickListener replaces any earlier listener on the shared button, so the fragment
        // whose view was created last handles deletes.
        DownloadedActivity.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (files.size() == 0) {
                    Toast.makeText(getContext(), R.string.please_select_atleast_one_to_delete, Toast.LENGTH_SHORT).show();
                } else {
                    deleteSelected(files);
                }
            }
        });

    }

    @Override
    public void doSort(RecordSet recordSet) {

    }

    @Override
    protected RecordSet getRecordSet(String filter) {
        RecordSet recordSet = new RecordSet();
        try {


            for (File fil : BaseDownload.getDownloadedList(getActivity(), "bpx")) {
                try {
                    // Only folders with at least one entry are read.
                    if (fil.isDirectory() && fil.listFiles().length > 0) {

                        try {
                            // getStringFromFile throws when data.json is missing, which sends this
                            // folder to the archive fallback below.
                            String data = getStringFromFile(fil.getAbsoluteFile() + "/data.json");
                            if (data != null) {
                                Record rec;
                                try {
                                    rec = new Record(data).getRecord("book");
                                } catch (Exception ex) {
                                    // A failed parse is retried with every "preveiw" key removed,
                                    // along with its colon and the spaces after it. If that also
                                    // fails, the archive fallback runs.
                                    rec = new Record(data.replaceAll("\"preveiw\": *", "")).getRecord("book");
                                }
                                rec.put("cover", fil.getAbsoluteFile() + "/image.jpeg");
                                // The list's id is the book_id, which showCheck matches on and
                                // deleteSelected reads.
                                rec.put("id", rec.getInt("book_id"));
                                air.Novinarnica.base.Status.setForBook(rec, getAppActivity(), true);
                                recordSet.add(rec);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Plain data.json unreadable: fall back to the encoded archive
                            ZIP zip = new ZIP(fil.getAbsolutePath() + File.separator + "data.json");
                            zip.setDecoder(new NovDecoder());
                            ByteArrayOutputStream decoded = new ByteArrayOutputStream();
                            ZipInputStream zipIn = null;
                            try {
                                byte[] buf = new byte[1024];
                                zipIn = zip.unzip();
                                ZipEntry entry = zipIn.getNextEntry();

                                while (entry != null) {
                                    if (entry.getName().equals("data.json.json")) {

                                        int bytesRead;
                                        // The bytes are decoded once they are all read, so a
                                        // character split across two reads stays whole.
                                        while ((bytesRead = zipIn.read(buf, 0, 1024)) >= 0) {
                                            decoded.write(buf, 0, bytesRead);
                                        }
                                        Record rec = new Record(decoded.toString("UTF-8")).getRecord("book");
                                        // Archive-based records take their cover from the server
                                        // by book_id instead of a local image, and store the id as
                                        // read, without the integer conversion used above.
                                        rec.put("cover", API.getBaseURL(getActivity()) + "/book-cover/" + rec.get("book_id"));
                                        rec.put("id", rec.get("book_id"));
                                        air.Novinarnica.base.Status.setForBook(rec, getAppActivity(), true);
                                        rec.debug();
                                        recordSet.add(rec);
                                        break;
                                    }
                                    entry = zipIn.getNextEntry();
                                }
                            } catch (Exception xe) {
                                xe.printStackTrace();
                            } finally {
                                try {
                                    // The stream is closed whether or not the entry was found.
                                    zipIn.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        recordSet = recordSet.sort("date", true);
        return recordSet;

    }

    @Override
    protected void onItemClick(Record record) {
        // In selection mode a tap does nothing here.
        if (!mIsActivated) {
            BooksDetailsActivity.trigger(getAppActivity(), record);
        }
    }

    @Override
    protected void eachListItem(final Record record, Integer position, View view) {
        // Runs for every bound row, so each box follows mIsActivated after every refreshGrid.
        showCheck((CheckBox) ViewHolder.getViewHolder(view).get("check"), mIsActivated, files, record);
    }

    /**
     * The row's box in selection mode, for this list and DownloadedPublicationListFragment's.
     * Checking adds the record to files and unchecking removes it. Selections persist across
     * refreshes until the fragment is recreated.
     */
    static void showCheck(final CheckBox check, boolean activated, final ArrayList<Record> files, final Record record) {
        if (activated) {
            check.setVisibility(View.VISIBLE);
            // The box shows whether the record, matched by id, is selected, and a reloaded record
            // takes the place of its stale copy in files.
            check.setOnCheckedChangeListener(null);
            check.setChecked(false);
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).getInt("id").equals(record.getInt("id"))) {
                    files.set(i, record);
                    check.setChecked(true);
                }
            }
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        files.add(record);
                    } else {
                        files.remove(record);
                    }
                }
            });
        } else {
            check.setVisibility(View.GONE);
        }
    }

    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Unlike DownloadedActivity's version, a missing file throws here instead of returning null.
     */
    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    @Override
    public void onHeaderButtonClick() {
        // Toggles selection mode, stores the new value under "click" in SharedStorage, and redraws
        // the rows so their boxes appear or vanish.
        if (mIsActivated) {
            mIsActivated = false;
            SharedStorage.put(getContext(),"click",false);
        } else {
            mIsActivated = true;
            SharedStorage.put(getContext(),"click",true);
        }
        refreshGrid();
    }

    private void deleteSelected(List<Record> data) {
        // This local files shadows the field. It holds the target directory for each selected
        // record, built from the record's id and name.
        ArrayList<File> files = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            files.add(new BookDownload(getAppActivity(), data.get(i).getInt("id"), data.get(i).get("name")).defineTargetDirectory());
        }

        String message;
        int delete;
        // A single directory gets the singular title and message; any other count gets the plural.
        if (files.size() == 1) {
            message = getString(R.string.delete_chosen_publication);
            delete = R.string.Delete_publication;
        } else {
            message = getString(R.string.delete_chosen_publications);
            delete = R.string.Delete_publications;
        }

        // The last argument is the size text that the activity's full-clear dialog shows; here it
        // is null.
        DialogConfirmDelete.show(
                getAppActivity(),
                files.toArray(new File[]{}),
                delete,
                message,
                null
        );
    }
}
