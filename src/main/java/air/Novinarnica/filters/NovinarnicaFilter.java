/*
 * Abstract Spinner base for the filter drop-downs: subclasses fill it either from a string-array
 * resource or from a String array built at runtime. Both paths install the same closed-view and
 * drop-down row layouts and set an initial selection with animation turned off. Subclasses also
 * report their array resource through getListItems.
 */
package air.Novinarnica.filters;

import air.Novinarnica.R;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public abstract class NovinarnicaFilter extends Spinner {

    public static final int SPINNER_LAYOUT_RESOURCE = R.layout.base_list__spinner;

    public static final int SPINNER_LAYOUT_RESOURCE_ITEM = R.layout.base_list__spinner_item;

    /**
     * Stored by every constructor, but only the String[] overload uses it; the resource overload
     * calls getContext().
     */
    private final Context mContext;

    public NovinarnicaFilter(Context context) {
        super(context);

        mContext = context;
    }

    public NovinarnicaFilter(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    public NovinarnicaFilter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
    }

    public NovinarnicaFilter(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);

        mContext = context;
    }

    public NovinarnicaFilter(Context context, int mode) {
        super(context, mode);

        mContext = context;
    }

    protected void configureSpinner(String[] items, boolean firstAsDef) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                mContext, SPINNER_LAYOUT_RESOURCE, items);

        adapter.setDropDownViewResource(SPINNER_LAYOUT_RESOURCE_ITEM);
        setAdapter(adapter);

        if (firstAsDef) {
            setSelection(0, false);
        } else {
            // The default is the last item, so three items give position 2.
            setSelection(items.length - 1, false);
        }
    }

    protected void configureSpinner(int resource) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(), resource, SPINNER_LAYOUT_RESOURCE);

        adapter.setDropDownViewResource(SPINNER_LAYOUT_RESOURCE_ITEM);

        if (adapter != null) {
            setAdapter(adapter);

            // Preselects the second-to-last entry, so five entries give position 3; the array
            // needs at least two entries.
            setSelection(adapter.getCount() - 2, false);
        }
    }

    protected int getDefaultSelection() {
        // The base default is the first position; the month filter overrides it with the current
        // month.
        return 0;
    }

    public abstract int getListItems();
}
