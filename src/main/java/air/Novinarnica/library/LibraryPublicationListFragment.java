/*
 * Shows the publications of one edition as a sub-list inside LibraryActivity and passes a tapped
 * one to its onPublicationClick.
 */
package air.Novinarnica.library;

import air.Novinarnica.Type;
import air.Novinarnica.base.Base;
import air.Novinarnica.base.BaseListFragment;
import air.Novinarnica.editions.EditionListFragment;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class LibraryPublicationListFragment extends EditionListFragment {

    private RecordSet mPublications;

    /**
     * Must run before getRecordSet. It rewrites each record's name as the published value and the
     * number on two lines and sets its status, changing the given records in place.
     */
    public void getData(RecordSet publications) {
        mPublications = publications;
        for (Record publication : mPublications) {
            publication.put("name", publication.get("published") + "\n" + publication.get("number"));
            air.Novinarnica.base.Status.setForPublication(publication, getAppActivity(), true);
        }
    }

    @Override protected RecordSet getRecordSet(String nameContains) {
        return Base.setUniqueId(mPublications, Type.PUBLICATION);
    }

    /**
     * Status and cover are dropped from a clone, so the listed record stays unchanged.
     */
    @Override protected void onItemClick(Record publication) {
        Record edition = publication.clone();
        edition.remove("status");
        edition.remove("cover");
        ((LibraryActivity) getAppActivity()).onPublicationClick(edition);
    }

    @Override
    public void setSort(BaseListFragment.Sort sort) {
        // doSort does nothing here, so the list is only redrawn after the sort is stored.
        super.setSort(sort);
        refreshList();
    }

    @Override
    public void doSort(RecordSet recordSet) {

    }
}
