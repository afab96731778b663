/*
 * Year drop-down with no array resource: callers pass year strings to setYears, which shows them
 * in the given order and preselects the first.
 */
package air.Novinarnica.filters;

import android.content.Context;
import android.util.AttributeSet;

public class FilterSortByYear extends NovinarnicaFilter {
    public FilterSortByYear(Context context) {
        super(context);
    }

    public FilterSortByYear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterSortByYear(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FilterSortByYear(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public FilterSortByYear(Context context, int mode) {
        super(context, mode);
    }

    @Override
    public int getListItems() {
        return 0;
    }

    public void setYears(String[] years) {
        // Passing true makes the first element of years the initial selection, whatever order the
        // caller used.
        configureSpinner(years, true);
    }
}
