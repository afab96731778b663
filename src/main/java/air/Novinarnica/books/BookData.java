/*
 * BookData adds a book's full details to BookPreview: file type, size, ISBN, pages, flags, price,
 * similar books and preview items. The constructor reads these once and writes a formatted
 * "filesize" back into the record. getRecord later adds styled "book_details" text and flattened
 * price fields to that same record for display. isFree and isAvailable derive access from the
 * price and the purchase flag.
 */
package air.Novinarnica.books;

import air.Novinarnica.Price;
import air.Novinarnica.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Model koji sadrxi sve podatke koji su dostupni neophodni
 * za prikaz preview slajda sa knjigom.
 */
public class BookData extends BookPreview {	
	public boolean isText;
	public final String type;			// Tip / eg: pdf
	public final int size;				// Velicina fajla
	public final String writing;		// Pismo / eg: cyrilic, latin
	
	public final String isbn;			// Standardni broj knjige
	public final int pages;				// Broj stranica
	private final String similarText;
	public final Record about;			// Osnovne informacije o knjizi
	public final RecordSet info;
	public final Boolean isActive;
	public final Boolean isGift;
	public final RecordSet archiveSet;
	public RecordSet previewFull;
	
	public Boolean isPurchased;
	
	
	public BookData(Record record) {
		super(record);

		type 			= record.get("type");
		size 			= record.getInt("size");
		writing 		= record.get("writing");
		isbn 			= record.get("isbn");
		pages 			= record.getInt("pages");
		// Upper-casing with Locale.US keeps the result the same whatever the device language is.
		similarText 	= record.get("similar_text").toUpperCase(Locale.US);
		isText 			= record.get("type").equals("text");
		about			= record.getRecord("about");
		info 			= record.getRecordSet("info");
		
		
		// getFilesize reads size, so this must run after size is assigned.
		record.put("filesize", getFilesize());
		
		isActive 		= record.getBool("is_active");
		isGift			= record.getBool("is_gift");	
		
		archiveSet		= record.getRecordSet("similar");
		
		// Each "similar" entry becomes a BookPreview; without that key archive is an empty array
		// rather than null.
		if (archiveSet != null) {
			archive = new BookPreview[archiveSet.size()];
			
			for(int i = 0; i < archive.length; ++i) {
				archive[i] = new BookPreview(archiveSet.get(i));
			}
		} else {
			archive = new BookPreview[0];
		}
		
		isPurchased		= record.getBool("purchased");
		
		// price stays null when "price" is empty, which makes isFree return true.
		if (!record.isEmpty("price")) {
			price		= new Price(record.getRecord("price"), Price.Type.BOOK);
		}
		
		// The "preveiw" key is tried first, then "preview"; if neither gives a set, an empty
		// RecordSet is used, so previewFull is not null after construction.
		previewFull		= mRecord.getRecordSet("preveiw");
		
		if (previewFull == null && !mRecord.isEmpty("preview")) {
			previewFull		= mRecord.getRecordSet("preview");
		}

		if (previewFull == null) {
			previewFull = new RecordSet();
		}
	}
	

	@Override
	public Record getRecord(Context context) {
		// Each call rebuilds "book_details" and merges price fields prefixed with "purchase" into
		// the same record.
		createDetails(context, mRecord);
		
		if (price != null) {
			mRecord.merge(price.flatten("purchase"));
		}
		
		return mRecord;
	}
	
	
	
	/**
	 * Builds one "label: value" line per "info" row, or per entry of the "about" map when "info"
	 * is absent. The remaining counter puts a newline between lines but not after the last, so
	 * three rows give two newlines.
	 */
	private void createDetails(Context context, Record record) {
		SpannableStringBuilder about = new SpannableStringBuilder();
		RecordSet info				 = record.getRecordSet("info");
		
		if (info != null) {
			int remaining = info.size();
			
			for(Record row : info) {
				about.append(getAppend(context, row.get("label"), row.get("value")));
				
				if ((remaining--) != 1) {
					about.append("\n");
				}
			}
		} else {
			Record row = record.getRecord("about");
			
			if (row != null) {
				int remaining = row.size();
				
				Iterator<Map.Entry<String,Object>> itr = row.entrySet().iterator();          
				while(itr.hasNext()) {
					Map.Entry<String,Object> entry = itr.next();
					about.append(getAppend(context, entry.getKey(), entry.getValue().toString()));
					
					if ((remaining--) != 1) {
						about.append("\n");
					}
				}
			}
		}
		
		record.put("book_details", about);
	}
	
	
	/**
	 * Only the value is coloured; the key and ": " keep the default text colour.
	 */
	private CharSequence getAppend(Context context, String key, String value) {
		SpannableStringBuilder about = new SpannableStringBuilder();
		about.append(key);
		about.append(": ");
		
		SpannableString medium = new SpannableString(value);
		medium.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.txt_grey_darkest)), 0, medium.length(), 0);
		
		about.append(medium);
		return about;
	}


	@SuppressLint("DefaultLocale")
	public String getFilesize() {
		// size is in bytes and is divided by 1024 twice, e.g. 3145728 gives "3.00MB"; the decimal
		// separator follows the default locale.
		return String.format("%.02f" + "MB", (float) size / 1024 / 1024);
	}
	
	
	/** Da li se knjiga nalazi na free aperture ostrvu
	 * @return
	 */
	public boolean isFree() {
		return price == null;
	}
	
	
	/** Da li je publikacija dostupna za korisnika,
	 * ukoliko je ostrvo free aperture,
	 * ukoliko nije ona mora biti kupljena
	 * @return
	 */
	public boolean isAvailable() {
		// A book is available once purchased, or when it has no price.
		return isPurchased || isFree();
	}
	

	public boolean isActive() {
		return isActive;
	}
}
