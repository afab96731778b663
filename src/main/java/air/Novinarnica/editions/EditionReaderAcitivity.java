/*
 * Shows a downloaded edition as swipeable page images, with a thumbnail strip, a position slider
 * and a fading page number. onCreate reads mPath and mPdfId, so getData must set them first.
 * onCreate wires the views and then, on the UI thread after a trivial background step, builds the
 * thumbnail strip and page list and creates the pager adapter. Each page change updates the
 * number, the slider and the reading statistics. In landscape one pager item holds two pages, so
 * items and stored page numbers are converted both ways. Statistics go through a persisted queue
 * that fills while offline and is flushed once a connection exists.
 */
package air.Novinarnica.editions;

import air.Novinarnica.API;
import air.Novinarnica.AppActivity;
import air.Novinarnica.Header;
import air.Novinarnica.R;
import air.Novinarnica.SendApiNoDialog;
import air.Novinarnica.download.ReadFile;
import air.Novinarnica.ip_queue.QueueHelper;
import air.Novinarnica.ip_queue.QueueModel;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.LogCat;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SharedStorage;
import com.dalmeria.studio.view.CustomViewPager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

@SuppressLint("NewApi")
public class EditionReaderAcitivity extends AppActivity {

    /**
     * Reset to false in every onCreate, flipped by the switch button and read by
     * setHeaderFooterBackground.
     */
    public static String NIGHT_MODE_ON = "EditionReaderAcitivity:NIGHT_MODE_ON"; //record key for night/day mode
    private int mId;
    private String mPath;
    private int mPdfId;
    private int mScreenWidth;
    private int mScreenHeight;
    private CustomViewPager mPager;
    private File mSubFolder;
    private LinearLayout mNavigationHolder;
    private int mCircleWidth;
    /**
     * Names of the subfolders under mSubFolder that hold full pages and thumbnails.
     */
    private static String mPagesURL = "pages/";
    private static String mSmallPagesURL = "thumbs";
    /**
     * One record per page file, keyed "image" with its absolute path, sorted and handed to the
     * pager adapter.
     */
    private final RecordSet mImages = new RecordSet();
    private TextView mSlider;
    private boolean mHeaderFooterState = false;
    private EditionReaderViewPagerAdapter mAdapter;
    private int mStartingPage;
    private boolean mIsNewspaper;
    private boolean mIsLandscape;
    private ImageView mHeaderAttach, mHeaderSwitch, mHeaderShare;
    private View mHeaderHolder;
    private View mFooter;
    private File mSource;
    /**
     * Count of files in the pages folder; used as the divisor for a book's read percentage.
     */
    private int totalPages = 0;
    /**
     * Set by the first scroll-state callback and never cleared; sendStatistic uses it to tell a
     * first open from later reading.
     */
    private boolean scroll_news = false;

    private static final String CURRENT_PAGE = "current_page";
    /**
     * Width and height of one page image, or {0, 0} if it could not be read; given to every page
     * fragment.
     */
    private int[] mImageSize;
    private View mPageNumberHolder;
    /**
     * The pending fade-out, kept so that a newer page change can cancel it.
     */
    private Runnable mPageNumberFadeOut = null;

    /**
     * The key lookup needs mPdfId, so it must come after that assignment.
     */
    public void getData(Integer id, String path, Integer pubId, Boolean newspaper) {
        mId = id;
        mPath = path;
        mPdfId = pubId;
        mIsNewspaper = newspaper;
        mIsLandscape = isLandscape();
        mStartingPage = SharedStorage.getInt(this, getCurrentPageKey(), 0);
        // A stored value of 0 stays 0; otherwise in landscape a stored page becomes its spread
        // item, e.g. page 5 gives (5+1)/2 = 3, the reverse of what onPause writes.
        if (mStartingPage > 0) {
            if (mIsLandscape) mStartingPage = (mStartingPage + 1) / 2;
            LogCat.verbose("Starting from page " + mStartingPage);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Emptying the bundle before super means no earlier view or fragment state is restored;
        // the pager is rebuilt from the files each time.
        if (savedInstanceState != null) {
            savedInstanceState.clear();
        }
        super.onCreate(savedInstanceState);
        setContentLayout(null, null);
        setContentView(R.layout.edition_reader);

        // Tapping the title closes the reader.
        onClick(R.id.txt_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mScreenWidth = ImageRecord.getScreenWidth(this);
        mScreenHeight = ImageRecord.getScreenHeight(this);
        // Per-edition folder mPath/mPdfId; the pages and thumbs subfolders are read from it.
        mSubFolder = new File(mPath + File.separator + mPdfId);

        mHeaderHolder = findViewById(R.id.header);
        mHeaderAttach = (ImageView) findViewById(R.id.btn_get_newspaper);
        mHeaderSwitch = (ImageView) findViewById(R.id.btn_switch_mode);
        mHeaderShare = (ImageView) findViewById(R.id.btn_share);
        setHeaderListener();
        
        // setSlider subtracts this width so the slider stays on screen at the last page.
        mCircleWidth = getDrawableFromResource(R.drawable.circle_small).getIntrinsicWidth();

        mNavigationHolder = (LinearLayout) findViewById(R.id.navigation_holder);
        mPageNumberHolder = findViewById(R.id.page_number_holder);
        mFooter = findViewById(R.id.edition_footer);

        mPager = (CustomViewPager) findViewById(R.id.pager);

        mPageNumberHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                	mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });

        // The reader always opens in day mode.
        SharedStorage.put(this, NIGHT_MODE_ON, false);

        setHeaderFooterBackground();

        mSlider = (TextView) findViewById(R.id.txt_slider);

        (new AsyncTask<Void, Void, File>() {

            // Only a File object is made here; listing and decoding the images run in
            // onPostExecute on the UI thread.
            @Override
            protected File doInBackground(Void... params) {
                return new File(mPath);
            }

            @Override
            protected void onPostExecute(File dir) {
                // A missing pages folder (listFiles gives null) or an empty one (no last file)
                // throws inside buildListOfImages; the catch then asks for a redownload and closes
                // the reader.
                try {
                    buildListOfSmallImages();
                    // Must come before the adapter is created, because getFragment reads the
                    // mImageSize set here.
                    buildListOfImages(dir);
                    mAdapter = new EditionReaderViewPagerAdapter(EditionReaderAcitivity.this, R.id.pager, mImages) {
                        @Override
                        public void onPageChanged(int item, int itemPresent) {
                        	showProperPageNumber();

                            setSlider(itemPresent);

                            // The bars are hidden only when this change came from a drag while
                            // they were shown; clearing the flag afterwards keeps thumbnail jumps,
                            // which do not drag, from hiding them.
                            if (mForceToogle && mHeaderFooterState) {
                                toogleHeaderFooter();
                            }

                            mForceToogle = false;
                        }

                        @Override
                        public Fragment getFragment(RecordSet records, int i) {
                            return new EditionReaderFragment().setData(i, records.get(i), mImageSize[0], mImageSize[1]);
                        }

                        @Override
                        public void onPageScrollState(int state) {
                            // Any scroll state marks the reader as scrolled; only a drag arms the
                            // next bar hiding.
                            scroll_news = true;
                            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                                mForceToogle = true;
                            }
                        }
                    };

                    findViewById(R.id.reader_progress).setVisibility(View.GONE);

                    // mStartingPage is already an item index, since getData converted it.
                    mPager.setCurrentItem(mStartingPage, false);


                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(R.string.Please_redownload_this_edition);
                    finish();
                }
            }
        }).execute();

    }

    @Override
    public void onResume() {
        super.onResume();
        sendStatistic();
        setScreenTimeout(10);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSource != null) {
            ReadFile.delete(mSource);
            mSource = null;
        }
        // In landscape the item becomes the first page of its spread, e.g. item 3 is stored as 5;
        // item 0 stays 0, so getData can map it back.
        int page = mPager.getCurrentItem();
        if (page > 0 && mIsLandscape) {
            page = page * 2 - 1;
        }

        LogCat.debug(getCurrentPageKey() + ": " + page);

        // Saved under a key per edition id, so each edition reopens where it was left.
        SharedStorage.put(this, getCurrentPageKey(), page);
    }


    private void buildListOfImages(File source) {
        File file = new File(mSubFolder.getAbsolutePath() + File.separator + mPagesURL + File.separator);

        // Files arrive in file-system order, so the list is sorted afterwards; the size is read
        // from whichever file came last before sorting.
        File[] list = file.listFiles();
        File f = null;
        for (File child : list) {
            f = child;
            mImages.add(new Record("image", child.getAbsolutePath()));

            totalPages++;
        }
        mImageSize = getImageDimension(f.getAbsolutePath());
        mImages.sort("image");
    }

    private void buildListOfSmallImages() {
        // A missing thumbs folder is tolerated: children is null and the strip stays empty.
        File file = new File(mSubFolder.getAbsolutePath() + File.separator + mSmallPagesURL + File.separator);


        RecordSet thumbnails = new RecordSet();
        int i = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                thumbnails.add(
                        new Record(
                                "image", child.getAbsoluteFile(),
                                "position", i++
                        )

                );
            }
        }

        // Positions first follow listing order, so after sorting they are renumbered 0..n-1 to
        // match the sorted order that the taps rely on.
        thumbnails.sort("image");

        for (int j = 0; j < thumbnails.size(); j++) {
            Record record = thumbnails.get(j);
            record.put("position", j);
            inflateSmallPictures(record);
        }


    }

    private void inflateSmallPictures(Record record) {
        int pos = record.getInt("position");
        // In landscape thumbnail positions map to spreads by ceil(pos/2): 0→0, 1→1, 2→1, 3→2, so
        // both pages of a spread open the same item.
        final int goToPage = mIsLandscape ? (int) Math.ceil(record.getFloat("position") / 2) : pos;
        ImageView imageView = (ImageView) getLayoutInflater().inflate(R.layout.edition_reader_image, null);


        // Odd positions get left padding, splitting the strip into visual pairs.
        if (pos % 2 != 0) {
            imageView.setPadding(getResources().getDimensionPixelSize(R.dimen.padding), 0, 0, 0);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(goToPage, true);
            }
        });

        try {
            // The view is added only after the bytes are read, so a thumbnail that fails to read
            // is left out of the strip.
            byte[] bytes = ReadFile.getBytesNoInvert(new File(record.get("image")));
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            imageView.setImageBitmap(
                    bitmap
            );

            mNavigationHolder.addView(imageView);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void setSlider(int count) {
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_half);
        // Track length is the screen width minus the slider circle and padding on both sides.
        int width = ImageRecord.getScreenWidth(this) - mCircleWidth - (2 * padding);
        
        // With 11 items at item 5 the percent is 0.5 and the margin is half the track; with one
        // item 0/0 gives NaN, whose int cast is 0, so the slider sits at the left.
        float percent = (float) mPager.getCurrentItem() / (float) (count - 1);
        int px = (int) (width * percent);
        
        FrameLayout.LayoutParams s = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        s.setMargins(px, 0, 0, 0);
        mSlider.setLayoutParams(s);
        mSlider.setText(getCurrentPage());

    }

    /**
     * Armed by a drag, consumed and cleared by the next onPageChanged.
     */
    private boolean mForceToogle = false;

    public void toogleHeaderFooter() {
        // The bars are shown only while fling is enabled and the footer is hidden; in every other
        // case this call hides them.
        if (mPager.isFlingEnabled() && mFooter.getVisibility() != View.VISIBLE) {
            mHeaderFooterState = true;
            mFooter.setVisibility(View.VISIBLE);
            Header.show(this);
        } else {
            hideHeaderAndFooter();
        }
    }

    public void hideHeaderAndFooter(){
        mHeaderFooterState = false;
        mFooter.setVisibility(View.GONE);
        Header.hide(this);
    }

    private String getCurrentPage() {
        int page = mPager.getCurrentItem();

        if (mIsLandscape) {
            // Landscape item 0 is the single first page; item n shows pages 2n and 2n+1 and is
            // labelled 2n. Portrait labels are item + 1.
            return "" + (page > 0 ? page * 2 : 1);
        }
        return (mPager.getCurrentItem() + 1)+"";
    }


    private void setHeaderListener() {
        mHeaderShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("Share");
            }
        });

        mHeaderSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored mode and reskins the bars, after the refresh broadcast goes
                // out.
                EditionReaderFragment.sendRefreshBroadcast(context());
                SharedStorage.put(context(), NIGHT_MODE_ON, !SharedStorage.getBoolean(context(), NIGHT_MODE_ON, false));
                setHeaderFooterBackground();
            }
        });

        mHeaderAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast("Get ");
            }
        });

    }


    private void setHeaderFooterBackground() {
        // Day mode uses dark icons on the light header and footer, night mode the reverse; the
        // pager background is the same in both.
        if (!SharedStorage.getBoolean(context(), NIGHT_MODE_ON, false)) {
            mHeaderHolder.setBackgroundResource(R.drawable.header_bg);

            mHeaderAttach.setImageResource(0);
            mHeaderAttach.setBackgroundResource(R.drawable.header_attach_dark);

            mHeaderSwitch.setImageResource(0);
            mHeaderSwitch.setImageResource(R.drawable.header_dark);

            mHeaderShare.setImageResource(0);
            mHeaderShare.setBackgroundResource(R.drawable.header_share_dark);


            mFooter.setBackgroundResource(R.drawable.footer_bg_light);

            mPager.setBackgroundColor(getResources().getColor(R.color.bg_app));
        } else {

            mHeaderHolder.setBackgroundResource(R.drawable.header_bg_dark);

            mHeaderAttach.setBackgroundResource(R.drawable.header_attach_light);
            mHeaderSwitch.setImageResource(R.drawable.header_light);
            mHeaderShare.setBackgroundResource(R.drawable.header_share_light);

            mFooter.setBackgroundResource(R.drawable.footer_bg_dark);
            mPager.setBackgroundColor(getResources().getColor(R.color.bg_app));

        }
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public int[] getImageDimension() {
        return mImageSize;
    }

    private int[] getImageDimension(String page) {
        try {
            byte[] bytes = ReadFile.getBytes(new File(page));

            int[] a = new int[2];

            BitmapFactory.Options o = new BitmapFactory.Options();
            // Only the bounds are decoded, so the size is known without building the bitmap.
            o.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            a[0] = o.outWidth;
            a[1] = o.outHeight;

            return a;
        } catch (IOException e) {
        }
        // A read failure yields {0, 0} for the fragments.
        return new int[]{0, 0};
    }

    @Override
    public void onBackPressed() {
        if (mHeaderFooterState) {
            toogleHeaderFooter();
        } else {
            super.onBackPressed();
        }
    }

    private String getCurrentPageKey() {
        // Gives "<id>_current_page"; an id of 0 gives an empty key that such editions share.
        return mPdfId != 0 ? mPdfId + "_" + CURRENT_PAGE : "";
    }

    public CustomViewPager getViewPager() {
        return mPager;
    }

    /**
     * Fling state decides whether toogleHeaderFooter may show the bars.
     */
    public void enableFlingOnPager() {
        getViewPager().enableFling();
    }

    public void disableFlingOnPager() {
        getViewPager().disableFling();
    }


    private void showProperPageNumber() {
        final TextView textView = (TextView) findViewById(R.id.txt_pageNumber);

        textView.setText(getCurrentPage());

        // The tag is set to true once the number has faded out, so the next change fades it back
        // in instead of just showing it.
        final Boolean fadedOutBefore = (Boolean) textView.getTag();

        if (fadedOutBefore != null && fadedOutBefore) {
            animateIn(textView, android.R.anim.fade_in);
        } else {
            // Hiding and reshowing forces the view visible even if an earlier animation left it in
            // another state.
            textView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }


        // Cancelling the earlier fade keeps the number on screen for 2200 ms after the latest page
        // change, not the first.
        if(mPageNumberFadeOut != null) {
            textView.removeCallbacks(mPageNumberFadeOut);
        }
        
        // Every page change also records a reading statistic.
        sendStatistic();
        textView.postDelayed(mPageNumberFadeOut = new Runnable() {
            @Override
            public void run() {
                animateOut(textView, android.R.anim.fade_out);
               
                textView.setTag(true);
                mPageNumberFadeOut = null;
            }
        }, 2200);
    }

    private void sendStatistic() {
        String  model = "book",
                action = "read percentage",
                time;

        int percent = 0;
        // For newspapers the percent field carries the item index, not a share; the action is
        // "opened" until the reader has scrolled off item 0.
        if(mIsNewspaper) {
            model = "publication";
            percent = mPager.getCurrentItem();
            action = "opened";
            if(percent != 0 && scroll_news){
                action = "page opened";
            }
        }else{
            if (totalPages != 0){
                // Books report page*100/totalPages with integer division, so page 30 of 120 sends
                // 25. In landscape the item is first turned into its page as onPause does. The
                // zero check avoids dividing when no pages were listed.
                percent = ((mIsLandscape && mPager.getCurrentItem() > 0 ? mPager.getCurrentItem() * 2 - 1 : mPager.getCurrentItem()) * 100) / totalPages;
            }
            // A book keeps "read percentage" unless it is at 0% and no scrolling has happened.
            if(percent == 0 && !scroll_news){
                action = "opened";
            }
        }
        // Local time with hyphens in the time part, sent with the event and stored with queued
        // events.
        time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());

        Log.w("%_BOOK", "model je: " + model + " editionID: " + mId +" action: " + action + " percent: " + percent+" Time: "+time);
        if (Global.hasNetworkConnection(this)) {
            SharedStorage sharedStorage = new SharedStorage();
            QueueHelper queueHelper = QueueHelper.getInstance();

            List<QueueModel> queueModelList = queueHelper.getElementsFromQueue(context(), sharedStorage);
            // A non-empty queue gets the current event appended and is reloaded, so it goes out in
            // order after the older ones.
            if (queueModelList != null && queueModelList.size() > 0) {
                queueHelper.addElementToQueue(context(), new QueueModel(UUID.randomUUID().toString(), "POST", model, mId, action, percent, time), sharedStorage);
                queueModelList = queueHelper.getElementsFromQueue(context(), sharedStorage);
            }

            // With an empty queue the current event is sent directly; otherwise it joins the queued
            // events, which are all sent.
            if (queueModelList == null || queueModelList.size() <= 0) {
                try {
                    sendStatistic(percent, model, action, time, mId);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                for (int i = 0; i < queueModelList.size(); i++) {
                    try {
                        sendStatistic(queueModelList.get(i).getPercent(), queueModelList.get(i).getModel(), queueModelList.get(i).getAction(), queueModelList.get(i).getCurrentDateAndTime(), queueModelList.get(i).getmBookId());
                        // A queued event is removed once its send call returns without throwing;
                        // an event that throws stays queued for the next flush.
                        QueueHelper.getInstance().removeElementFromPreferences(context(), queueModelList.get(i), sharedStorage);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            }

        } else {
            // Offline, the event only goes into the persisted queue to be sent by a later online
            // call.
            QueueHelper queueHelper = new QueueHelper();
            queueHelper.addElementToQueue(context(), new QueueModel(UUID.randomUUID().toString(), "POST", model, mId, action, percent, time), new SharedStorage());

        }
    }



    /**
     * The request runs through SendApiNoDialog, and on success it only logs; a response without
     * success is not queued again.
     */
    private void sendStatistic(final Integer percent, final String model, final String action, final String time, final Integer id) throws IOException, JSONException, PackageManager.NameNotFoundException {
        new SendApiNoDialog<Record>(this, true) {
            @Override
            public Record doInBackground() throws Exception {
                return API.sendStatistics(EditionReaderAcitivity.this, model, id, action, percent, time);
            }

            @Override
            public void onSuccess(Record record) {
                if (record.getBool("success")) {
                    Log.i("USPELO", "USPELO");
                }


            }
        };
    }

}
