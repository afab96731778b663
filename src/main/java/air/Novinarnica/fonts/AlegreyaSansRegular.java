package air.Novinarnica.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlegreyaSansRegular extends TextView {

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
    public AlegreyaSansRegular(Context context) {
        super(context);
        // Skipped in the layout editor preview, where the default typeface is shown instead.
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
    public AlegreyaSansRegular(Context context, AttributeSet attrs) {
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
    public AlegreyaSansRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Inits the custom font.
     */
    protected void init() {

        // Loaded lazily on first use and then kept in the static field, so later instances of this
        // class reuse it without reading the asset again.
        if (mFont == null) {
            mFont = Typeface.createFromAsset(getContext().getAssets(), "AlegreyaSansSC-Regular.otf");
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
        // Returns the same cached Typeface that init applies. A call before any view exists
        // performs the one load itself.
        if (mFont == null) {
            mFont = Typeface.createFromAsset(context.getAssets(), "AlegreyaSansSC-Regular.otf");
        }
        return mFont;
    }

}
