/*
 * Defines the local SQL table for editions and gives the Base model its schema, cover prefix,
 * image id column and unique key. Two static helpers read the publication_id stored for one
 * edition row and name the columns that edition searches match.
 */
package air.Novinarnica.editions;

import air.Novinarnica.base.Base;

import android.content.Context;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SQLModel;

/**
 * Represents a model in local storage for edition
 */
public class Edition extends Base {

	private static final long serialVersionUID = 1L;

	public Edition(Context context) {
		super(context);
	}
	
	@Override
	protected SQLModel.Table setTable() {
		String[] columns = { 
				"name TEXT",
				"categories TEXT",
				"date TEXT",
				"published TEXT",
				"is_gift BOOL",
				"is_telenor BOOL",
				"purchased BOOL",
				"aspect_ratio FLOAT",
				"publication_id INT",
				"pdf_id INT",
				"search TEXT",
		};
		
		// The third argument orders the rows by publication_id, highest first.
		return new SQLModel.Table("editions", columns, "publication_id DESC");
	}
	
	@Override
	protected String defineCoverPrefix() {
		return "cover";
	}
	
	@Override
	protected int getImageBaseID(Record item) {
		return item.getInt("pdf_id");
	}

	@Override
	protected String defineUniqueIdentifier() {
		// Rows are keyed by pdf_id, the same column getImageBaseID uses to build image ids.
		return "pdf_id";
	}
	
	/**
	 * Returns id of newest publication for edition selected
	 */
	public static int getNewestPublication(Context context, int edition_id) {
		Edition edition = new Edition(context);
		
		return edition.read(new String[]{ "publication_id" }, "id = " + edition_id).getInt("publication_id");
	}
	
	/**
	 * @return	Array of fields that will be used in search
	 */
	public static String[] getSearchableFields() {
		return new String[] { "name", "search" };
	}

}
