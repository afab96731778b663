package air.Novinarnica.synchronization;

import air.Novinarnica.API;
import air.Novinarnica.PleaseWait;
import air.Novinarnica.R;
import air.Novinarnica.User;
import air.Novinarnica.base.Base;
import air.Novinarnica.base.BaseCategory;
import air.Novinarnica.books.Book;
import air.Novinarnica.books.BookCategory;
import air.Novinarnica.editions.Edition;
import air.Novinarnica.editions.EditionCategory;
import air.Novinarnica.home.HomeActivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SharedStorage;

import java.io.IOException;

import org.json.JSONException;

/**
 * Synchronization Manager
 * Import data from server to applicatoin
 * 
 */
public class SynchronizationManager {
	// Fields
	private final DalmeriaActivity mContext;

	// Constants
	private static final String SPKEY_ABOUT = "sync_about";
	private static final String SPKEY_TERMS = "sync_terms";
	private static final String SPKEY_HELP = "sync_help";
	private static final String SPKEY_RECOMENDED_EDITIONS = "sync_recomended_publications";
	private static final String SPKEY_RECOMENDED_BOOKS = "sync_recomended_books";

	private static final String SPKEY_EMPTY = "sync_empty";
	
	/**
	 * SynchronizationManager constructor
	 * @param context Contenxt
	 */
	public SynchronizationManager(DalmeriaActivity context) {
		mContext = context;
	}

	/**
	 * Get synchronization data
	 * @return Record
	 * @throws IOException
	 * @throws JSONException
	 * @throws IllegalArgumentException
	 * @throws PackageManager.NameNotFoundException
	 */
	public Record getData() throws IOException, JSONException, IllegalArgumentException, PackageManager.NameNotFoundException {
		return API.synchronize(mContext);
	}

	/**
	 * import data to local storage
	 * @param data Synchronization data
	 */
	public void importData(Record data) {
		// An empty response leaves all stored data and the empty flag untouched.
		if(data.isEmpty())
		{
			return;
		}

		final Record content = data.getRecord("data");
		final Record categories = data.getRecord("categories");
		
		// The raw logout flag is stored whatever its value, before the server logout is attempted.
		SharedStorage.put(mContext, "doLogout", content.getBool("logout"));

		// The null check comes first, since unboxing a null Boolean throws; without a network
		// connection no logout request is made and only the stored flag remains.
		if (content.getBool("logout") != null && content.getBool("logout") && Global.hasNetworkConnection(mContext)){
			new PleaseWait<Record>(mContext, true) {
				@Override
				public Record doInBackground() throws Exception {
					return API.logout(mContext);
				}

				@Override
				public void onSuccess(Record result) {
					// User data is cleared and Home opened only when the server reports success.
					if (result.getBool("success")) {
						User.logout(mContext);
						mContext.showToast(R.string.profile_deactivated);
						
						Intent i = new Intent(mContext, HomeActivity.class);
						mContext.startActivity(i);
					} else {
						mContext.showToast(R.string.Network_error_has_occured);
					}
				}
			};
		}

		// Each set is saved in its own try block, so one failing set only logs its error and the
		// rest are still written.
		updateEditions(content.getRecordSet("editions"));
		updateEditionCategories(categories.getRecordSet("editions_categories"));
		updateBooks(content.getRecordSet("books"));
		updateBookCategories(categories.getRecordSet("book_categories"));

		// texts
		Record texts = data.getRecord("texts");
		
		SharedStorage.put(mContext, SPKEY_ABOUT, texts.get("about"));
		SharedStorage.put(mContext, SPKEY_TERMS, texts.get("terms"));
		SharedStorage.put(mContext, SPKEY_HELP, texts.get("help"));
		SharedStorage.put(mContext, SPKEY_RECOMENDED_EDITIONS, texts.get("recomended_publications_text"));
		SharedStorage.put(mContext, SPKEY_RECOMENDED_BOOKS, texts.get("recomended_books_text"));

		// Set last, so an import that throws earlier leaves isDatabaseEmpty true.
		SharedStorage.put(mContext, SPKEY_EMPTY, false);
	}

	/**
	 * Update editions in local storage
	 * @param editions RecordSet of editions
	 */
	private void updateEditions(RecordSet editions) {
		saveItems(editions, "edition", new Edition(mContext));
	}

	/**
	 * Update editions categories in local storage
	 * @param categories RecordSet of edition categories
	 */
	private void updateEditionCategories(RecordSet categories) {
		updateCategories(new EditionCategory(mContext), categories);
	}

	/**
	 * Update books in local storage
	 * @param books RecordSet of books
	 */
	private void updateBooks(RecordSet books) {
		saveItems(books, "book", new Book(mContext));
	}

	/**
	 * Update book categories in local storage
	 * @param categories RecordSet of book categories
	 */
	private void updateBookCategories(RecordSet categories) {
		updateCategories(new BookCategory(mContext), categories);
	}

	/**
	 * save items to local storage
	 * @param items Items
	 * @param prefix edition or book
	 * @param instance Base
	 */
	private void saveItems(RecordSet items, String prefix, Base instance) {
		try {
			for (Record item : items) { 
				// The server sends ids as "edition_id" or "book_id"; each is renamed to "id".
				String key = prefix + "_id";
				
				item.put("id", item.getInt(key)); // copy prefixed id field to id
				item.remove(key); // remove prefixed id field
				
				Object objects = item.getObject("categories");
				
				// A RecordSet here means no plain array was given and is stored as empty ""; any
				// other non-array value makes the cast throw, which aborts the whole set.
				if(objects instanceof RecordSet)
					objects = new Object[]{}; // replace record set with empty array
				
				item.put("categories", implode((Object[]) objects)); // implode categories array
			}

			// Called once after every item is rewritten, so a failure on any item means this set
			// is not repopulated at all.
			instance.repopulate(items);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update categories in local storage
	 * @param instance BookCategory/EditionCategory
	 * @param categories Categories
	 */
	private void updateCategories(BaseCategory instance, RecordSet categories) {
		try {
			instance.repopulate(categories);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * implode array
	 * @param array Array to implode to string
	 * @return String
	 */
	private String implode(Object[] array) {
		// An empty array gives "" with no zero markers.
		if (array.length == 0)
			return "";

		StringBuilder sb = new StringBuilder();

		// The list is wrapped in zeros so every value sits between commas, e.g. [3, 7] becomes
		// "0,3,7,0".
		sb.append("0,");

		for (Object s : array) {
			sb.append(s.toString() + ",");
		}

		sb.append("0");

		return sb.toString();
	}

	/**
	 * Check if no synchronization data has been imported yet
	 * @param context Context 
	 */
	public static boolean isDatabaseEmpty(Context context) {
		// True until importData has run through to the end once.
		return SharedStorage.getBoolean(context, SPKEY_EMPTY, true);
	}

	/**
	 * Get about text
	 * @param context Context
	 * @return String
	 */
	public static String getAboutText(Context context) {
		return SharedStorage.getString(context, SPKEY_ABOUT, "");
	}
	
	/**
	 * Get terms text
	 * @param context Context
	 * @return String
	 */
	public static String getTermsText(Context context) {
		return SharedStorage.getString(context, SPKEY_TERMS, "");
	}

	/**
	 * Get help text
	 * @param context Context
	 * @return String
	 */
	public static String getHelpText(Context context) {
		return SharedStorage.getString(context, SPKEY_HELP, "");
	}

	/**
	 * Get text for recommended editions
	 * @param context Context
	 * @return String
	 */
	public static String getRecomendedEditionsText(Context context) {
		return SharedStorage.getString(context, SPKEY_RECOMENDED_EDITIONS, "");
	}
	
	/**
	 * Get text for recommended books
	 * @param context Context
	 * @return String
	 */
	public static String getRecomendedBooksText(Context context) {
		return SharedStorage.getString(context, SPKEY_RECOMENDED_BOOKS, "");
	}
}
