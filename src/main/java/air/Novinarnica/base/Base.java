/*
 * Shared model for catalogue items that adds a cover URL to query results, a type-tagged unique id
 * to records, and a normalised search field to each saved record. Query results pass through
 * setImageBaseURL, which asks the subclass for each record's image id and builds the URL from the
 * API base URL and the subclass's cover prefix. Both save paths call addSearchField before
 * delegating to AppModel, so the search column is rebuilt on every save.
 */
package air.Novinarnica.base;

import air.Novinarnica.API;
import air.Novinarnica.AppModel;
import air.Novinarnica.Type;

import android.content.Context;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;

public abstract class Base extends AppModel {

	private static final long serialVersionUID = 1L;
	private static final int FEATURE_LIMIT = 12;

	public Base(Context context) {
		super(context);
	}

	public RecordSet findForGrid(String condition) {
		return setImageBaseURL(find(new String[] { "*" }, condition));
	}

	public RecordSet getFeatured() {
		return setImageBaseURL(find(new String[] { "*" }, null, "Random()", FEATURE_LIMIT, null));
	}

	/**
	 * Overwrites "cover" on each record in place and returns the same set, so it can wrap a find
	 * call directly.
	 */
	public RecordSet setImageBaseURL(RecordSet recordSet) {

		for (Record r : recordSet) {
			r.put("cover", getImageBaseURL(getImageBaseID(r)));
		}

		return recordSet;

	}

	/**
	 * No separator is added between the base URL and the prefix: for a prefix "books" and id 15
	 * the result is the base URL followed by "books/15".
	 */
	public String getImageBaseURL(int imageId) {
		return API.getBaseURL(getContext()) + defineCoverPrefix() + "/" + imageId;
	}

	protected abstract String defineCoverPrefix();

	protected abstract int getImageBaseID(Record r);

	protected abstract String defineUniqueIdentifier();

	/**
	 * Packs the type into the last decimal digit so ids of different types stay apart: id 37 as
	 * BOOK gives 372, as PUBLICATION 371, and any other type leaves n at 0, giving 370.
	 */
	public static int getUniqueId(Type t, int id) {

		int n = 0;

		switch (t) {
		case PUBLICATION:
			n = 1;
			break;
		case BOOK:
			n = 2;
			break;
		}

		return id * 10 + n;

	}

	public static RecordSet setUniqueId(RecordSet rs, Type t) {
		for (Record r : rs) {
			setUniqueId(r, t);
		}
		return rs;
	}

	/**
	 * Reads "id" as an int and writes the packed value to "unique_id" on the same record.
	 */
	public static Record setUniqueId(Record r, Type t) {
		r.put("unique_id", getUniqueId(t, r.getInt("id")));
		return r;
	}

	@Override
	public void saveAll(RecordSet newPublications, boolean removeNonExisting) throws InvalidKeyException, IOException {

		for (Record r : newPublications) {
			addSearchField(r, new String[] { "name", "author" });
		}

		super.saveAll(newPublications, removeNonExisting);
	}

	@Override
	public Integer save(Record data) throws InvalidKeyException, IOException {
		addSearchField(data, new String[] { "name", "author" });

		return super.save(data);
	}

	/**
	 * Only the listed accented letters are mapped to plain ASCII, and all other characters are
	 * kept as they are. For example, name "Čarobnjak" and author "Đuro" give "carobnjak;djuro".
	 */
	private void addSearchField(Record record, String[] fields) {

		Map<String, String> replaces = new HashMap<String, String>();

		replaces.put("Š", "s");
		replaces.put("š", "s");
		replaces.put("Đ", "dj");
		replaces.put("đ", "dj");
		replaces.put("Č", "c");
		replaces.put("č", "c");
		replaces.put("Ć", "c");
		replaces.put("ć", "c");
		replaces.put("Ž", "z");
		replaces.put("ž", "z");

		StringBuilder sb = new StringBuilder();

		for (String f : fields) {

			if (sb.length() > 0) {
				sb.append(";");
			}

			String v = record.get(f);

			for (Map.Entry<String, String> e : replaces.entrySet()) {
				v = v.replace(e.getKey(), e.getValue());
			}

			sb.append(v);
		}

		record.put("search", sb.toString());

	}
}
