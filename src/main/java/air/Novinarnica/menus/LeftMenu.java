/*
 * Fills the start drawer with one entry per category of the chosen kind, read from the local
 * database. The constructor wires the toggle button, clears the holder and inflates a fresh list,
 * then adds a text item per category whose tap closes the drawer and opens the list activity for
 * that category. toggle and open are shared with RightMenu, which uses the other side of the same
 * drawer.
 */
package air.Novinarnica.menus;

import air.Novinarnica.AppActivity;
import air.Novinarnica.R;
import air.Novinarnica.base.BaseCategory;
import air.Novinarnica.books.BookCategory;
import air.Novinarnica.books.BookListActivity;
import air.Novinarnica.editions.EditionCategory;
import air.Novinarnica.editions.EditionListActivity;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.data.Record;

/**
 * The start drawer: the edition or book categories from the local database. A category opens its
 * list as the categories grid does. Built again on each start of its screens, so it clears and
 * refills its holder.
 */
public class LeftMenu
{
	
	/**
	 * Picks both the category model and the list activity the entries open.
	 */
	public enum CategoryType
	{
		EDITIONS, BOOKS
	}
	
	public LeftMenu(final AppActivity activity, CategoryType type, DrawerLayout drawer, int toggleButtonId)
	{
		
		// Resolved before the loop because every entry's tap closes this drawer.
		final DrawerLayout layout = toggle(activity, drawer, toggleButtonId, GravityCompat.START);
		
		ViewGroup holder = (ViewGroup) activity.findViewById(R.id.left_menu_holder);
		// Clearing first keeps a rebuilt menu from stacking a second list under the first.
		holder.removeAllViews();
		ViewGroup list = (ViewGroup) activity.inflate(R.layout.menu_left, holder).findViewById(R.id.menu_items);
		
		final Class<? extends DalmeriaActivity> target = type == CategoryType.EDITIONS ? EditionListActivity.class : BookListActivity.class;
		BaseCategory model = type == CategoryType.EDITIONS ? new EditionCategory(activity) : new BookCategory(activity);
		
		// Entries follow the model's list order; an empty list leaves only the inflated menu.
		for (final Record category : model.getList())
		{
			TextView item = (TextView) activity.inflate(R.layout.menu_item, list);
			item.setText(category.get("name"));
			item.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					
					// Same arguments as the categories grids: BaseListActivity.getData(title, conditions).
					open(activity, layout, target, category.get("name"), BaseCategory.getCondtionForCategory(category.getInt("id")));
					
				}
				
			});
		}
		
	}
	
	/**
	 * The drawer may be given as null (menus are built before AppActivity sets mDrawer), so it is
	 * looked up here. The button is shown and opens or closes the drawer on the given side.
	 */
	static DrawerLayout toggle(AppActivity activity, DrawerLayout drawer, int buttonId, final int gravity)
	{
		
		final DrawerLayout layout = drawer != null ? drawer : (DrawerLayout) activity.findViewById(R.id.main_drawer);
		
		View button = activity.findViewById(buttonId);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
				// The tap closes the drawer when it is open on this side and opens it otherwise.
				if (layout.isDrawerOpen(gravity))
					layout.closeDrawer(gravity);
				else
					layout.openDrawer(gravity);
				
			}
			
		});
		
		return layout;
		
	}
	
	/**
	 * Closes the drawer before the activity starts.
	 */
	static void open(AppActivity activity, DrawerLayout drawer, Class<? extends DalmeriaActivity> target, Object... arguments)
	{
		
		// closeDrawers shuts every open drawer, not just this menu's side.
		drawer.closeDrawers();
		activity.triggerActivity(target, arguments);
		
	}
	
}
