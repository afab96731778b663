/*
 * Names three kinds of item, each with a lowercase name and an id key such as "bookid".
 */
package air.Novinarnica;

import java.util.Locale;

public enum Type {
	PUBLICATION,
	BOOK,
	LAST;

	public String getIdentifier() {
		switch(this) {
			case PUBLICATION: return "publicationid";
			case BOOK:        return "bookid";
			case LAST:        return "lastid";

			default:
				return null;
		}
	}

	@Override
	public String toString() {
		return super.toString().toLowerCase(Locale.US);
	}
}
