/*
 * Builds a full publication from a server record, adding size, price, subscription, free issue,
 * similar editions and extras to the preview fields. getRecord merges the prices into the shared
 * record for display. A publication counts as available once purchased or when free.
 */
package air.Novinarnica.editions;

import air.Novinarnica.Price;
import air.Novinarnica.R;
import air.Novinarnica.base.BaseMeasurements;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class Publication extends PublicationPreview {
	/**
	 * Index 0 is blank so a month number from 1 to 12 indexes its name directly.
	 */
	final String[] MONTHS = new String[] { "", "Januar", "Februar", "Mart", "April", "Maj", "Jun", "Jul", "Avgust", "Septembar", "Oktobar", "Novembar", "Decembar" };
	
	public final String name;
	public final int size;
	public final String number;
	public final int editionId;
	public final String[] availableYears;
	public final Boolean hasMonthlySearch;
	public final String[] preview;
	public final PublicationPreview freePublication;
	public boolean isPurchased;
	public final RecordSet addOns;
	
	public Publication(Record data) {
		super(data);
		name = data.get("name");
		size = data.getInt("size");
		number = data.get("number");
		editionId = data.getInt("edition_id"); 
		isPurchased = data.getBool("purchased");
		// Must follow the size assignment, since getFilesize reads size.
		data.put("filesize", getFilesize());

		availableYears = (String[])data.getObject("available_years");
		hasMonthlySearch = data.getBool("has_monthly_search");
		if (!data.isEmpty("price"))
			price = new Price(data.getRecord("price"), Price.Type.PUBLICATION);
		else
			price = null;
		if (!data.isEmpty("subscription"))
			subscription = new Price(data.getRecord("subscription"), Price.Type.PUBLICATION_SUBSCRIPTION);
		else
			subscription = null;
		preview = (String[])data.getObject("preview");
		if (!data.isEmpty("free"))
			freePublication = new PublicationPreview(data.getRecord("free"));
		else
			freePublication = null;
		
		archive = PublicationPreview.getPublicationPreviews(data.getRecordSet("similar_editions"));
		addOns = data.getRecordSet("extras");
	}

	/**
	 * Returns null when there is no free issue; otherwise the date label and publish date are
	 * joined by a line break and the cover URL comes from an Edition built just for that lookup.
	 */
	public Record getFreePublication(Context context, BaseMeasurements measurements) {
		if (freePublication == null)
			return null; 
	
		String coverUrl = new Edition(context).getImageBaseURL(freePublication.pdfId); 
		
		return new Record(
			"free_date",  context.getString(R.string.Published_) + "\n" + freePublication.getPublishDate(context),
			"free_number", freePublication.number,
			"free_cover", 	measurements.getImageRecord(coverUrl, freePublication.aspectRatio));
	}

	public boolean isFree() {
		// Free when no price was sent, or when the free issue is this same publication.
		return price == null || (freePublication != null && id.equals(freePublication.id));
	}

	@Override
	public boolean isAvailable() {
		return isPurchased || isFree(); 
	}
	
	@SuppressLint("DefaultLocale") public String getFilesize() {
		// Bytes are divided twice by 1024 and shown with two decimals: 5242880 gives "5.00MB".
		return String.format("%.02fMB", (float)size / 1024 / 1024);
	}
	
	@Override
	public Record getRecord(Context context) {
		// Writes into mRecord itself rather than a copy, so price and subscription fields stay in
		// the record after each call.
		Record data = mRecord; 
		data.put("published", publishDate);
		if (price != null)
			data.merge(price.flatten("purchase"));
		if (subscription != null)
			data.merge(subscription.flatten("subscription"));
		return data;
	}
}
