package air.Novinarnica.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class RobotoCodensedRegular extends AppCompatTextView {

    /**
     * Shared by all instances of this class. It stays null until the first init or getMainTypeFace
     * call.
     */
    private static Typeface mFont;

    public RobotoCodensedRegular(Context context) {
        super(context);
        // Skipped in the layout editor preview, which then shows the default typeface.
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
    public RobotoCodensedRegular(Context context, AttributeSet attrs) {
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
    public RobotoCodensedRegular(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Inits the custom font.
     */
    protected void init() {

        // RobotoCodensedRegularEditText loads the same asset into its own field, so the file is
        // read once per class.
        if (mFont == null) {
            mFont = Typeface.createFromAsset(getContext().getAssets(), "RobotoCondensed-Regular.ttf");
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
        // Fills the same cache as init, so whichever runs first performs the only load.
        if (mFont == null) {
            mFont = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Regular.ttf");
        }
        return mFont;
    }

}
