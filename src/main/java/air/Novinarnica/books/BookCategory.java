/*
 * BookCategory is the category model for books; it reports "book" as its model name.
 */
package air.Novinarnica.books;

import air.Novinarnica.base.BaseCategory;

import android.content.Context;

public class BookCategory extends BaseCategory {
	private static final long serialVersionUID = 1L;

	public BookCategory(Context context) {
		super(context);
	}

	@Override
	public String defineModel() {
		return "book";
	}
}
