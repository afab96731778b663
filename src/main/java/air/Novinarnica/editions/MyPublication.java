/*
 * Stores the user's own publications in the "my_publications" table, newest date first. repopulate
 * sets each incoming record's "id" from its "publication_id" before the superclass stores the
 * records, so rows are keyed by publication.
 */
package air.Novinarnica.editions;

import android.content.Context;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;

import java.io.IOException;
import java.security.InvalidKeyException;

public class MyPublication extends Edition {
	private static final long serialVersionUID = 1L;
	
	public MyPublication(Context context) {
		super(context);
	}

	@Override
	protected SQLModel.Table setTable() {
		String definition[] = new String[] {
			"name TEXT",
			"categories TEXT",
			"number TEXT",
			"date TEXT",
			"published TEXT",
			"delivered STRING",
			"is_gift BOOL",
			"is_telenor BOOL",
			"aspect_ratio FLOAT",
			"publication_id INT",
			"search TEXT",
			"edition_id INT",
			"pdf_id INT",
		};
		return new SQLModel.Table("my_publications", definition, "date DESC");
	}

	@Override
	public void repopulate(RecordSet records) throws InvalidKeyException,
			IOException {
		for(Record record : records)
			record.put("id", record.getInt("publication_id"));
		super.repopulate(records);
	}
}
