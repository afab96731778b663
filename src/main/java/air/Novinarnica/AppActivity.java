/*
 * Shared base activity for the app's screens: it sets the common layout and transitions, builds
 * the right menu once, and watches login and network state on each resume. It can re-sync the
 * database in the background, either on request or when a resume comes more than 48 hours after
 * the last pause. It also owns the drawer and header helpers, the day/night background swapping,
 * and turns a book section record into an image or styled text view. onResume must run before
 * anything that touches mRightMenu or mDrawer, because both are set there.
 */
package air.Novinarnica;

import air.Novinarnica.books.Book;
import air.Novinarnica.books.ParsedBook;
import air.Novinarnica.books.reader.BookSection;
import air.Novinarnica.books.reader.FootnoteSpan;
import air.Novinarnica.books.reader.InlineImageSpan;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.download.ImageCache;
import air.Novinarnica.menus.LeftMenu;
import air.Novinarnica.menus.RightMenu;
import air.Novinarnica.synchronization.SynchronizationActivity;
import air.Novinarnica.synchronization.SynchronizationManager;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.data.Record;

import java.io.File;
import java.net.URLDecoder;

@SuppressLint("Registered")
public class AppActivity extends DalmeriaActivity
{
	
	protected DrawerLayout mDrawer;
	/**
	 * Static so any code can read it without an activity; setContentView refreshes it through
	 * UsableScreen after each layout change.
	 */
	public static float[] USABLE_SCREEN;
	
	private RightMenu mRightMenu;
	private boolean mPrepared = false;
	/**
	 * Read in onCreate and handed to setScreenTimeout on every pause; that method currently only
	 * logs the value.
	 */
	private int mScreenTimeout = 0;
	/**
	 * Starts at construction time, so the first resume never meets the 48-hour refresh check
	 * below.
	 */
	private long mLastPause = System.currentTimeMillis();
	/**
	 * Null means no login state has been recorded yet; onResume uses this to tell the first pass
	 * from a real change.
	 */
	private Boolean isLoggedIn = null;
	private Boolean hasInternet = null;
	
	@Override
	public void startApplication()
	{
		
		AppVersion.hasVersionChanged(this);
		triggerActivity(SynchronizationActivity.class);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		// Called before super.onCreate so the entry animation is registered as the activity
		// starts.
		setIncomingPendingTransition();
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.zz__default, R.id.content);
		
		// get the default screen timeout to restore later
		try
		{
			mScreenTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT) / 60;
		}
		catch (Settings.SettingNotFoundException e)
		{
		}
	}
	
	@Override
	public void onResume()
	{
		
		super.onResume();
		
		// Must run before the mRightMenu calls further down; the mPrepared guard keeps later
		// resumes from building a second menu.
		prepareMenus();
		
		View content = findViewById(R.id.content);
		if (content != null)
			content.setVisibility(View.VISIBLE);
		
		mDrawer = (DrawerLayout) findViewById(R.id.main_drawer);
		
		// detect a change in the user's logged in status (e.g. this is the
		// first pass or we have logged in/out)
		if (isLoggedIn == null)
		{
			isLoggedIn = User.isLoggedIn(this);
		}
		else if (isLoggedIn != User.isLoggedIn(this))
		{
			userLoginStateChanged(User.isLoggedIn(this));
			isLoggedIn = User.isLoggedIn(this);
		}
		
		if (Global.hasNetworkConnection(this))
			hasInternet = true;
		else
			hasInternet = false;

		// update our login status menu
		
		mRightMenu.loginStateChanged(this, isLoggedIn);
		mRightMenu.internetStateChanged(this, hasInternet);
		
		// refresh the database if the last pause was more than 48 hours ago
		if (System.currentTimeMillis() - mLastPause > (48 * 60 * 60 * 1000))
		{
			
			refreshDatabase(true);
			
		}
		
	}
	
	@Override
	public void onPause()
	{
		
		super.onPause();
		
		if (mDrawer != null)
			mDrawer.closeDrawers();
		
		// record the time of the last pause for database refresh needs
		mLastPause = System.currentTimeMillis();
		
		// reset the device's screen timeout settings
		setScreenTimeout(mScreenTimeout);
		
	}
	
	public void userLoginStateChanged(boolean toLogin)
	{
		
		mRightMenu.loginStateChanged(this, toLogin);
		
	}
	
	protected void setHeaderTitle(int title)
	{
		
		// The logo and the title share the header, so showing text means hiding the logo.
		findViewById(R.id.img_logo).setVisibility(View.GONE);
		
		this.setHeaderTitle(getString(title));
		
	}
	
	protected void setHeaderTitle(String title)
	{
		
		findViewById(R.id.img_logo).setVisibility(View.GONE);
		
		findViewById(R.id.txt_title).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.txt_title)).setText(title);
		
	}
	
	protected void disableAll()
	{
		
		// Uses mDrawer, so this only works after onResume has assigned it; it locks both drawers
		// closed and hides the header.
		mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		Header.hide(this);
		
	}
	
	protected void disableLeftMenu()
	{
		
		// Looks the drawer up again instead of using mDrawer, and locks only the left-menu holder.
		DrawerLayout layout = (DrawerLayout) findViewById(R.id.main_drawer);
		layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, findViewById(R.id.left_menu_holder));
		
	}
	
	public void putFragment(int containerId, DalmeriaFragment<?> fragment, Object ... data)
	{
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setCustomAnimations(R.anim.frag_in, R.anim.frag_out);
		transaction.replace(containerId, fragment);
		// Data is attached before commit, and only when some was passed, so a fragment called with
		// no extra arguments keeps what it already had.
		if (data.length > 0)
			fragment.setData(data);
		transaction.commit();
	}
	
	private void prepareMenus()
	{
		
		if (mPrepared == true)
			return;
		mPrepared = true;
		
		mRightMenu = new RightMenu(this, mDrawer, R.id.btn_right_menu);
		
		// backbutton
		onClick(R.id.btn_back, new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				
				finish();
				
			}
			
		});
		
	}
	
	protected void showLeftMenuForEditions()
	{
		
		showLeftMenu(LeftMenu.CategoryType.EDITIONS);
		
	}
	
	protected void showLeftMenuForBooks()
	{
		
		showLeftMenu(LeftMenu.CategoryType.BOOKS);
		
	}
	
	private void showLeftMenu(LeftMenu.CategoryType type)
	{
		
		// Constructed only for its side effects on the drawer and left button; a new LeftMenu is
		// created each time.
		new LeftMenu(this, type, mDrawer, R.id.btn_left_menu);
		
	}
	
	public boolean isLandscape()
	{
		
		return Config.getBool(R.string.__landscape, this);
		
	}
	
	public boolean isTablet()
	{
		
		return Config.getBool(R.string.__tablet, this);
		
	}
	
	public boolean isLoggedIn()
	{
		
		if (User.isLoggedIn(this) == false)
			return false;
		
		return true;
		
	}
	
	public void refreshDatabase(final boolean refresh)
	{
		
		// The dialog opens in onPreExecute, the sync runs in the background (getData, then
		// importData), and every outcome, whether success, cancel or error, closes the dialog.
		// Only a success with refresh set calls refresh().
		new RemoteAsyncTask<Boolean>()
		{
			
			ProgressDialog dialog;
			
			@Override
			protected void onPreExecute()
			{
				
				this.dialog = AppActivity.this.showCancelableDialog(getTask(), AppActivity.this.getString(R.string.Please_wait_));
				
			}
			
			@Override
			protected Boolean doInBackground() throws Exception
			{
				
				
				SynchronizationManager sync = new SynchronizationManager(AppActivity.this.context());
				sync.importData(sync.getData());
				
				return true;
				
			}
			
			@Override
			protected void onSuccess(Boolean result)
			{
				
				dismiss();
					
				if (refresh)
					AppActivity.this.refresh();
				
			}
			
			@Override
			protected void onCancelled()
			{
				
				dismiss();
				
			}
			
			@Override
			protected void onError_NoNetwork()
			{
				
				dismiss();
				
			}
			
			@Override
			protected void onError_NetworkTimeout()
			{
				
				dismiss();
				
			}
			
			@Override
			protected void onError_Other(Exception e)
			{
				
				dismiss();
				
			}
			
			private void dismiss()
			{
				
				// An exception from dismiss is swallowed, so a dialog that is already gone cannot
				// crash the callback.
				if (dialog != null)
				{
					try
					{
						dialog.dismiss();
					}
					catch (Exception e)
					{ // couldn't dismiss for whatever reason... not good
					}
				}
				
			}
			
		}.execute(AppActivity.this, 0);
		
	}
	
	public void setTranslationDrawables(View view, int normal, int night)
	{
		
		// Index 0 holds the day drawable and index 1 the night one. The pair is stored in the
		// view's tag so updateState can swap them later.
		Drawable[] drawables = new Drawable[] { getDrawableFromResource(normal), getDrawableFromResource(night) };
		this.setBackgroundDrawableWithPadding(view, drawables[0]);
		view.setTag(drawables);
		
	}
	
	private void updateState(View view)
	{
		
		Object tag = view.getTag();
		// Views without a Drawable[] tag are left alone. Night mode picks index 1, otherwise index
		// 0.
		if (tag != null && tag instanceof Drawable[])
		{
			Drawable newBackground = ((Drawable[]) tag)[Book.isNightMode(this) ? 1 : 0];
			setBackgroundDrawableWithPadding(view, newBackground);
		}
		
	}
	
	public void animateState(View view)
	{
		
		updateState(view);
	}
	
	public void refreshState(View view)
	{
		
		updateState(view);
	}
	
	@Override
	public void finish()
	{
		// overridePendingTransition has to come after finish() to take effect for the exit.
		super.finish();
		setOutgoingPendingTransition();
	}
	
	public View updateItem(ParsedBook book, Integer bookId, View view, Record record)
	{
		
		try
		{
			// For image sections, the ImageView is found from the view's shape. The FrameLayout
			// check comes first because a FrameLayout is also a ViewGroup. Any other ViewGroup is
			// expected to hold the image at child 0 and an alt-text TextView at child 1.
			if (record.get("type").equals(BookSection.IMAGE.toString()))
			{
				ImageView image;
				if (view instanceof FrameLayout)
				{
					image = (ImageView) ((FrameLayout) view).getChildAt(0);
				}
				else if (view instanceof ViewGroup)
				{
					image = (ImageView) ((ViewGroup) view).getChildAt(0);
					TextView alt = (TextView) ((ViewGroup) view).getChildAt(1);
					String text = record.get("alt");
					if (text != null && !text.equals(""))
					{
						alt.setText(Html.fromHtml(record.get("alt")));
						alt.setVisibility(View.VISIBLE);
					}
					else
					{
						alt.setVisibility(View.GONE);
					}
				}
				else
				{
					image = (ImageView) view;
				}
				
				int width = record.getInt("width");
				int height = record.getInt("height");
				// The record's size is applied only when both numbers are positive; otherwise the
				// layout keeps its own size.
				if (width > 0 && height > 0)
				{
					image.getLayoutParams().height = height;
					image.getLayoutParams().width = width;
				}
				
				String basePath = BaseDownload.getBasePathForDownloads(this, "bpx").getAbsolutePath() + File.separator;
				
				// The file path is the "bpx" download folder, then the book id, then the
				// URL-decoded content. For example, "a%20b.jpg" for book 7 becomes "<base>/7/a
				// b.jpg".
				ImageCache.loadImage(image, basePath + bookId + File.separator + URLDecoder.decode(record.get("content"), "UTF-8"), false);
			}
			else if (view instanceof TextView)
			{
				TextView item = (TextView) view;
				
				int txtColor = getResources().getColor(!Book.isNightMode(this) ? R.color.mode_txt_light : R.color.mode_txt_dark);
				
				item.setTextColor(txtColor);
				
				item.getPaint().setTextSize(FontSize.getSelectedFontSize(this, record.get("type")));
				
				SpannableStringBuilder span = (SpannableStringBuilder) Html.fromHtml(record.get("content"));
				// getSpans returns an array, so spans can be removed inside the loop. Links become
				// FootnoteSpans only when a book is given for the footnote lookup; image spans are
				// always replaced by InlineImageSpans at the same range.
				for (CharacterStyle ustyle : span.getSpans(0, span.length(), CharacterStyle.class))
				{
					if (ustyle instanceof URLSpan && book != null)
					{
						span.setSpan(new FootnoteSpan((URLSpan) ustyle, book.getFootnote(((URLSpan) ustyle).getURL())), span.getSpanStart(ustyle), span.getSpanEnd(ustyle), 0);
						span.removeSpan(ustyle);
					}
					else if (ustyle instanceof ImageSpan)
					{
						span.setSpan(new InlineImageSpan((ImageSpan) ustyle), span.getSpanStart(ustyle), span.getSpanEnd(ustyle), 0);
						span.removeSpan(ustyle);
					}
				}
				// Without LinkMovementMethod, clicks on the footnote spans would not reach them.
				item.setMovementMethod(LinkMovementMethod.getInstance());
				item.setLinksClickable(true);
				item.setText(span);
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a missing field or an unexpected child type, is only printed,
			// and the view is returned as it stands.
			e.printStackTrace();
		}
		
		return view;
	}
	
	//=================================================================
	// 
	// ActivityTransition operator methods
	// 
	//=================================================================
	
	protected void setIncomingPendingTransition()
	{
		ActivityTransition transition = getTransition();
		overridePendingTransition(transition.incomingEnterAnimation, transition.incomingExitAnimation);
	}
	
	protected void setOutgoingPendingTransition()
	{
		ActivityTransition transition = getTransition();
		overridePendingTransition(transition.outgoingEnterAnimation, transition.outgoingExitAnimation);
	}
	
	protected ActivityTransition getTransition()
	{
		return ActivityTransition.base;
	}
	
	@Override
	protected void onAlways()
	{
	}
	
	@Override
	protected void beforeAction()
	{
	}
	
	@Override
	protected void afterAction()
	{
	}
	
	@Override
	protected void setContentView(Record config, Integer layoutResId)
	{
		super.setContentView(config, layoutResId);
		// Runs after the layout is set so the usable-screen numbers match the views now on screen.
		UsableScreen.updateFromActivity(this);
	}
	
	//=================================================================
	// 
	// Screen Timeout operator methods
	// 
	//=================================================================
	
	protected void setScreenTimeout(int minutes)
	{
		LogCat.verbose("Setting screen timeout to " + minutes + " minutes");
	}
}
