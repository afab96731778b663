package air.Novinarnica.editions;

import air.Novinarnica.base.BaseCategory;

import android.content.Context;

/**
 * Represends model for local storage of editions
 * @see {@link BaseCategory}
 */
public class EditionCategory extends BaseCategory {
	
	private static final long serialVersionUID = 1L;

	/**
	 * @param context
	 * 		Context passed to the parent model
	 */
	public EditionCategory(Context context) {
		super(context);
	}

	/**
	 * @return	The reference to the database table of edition categories
	 */
	@Override
	public String defineModel() {
		// Model key for edition categories. It is the singular "edition", unlike the "editions"
		// table used by Edition.
		return "edition";
	}

}
