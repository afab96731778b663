/*
 * Shows the logged-in user's profile: the email they are logged in as, their credit balance, how
 * many publications and books they bought, and an optional package panel built from the profile's
 * ino_user record. On each resume, it loads the profile through API.profile when online. When
 * offline, it falls back to values cached in User. When nobody is logged in, it switches to
 * ProfileLoginActivity. showData fills the views and saves credits and library sizes into User,
 * which the offline branch later reads. It also sets the package fields that the panel's click
 * hands to DialogViewPackage.
 */
package air.Novinarnica.account;

import air.Novinarnica.API;
import air.Novinarnica.AppActivity;
import air.Novinarnica.AppLoader;
import air.Novinarnica.R;
import air.Novinarnica.User;
import air.Novinarnica.dialogs.DialogViewPackage;
import air.Novinarnica.download.ImageCache;
import air.Novinarnica.download.StorageStats;
import air.Novinarnica.library.LibraryActivity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.SpannableBuilder;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;

public class ProfileActivity extends AppActivity {

    private TextView no_package;
    private TextView txt_package;
    private ImageView btn_arrow_package;
    private ImageView user_picture_package;
    private LinearLayout lyt_package;
    private RelativeLayout rly_package;
    private RelativeLayout rly_package_none;

    /**
     * Package details from the last showData call, passed to the package dialog; they stay null
     * until a profile with an ino_user record has loaded.
     */
    private String image_url;
    private String link_url;
    private String txt_package_ino_user;
    private String txt_user_ino_package;
    /**
     * Starts true; showData replaces it with the ino_user active flag.
     */
    private boolean is_active_package = true;

    private StorageStats mStorage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile__);

        setHeaderTitle(R.string.My_profile);
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

        btn_arrow_package = (ImageView) findViewById(R.id.btn_arrow_package);
        user_picture_package = (ImageView) findViewById(R.id.user_picture_package);
        txt_package = (TextView) findViewById(R.id.txt_package);
        lyt_package = (LinearLayout) findViewById(R.id.lyt_package);
        rly_package = (RelativeLayout) findViewById(R.id.rly_package);
        rly_package_none = (RelativeLayout) findViewById(R.id.rly_package_none);
        no_package = (TextView) findViewById(R.id.no_package);


        disableLeftMenu();

        // Sets the checkbox icon from the saved preference before the first tap.
        refreshNotifications();

        findViewById(R.id.txt_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored notification preference, then redraws the icon from the new
                // value.
                User.allowNotifications(context(), !User.allowsNotifications(context()));
                refreshNotifications();
            }
        });

        lyt_package.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes whatever package fields showData last set, which are still null if no
                // profile has loaded yet.
                DialogViewPackage.show(context(), txt_package_ino_user,
                        txt_user_ino_package, link_url, image_url ,is_active_package);

            }
        });

    }

    /**
     * Shows the active or inactive check icon at the left of the notifications label, reading the
     * preference from User each time.
     */
    private void refreshNotifications() {
        ((TextView) findViewById(R.id.txt_notifications)).setCompoundDrawablesWithIntrinsicBounds(User.allowsNotifications(this) ? R.drawable.input_check_active : R.drawable.input_check_inactive, 0, 0, 0);
    }

    @Override
    public void userLoginStateChanged(boolean is_logged_in) {
        super.userLoginStateChanged(is_logged_in);
        // Closes the profile 350 ms after any change of login state, whether the user logged in or
        // out.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();

            }
        }, 350);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The inner else pairs with the User.isLoggedIn check and the outer else if with the
        // network check. Online and logged in loads the profile; offline and logged in shows
        // cached values; not logged in opens the login screen whether or not there is a network.
        if (Global.hasNetworkConnection(this))
            if (User.isLoggedIn(this))
                new AppLoader<Record>(this) {
                    @Override
                    public View defineWrapper() {
                        // The loader wraps the profile view, or main_scroll when the layout has no
                        // profile view.
                        View wrapper = ProfileActivity.this.findViewById(R.id.profile);
                        if (wrapper == null) wrapper = ProfileActivity.this.findViewById(R.id.main_scroll);
                        return wrapper;
                    }

                    @Override
                    protected boolean requiresNetworkConnection() {
                        // Returns false, since the network was checked just before the loader was
                        // created.
                        return false;
                    }

                    @Override
                    public Record doInBackground() throws Exception {
                        return API.profile(ProfileActivity.this);
                    }

                    @Override
                    public void onSuccess(Record result) {
                        ProfileActivity.this.showData(result);
                    }
                };
            else {
                triggerActivity(ProfileLoginActivity.class);
                finish();
            }
        else if (User.isLoggedIn(this)) {
                // Offline branch: shows the email and the credit and library counts that the last
                // showData stored in User.
                SpannableBuilder sb = new SpannableBuilder(getString(R.string.you_are_logged_in_as_) + " ");
                    sb.append(User.getEmail(this), new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)));
                    ((TextView) findViewById(R.id.txt_logged_in_as)).setText(sb.toSpannable());
                ((TextView) findViewById(R.id.txt_credits)).setText(User.getCurrentCredits(this) + "");
                ((TextView) findViewById(R.id.txt_purchased_publications)).setText(User.getNewsPapersSize(this) + "");
                ((TextView) findViewById(R.id.txt_purchased_books)).setText(User.getBooksSize(this) + "");
            } else {
                triggerActivity(ProfileLoginActivity.class);
                finish();
            }
    }

    /**
     * Expects result to hold profile and library records, with publications and books sets in the
     * library; ino_user inside profile is optional.
     */
    protected void showData(Record result) {
        Record profile = result.getRecord("profile");
        Record library = result.getRecord("library");
        RecordSet publications = library.getRecordSet("publications");
        RecordSet books = library.getRecordSet("books");
        Record ino_user = result.getRecord("profile").getRecord("ino_user");
        // Without ino_user the package panel is hidden, and the package fields keep their earlier
        // values.
        if (ino_user == null) {
            lyt_package.setVisibility(View.GONE);
        }else {
            Boolean is_active_beck = result.getRecord("profile").getRecord("ino_user").getBool("active");
            lyt_package.setVisibility(View.VISIBLE);
            is_active_package = is_active_beck;

            // An inactive package shows its title in no_package and swaps in the none layout. An
            // active one shows the normal layout and hides no_package while keeping its space.
            if (!is_active_package) {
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

            // These values also feed the panel's dialog, and the logo is loaded into the panel's
            // image.
            txt_package_ino_user = ino_user.get("package_title");
            txt_user_ino_package = ino_user.get("package_text");
            txt_package.setText(txt_package_ino_user);
            image_url = ino_user.get("logo_img_path");
            link_url = ino_user.get("distributor_domain");
            ImageCache.loadImage(user_picture_package,image_url,true);

        }
        // Saved into User so that the offline branch of onResume can show them later.
        User.updateCredits(this, profile.getInt("credits"));
        User.setBooksSize(this, books.size());
        User.setNewspapersSize(this, publications.size());
        SpannableBuilder sb = new SpannableBuilder(getString(R.string.you_are_logged_in_as_) + " ");
            sb.append(User.getEmail(this), new ForegroundColorSpan(getResources().getColor(R.color.txt_blue)));
            ((TextView) findViewById(R.id.txt_logged_in_as)).setText(sb.toSpannable());

        final TextView txtCredits = (TextView) findViewById(R.id.txt_credits);
            txtCredits.setText(profile.get("credits"));
            // Runs once, before the next draw, after txt_purchased_publications has been measured.
            // It makes the credits view a square 1.2 times that width, so 50 px gives 60 by 60.
            // Removing the listener first keeps it from running on every draw. Returning false
            // skips this frame, so the view is drawn again with the new size.
            txtCredits.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    txtCredits.getViewTreeObserver().removeOnPreDrawListener(this);
                    ViewGroup.LayoutParams layoutParams = txtCredits.getLayoutParams();
                    layoutParams.width = layoutParams.height = (int) (findViewById(R.id.txt_purchased_publications).getMeasuredWidth() * 1.2);
                    txtCredits.setLayoutParams(layoutParams);
                    return false;
                }
            });

        TextView txtPublications = (TextView) findViewById(R.id.txt_purchased_publications);
            txtPublications.setText(publications.size() + "");

        TextView txtBooks = (TextView) findViewById(R.id.txt_purchased_books);
            txtBooks.setText(books.size() + "");

            // Both counts open LibraryActivity, passing 0 from the publications count and 1 from
            // the books count.
            txtPublications.setOnClickListener(triggerActivityOnClick(LibraryActivity.class, 0));

            txtBooks.setOnClickListener(triggerActivityOnClick(LibraryActivity.class, 1));
    }

    @SuppressWarnings("unused")
    private ViewGroup.LayoutParams newLayoutParams(int width, int percent_width, int percent_margin) {
        // Builds wrap-content RelativeLayout params whose left margin and width are percentages of
        // width and whose height is 11 dp in pixels. For example, width 400 with 50 and 10 gives a
        // 200 px width and a 40 px margin.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins((int) (width * (percent_margin / 100F)), 0, 0, 0);
        lp.width = (int) (width * (percent_width / 100F));
        lp.height = Global.getPxFromDp(11);
        return lp;
    }

    @SuppressWarnings("unused")
    private Spannable getStorageText(int title, String text, int color) {
        // Returns "title: text" with the text part coloured by the given colour resource.
        SpannableBuilder sb = new SpannableBuilder(getString(title) + ": ");
        sb.append(text, new ForegroundColorSpan(getResources().getColor(color)));
        return sb.toSpannable();
    }

}
