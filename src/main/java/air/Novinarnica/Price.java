/*
 * Holds one price read from a Record: euro text, dinar amount, discount and title, plus the kind
 * of item it belongs to. It turns the price into records for lists. flatten builds both amounts
 * with a shrunken currency mark under optionally prefixed keys. toRSDRecord gives only the title
 * and a plain dinar price.
 */
package air.Novinarnica;

import android.text.Spannable;
import android.text.style.RelativeSizeSpan;

import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.Record;

public class Price {
	private static final float CURRENCY_FONT_SIZE = 0.65F;

	public final String EUR;
	public final int RSD;
	public final String discount;
	public final String title;
	public final Type type;

	public Price(Record data, Type type) {
		this.EUR = data.get("eur");
		this.RSD = data.getInt("rsd");
		this.discount = data.get("discount");
		this.title = data.get("text");
		this.type = type;
	}

	/**
	 * Pack the data into a record that can be shared as list item
	 * @param parent the parent prefix (i.e. <code>publication</code> object), or null for no prefix
	 * @return the flattened record
	 */
	public Record flatten(String parent) {
		// A prefix of "publication" makes keys like "publication_rsd". A null prefix leaves the
		// bare names like "rsd".
		if(null != parent) {
			parent += "_";
		} else {
			parent = "";
		}
		// The number keeps full size, and only the appended currency mark is drawn at 0.65 of the
		// text size. For example, 350 becomes "350RSD" with "RSD" smaller.
		Spannable rsd = new SpannableBuilder(""+this.RSD)
				.append("RSD", new RelativeSizeSpan(Price.CURRENCY_FONT_SIZE))
					.toSpannable();
		Spannable eur = new SpannableBuilder(""+this.EUR)
				.append("\u20ac", new RelativeSizeSpan(Price.CURRENCY_FONT_SIZE))
					.toSpannable();
		// The discount gets a percent sign appended, so "20" is shown as "20%".
		return new Record(
			parent+"rsd"      , rsd,
			parent+"eur"      , eur,
			parent+"discount" , this.discount+"%",
			parent+"title"    , this.title
		);
	}

	public Record toRSDRecord() {
		return new Record("title", this.title, "price", this.RSD+" RSD");
	}

	public enum Type {
		PUBLICATION,
		PUBLICATION_SUBSCRIPTION,
		BOOK;

		@Override
		public String toString() {
			// Gives the lowercase word used for each kind. PUBLICATION_SUBSCRIPTION maps to
			// "subscription", not to its constant name.
			switch(this) {
				case PUBLICATION: return "publication";
				case PUBLICATION_SUBSCRIPTION: return "subscription";
				case BOOK: return "book";
				default:
					return null;
			}
		}
	}
}
