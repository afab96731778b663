/*
 * Builds the library's publications tab by grouping the user's publications by edition_id, so an
 * edition owned several times shows once with a count. Taps are handed to
 * LibraryActivity.onEditionClick.
 */
package air.Novinarnica.library;

import air.Novinarnica.Type;
import air.Novinarnica.base.Base;
import air.Novinarnica.editions.EditionListFragment;
import air.Novinarnica.editions.MyPublication;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.util.Map;

public class LibraryEditionListFragment extends EditionListFragment {

    @Override protected RecordSet getRecordSet(String nameContains) {
        RecordSet editions = new MyPublication(getAppActivity()).findForGrid(nameContains);
        // Group publications by edition_id, counting them per edition
        Record editionGroups = new Record();
        // Example: three publications with edition_id 7 and one with 9 give group 7 with count 3
        // and all three in publications, and group 9 with count 1. Each group starts as a clone of
        // its first publication.
        for (Record edition : editions) {
            String key = edition.get("edition_id");
            if (editionGroups.superGet(key) == null) {
                editionGroups.put(key, edition.clone().merge(new Record("id", key, "count",0, "publications", new RecordSet())));
            }
            editionGroups.getRecord(key).getRecordSet("publications").add(edition);
            editionGroups.getRecord(key).put("count", editionGroups.getRecord(key).getInt("count")+1);
        }
        RecordSet list = new RecordSet();
        for(Map.Entry<String, Object> entry : editionGroups.entrySet()) {
            Record edition = (Record) entry.getValue();
            // Groups of several keep the edition id and show the count in the name, e.g. "Name
            // (3)". A lone publication takes its publication_id as id and gets a publication-type
            // unique id and a status, so it behaves like a plain publication.
            if (edition.getInt("count") > 1) {
                edition.put("name", edition.get("name") + " (" + edition.get("count") + ")");
            } else {
                edition.put("id",  edition.get("publication_id"));
                Base.setUniqueId(edition, Type.PUBLICATION);
                air.Novinarnica.base.Status.setForPublication(edition, getAppActivity(), true);
            }
            list.add(edition);
        }
        // Sorting happens after the count suffix is appended, so it runs on the final names.
        list.sort("name");
        return list;
    }

    @Override protected void onItemClick(Record edition) {
        ((LibraryActivity) getAppActivity()).onEditionClick(edition);
    }

    @Override
    public void doSort(RecordSet recordSet) {

    }
}
