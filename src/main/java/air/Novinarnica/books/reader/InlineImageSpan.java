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
        Drawable drawable = Drawable.createFromPath(mPath);
        // Measured and drawn by its bounds, so they are set to the image's own size.
        if (drawable != null)
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }
}
