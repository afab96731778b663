/*
 * Shows one titled, scrollable HTML text page. getData stores the title resource and the text in
 * fields, and onResume reads them to set the header and render the text, so they need to be set
 * before the screen resumes.
 */
package air.Novinarnica.about;

import air.Novinarnica.AppActivity;
import air.Novinarnica.R;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class TextsActivity extends AppActivity {

    private int mTitle;
    private String mText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.texts__);

        disableLeftMenu();
    }

    @Override
    public void onResume() {
        super.onResume();

        setHeaderTitle(mTitle);

        TextView txt = (TextView) findViewById(R.id.txt);
        // ScrollingMovementMethod lets the TextView scroll long text by itself.
        txt.setMovementMethod(new ScrollingMovementMethod());
        txt.setText(Html.fromHtml(mText));
    }

    public void getData(Integer title, String text) {
        mTitle = title;
        mText = text;
    }
}
