/*
 * BookPreview is a light book summary for preview lists. It reads basic fields from a Record and
 * provides the online cover URL and the offline cover path. Here isActive is always true and
 * isAvailable always false; BookData replaces both with checks on its own fields.
 */
package air.Novinarnica.books;

import air.Novinarnica.API;
import air.Novinarnica.Type;
import air.Novinarnica.base.BasePreview;
import air.Novinarnica.download.BookDownload;

import android.content.Context;

import com.dalmeria.studio.data.Record;

/**
 * Pruzacmo potrebne osnovne informacije poput
 * naziva i id za preview listu knjiga
 *
 */
public class BookPreview extends BasePreview {
	public final String name;
	public final String author;
	public final String publisher;
	public final String year;
	public final int pdfId;
	public final String[] categories;
	public final float aspectRatio;
	
	
	public BookPreview(Record record) {
		super(record);

		// The id comes from "book_id", not from "id".
		id 			= record.getInt("book_id");
		name 		= record.get("name");
		author		= record.get("author");
		publisher 	= record.get("publisher");
		year 		= record.get("year");
		pdfId		= record.getInt("pdf_id");
		aspectRatio = record.getFloat("aspect_ratio");
		Object obj	= record.getObject("categories");
		
		// categories may already be a String array; otherwise every character except digits and
		// commas is removed before splitting, e.g. "[3, 14]" gives {"3", "14"}.
		if (obj instanceof String[]) {
			categories = (String[]) obj;
		} else {
			categories  = record.get("categories").replaceAll("[^0-9,]", "").split(",");
		}
	}
	
	
	@Override
	public String getImageBaseURL(Context context, int imageWidth) {
		// For example, width 210 gives the API base URL followed by "book-cover/210".
		return API.getBaseURL(context) + "book-cover/" + imageWidth;
	}

	
	@Override
	public String getOfflineCoverPath(Context context) {
		// The offline cover lives at "bpx/<id>/cover.jpeg" under the downloads base path.
		return BookDownload
			.getBasePathForDownloads(
				context,
				"bpx/" + id + "/cover.jpeg", 
				true
			).getAbsolutePath();
	}
	
	
	@Override
	public Type getType() {
		return Type.BOOK;
	}


	@Override
	public Record getRecord(Context context) {
		return mRecord;
	}

	
	@Override
	public boolean isActive() {
		return true;
	}


	@Override
	public boolean isAvailable() {
		return false;
	}
}
