/*
 * Shows the About screen: the app name, a smaller grey line with the installed version and a
 * tappable studio link, and buttons that open text pages, a share sheet and several web pages.
 * onCreate sets the layout and the back button. onStart rebuilds the title text and wires the
 * buttons each time the screen becomes visible. Text buttons get a listener from showText, which
 * hands a title resource and synced text to TextsActivity. Web buttons get a listener from
 * openWebsite, which launches an ACTION_VIEW intent.
 */
package air.Novinarnica.about;

import air.Novinarnica.AppActivity;
import air.Novinarnica.R;
import air.Novinarnica.synchronization.SynchronizationManager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends AppActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about__);

        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

        disableLeftMenu();
    }

    @Override
    public void onStart() {
        super.onStart();

        TextView txt_about_title = (TextView) findViewById(R.id.txt_about_title);
        txt_about_title.setFocusable(false);

        // The builder holds the app name on its own line; the smaller info line is appended to it
        // later.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getString(R.string.app_name));
        ssb.append("\n");

        // Starts empty, so a failed package lookup just drops the version part; a versionName of
        // "1.4" turns it into ", v1.4".
        String version = "";
        try {
            version = ", v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Joins the fixed year, the optional version part and the developed_by string into the
        // single info line.
        String appInfo = "2014" + version + ", " + getString(R.string.developed_by);
        SpannableString spnString = new SpannableString(appInfo);
        // Both spans cover the whole info line, so it shows in dark grey at 70% of the surrounding
        // text size.
        spnString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.txt_grey_dark)), 0, appInfo.length(), 0);
        spnString.setSpan(new RelativeSizeSpan(.7f), 0, appInfo.length(), 0);

        txt_about_title.setMovementMethod(LinkMovementMethod.getInstance());

        // Tapping the linked part opens the studio's web page in whatever app handles ACTION_VIEW.
        ClickableSpan clickableSpan = new ClickableSpan() {
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.studio.example/"));
                startActivity(i);
            }
        };

        // The link covers the last 8 characters of appInfo, the studio's name that ends
        // developed_by, whatever the version's length.
        spnString.setSpan(clickableSpan, appInfo.length() - 8, appInfo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Appended once all its spans are set, so the app-name line and the link both show.
        txt_about_title.setText(ssb.append(spnString));
        txt_about_title.setMovementMethod(LinkMovementMethod.getInstance()); // THIS IS VERY IMPORTANT - ATTACH MOVEMENT METHOD TO TEXTVIEW - IF YOU DONT WONT HAVE LINKS

        setListeners();
    }

    private void setListeners() {
        // Each page's text is read from SynchronizationManager while the listeners are built, so
        // text synced later shows only after the next onStart.
        onClick(R.id.btn_about_us, showText(R.string.about_us, SynchronizationManager.getAboutText(this)));
        onClick(R.id.btn_terms, showText(R.string.terms, SynchronizationManager.getTermsText(this)));
        onClick(R.id.btn_help, showText(R.string.help, SynchronizationManager.getHelpText(this)));

        onClick(R.id.btn_share_this_app, new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Sends the store link as plain text through a chooser; the NewApi suppression
                // above covers FLAG_ACTIVITY_NEW_DOCUMENT, which belongs to a later API level.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Novinarnica android app");
                intent.putExtra(Intent.EXTRA_TEXT, getPublicLink());
                startActivity(Intent.createChooser(intent, "Podeli Novinarnicu"));
            }
        });

        // The like button opens the same store page whose link the share text carries.
        onClick(R.id.btn_like_this_app, openWebsite(getPublicLink()));
        onClick(R.id.btn_facebook, openWebsite("https://www.facebook.com/newsstandapp"));
        onClick(R.id.btn_twitter, openWebsite("https://twitter.com/newsstandapp"));
        onClick(R.id.btn_website, openWebsite("http://www.newsstand.example"));
    }

    private View.OnClickListener showText(int title, String text) {
        return triggerActivityOnClick(TextsActivity.class, title, text);
    }

    /**
     * url is final so that each returned listener keeps its own address.
     */
    private View.OnClickListener openWebsite(final String url) {
        return new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        };
    }

    /**
     * Builds the store details link from the package name, so the link follows the installed
     * package id.
     */
    private String getPublicLink() {
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }
}
