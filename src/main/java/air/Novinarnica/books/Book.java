/*
 * Book is the Base model for the "books" table. It declares the column schema, the
 * unique-identifier key and the cover prefix, and picks the id used for cover images. Static
 * helpers store the reader's pagination and night-mode choices, and instance methods store each
 * book's last reading page, all in SharedStorage.
 */
package air.Novinarnica.books;

import air.Novinarnica.base.Base;

import android.content.Context;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.SQLModel;
import com.dalmeria.studio.data.SharedStorage;

public class Book extends Base {
	private static final long serialVersionUID = 1L;
	private static final String IS_PAGINATED = "Book:IS_PAGINATED";
	private static final String IS_NIGHT_MODE = "Book:IS_NIGHT_MODE";
	public static final String FILENAME = "data.json";
	
	public Book(Context context) {
		super(context);
	}

	
	@Override
	protected SQLModel.Table setTable() {
		// Each entry is a column name followed by its SQL type; "current_position" defaults to 0.
		return new SQLModel.Table("books", new String[] {
			"name TEXT",// Naziv knjige
			"categories\tSTRING",// Kategorije
			"date TEXT",// Datum objave
			"published TEXT",// Datum objave
			"author TEXT", // Autor knjige
			"is_telenor BOOL", // Da li je knjiga distribuirana putem Telenoridla
			"is_gift BOOL", // Da li je knjiga dobijeni poklon
			"purchased BOOL", // Da li je knjiga zakupljena
			"publisher TEXT", // Izdavac knjige
			"year FLOAT", // Godina izdanja knjige
			"pdf_id FLOAT",
			"aspect_ratio FLOAT",
			"current_position INTEGER DEFAULT 0", // Aktualna pozicija u knjizi
			"desc TEXT", // Opis knjige
			"search TEXT", // Koriste android za pretragu
		});
	}
	
	
	@Override
	protected int getImageBaseID(Record record) {
		// Records that carry "book_id" have it copied into "id" first, so the record is changed in
		// place; e.g. {book_id: 7} becomes {book_id: 7, id: 7} and 7 is returned.
		if (record.containsKey("book_id")) {
			record.put("id", record.getInt("book_id"));
		}
		
		return record.getInt("id");
	}
	

	public static void setPaginated(Context context, boolean isPaginated) {
		SharedStorage.put(context, IS_PAGINATED, isPaginated);
	}

	
	public static boolean isPaginated(Context context) {
		return SharedStorage.getBoolean(context, IS_PAGINATED, false);
	}

	
	public static void setNightMode(Context context, boolean isNightMode) {
		// The value is stored before the broadcast, so receivers that call isNightMode already see
		// the new setting.
		SharedStorage.put(context, IS_NIGHT_MODE, isNightMode);
		ToggleReadModeReceiver.broadcast(context);
	}
	
	
	public static boolean isNightMode(Context context) {
		return SharedStorage.getBoolean(context, IS_NIGHT_MODE, false);
	}
	
	
	public void rememberLastReadingPosition(int id, int currentPage) {
		// The key is per book, e.g. id 12 gives "book/12/last_position".
		SharedStorage.put(getContext(), "book/" + id + "/last_position", currentPage);
	}
	
	
	public int getLastReadingPosition(Integer id) {
		// A null or zero id returns page 0 without reading storage; otherwise the saved page is
		// returned, or 0 if none was saved.
		if (id == null || id == 0) {
			return 0;
		}
		
		return SharedStorage.getInt(getContext(), "book/" + id + "/last_position", 0);
	}

	
	@Override
	protected String defineUniqueIdentifier() {
		return "id";
	}
	
	
	/**
	 * Used by both the book list and the book categories screens to choose the columns that search
	 * covers.
	 */
	public static String[] getSearchableFields() {
		return new String[] {"name", "author", "search"};
	}
	
	
	protected String defineCoverPrefix() {
		return "book-cover";
	}
}
