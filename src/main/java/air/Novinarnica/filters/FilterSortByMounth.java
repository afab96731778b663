/*
 * Month drop-down whose entries are set at runtime: setMonths turns numeric month strings into
 * names from sort_items_mounth and hands them to the base class, which preselects the last one. It
 * also supplies the current month as its default selection and declares an int-valued selection
 * callback.
 */
package air.Novinarnica.filters;

import air.Novinarnica.R;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

public class FilterSortByMounth extends NovinarnicaFilter {

    public FilterSortByMounth(Context context) {
        super(context);
    }

    public FilterSortByMounth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterSortByMounth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FilterSortByMounth(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public FilterSortByMounth(Context context, int mode) {
        super(context, mode);
    }

    @Override
    public int getListItems() {
        // No array resource, because entries come only from setMonths.
        return 0;
    }

    @Override
    protected int getDefaultSelection() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so in March this returns 2, a zero-based spinner position.
        return calendar.get(Calendar.MONTH);
    }

    public void setOnItemSelectionListener(OnItemSelectionListener listener) {

    }

    public void setMonths(String[] months) {
        // months holds 1-based month numbers, each named by its own entry. Example:
        // {"1","2","4"} gives monthsNames[0], [1] and [3]. months must be non-empty and numeric.
        String[] monthsNames = getResources().getStringArray(R.array.sort_items_mounth);
        String[] adapterMonths = new String[months.length];
        for (int j = 0; j < months.length; j++) {
            // A value of 0, or one above the number of names, throws
            // ArrayIndexOutOfBoundsException.
            adapterMonths[j] = monthsNames[Integer.valueOf(months[j]) - 1];
        }
        // Passing false selects the last mapped entry, so {"1","2","4"} preselects the fourth
        // month's name.
        configureSpinner(adapterMonths, false);
    }

    public interface OnItemSelectionListener {
        void onItemSelection(int value);
    }
}
