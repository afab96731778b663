package air.Novinarnica.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class RobotoCodensedLightCheckBox extends CheckBox {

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
    public RobotoCodensedLightCheckBox(Context context) {
        super(context);
        // Not run in the layout editor preview, which then shows the default typeface.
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
    public RobotoCodensedLightCheckBox(Context context, AttributeSet attrs) {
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
    public RobotoCodensedLightCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Inits the custom font.
     */
    protected void init() {

        // The cache is per class. RobotoCodensedLight loads the same asset into its own field, so
        // the file is read once in each class.
        if (mFont == null) {
            mFont = Typeface.createFromAsset(getContext().getAssets(), "RobotoCondensed-Light.ttf");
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
        // Static access to the typeface without a view. It fills the same field init uses,
        // whichever runs first.
        if (mFont == null) {
            mFont = Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Light.ttf");
        }
        return mFont;
    }

}
