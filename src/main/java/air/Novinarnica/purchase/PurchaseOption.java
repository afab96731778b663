/*
 * Holds a titled price option and turns it into a Record with title and price keys.
 */
package air.Novinarnica.purchase;

import com.dalmeria.studio.data.Record;

public class PurchaseOption {
	private final String mTitle;
	private final int mPrice;
	
	public PurchaseOption(String title, int price) {
		mTitle = title;
		mPrice = price;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public int getPrice() {
		return mPrice;
	}
	
	public Record toRecord() {
		return new Record("title", getTitle(), "price", getPrice());
	}
}
