/*
 * Category table model shared by content types: each subclass names a model and gets its own
 * "<model>_categories" table of name, image and ordering, read back by ascending ordering.
 */
package air.Novinarnica.base;

import air.Novinarnica.AppModel;

import android.content.Context;

import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;

public abstract class BaseCategory extends AppModel {

	private static final long serialVersionUID = 1L;

	public BaseCategory(Context context) {
		super(context);
	}

	/**
	 * Id 7 gives categories LIKE '%,7,%', which matches only 7 enclosed by commas, so 17 or 70 do
	 * not match.
	 */
	public static String getCondtionForCategory(int id) {
		return "categories LIKE '%," + id + ",%'";
	}

	public RecordSet getList() {
		return find(new String[] { "id", "name", "image" });
	}

	@Override
	protected SQLModel.Table setTable() {

		String[] structure = { "name\t\t\tTEXT", "image\t\t\tTEXT", "ordering\t\tINT", };

		return new SQLModel.Table(defineModel() + "_categories", structure, "ordering ASC");
	}

	public abstract String defineModel();
}
