package air.Novinarnica.books.reader;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Keeps only the source path. The drawable is reloaded from that file on every getDrawable call
 * and aligned to the baseline.
 */
public class InlineImageSpan extends ImageSpan {

    private final String mPath;

    public InlineImageSpan(ImageSpan span) {
        super((Drawable)null, ALIGN_BASELINE);
        mPath = span.getSource();
    }

    @Override
    public Drawable getDrawable() {
        return Drawable.createFromPath(mPath);
    }
}
