/*
 * A link span for footnotes: it draws its text in a fixed blue with no underline, and a tap opens
 * a FootnoteDialog showing its description rendered from HTML. The wrapped span's URL is kept as
 * this span's own URL.
 */
package air.Novinarnica.books.reader;

import android.graphics.Color;
import android.text.Html;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.SpannableBuilder;

public class FootnoteSpan extends URLSpan {

    private String mDescription = null;

    public FootnoteSpan(URLSpan span, String descriptionHtml) {
        // A null span yields an empty URL, which is what the private no-argument constructor
        // produces.
        super(span != null ? span.getURL() : "");
        mDescription = descriptionHtml;
    }

    private FootnoteSpan() {
        this(null, null);
    }

    @Override public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setColor(Color.parseColor("#27b3e1"));
    }

    @Override public void onClick(View widget) {
        // Without a description, a tap does nothing.
        if (mDescription != null) {
            SpannableBuilder title = new SpannableBuilder(getUnderlying().toString(), new FootnoteSpan());
            title.append("\n\n");
            title.append(Html.fromHtml(mDescription));
            SpannableBuilder message = new SpannableBuilder(Html.fromHtml(mDescription));

            // Requires the widget's context to be an DalmeriaActivity.
            new FootnoteDialog((DalmeriaActivity)widget.getContext(), message.toSpannable());
        }
    }
}
