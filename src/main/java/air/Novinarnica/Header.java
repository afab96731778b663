/*
 * Static helpers that change the shared header views of an AppActivity: showing or hiding the
 * whole bar, choosing which navigation buttons appear, and wiring the refresh and delete buttons.
 * Each helper looks its views up by id, so it only works on a layout that contains them.
 */
package air.Novinarnica;

import air.Novinarnica.fonts.RobotoCodensedRegular;
import air.Novinarnica.interfaces.HeaderButtonClickListener;

import android.view.View;
import android.widget.ImageView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.SharedStorage;

public class Header
{
	
	public static void hide(AppActivity context)
	{
		
		context.findViewById(R.id.header).setVisibility(View.INVISIBLE);
		
	}
	
	public static void show(AppActivity context)
	{
		
		context.findViewById(R.id.header).setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * show only the left menu button
	 */
	public static void showLeft(AppActivity context)
	{
		
		// Each of the show helpers first resets all three navigation buttons, so only the ones it
		// names stay visible.
		hideAllButtons(context);
		context.findViewById(R.id.btn_left_menu).setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * show only the right menu button
	 */
	public static void showRight(AppActivity context)
	{
		
		hideAllButtons(context);
		context.findViewById(R.id.btn_right_menu).setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * show only the left and right menu buttons
	 */
	public static void showBoth(AppActivity context)
	{
		
		hideAllButtons(context);
		context.findViewById(R.id.btn_left_menu).setVisibility(View.VISIBLE);
		context.findViewById(R.id.btn_right_menu).setVisibility(View.VISIBLE);
		
	}
	
	public static void showRefresh(final AppActivity context)
	{
		
		View header_refresh = context.findViewById(R.id.btn_header_refresh);
		header_refresh.setVisibility(View.VISIBLE);
		
		// Connectivity is checked when the button is set up, not when it is clicked, so the chosen
		// listener stays until showRefresh is called again.
		if(Global.hasNetworkConnection(context))
		{
			header_refresh.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					
					context.refreshDatabase(true);
					
				}
			});
		}
		else
		{
			header_refresh.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					
					context.showToast(R.string.Network_connection_is_required);
					
				}
			});
		}
		
	}
	
	public static void showDelete(final AppActivity context, final HeaderButtonClickListener headerButtonClickListener)
	{
		
		final ImageView btnDelete = (ImageView) context.findViewById(R.id.btn_header_delete);
		final RobotoCodensedRegular menu_editions = (RobotoCodensedRegular) context.findViewById(R.id.tab_editions);
		final RobotoCodensedRegular menu_books = (RobotoCodensedRegular) context.findViewById(R.id.tab_books);
		final RobotoCodensedRegular menu_delete = (RobotoCodensedRegular) context.findViewById(R.id.btn_delete_download);
		
		btnDelete.setVisibility(View.VISIBLE);
		
		btnDelete.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
			
				// A null listener makes the button do nothing. The "click" flag (default true) is
				// read after the listener runs, so a listener that changes it decides which branch
				// this same click takes: delete mode shows the delete entry and the active icon,
				// and the other branch restores the tabs.
				if(headerButtonClickListener != null)
				{
					headerButtonClickListener.onHeaderButtonClick();
					
					if(SharedStorage.getBoolean(context, "click", true))
					{
						menu_editions.setVisibility(View.GONE);
						menu_books.setVisibility(View.GONE);
						menu_delete.setVisibility(View.VISIBLE);
						btnDelete.setImageResource(R.drawable.header_ic_attach_active);
					}else
					{
						menu_editions.setVisibility(View.VISIBLE);
						menu_books.setVisibility(View.VISIBLE);
						menu_delete.setVisibility(View.GONE);
						btnDelete.setImageResource(R.drawable.header_ic_attach_inactive);
					}
					
				}
			}
		});
		
		
	}
	
	/**
	 * show only the back button
	 */
	public static void showBack(AppActivity context)
	{
		
		hideAllButtons(context);
		context.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * hide all buttons in the header
	 */
	public static void hideAllButtons(AppActivity context)
	{
		
		// INVISIBLE keeps each button's space, so the header layout does not shift when buttons
		// change.
		context.findViewById(R.id.btn_left_menu).setVisibility(View.INVISIBLE);
		context.findViewById(R.id.btn_right_menu).setVisibility(View.INVISIBLE);
		context.findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
		
	}
	
	public static void toggleHeaderVisibility(AppActivity context)
	{
		
		// Both INVISIBLE and GONE count as hidden here, so either state leads to show.
		if (context.findViewById(R.id.header).getVisibility() == View.VISIBLE)
			hide(context);
		else
			show(context);
		
	}
	
}
