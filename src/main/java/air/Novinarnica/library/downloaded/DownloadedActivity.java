/*
 * Shows downloaded publications and books in two tabs, with bars of storage use and a tap-to-clear
 * action. onCreate binds the views and the shared delete button. Each onStart rebuilds the list
 * through loadData, fills the storage texts and bars, and replays the tab stored in mInitialType.
 * loadData swaps in a fresh list fragment for mSelectedTab. downloadPublication, run inside
 * loadData, may force the books tab when no downloaded publication can be read. mInitialType uses
 * 0 for publications and 1 for books.
 */
package air.Novinarnica.library.downloaded;

import air.Novinarnica.AppActivity;
import air.Novinarnica.Header;
import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.base.BaseListFragment;
import air.Novinarnica.dialogs.DialogConfirmDelete;
import air.Novinarnica.download.BaseDownload;
import air.Novinarnica.download.ReadFile;
import air.Novinarnica.download.StorageStats;
import air.Novinarnica.fonts.RobotoCodensedRegular;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DownloadedActivity extends AppActivity {

    private final boolean mEditionDetails = false;
    private final Record mData = null;
    /**
     * Tab whose fragment loadData builds. It is publications unless the intent, an empty
     * publication list or a tab click changes it.
     */
    private Type mSelectedTab = Type.PUBLICATION;
    /**
     * Tab to reselect in onStart: 0 for publications, 1 for books, or null to leave the tabs
     * untouched.
     */
    private Integer mInitialType;
    private BaseListFragment mListFragment;
    private DownloadedPublicationListFragment mDownloadedPublicationListFragment;
    private DownloadedBookListFragment mDownloadedBookListFragment;
    private TextView mTabPublications;
    private TextView mTabBooks;
    /**
     * Assigned in onCreate and read by DownloadedBookListFragment in onViewCreated to attach its
     * delete handler, so it must be set before that fragment's view is created.
     */
    public static RobotoCodensedRegular btn_delete = null;

    public void getData(Integer input) {
        mInitialType = input;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloaded__);
        setHeaderTitle(R.string.Downloaded);
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        Header.showDelete(this, null);
        // mTabPublications is bound here because downloadPublication, reached from loadData in
        // onStart, sets its click listener.
        mTabPublications = (TextView) findViewById(R.id.tab_editions);
        btn_delete = (RobotoCodensedRegular) findViewById(R.id.btn_delete_download);
        disableLeftMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cached fragments are dropped, and getFreshFragment builds new ones on every start.
        mDownloadedPublicationListFragment = null;
        mDownloadedBookListFragment = null;

        loadData();

        // mTabBooks is bound after loadData but before the tab replay below, which restyles it.
        mTabBooks = ((TextView) findViewById(R.id.tab_books));
        mTabBooks.setOnClickListener(setActiveTab(Type.BOOK));


        setDeleteBar();

        final StorageStats storageStats = new StorageStats(this, new File[]{
                new File(ReadFile.getStorageDirectory(this))
        });

        ((TextView) findViewById(R.id.txt_clear)).setText(getStorageText(
                R.string.Novinarnica_currently_takes_up_X_storag,
                storageStats.getUsedString(),
                R.color.txt_blue
        ));
        ((TextView) findViewById(R.id.txt_occupied)).setText(getStorageText(
                R.string.Occupied,
                storageStats.getOccupiedString(),
                R.color.txt_red
        ));
        ((TextView) findViewById(R.id.txt_free)).setText(getStorageText(
                R.string.Free,
                storageStats.getFreeString(),
                R.color.txt_grey_darkest
        ));

        final View storage = findViewById(R.id.storage);
        // The width is read after the first layout pass, since getMeasuredWidth gives 0 before
        // measuring. The listener removes itself, so the bars are sized once per onStart.
        storage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {

                // removeOnGlobalLayoutListener exists from API 16 on; older versions use the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    storage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    storage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int maxWidth = storage.getMeasuredWidth();

                View bar = findViewById(R.id.bar_total);
                int occupiedPercent = storageStats.getOccupiedPercent();
                bar.setLayoutParams(newLayoutParams(maxWidth, occupiedPercent, 0));

                bar = findViewById(R.id.bar_used);
                int usedPercent = storageStats.getUsedPercent();

                // The used bar starts at the difference of the two percentages, so its right end
                // meets the total bar's. With maxWidth 400, occupied 60 and used 25, the total bar
                // is 240 px wide, and the used bar is 100 px wide with a 140 px left margin, so it
                // also ends at 240.
                bar.setLayoutParams(newLayoutParams(maxWidth, usedPercent, occupiedPercent - usedPercent));
            }
        });

        findViewById(R.id.storage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers to delete the whole storage directory, showing the used size taken from
                // the same StorageStats.
                DialogConfirmDelete.show(
                        context(),
                        new File[]{new File(ReadFile.getStorageDirectory(context()))},
                        R.string.Full_clear,
                        getString(R.string.Are_you_sure_you_want_to_delete_all_content_),
                        storageStats.getUsedString()
                );
            }
        });

        // The listener never reads its view argument, so passing mTabBooks in both cases only
        // selects the tab. Each click also calls loadData, which rebuilds the fragment a second
        // time during this onStart.
        if (mInitialType != null) {
            switch (mInitialType) {
                case 0:
                    setActiveTab(Type.PUBLICATION).onClick(mTabBooks);
                    break;
                case 1:
                    setActiveTab(Type.BOOK).onClick(mTabBooks);
                    break;
            }
        }
    }

    private void setDeleteBar() {
        // Makes the storage, content and toggle areas visible and weights them 5:1:5.
        setLayoutWeight(5, findViewById(R.id.storage));
        setLayoutWeight(1, findViewById(R.id.content));
        setLayoutWeight(5, findViewById(R.id.toggle_holder));
    }

    private void setLayoutWeight(int weight, View view) {
        view.setVisibility(View.VISIBLE);
        // The cast requires each view's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }

    private Spannable getStorageText(int title, String value, int color) {

        // Builds "Title: value" with only the value drawn in the given colour.
        SpannableBuilder builder = new SpannableBuilder(getString(title) + ": ");
        builder.append(value, new ForegroundColorSpan(getResources().getColor(color)));

        return builder.toSpannable();
    }

    @Override
    public void userLoginStateChanged(boolean isLoggedIn) {
        super.userLoginStateChanged(isLoggedIn);
        // Replaces this screen with a fresh instance of itself, with no transition animation.
        triggerActivity(DownloadedActivity.class);
        finish();
        overridePendingTransition(0, 0);
    }

    private ViewGroup.LayoutParams newLayoutParams(int maxWidth, int percent, int offset) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(
                (int) (offset / 100.0f * (float) maxWidth),
                0,
                0,
                0
        );
        // Width and margin are both the given percentage of maxWidth, truncated to whole pixels:
        // 25 percent of 401 px gives 100.
        layoutParams.width = (int) (percent / 100.0f * (float) maxWidth);
        // Bar height is fixed at 11 dp, converted to pixels.
        layoutParams.height = Global.getPxFromDp(11);
        return layoutParams;
    }

    private BaseListFragment getFreshFragment() {
        BaseListFragment fragment = null;

        // Each call builds a new fragment for the current tab and passes it to Header.showDelete.
        // Only PUBLICATION and BOOK are handled; any other tab returns null.
        switch (mSelectedTab) {
            case PUBLICATION:
                mDownloadedPublicationListFragment = new DownloadedPublicationListFragment();
                fragment = mDownloadedPublicationListFragment;
                Header.showDelete(this, mDownloadedPublicationListFragment);
                break;
            case BOOK:
                mDownloadedBookListFragment = new DownloadedBookListFragment();
                fragment = mDownloadedBookListFragment;
                Header.showDelete(this, mDownloadedBookListFragment);
                break;
        }

        return fragment;
    }

    private void loadData() {

        // The previous list fragment is removed in its own transaction before the new one is put
        // into R.id.frag.
        if (mListFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(mListFragment);
            transaction.commit();
        }
        // The "frag" extra maps the other way round from mInitialType: 0 selects books and 1
        // selects publications. It is removed once read, so a later click keeps its tab.
        int frag = getIntent().getIntExtra("frag", -1);
        getIntent().removeExtra("frag");

        if (frag == 0) {
            mSelectedTab = Type.BOOK;
            mInitialType = 1;

        } else if (frag == 1) {
            mSelectedTab = Type.PUBLICATION;
            mInitialType = 0;
        }

        // This runs after the intent is read, so an empty publication list overrides even a
        // publication choice made by the intent.
        downloadPublication();


        mListFragment = getFreshFragment();

        putFragment(R.id.frag, mListFragment);
    }

    private View.OnClickListener setActiveTab(final Type tab) {


        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the tab, styles both switch halves and reloads the list. The matching
                // mInitialType lets the next onStart restore the same tab.
                mSelectedTab = tab;

                switch (mSelectedTab) {

                    case PUBLICATION:
                        mInitialType = 0;

                        //Set Publication tab active
                        mTabPublications.setBackgroundResource(R.drawable.switch_left_active);
                        mTabPublications.setTextColor(getResources().getColor(R.color.white));

                        //Set Book tab inactive
                        mTabBooks.setBackgroundResource(R.drawable.switch_right_inactive);
                        mTabBooks.setTextColor(getResources().getColor(R.color.txt_grey_dark));
                        break;
                    case BOOK:
                        mInitialType = 1;
                        //Set Book tab active
                        mTabBooks.setBackgroundResource(R.drawable.switch_right_active);
                        mTabBooks.setTextColor(getResources().getColor(R.color.white));

                        //Set Publication tab inactive
                        mTabPublications.setBackgroundResource(R.drawable.switch_left_inactive);
                        mTabPublications.setTextColor(getResources().getColor(R.color.txt_grey_dark));
                        break;
                }

                loadData();
            }
        };
    }

    private void downloadPublication() {

        // Only the count of readable publications decides the tab state set below.
        RecordSet recs = new RecordSet();
        try {
            for (File fil : BaseDownload.getDownloadedList(this, "pbx")) {
                try {
                    // Each folder under the "pbx" downloads needs a data.json holding a
                    // publication object. The record's cover is the image.jpeg beside it, and its
                    // id is the publication_id.
                    if (fil.isDirectory()) {

                        String str = getStringFromFile(fil.getAbsoluteFile() + "/data.json");

                        if (str != null) {
                            Record rec = new Record(str).getRecord("publication");
                            rec.put("cover", fil.getAbsoluteFile() + "/image.jpeg");
                            rec.put("id", rec.getInt("publication_id"));
                            air.Novinarnica.base.Status.setForPublication(rec, this, true);
                            recs.add(rec);
                        }
                    }
                } catch (Exception ex) {
                    // A failure in one folder skips only that folder, and the loop goes on.
                    ex.printStackTrace();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no readable publication, the books tab is forced and the publications tab only
        // shows a toast. Otherwise that tab becomes a normal tab switch.
        if (recs.size() == 0) {
            mSelectedTab = Type.BOOK;
            mInitialType = 1;
            mTabPublications.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(DownloadedActivity.this, R.string.no_publications, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            mTabPublications.setOnClickListener(setActiveTab(Type.PUBLICATION));
        }

    }

    /**
     * Returns null when the path is not a regular file, for example when a folder has no
     * data.json; otherwise returns the whole text.
     */
    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        if(fl.isFile()) {
            FileInputStream fin = new FileInputStream(fl);
            String ret = convertStreamToString(fin);
            //Make sure you close all streams.
            fin.close();
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Reads line by line with the platform default charset and ends every line, the last included,
     * with "\n". CRLF input therefore comes back with plain "\n", and an empty stream gives "".
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

}
