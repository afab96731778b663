/*
 * A Book variant backed by its own my_books table with a current_position column; before the
 * records reach the parent's repopulate, each record's id is filled in from its book_id.
 */
package air.Novinarnica.books;

import android.content.Context;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;

import java.io.IOException;
import java.security.InvalidKeyException;

public class MyBook extends Book{

	private static final long serialVersionUID = 1L;
	
	public MyBook(Context context) { super(context); }
	
	// Own table, keyed by book_id; repopulate maps book_id back to id
	@Override
	protected SQLModel.Table setTable() {

		return new SQLModel.Table("my_books", new String[] {
				"book_id INT", 
				"name TEXT",
				"categories STRING",
				"date STRING",
				"delivered STRING",
				"author TEXT", 
				"publisher BOOL", 
				"year FLOAT", 
				"pdf_id FLOAT", 
				"aspect_ratio FLOAT",
				"current_position INTEGER DEFAULT 0"});
	}
	
	@Override
	public void repopulate(RecordSet records) throws InvalidKeyException, IOException {
		
		for(Record row: records){
			// Overwrites any existing id, so the parent always sees the book_id value.
			row.put("id", row.getInt("book_id"));
		}
		super.repopulate(records);
	}
}
