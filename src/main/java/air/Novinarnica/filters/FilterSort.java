/*
 * Sort-order drop-down filled from the sort_items string array when attached to a window, after
 * which the base class's resource overload preselects the second-to-last entry. Callers can store
 * a listener whose callback receives a BaseListFragment.Sort.
 */
package air.Novinarnica.filters;

import air.Novinarnica.R;
import air.Novinarnica.base.BaseListFragment;

import android.content.Context;
import android.util.AttributeSet;

public class FilterSort extends NovinarnicaFilter {

    OnItemSelectionListener mListener;

    public FilterSort(Context context) {
        super(context);
    }

    public FilterSort(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterSort(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FilterSort(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public FilterSort(Context context, int mode) {
        super(context, mode);
    }

    @Override
    public int getListItems() {
        // Same array resource that onAttachedToWindow loads.
        return R.array.sort_items;
    }

    public void setOnItemSelectionListener(OnItemSelectionListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skipped in the layout editor; at runtime every attach builds a new adapter and resets
        // the selection.
        if (!isInEditMode()) {
            configureSpinner(R.array.sort_items);
        }
    }

    public interface OnItemSelectionListener {
        void onItemSelection(BaseListFragment.Sort sort);
    }
}
