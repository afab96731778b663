package air.Novinarnica.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The Class SourceSansProRegular is a TextView that uses and manages using the
 * font SourceSansPro-Regular.otf
 *
 */
public class SourceSansProRegular extends TextView {

    /**
     * mFont is a reference to the loaded fond to avoid reloading when
     * the same font should be used again.
     */
    private static Typeface mFont;

    /**
     * Instantiates a new text view.
     *
     * @param context the context
     */
    public SourceSansProRegular(Context context) {
        super(context);
        // Skipped in the layout editor preview, where the view keeps the default typeface.
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Instantiates a new text view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public SourceSansProRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Instantiates a new text view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public SourceSansProRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Inits the custom font.
     */
    protected void init() {

        // mFont is static, so the asset is read once per process and every instance of this class
        // shares the same Typeface object.
        if (mFont == null) {
            mFont = Typeface.createFromAsset(getContext().getAssets(), "SourceSansPro-Regular.otf");
        }
        setTypeface(mFont);
    }

    /**
     * Gets the main type face.
     *
     * @param context the context
     * @return the main type face
     */
    public static Typeface getMainTypeFace(Context context) {
        // Shares the cache with init, so code that needs this typeface without creating the view
        // does not load the file a second time.
        if (mFont == null) {
            mFont = Typeface.createFromAsset(context.getAssets(), "SourceSansPro-Regular.otf");
        }
        return mFont;
    }
}
