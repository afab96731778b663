package air.Novinarnica.books;

import air.Novinarnica.API;
import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.base.BaseDetailsActivity;
import air.Novinarnica.base.BaseMeasurements;
import air.Novinarnica.base.BasePreview;
import air.Novinarnica.books.reader.BookReaderActivity;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.download.BookDownload;
import air.Novinarnica.download.PublicationDownload;
import air.Novinarnica.editions.EditionReaderAcitivity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.view.DalmeriaScroll;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import java.io.IOException;

import org.json.JSONException;

/**
 * Details screen for one book. Data comes from API.book in the background, or from the downloaded
 * JSON when offline.
 */
public class BooksDetailsActivity extends BaseDetailsActivity{
	
	/**
	 * Store details data into this variable;
	 */
	private BookData mBookData; // Aditionally store the details data into a global variable
	
	@Override @SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Show a different layout
		setContentView(R.layout.book_details__);
		
		// Decide if we can scroll horizontally on vertically;
		final DalmeriaScroll scroll = (DalmeriaScroll) findViewById(R.id.scroll);
		LockingHorizontalScrollView horizontalScroll = (LockingHorizontalScrollView)findViewById(R.id.panels);
		
		// The outer vertical scroll is disabled while the panels are swiped sideways and
		// re-enabled on vertical movement or cancel, so the two scroll views don't both take the
		// gesture.
		horizontalScroll.setScrollingListener(new LockingHorizontalScrollView.ScrollingListener() {
			
			@Override
			public void onVertical() {
				scroll.setEnabled(true);
			}
			
			@Override
			public void onHorizontall() {
				scroll.setEnabled(false);
			}
			
			@Override
			public void onCancel() {
				scroll.setEnabled(true);
			}
		});
	}

	/**
	 * Set the header, the left menu and the full preview click
	 */
	@Override public void onStart(){
		super.onStart();
		setHeaderTitle(R.string.Books);
		
		/* Configure the left menu. */
		showLeftMenuForBooks();

		// Open preview menu in full mode
		onClick(R.id.txt_preview_text, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on showDetails having already set mBookData and a non-null previewFull.
				triggerActivity(BookReaderActivity.class, mBookData.previewFull.toArrayList());
			}
		});
	}
	
	/**
	 * Call the API and fetch the correct data details.
	 */
	@Override
	public BasePreview getBackgroundData(DalmeriaActivity activity, Integer itemId) throws IllegalArgumentException,
			PackageManager.NameNotFoundException, IOException, JSONException {
		return API.book(context(), itemId);
	}
	
	
	/**
	 * Process the fetched data
	 * @param data the data to be displayed.
	 */
	@Override
	public void showDetails(BasePreview data){
		super.showDetails(data);
		
		mBookData = (BookData) data;
		handleAvailableActions(null);
		
		// Add a purchase action if price exists
		if(mBookData.price != null)
			onClick(R.id.purchase, purchase(Type.BOOK, mBookData.mRecord, mBookData.id, mBookData.name, mBookData.price.RSD, false));

		TextView preview;
		// Try to render the preview data
		if(mBookData.previewFull != null && mBookData.previewFull.size() != 0){
			if((preview = (TextView)findViewById(R.id.txt_preview)) != null){
				onClick(preview, triggerActivityOnClick(BookReaderActivity.class, mBookData.previewFull.toArrayList()));
				
				final TextView _preview = preview;
				// Deferred until after layout, when the measured heights of the title and slides
				// views are available.
				preview.post(new Runnable() {
					@Override
					public void run() {
						int title = findViewById(R.id.txt_preview_text).getMeasuredHeight();
						int parent = findViewById(R.id.slides).getMeasuredHeight();	
						// The preview fills the slides area minus the title and a 6dp gap. For
						// example, parent 800px, title 100px and density 2 give 800 - 100 - 12 =
						// 688px.
						_preview.getLayoutParams().height = parent - title - Global.getPxFromDp(6);
						
						SpannableBuilder builder = new SpannableBuilder();
						
						for(Record row: mBookData.previewFull){
							builder.append(Html.fromHtml(row.get("content")));
							// An h1 row is followed by a blank line, so headings stand apart;
							// other rows end with a single newline.
							builder.append("h1".equals(row.get("type")) ? "\n\n" : "\n");
						}

						_preview.setText(SpannableString.valueOf(builder.toSpannable()));					
					}
				});
			}
		}
		else{
			// Remove preview panel if no data available
			removePanel(tabs, panelWrapper, panelWrapper.getChildCount() - 1);
		}
		
		// This is a really weird fix but does the job!
		((ScrollView)findViewById(R.id.scroll)).smoothScrollBy(0, 0);
	}
	
	/**
	 * Open the details of the selected book
	 */
	@Override
	public void onGridItemClick(Record selected) {
		BooksDetailsActivity.trigger(this, selected);
	}
	
	@Override
	public String getImageBaseURL(int num) {
		return new Book(this).getImageBaseURL(num);
	}
	
	/**
	 * Only the id is passed, so the opened screen fetches the details itself.
	 */
	public static void trigger(DalmeriaActivity activity, final Record book){
		activity.triggerActivity(BooksDetailsActivity.class, book.getInt("id"));
	}
	
	/**
	 * Call our default on click behavior for this class that takes us to this details view class
	 * @param activity
	 * @param book
	 */
	public static View.OnClickListener triggerOnClick(final DalmeriaActivity activity, final Record book){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				trigger(activity, book);
			}
		};
	}

	@Override
	public BaseDownload defineDownloader() {
		// Non-text books are stored as publications under the negated id, so book 42 becomes
		// publication -42. read() uses the same negation to find the extracted folder.
		return mBookData.isText ? new BookDownload(this, mBookData.id, mBookData.name) : new PublicationDownload(this, -mBookData.id, mBookData.name);
	}

	@Override
	public View.OnClickListener read() {
		return new View.OnClickListener() {			
			@Override public void onClick(View v) {

				// Save offline
				try {
					// A failed offline save is only logged and never blocks opening the reader.
					new Book(BooksDetailsActivity.this).save(new Record(
							"id", mBookData.id, 
							"name", mBookData.name, 
							"author", mBookData.author, 
							"publisher", mBookData.publisher, 
							"year", mBookData.year, 
							"pdf_id", mBookData.pdfId, 
							"aspect_ratio", mBookData.aspectRatio));
				} catch (Exception e) { e.printStackTrace(); }
				
				if(mBookData.isText){
					triggerActivity(BookReaderActivity.class, mBookData.id);
				}
				else{
					PublicationDownload downloader = new PublicationDownload(BooksDetailsActivity.this, -mBookData.id, mBookData.name);
					triggerActivity(EditionReaderAcitivity.class, mBookData.id, downloader.getExtractedFolder(), mBookData.id, false);
				}
			}
		};
		
	}

	@Override
	public void onGlobalLayout(BaseMeasurements measurements) {}
	
	@Override
	public BasePreview getItem() { return mBookData; }
	
	@Override
	public Type getType() { return Type.BOOK; }
	
	@Override
	public BasePreview offlineAlternative(){
		
		try{
			Record read = new BookDownload(this, mId, "").readJSON();
			// The locally read record is marked purchased and active, since it only exists after a
			// download. Any failure returns null.
			read.put("purchased", true);
			read.put("is_active", true);
			return new BookData(read);	
		}
		catch(Exception e){ e.printStackTrace(); return null; }
	}
	
	@Override
	public int defineArchiveLenght(){ return 0; }
}
