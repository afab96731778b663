package air.Novinarnica.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoRegular extends TextView {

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
    public RobotoRegular(Context context) {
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
    public RobotoRegular(Context context, AttributeSet attrs) {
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
    public RobotoRegular(Context context, AttributeSet attrs, int defStyle) {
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
        // shares the same Typeface.
        if (mFont == null) {
            mFont = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf");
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
        // Shares the cache with init, so code that needs the typeface without an instance does not
        // load the file again.
        if (mFont == null) {
            mFont = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        }
        return mFont;
    }

}
