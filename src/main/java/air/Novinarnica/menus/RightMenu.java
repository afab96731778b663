/*
 * Builds the end drawer from the menu_right layout and routes all its entries through one click
 * listener. The listener's branch order decides what each entry needs: downloads, About and a
 * logged-in profile open at once, the rest first need the network, and credit also needs a login.
 * loginStateChanged and internetStateChanged restyle the built menu and do nothing when the screen
 * had no drawer holder. Log-out asks the server in the background and clears the user only on
 * success.
 */
package air.Novinarnica.menus;

import air.Novinarnica.API;
import air.Novinarnica.AppActivity;
import air.Novinarnica.PleaseWait;
import air.Novinarnica.R;
import air.Novinarnica.User;
import air.Novinarnica.about.AboutActivity;
import air.Novinarnica.account.ProfileActivity;
import air.Novinarnica.account.ProfileLoginActivity;
import air.Novinarnica.books.BookCategoriesActivity;
import air.Novinarnica.editions.EditionCategoriesActivity;
import air.Novinarnica.home.HomeActivity;
import air.Novinarnica.library.LibraryActivity;
import air.Novinarnica.library.downloaded.DownloadedActivity;
import air.Novinarnica.webview.WebviewActivity;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;

/**
 * The end drawer: the places Home offers, with Home's network and login checks, About, and a
 * log-out entry while logged in.
 */
public class RightMenu
{
	
	/**
	 * Every one of these gets the shared listener, so each id must exist in menu_right.
	 */
	private static final int[] ITEMS = { R.id.menu_editions, R.id.menu_books, R.id.menu_library, R.id.menu_downloaded, R.id.menu_profile, R.id.menu_credit, R.id.menu_about, R.id.menu_logout };
	/**
	 * Dimmed when offline; the profile entry is handled apart because it stays usable offline
	 * while logged in.
	 */
	private static final int[] NETWORK_ITEMS = { R.id.menu_editions, R.id.menu_books, R.id.menu_library, R.id.menu_credit, R.id.menu_logout };
	
	/**
	 * Stays null on screens without a holder, which both state methods check.
	 */
	private View mMenu;
	
	public RightMenu(final AppActivity activity, DrawerLayout drawer, int toggleButtonId)
	{
		
		ViewGroup holder = (ViewGroup) activity.findViewById(R.id.right_menu_holder);
		// Pages without the default wrapper (readers, cover, synchronization) have no drawer.
		if (holder == null)
			return;
		
		final DrawerLayout layout = LeftMenu.toggle(activity, drawer, toggleButtonId, GravityCompat.END);
		holder.removeAllViews();
		mMenu = activity.inflate(R.layout.menu_right, holder);
		
		// Does what Home's buttons do; connectivity is checked at tap time, as there.
		View.OnClickListener listener = new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
				int id = v.getId();
				
				// Trace for credit: offline gives the network toast; online and logged out gives a
				// toast and the login screen; logged in opens the web page with the credit title.
				if (id == R.id.menu_downloaded)
					LeftMenu.open(activity, layout, DownloadedActivity.class);
				else if (id == R.id.menu_about)
					LeftMenu.open(activity, layout, AboutActivity.class);
				// My profile opens offline too; the login needs the network
				else if (id == R.id.menu_profile && User.isLoggedIn(activity))
					LeftMenu.open(activity, layout, ProfileActivity.class);
				else if (!Global.hasNetworkConnection(activity))
					activity.showToast(R.string.Network_connection_is_required);
				else if (id == R.id.menu_editions)
					LeftMenu.open(activity, layout, EditionCategoriesActivity.class);
				else if (id == R.id.menu_books)
					LeftMenu.open(activity, layout, BookCategoriesActivity.class);
				else if (id == R.id.menu_library)
					LeftMenu.open(activity, layout, LibraryActivity.class);
				else if (id == R.id.menu_profile)
					LeftMenu.open(activity, layout, ProfileActivity.class);
				else if (id == R.id.menu_logout)
					logout(activity, layout);
				// credit: a logged-out user is sent to the login screen after the toast
				else if (!User.isLoggedIn(activity))
				{
					activity.showToast(R.string.Please_login_before_adding_credit);
					LeftMenu.open(activity, layout, ProfileLoginActivity.class);
				}
				else
					LeftMenu.open(activity, layout, WebviewActivity.class, R.string.Purchase_credit, "kredit");
				
			}
			
		};
		
		for (int id : ITEMS)
			mMenu.findViewById(id).setOnClickListener(listener);
		
	}
	
	/**
	 * Logs out as the server's forced logout does (SynchronizationManager.importData): the server
	 * first, then the stored user, then Home with its logged-out menu.
	 */
	private static void logout(final AppActivity activity, final DrawerLayout layout)
	{
		
		new PleaseWait<Record>(activity, true)
		{
			
			@Override
			public Record doInBackground() throws Exception
			{
				
				// The server is told first; the stored user is cleared only after its answer.
				return API.logout(activity);
				
			}
			
			@Override
			public void onSuccess(Record result)
			{
				
				// A false success keeps the user logged in and only shows the error toast.
				if (result.getBool("success"))
				{
					User.logout(activity);
					LeftMenu.open(activity, layout, HomeActivity.class);
				}
				else
					activity.showToast(R.string.Network_error_has_occured);
				
			}
			
		};
		
	}
	
	public void loginStateChanged(AppActivity activity, boolean loggedIn)
	{
		
		if (mMenu == null)
			return;
		
		((TextView) mMenu.findViewById(R.id.menu_profile)).setText(loggedIn ? R.string.My_profile : R.string.login);
		// The profile entry's label and the log-out entry's visibility both follow the login
		// state.
		mMenu.findViewById(R.id.menu_logout).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
		
	}
	
	/**
	 * Offline, the items that need the network are dimmed; a tap on them says why.
	 */
	public void internetStateChanged(AppActivity activity, boolean online)
	{
		
		if (mMenu == null)
			return;
		
		for (int id : NETWORK_ITEMS)
			mMenu.findViewById(id).setAlpha(online ? 1f : 0.5f);
		// The profile entry is dimmed only when offline and logged out, matching the listener,
		// which opens a logged-in profile offline.
		mMenu.findViewById(R.id.menu_profile).setAlpha(online || activity.isLoggedIn() ? 1f : 0.5f);
		
	}
	
}
