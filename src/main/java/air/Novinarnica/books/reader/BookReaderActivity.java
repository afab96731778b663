/*
 * Shows a book as swipeable pages in a ViewPager, with a header of controls (font size, day/night
 * mode, table of contents, pagination) and a table-of-contents overlay. onCreate builds the views
 * and waits for the first layout pass; then the book is built either from preview records given to
 * getData or, through an AppLoader, from a book id. displayBook gives each page to a
 * BookReaderFragment and jumps to the saved reading position, which saveCurrentReadPosition stores
 * on pause, on font change and on a pagination switch. Each new page indicator from showPageNumber
 * triggers sendStatistic, which posts reading statistics or queues them in shared storage while
 * offline.
 */
package air.Novinarnica.books.reader;

import air.Novinarnica.API;
import air.Novinarnica.AppActivity;
import air.Novinarnica.AppLoader;
import air.Novinarnica.FontSize;
import air.Novinarnica.R;
import air.Novinarnica.SendApiNoDialog;
import air.Novinarnica.books.Book;
import air.Novinarnica.books.FontSizePopup;
import air.Novinarnica.books.ParsedBook;
import air.Novinarnica.books.ToggleReadModeReceiver;
import air.Novinarnica.ip_queue.QueueHelper;
import air.Novinarnica.ip_queue.QueueModel;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.studio.Config;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.SharedStorage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class BookReaderActivity extends AppActivity implements ToggleReadModeReceiver.OnReceivedListener {
  /**
   * Book being read, set by getData(Integer); it is the key for the saved reading position, and
   * null or values up to 0 make saveCurrentReadPosition do nothing.
   */
  private Integer mBookId;
  private View mHeader, mTOC;
  private ViewPager mBookPages;
  private ImageView mHeader_FontSize, mHeader_Mode, mHeader_TOC, mHeader_Paginate;
  private TextView mHeader_Title;
  private RecordSetAdapter mTOC_Adapter;
  private ListView mTOC_List;
  private TextView mTOC_Title;
  private ViewGroup mTOC_Bookmark;
  private ToggleReadModeReceiver mToggleReadModeReceiver = null;
  private FontSizePopup mFontSizePopup;
  /**
   * Pending fade-out of the page indicator, kept so a newer number can cancel it; null when no
   * fade is pending.
   */
  public Runnable mPageNumberFadeOut = null;
  /**
   * Set by displayBook; showPageNumber and sendStatistic read its page count, so they must not run
   * before a book is displayed.
   */
  public ParsedBook mBook;
  /* PREVIEW */
  private RecordSet mPreview = null;

  public void getData(Integer bookId){
    mBookId = bookId;
  }
  
  /**
   * A non-null preview switches the whole activity to preview mode: isPaginated returns false and
   * the layout listener hides the TOC and pagination controls. It must be set before the first
   * layout pass to take that branch.
   */
  public void getData(ArrayList<Record> preview){
    /* PREVIEW */
    mPreview = new RecordSet(preview);
  }

  public void onCreate(Bundle savedInstances) {
    // CUSTOM, extend AppActivity
    super.onCreate(savedInstances);
    
    // Without the config flag, the reader is locked to portrait (either way up, following the
    // sensor).
    if(!Config.getBool(R.string.__allow_landscape_book, this)){
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
    
    // Cleared on each create so that, in paginated mode, the first statistic reports "opened";
    // onPageSelected sets it back to true.
    SharedStorage.put(this, "scroll_book_page", false);
    
    // CONTENT
    setContentLayout(null, null);
    setContentView(R.layout.book_reader__);
    
    // RESOURCES
    mBookPages = (ViewPager) findViewById(R.id.pages);
    
    // Must run before the layout listener below, because the preview branch hides mHeader_TOC and
    // mHeader_Paginate, which are found here.
    headerActions();
    
    // TOC
    mTOC = findViewById(R.id.toc);
    mTOC_List = (ListView) findViewById(R.id.toc_list);
    mTOC_Title = (TextView) inflate(R.layout.book_reader__toc_title, null);
    mTOC_Title.setOnClickListener(null);
    // The title row is added as a list header here, before displayBook creates the TOC adapter,
    // since older Android ListViews accept headers only before an adapter is set.
    mTOC_List.addHeaderView(mTOC_Title);
    
    // BOOKMARK
    mTOC_Bookmark = (ViewGroup) findViewById(R.id.toc_bookmark);
    setTranslationDrawables(mTOC_Bookmark, R.drawable.footer_bg_light, R.drawable.footer_bg_dark);

    // LOAD BOOK
    mBookPages.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        // Removed at once so the book is loaded only on the first layout pass, not on every later
        // relayout.
        mBookPages.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        if (mPreview == null) {
          // A full book is parsed through the loader, while preview records are turned into a
          // ParsedBook directly on the UI thread.
          loadReader();
        } else {
          /* PREVIEW */
          displayBook(new ParsedBook(BookReaderActivity.this, mPreview));
          mTOC.setVisibility(View.GONE);
          mHeader_TOC.setVisibility(View.GONE);
          mHeader_Paginate.setVisibility(View.GONE);
        }
      }  
    });
    
    // Preview mode hides the TOC, so only full books get its day/night backgrounds.
    if (mPreview == null) {
      setTranslationDrawables(mTOC, R.color.mode_bg_light, R.color.mode_bg_dark);
    }
  }

  private void loadReader() {
    new AppLoader<ParsedBook>(this) {
      public View defineWrapper() {
        return findViewById(R.id.reader);
      }
      
      public void onPreloaderHidden(View wrapper) {
        animateOut(wrapper, R.anim.menu_overlay_out);
      }
      
      // Chooses between preview records and the book id the same way the layout listener does; any
      // exception here goes to AppLoader's own handling.
      public ParsedBook doInBackground() throws Exception {
        if (mPreview != null) {
          return new ParsedBook(BookReaderActivity.this, mPreview);
        }
        else {
          return new ParsedBook(BookReaderActivity.this, mBookId);
        }
      }
      
      public void onSuccess(ParsedBook book) {
        displayBook(book);
      }
      
      // Returning false means loading is not held back by a missing connection.
      protected boolean requiresNetworkConnection() {
        return false;
      }

      @Override
      public ParsedBook offlineAlternative() {
        // Runs the same build again, but turns a failure into a null result instead of an
        // exception.
        try {
          return doInBackground();
        } catch (Exception e) {
          e.printStackTrace();
          return null;
        }
      }
    };
  }

  /**
   * Also called from every onResume, so the views are looked up again and each listener is
   * replaced rather than stacked.
   */
  protected void headerActions() {
    // HEADER
    mHeader = findViewById(R.id.header);
    setTranslationDrawables(mHeader, R.drawable.header_bg, R.drawable.header_bg_dark);
    
    // FONT SIZE
    mFontSizePopup = (FontSizePopup) findViewById(R.id.fontSizePopup);
    mFontSizePopup.setOnSizeChangeListener(new FontSizePopup.OnSizeChangeListener() {
      public void onSizeChange(FontSize which) {
        // Paginated mode rebuilds the whole activity through refresh. Scroll mode saves the
        // position first, then redraws the pager and the TOC in place.
        if (isPaginated()) {
          refresh();
        }
        else {
          saveCurrentReadPosition();
          if (mBookPages != null && mBookPages.getAdapter() != null) {
            mBookPages.getAdapter().notifyDataSetChanged();
          }
          if (mTOC_Adapter != null) {
            mTOC_Adapter.notifyDataSetChanged();
          }
        }
      }
    });

    // TITLE
    mHeader_Title = (TextView) findViewById(R.id.txt_title);
    mHeader_Title.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onBackPressed();
      }
    });
    
    // ACTIONS
    mHeader_FontSize = (ImageView) findViewById(R.id.btn_text_size);
    mHeader_FontSize.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mFontSizePopup.show(mHeader_FontSize);
      }
    });

    mHeader_Mode = (ImageView) findViewById(R.id.btn_mode);
    mHeader_Mode.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Only the stored mode flips here; recoloring happens in updateReadingMode, which runs
        // from onReadingModeChange and onResume.
        Book.setNightMode(context(), !Book.isNightMode(context()));
      }
    });

    mHeader_TOC = (ImageView) findViewById(R.id.btn_contents);
    mHeader_TOC.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (mTOC.getVisibility() == View.VISIBLE) {
          animateOut(mTOC, R.anim.menu_overlay_out);
        }
        else {
          animateIn(mTOC, R.anim.menu_overlay_in);
        }
         /* SpecialCase for menu and float bookmark */
         showBookmarkButtonInTOC();
      }
    });

    mHeader_Paginate = (ImageView) findViewById(R.id.btn_pagination);
    mHeader_Paginate.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The position is saved before the mode flips, so the refreshed reader can reopen at it
        // through getLastReadingPosition in displayBook.
        saveCurrentReadPosition();
        Book.setPaginated(getApplication(), !isPaginated());
        refresh();
      }
    });
  }

  private void displayBook(ParsedBook book) {
    mBook = book;
    animateIn(mHeader_Mode, R.anim.menu_overlay_in);
    animateIn(mHeader_TOC, R.anim.menu_overlay_in);
    animateIn(mHeader_FontSize, R.anim.menu_overlay_in);
    final List<RecordSet> pages = book.getPages();
    final RecordSet toc = book.getTableOfContents();
    // Stays 0 for previews, which skips the bookmark, the jump to a saved page and position
    // restore in the fragments.
    int lastReadPosition = 0;
    
    if (!book.isPreview()) {
      mTOC_Adapter = new RecordSetAdapter(this, toc, R.layout.book_reader__item_content, mTOC_List) {
        @Override
        public View each(Record item, Integer index, View view, View row) {
          return BookReaderActivity.this.updateItem(view, item);
        }
        public void onClick(Record item, Integer index, View view, View row) {
          // Entries are opened by page number only in paginated mode; otherwise the visible
          // fragment scrolls to the entry's section.
          if (!item.getBool("page").equals("") && BookReaderActivity.this.isPaginated()) {
            mBookPages.setCurrentItem(item.getInt("page"));
          }
          else {
            getActiveFragment().scrollTo(item.getInt("section"));
          }
          animateOut(mTOC, R.anim.menu_overlay_out);
          notifyDataSetChanged();
          
          /* Special Case for menu and floatBookmark */
          showBookmarkButtonInTOC();
        }
      };
      
      // load last reading position
      lastReadPosition = new Book(this).getLastReadingPosition(mBookId);
      // A saved position of 0 means nothing was saved, so the bookmark row is hidden.
      if (lastReadPosition == 0) {
        mTOC_Bookmark.setVisibility(View.GONE);
      }
      else {
        mTOC_Bookmark.setVisibility(View.VISIBLE);
      }
      // showBookmarkButtonInTOC shows the bookmark after every TOC toggle, so it always closes the TOC.
      mTOC_Bookmark.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          animateOut(mTOC, R.anim.menu_overlay_out);
        }
      });
    }
//Local variable defined in an enclosing scope must be final or effectively final
    final int finalLastReadPosition = lastReadPosition;
    // Stored for sendStatistic, where a 0 makes paginated reports send 0 percent.
    SharedStorage.put(context(), "finalLastReadPosition", finalLastReadPosition);
    LogCat.debug("Loaded position " + lastReadPosition);    
    mBookPages.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
      private Fragment mCurrentFragment;

     public Fragment getCurrentFragment() {
        return mCurrentFragment;
      }

      @Override
      public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Keeps the fragment the pager last made primary (the visible page).
        if (getCurrentFragment() != object) {
          mCurrentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
      }

      @Override
      public final Fragment getItem(int position) {
        LogCat.verbose("Reading page: " + position);
        BookReaderFragment fragment = new BookReaderFragment();
        // Every page fragment receives its own records plus the saved position, which it uses to
        // restore the reading spot.
        fragment.setData(pages.get(position), finalLastReadPosition);
        return fragment;
      }

      @Override
      public final int getCount() {
        return pages.size();
      }
      @Override
    public int getItemPosition(Object object) {
           // POSITION_NONE makes notifyDataSetChanged recreate every page fragment; this is how a
           // font change in scroll mode redraws the pages with the new size.
           return POSITION_NONE;
       }


    });
    
    //handle the page for book
    mBookPages.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// From the first page turn on, paginated statistics report "read percentage" instead
			// of "opened".
			SharedStorage.put(context(), "scroll_book_page", true);
			// The pages' lists report only when built, which the first and last pages are not when turned to.
			showPageNumber(0);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	});
    
    /* PREVIEW */
    if (mPreview == null && lastReadPosition != 0 && pages.size() > 0 && isPaginated()) {
      // find page that contains previous reading position and goto
      int page = -1;
      // page starts at -1, so the loop selects the page before the first page whose opening
      // section is at or past the saved position. That is the page holding it. Example: pages open
      // at sections 0, 10, 20 and the saved position is 15, so page 1 is shown. Math.max keeps a
      // match on the first page at 0. If no page qualifies, the position is on the last page.
      for (RecordSet item : pages) {
        if (item.size() > 0 && item.get(0).getInt("section") >= lastReadPosition) {
          break;
        }
        page++;
      }
      // Only full books in paginated mode jump by page here; in scroll mode the fragments get the
      // saved position through setData instead.
      mBookPages.setCurrentItem(Math.max(page, 0));
    }
  }
  
  /**
   * Recolors the header icons, TOC title, bookmark text and list dividers for the stored mode. The
   * pagination icon shows the slide or scroll image depending on isPaginated, in the matching day
   * or night variant.
   */
  private void updateReadingMode(final boolean animate) {
    if (Book.isNightMode(this)) {
      mHeader_Title.setTextColor(getResources().getColor(R.color.mode_txt_dark));
      
      mHeader_FontSize.setImageResource(R.drawable.header_font_inactive);
      mHeader_Mode.setImageResource(R.drawable.header_dark);
      mHeader_TOC.setImageResource(R.drawable.header_content_light);

      mFontSizePopup.changeColorMode();
      
      mHeader_Paginate.setImageResource(isPaginated() ? R.drawable.header_slide_active : R.drawable.header_scroll_active);
      
      ((TextView)mTOC_Bookmark.getChildAt(0)).setTextColor(getResources().getColor(R.color.mode_txt_dark));
      mTOC_Title.setTextColor(getResources().getColor(R.color.mode_txt_dark));
      mTOC_List.setDivider(new ColorDrawable(getResources().getColor(R.color.bg_gray)));
      mTOC_List.setDividerHeight(1);
    }
    else {
      mHeader_Title.setTextColor(getResources().getColor(R.color.txt_primary));

      mHeader_FontSize.setImageResource(R.drawable.header_font_active);
      mHeader_Mode.setImageResource(R.drawable.header_light);
      mHeader_TOC.setImageResource(R.drawable.header_content_dark);

      mFontSizePopup.changeColorMode();
      
      mHeader_Paginate.setImageResource(isPaginated() ? R.drawable.header_slide_inactive : R.drawable.header_scroll_inactive);

      ((TextView)mTOC_Bookmark.getChildAt(0)).setTextColor(getResources().getColor(R.color.mode_txt_light));
      mTOC_Title.setTextColor(getResources().getColor(R.color.mode_txt_light));
      mTOC_List.setDivider(new ColorDrawable(getResources().getColor(R.color.bg_list_divider)));
      mTOC_List.setDividerHeight(1);
    }
    
    animateState(mHeader);
    animateState(mBookPages);
    animateState(mTOC_Bookmark);
    animateState(mTOC);

    // Redraws the TOC rows so updateItem can apply the new mode; the adapter is null in preview
    // mode and before a book is shown.
    if (mTOC_Adapter != null) mTOC_Adapter.notifyDataSetChanged();
  }

  @Override
  public void onReadingModeChange(boolean nightMode) {
    updateReadingMode(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    // CUSTOM, extend AppActivity
    
    headerActions();
    setTranslationDrawables(mBookPages, R.drawable.footer_bg_light, R.drawable.footer_bg_dark);

    updateReadingMode(false);
    // Registered on each resume and unregistered in onPause, so mode changes are only received
    // while the reader is in front.
    mToggleReadModeReceiver = ToggleReadModeReceiver.register(this, this);
    
    refreshState(mHeader);
    refreshState(mBookPages);
    refreshState(mTOC_Bookmark);
    refreshState(mTOC);
    
    setScreenTimeout(10);
  }

  public BookReaderFragment getActiveFragment() {
    // On a FragmentStatePagerAdapter, instantiateItem returns the already created fragment for the
    // current position, or creates one if none exists. Before displayBook the pager has no adapter
    // and this throws.
    return (BookReaderFragment)mBookPages.getAdapter().instantiateItem(mBookPages, mBookPages.getCurrentItem());
  }
  
  private void showBookmarkButtonInTOC(){
    /* Special Case for menu and floatBookmark */
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        mTOC_Bookmark.setVisibility(View.VISIBLE);
      }
    }, getResources().getInteger(R.integer.menu_overlay_duration));
  }

  public void onPause() {
    super.onPause();
    
    // The position is saved before the receiver is released, while the visible fragment is still
    // reachable.
    saveCurrentReadPosition();

    if (mToggleReadModeReceiver != null) {
      try {
        unregisterReceiver(mToggleReadModeReceiver);
      } catch (Exception ex) {}
    }
  }
  
  //get current read position to save it with bookmark
  public void saveCurrentReadPosition(){
    try {
      // Previews (no id) and a position of 0 never overwrite a saved bookmark.
      if (mBookId != null && mBookId > 0) {
        int lastReadPosition = getActiveFragment().getCurrentReadPosition();
        if (lastReadPosition > 0) {
          //  Remember the position
          new Book(this).rememberLastReadingPosition(mBookId, lastReadPosition);
          LogCat.debug("Saved position: " + lastReadPosition);
        }
      }
    } catch (Exception ex) {}
  }
  

  public void onBackPressed() {
    // Back closes layers from the top: first the font popup, then the TOC (full books only), and
    // only then the activity.
    if (mFontSizePopup != null && mFontSizePopup.getVisibility() == View.VISIBLE) {
      mFontSizePopup.hide();
    }
    else if (mBookId != null && mTOC.getVisibility() == View.VISIBLE) {
      animateOut(mTOC, android.R.anim.fade_out);
    }
    else {
      // CUSTOM, extend AppActivity
      super.onBackPressed();
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // A rotation in paginated mode rebuilds the reader through refresh; scroll mode keeps its
    // pages.
    if (isPaginated()) {
      refresh();
    }
  }
  
  /**
   * Last indicator text shown; a repeated value returns early, so the same page or percent is
   * neither sent as a statistic again nor given a new fade timer.
   */
  private String mLastPercent = "";
  
  /**
   * In paginated mode the percent argument only goes on to sendStatistic; the indicator shows the
   * 1-based page, e.g. current item 2 of 10 pages gives "3 / 10". In scroll mode it shows the
   * argument, e.g. 42 gives "42%". Only the view for the current mode is made visible.
   */
  public void showPageNumber(Integer percent) {
    TextView numbering_day = (TextView) findViewById(R.id.numbering_day);
    TextView numbering_night = (TextView) findViewById(R.id.numbering_night);
    TextView numbering = (Book.isNightMode(this) ? numbering_night : numbering_day);
    
    final String newValue;
    if (isPaginated()) {
      newValue = (mBookPages.getCurrentItem() + 1) + " / " + mBook.getPages().size();
    }
    else {
      newValue = percent + "%";
    }
    
    if (newValue.equals(mLastPercent)) {
      return;
    }
    
    mLastPercent = newValue;
    
    numbering_day.setVisibility(Book.isNightMode(this) ? View.GONE : View.VISIBLE);
    numbering_night.setVisibility(!Book.isNightMode(this) ? View.GONE : View.VISIBLE);
    numbering.setText(newValue);
    
    if (mPageNumberFadeOut != null) {
      // Cancels the earlier fade, so the new number stays visible for a full 1700 ms.
      numbering.removeCallbacks(mPageNumberFadeOut);
    }
    
    // SEND STATISTIC
    sendStatistic(percent);
    
    final TextView pageNumber = numbering; 
    numbering.postDelayed(mPageNumberFadeOut = new Runnable() {
      public void run() {
        animateOut(pageNumber, android.R.anim.fade_out);
        pageNumber.setTag(true);
        mPageNumberFadeOut = null;
      }
    }, 1700);
  }
  
  private void sendStatisticApi(final Integer pct, final String model, final String action, final String currentDate, final Integer bookId)
      throws IOException, JSONException, PackageManager.NameNotFoundException {
    // Posts one statistic without a dialog; the result is only logged when the response's success
    // flag is set.
    new SendApiNoDialog<Record>(this, true) {
      public Record doInBackground() throws Exception {
        return API.sendStatistics(BookReaderActivity.this, model, bookId, action, pct, currentDate);
      }

      @Override
      public void onSuccess(Record data) {
        if (data.getBool("success")) {
          Log.i("USPELO", "USPELO");
        }
      }
    };
  }
  
  /**
   * Passes the current book and id on to the AppActivity row renderer used by the TOC adapter.
   */
  public View updateItem(View row, Record item) {
    return super.updateItem(mBook, mBookId, row, item);
  }
  
  public boolean isPaginated() {
    // Previews are never paginated, whatever the stored preference says.
    return mPreview == null ? Book.isPaginated(this) : false;
  }
  
  private int page_number;
  /**
   * Paginated mode reports page progress as currentItem * 100 / page count in integer division,
   * e.g. item 3 of 8 pages gives 300 / 8 = 37, or 0 when no reading position was saved. Scroll
   * mode sends the given percent. The action stays "opened" until the matching shared-storage flag
   * becomes true.
   */
  private void sendStatistic(Integer percent){
    //boolean only to handle OPENED action to make sure goes only ones.
    boolean scroll_book = SharedStorage.getBoolean(context(), "scroll_book", false);
    boolean scroll_book_page = SharedStorage.getBoolean(context(), "scroll_book_page", false);
    
    int finalLastReadPosition = SharedStorage.getInt(context(), "finalLastReadPosition", 0);
    
    // Timestamp in local time, with dashes between the hour, minute and second fields.
    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
    String action;
    int percentToSend;

    if(isPaginated()){
      if(finalLastReadPosition == 0){
        page_number = 0;
      }else{
        page_number = mBookPages.getCurrentItem()* 100 / mBook.getPages().size();// current page * 100 / page count
      }
      
      percentToSend = page_number;
      action = (!scroll_book_page) ? "opened" : "read percentage";
    }else{
      if (!scroll_book) {
        action = "opened";
      }else{
        action = "read percentage";
      }
      
      percentToSend = percent;
    }
      
    Log.w("LogCat", "model je: " + "book" + " bookID: " + mBookId + " action: " + action + " percent: " + percentToSend + " Time: " + timeStamp);

    // Online with pending entries, the current statistic is first added to the queue, then each
    // queued entry is sent and removed. An entry whose send throws stays queued for the next call.
    // With an empty queue, the current statistic is sent directly.
    if (Global.hasNetworkConnection(this)) {
      /* Get data from SharedPreferences */
      SharedStorage sharedStorage = new SharedStorage();
      List<QueueModel> queue = QueueHelper.getInstance().getElementsFromQueue(context(), sharedStorage);
      if (queue != null && queue.size() > 0) {
        QueueHelper.getInstance().addElementToQueue(context(), new QueueModel(UUID.randomUUID().toString(), "POST", "book", mBookId, action, percentToSend, timeStamp), sharedStorage);
        queue = QueueHelper.getInstance().getElementsFromQueue(context(), sharedStorage);
      }

      if (queue != null && queue.size() > 0) {
        for (int i = 0; i < queue.size(); i++) {
          try {
            sendStatisticApi(queue.get(i).getPercent(), queue.get(i).getModel(), queue.get(i).getAction(), queue.get(i).getCurrentDateAndTime(), queue.get(i).getmBookId());
            // Remove the sent element from the queue
            QueueHelper.getInstance().removeElementFromPreferences(context(), queue.get(i), sharedStorage);
          } catch (IOException e) {
            e.printStackTrace();
          } catch (JSONException e) {
            e.printStackTrace();
          } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
          }
        }
      } else { // queue is empty, send current action
        try {
          sendStatisticApi(percentToSend, "book", action, timeStamp, mBookId);
        } catch (IOException e) {
          e.printStackTrace();
        } catch (JSONException e) {
          e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
      }
    } else {//if there is not connection add action to queue
      // Offline, the statistic is only stored in the queue, to be sent by a later call made with a
      // connection.
      QueueHelper queueHelper = new QueueHelper();
      QueueModel queueModel = new QueueModel(UUID.randomUUID().toString(), "POST", "book", mBookId, action, percentToSend, timeStamp);
      queueHelper.addElementToQueue(context(), queueModel, new SharedStorage());
    }
  }
}
