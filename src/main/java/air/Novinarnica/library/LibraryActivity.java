/*
 * Shows the signed-in user's library as three tabs: last read, books and publications. Each tab is
 * backed by a freshly built list fragment placed in the frag container. While no library record is
 * kept and the device is online, a load fetches the user profile in the background, fills the
 * reading-package strip and keeps the record; after that, loads skip the fetch. Tab listeners
 * restyle the tab row and reload. Edition clicks may swap in a publication sub-list, and a back
 * press returns from that sub-list to the tab's list before it leaves the activity.
 */
package air.Novinarnica.library;

import air.Novinarnica.API;
import air.Novinarnica.AppActivity;
import air.Novinarnica.AppLoader;
import air.Novinarnica.Header;
import air.Novinarnica.R;
import air.Novinarnica.Type;
import air.Novinarnica.account.ProfileLoginActivity;
import air.Novinarnica.base.BaseListFragment;
import air.Novinarnica.dialogs.DialogViewPackage;
import air.Novinarnica.download.ImageCache;
import air.Novinarnica.editions.EditionDetailsActivity;
import air.Novinarnica.library.LastLibrary.LibraryLastListFragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class LibraryActivity extends AppActivity {

    /**
     * List fragment currently in the frag container; loadData removes it before a network fetch,
     * and refreshData replaces it with a new one.
     */
    private BaseListFragment mListFragment;
    private TextView mTabLast, mTabBooks, mTabPublications;
    private ImageView tab_last_image, tab_editions_image, tab_books_image;
    /**
     * True while a publication sub-list replaces the tab's list; onBackPressed then rebuilds the
     * tab list instead of leaving, and refreshData clears it again.
     */
    private boolean mEditionDetails = false;
    /**
     * Library record taken from the profile response; once it is non-null, loadData rebuilds
     * fragments without going to the network again.
     */
    private Record mData = null;
    /**
     * Tab whose list is shown; the listeners from setActiveTab compare against it, and
     * getFreshFragment builds from it.
     */
    private Type mSelectedTab = Type.LAST;
    private TextView txt_package, no_package;
    private ImageView picture_package;
    /**
     * Package details last taken from the profile, read by the package strip's click handler when
     * it opens the dialog; they stay null until showInoProfileData stores them.
     */
    private String txt_package_ino_user, txt_user_ino_package, link_url, image_url;
    /**
     * Set by getData; it only has an effect if it is set before onCreate reaches its initial-tab
     * switch.
     */
    private Integer mInitialType;
    private RelativeLayout rly_package, rly_package_none;
    private LinearLayout lyt_package;
    /**
     * Passed to the package dialog; it stays true until a profile with an inactive package is
     * loaded.
     */
    private boolean is_active_package = true;

    public void getData(Integer type) {
        this.mInitialType = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a login, the login screen opens and this activity finishes before any layout is
        // set, so nothing below runs.
        if (!isLoggedIn()) {
            triggerActivity(ProfileLoginActivity.class);
            finish();
            return;
        }

        setContentView(R.layout.library__);

        setHeaderTitle(R.string.My_library);
        // loadData is called before the views below are looked up; the fragment swap it triggers
        // is posted to a handler, so it runs after onCreate has returned.
        loadData();

        disableLeftMenu();
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

        Header.showRefresh(this);

        mTabBooks = (TextView) findViewById(R.id.tab_books);
        mTabBooks.setOnClickListener(setActiveTab(Type.BOOK));
        mTabPublications = (TextView) findViewById(R.id.tab_editions);
        mTabPublications.setOnClickListener(setActiveTab(Type.PUBLICATION));

        tab_last_image = (ImageView) findViewById(R.id.tab_last_image);
        tab_editions_image = (ImageView) findViewById(R.id.tab_editions_image);
        tab_books_image = (ImageView) findViewById(R.id.tab_books_image);
        ImageView btn_arrow_package = (ImageView) findViewById(R.id.btn_arrow_package);
        picture_package = (ImageView) findViewById(R.id.user_picture_package);

        mTabLast = (TextView) findViewById(R.id.tab_last);
        mTabLast.setOnClickListener(setActiveTab(Type.LAST));
        txt_package = (TextView) findViewById(R.id.txt_package);
        no_package = (TextView) findViewById(R.id.no_package);

        rly_package = (RelativeLayout) findViewById(R.id.rly_package);
        rly_package_none = (RelativeLayout) findViewById(R.id.rly_package_none);
        lyt_package = (LinearLayout) findViewById(R.id.lyt_package);
        // The handler reads the package fields at click time, so it shows whatever
        // showInoProfileData stored last, or nulls with an active flag before the profile arrives.
        lyt_package.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogViewPackage.show(context(), txt_package_ino_user, txt_user_ino_package, link_url, image_url, is_active_package);
            }
        });

        // 0 opens the publications tab, 1 the books tab, 2 the last-read tab (Type's ordinals)
        if (mInitialType != null) {
            // Calling a tab's listener directly applies the same restyle and reload as a tap on
            // that tab.
            switch (mInitialType) {
                case 0:
                    setActiveTab(Type.PUBLICATION).onClick(mTabPublications);
                    break;
                case 1:
                    // Case 2 matches the default LAST tab, so the listener's same-tab guard makes
                    // it do nothing.
                    setActiveTab(Type.BOOK).onClick(mTabBooks);
                    break;
                case 2:
                    setActiveTab(Type.LAST).onClick(mTabLast);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restarting this activity without a transition animation reruns onCreate, whose login check
     * sends a logged-out user to the login screen.
     */
    @Override public void userLoginStateChanged(boolean loggedIn) {
        super.userLoginStateChanged(loggedIn);
        triggerActivity(LibraryActivity.class);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Maps the selected tab to a new list fragment; any other Type value yields null.
     */
    private BaseListFragment getFreshFragment() {
        switch (mSelectedTab) {
            case LAST:
                return new LibraryLastListFragment();
            case BOOK:
                return new LibraryBookListFragment();
            case PUBLICATION:
                return new LibraryEditionListFragment();
        }
        return null;
    }

    /**
     * Leaving the drill-down state here means the next back press closes the activity. The swap is
     * posted to a Handler on the current thread's looper, so it runs after the current callback
     * (for example the loader's onSuccess or the triggering click) has returned.
     */
    private void refreshData(final Record data) {
        mEditionDetails = false;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mListFragment = getFreshFragment();
                putFragment(R.id.frag, mListFragment);
            }
        });
    }

    private void loadData() {
        // Goes to the network only when no library record is kept yet and a connection exists;
        // offline, the tab fragment is built straight away from local data.
        if (mData != null || !Global.hasNetworkConnection(this)) {
            refreshData(null);
        } else {
            if (mListFragment != null) {
                // The old list is removed first, so the container holds no list fragment until
                // onSuccess posts a new one.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(mListFragment);
                fragmentTransaction.commit();
            }
            new AppLoader<Record>(this) {
                @Override
                public Record doInBackground() throws Exception {
                    return API.profile(LibraryActivity.this);
                }

                @Override
                public void onSuccess(Record result) {
                    // The package strip is filled before the library record is stored and the
                    // fragment is rebuilt.
                    showInoProfileData(result);
                    mData = result.getRecord("library");
                    refreshData(mData);
                }

                @Override
                public View defineWrapper() {
                    // Points the loader at the fragment container view.
                    return findViewById(R.id.frag);
                }
            };
        }
    }

    /**
     * An edition with more than one entry in publications opens a sub-list fragment that receives
     * that list. With no list, the record itself is treated as a publication; otherwise its first
     * entry opens directly. For example, a grouped edition with count 3 drills down, while an
     * edition with a single publication goes straight to the details screen.
     */
    public void onEditionClick(Record edition) {
        RecordSet publications = edition.getRecordSet("publications");
        if (publications == null) {
            onPublicationClick(edition);
        } else if (publications.size() > 1) {
            mEditionDetails = true;
            putFragment(R.id.frag, new LibraryPublicationListFragment(), publications);
        } else {
            onPublicationClick(publications.get(0));
        }
    }

    public void onPublicationClick(Record publication) {
        // Only publication_id is handed to the details activity.
        triggerActivity(EditionDetailsActivity.class, publication.getInt("publication_id"));
    }

    /**
     * Builds a tab listener; a tap on the tab that is already selected does nothing. Otherwise the
     * chosen tab gets the darkest text and a visible indicator image, the other two get light text
     * and hidden indicators, and loadData rebuilds the list for the new tab.
     */
    private View.OnClickListener setActiveTab(final Type tab) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedTab != tab) {
                    mSelectedTab = tab;
                    switch (mSelectedTab) {
                        case BOOK:
                            mTabBooks.setTextColor(getResources().getColor(R.color.txt_grey_darkest));
                            tab_books_image.setVisibility(View.VISIBLE);
                            mTabPublications.setTextColor(getResources().getColor(R.color.txt_grey_light));
                            tab_editions_image.setVisibility(View.INVISIBLE);
                            mTabLast.setTextColor(getResources().getColor(R.color.txt_grey_light));
                            tab_last_image.setVisibility(View.INVISIBLE);

                            break;
                        case PUBLICATION:
                            mTabPublications.setTextColor(getResources().getColor(R.color.txt_grey_darkest));
                            tab_editions_image.setVisibility(View.VISIBLE);
                            mTabBooks.setTextColor(getResources().getColor(R.color.txt_grey_light));
                            tab_books_image.setVisibility(View.INVISIBLE);
                            mTabLast.setTextColor(getResources().getColor(R.color.txt_grey_light));
                            tab_last_image.setVisibility(View.INVISIBLE);

                            break;
                        case LAST:
                            mTabLast.setTextColor(getResources().getColor(R.color.txt_grey_darkest));
                            tab_last_image.setVisibility(View.VISIBLE);
                            mTabBooks.setTextColor(getResources().getColor(R.color.txt_grey_light));
                            tab_books_image.setVisibility(View.INVISIBLE);
                            mTabPublications.setTextColor(getResources().getColor(R.color.txt_grey_light));
                            tab_editions_image.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            break;
                    }
                    loadData();
                }
            }
        };
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // In the drill-down view, back rebuilds the current tab's list instead of closing the
        // activity.
        if (mEditionDetails)
            refreshData(null);
        else
            super.onBackPressed();
    }

    /**
     * With no profile.ino_user record, the package strip is hidden. Otherwise the active flag
     * picks the layout: an inactive package shows the no_package text with the package title and
     * the rly_package_none layout, and an active one shows rly_package. In both cases the title,
     * text, logo path and distributor domain are stored for the dialog, and the title and logo are
     * displayed.
     */
    protected void showInoProfileData(Record data) {
        Record ino_user = data.getRecord("profile").getRecord("ino_user");
        if (ino_user == null) {
            lyt_package.setVisibility(View.GONE);
        } else {
            Boolean is_active = data.getRecord("profile").getRecord("ino_user").getBool("active");
            lyt_package.setVisibility(View.VISIBLE);
            is_active_package = is_active;
            if (!is_active) {
                txt_package_ino_user = ino_user.get("package_title");
                no_package.setVisibility(View.VISIBLE);
                no_package.setText(txt_package_ino_user);
                rly_package.setVisibility(View.GONE);
                rly_package_none.setVisibility(View.VISIBLE);
            } else {
                no_package.setVisibility(View.INVISIBLE);
                rly_package.setVisibility(View.VISIBLE);
                rly_package_none.setVisibility(View.GONE);
            }

            txt_package_ino_user = ino_user.get("package_title");
            txt_user_ino_package = ino_user.get("package_text");
            image_url = ino_user.get("logo_img_path");
            link_url = ino_user.get("distributor_domain");
            txt_package.setText(txt_package_ino_user);
            ImageCache.loadImage(picture_package, image_url, true);
        }
    }
}
