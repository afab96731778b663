/*
 * Builds the list of downloaded publications from the data.json each download directory holds, and
 * adds a selection mode for deletion. The header button flips the mode, stores it for the header
 * and redraws, so each item's checkbox follows the new mode. Checked records gather in a shared
 * list; the activity's delete button turns them into download directories and asks for
 * confirmation before they are removed.
 */
package air.Novinarnica.library.downloaded;

import air.Novinarnica.R;
import air.Novinarnica.dialogs.DialogConfirmDelete;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.download.PublicationDownload;
import air.Novinarnica.editions.EditionListFragment;
import air.Novinarnica.interfaces.HeaderButtonClickListener;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.data.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists downloaded publications, as DownloadedBookListFragment lists books. The header button
 * toggles a selection mode whose checked records collect in files for deletion.
 */
public class DownloadedPublicationListFragment extends EditionListFragment implements HeaderButtonClickListener {

    /**
     * True while in selection mode, which onItemClick and eachListItem read.
     */
    private boolean mIsActivated;
    /**
     * The checked records, filled through showCheck and read when the delete button is tapped.
     */
    private ArrayList<Record> files = new ArrayList<>();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Relies on DownloadedActivity.onCreate having assigned the static button.
        DownloadedActivity.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With nothing checked only a toast appears, so the confirmation dialog never
                // opens with an empty list.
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

    /**
     * The same records DownloadedActivity.downloadPublication counts: each "pbx" directory holding
     * a data.json. A failing entry is logged and skipped.
     */
    @Override
    protected RecordSet getRecordSet(String filter) {
        RecordSet recordSet = new RecordSet();
        for (File fil : BaseDownload.getDownloadedList(getActivity(), "pbx")) {
            try {
                if (fil.isDirectory()) {
                    // A directory without data.json yields null and is left out; the JSON's
                    // "publication" object becomes the list record.
                    String data = DownloadedActivity.getStringFromFile(fil.getAbsoluteFile() + "/data.json");
                    if (data != null) {
                        Record rec = new Record(data).getRecord("publication");
                        // The cover points at the image.jpeg stored beside data.json, and id is
                        // copied from publication_id so selection and deletion find it under "id".
                        rec.put("cover", fil.getAbsoluteFile() + "/image.jpeg");
                        rec.put("id", rec.getInt("publication_id"));
                        air.Novinarnica.base.Status.setForPublication(rec, getAppActivity(), true);
                        recordSet.add(rec);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Records are sorted on their "date" field before display.
        return recordSet.sort("date", true);
    }

    @Override
    protected void onItemClick(Record record) {
        // In selection mode taps only toggle checkboxes and never open details.
        if (!mIsActivated) {
            super.onItemClick(record);
        }
    }

    @Override
    protected void eachListItem(final Record record, Integer position, View view) {
        // Each item's checkbox gets the current mode, the shared selection and its record, so a
        // redraw after a mode change updates every box.
        DownloadedBookListFragment.showCheck((CheckBox) ViewHolder.getViewHolder(view).get("check"), mIsActivated, files, record);
    }

    /**
     * Throws when the file is missing, as DownloadedBookListFragment's does.
     */
    public static String getStringFromFile(String filePath) throws Exception {
        return DownloadedBookListFragment.getStringFromFile(filePath);
    }

    @Override
    public void onHeaderButtonClick() {
        // The mode is mirrored into SharedStorage under "click", which Header reads.
        mIsActivated = !mIsActivated;
        SharedStorage.put(getContext(), "click", mIsActivated);
        // Redrawing reruns eachListItem for every item, which applies the new mode to the
        // checkboxes.
        refreshGrid();
    }

    private void deleteSelected(List<Record> data) {
        // One target directory per selected record, built from its id and name.
        ArrayList<File> files = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            // Each target is the directory PublicationDownload defines for this record's id and
            // name.
            files.add(new PublicationDownload(getAppActivity(), data.get(i).getInt("id"), data.get(i).get("name")).defineTargetDirectory());
        }

        String message;
        int delete;
        // One selected item gets the singular message and button text, two or more the plural
        // ones.
        if (files.size() == 1) {
            message = getString(R.string.delete_chosen_publication);
            delete = R.string.Delete_publication;
        } else {
            message = getString(R.string.delete_chosen_publications);
            delete = R.string.Delete_publications;
        }

        DialogConfirmDelete.show(
                getAppActivity(),
                files.toArray(new File[]{}),
                delete,
                message,
                null
        );
    }
}
