/*
 * Binds a RecordSet to a GridView, ListView, Spinner or HorizontalListView, inflating one layout
 * per record from a map of layout types and passing clicks, long clicks and per-row work to
 * overridable hooks. Every constructor ends in the View-taking one. It stores the set through
 * set(), shows or hides the empty view, asks for a paginator and attaches itself to the view with
 * a scroll listener that calls onListScrollEnding near the end. The paginator feeds fetched pages
 * back through add(). Each data change passes through notifyDataSetChanged, which checks the empty
 * view again.
 */
package com.dalmeria.studio.data;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.view.HorizontalListView;

import java.util.Map;

public class RecordSetAdapter extends ArrayAdapter<Record> {
    /**
     * Rows from the end at which a ListView asks for more data; e.g. 50 rows with the first
     * visible at 40 and 7 visible gives 47 >= 46, so loading starts.
     */
    private static final int PRELOAD_OFFSET = 4;

    /**
     * Static, so one value is shared by every adapter. -1 means unset and causes a warning, 0
     * turns the empty view off, and a positive value is a view id searched in the list view's
     * parent.
     */
    private static int mEmpty = -1;

    protected RecordSet mRecords;
    protected DalmeriaActivity mContext;
    protected View mListView;

    /**
     * Maps the number returned by getItemLayoutType to a layout resource; key 0 must be present,
     * since the superclass is built from items.get(0).
     */
    protected SparseIntArray mListItems;

    /**
     * Stays null unless definePaginator is overridden.
     */
    public RecordSetPaginator mPaginator;
    public View mPaginatorLayout;
    /**
     * While true, both scroll listeners skip onListScrollEnding; clear() sets it back to false.
     */
    public boolean mLoadingMore = false;

    /**
     * The cast selects the DalmeriaActivity overload taking a View; a bare null would be ambiguous
     * with the fragment overload.
     */
    public RecordSetAdapter() {
        this((DalmeriaActivity) null, null, 0, null);
    }

    public RecordSetAdapter(DalmeriaActivity context, RecordSet records, int itemLayout, int listViewId) {
        // The list view is looked up in the activity, so setContentView must already have run, or
        // the view is null and attaching fails.
        this(context, records, getItems(itemLayout), context.findViewById(listViewId));
    }

    public RecordSetAdapter(DalmeriaFragment<?> fragment, RecordSet records, int itemLayout, int listViewId) {
        // The lookup goes through the fragment's view, so that view must already exist when the
        // adapter is built.
        this(fragment.getAppActivity(), records, getItems(itemLayout), fragment.getView().findViewById(listViewId));
    }

    public RecordSetAdapter(DalmeriaFragment<?> fragment, RecordSet records, SparseIntArray items, int listViewId) {
        this(fragment.getAppActivity(), records, items, fragment.getView().findViewById(listViewId));
    }

    public RecordSetAdapter(DalmeriaActivity activity, RecordSet records, SparseIntArray items, int listViewId) {
        this(activity, records, items, activity.findViewById(listViewId));
    }

    public RecordSetAdapter(DalmeriaActivity context, RecordSet records, int itemLayout, View listView) {
        this(context, records, getItems(itemLayout), listView);
    }

    public RecordSetAdapter(DalmeriaFragment<?> fragment, RecordSet records, int itemLayout, View listView) {
        this(fragment.getAppActivity(), records, getItems(itemLayout), listView);
    }

    /**
     * Puts a single layout under type 0, the type the default getItemLayoutType always returns.
     */
    protected static SparseIntArray getItems(int itemLayout) {
        SparseIntArray ret = new SparseIntArray();
        ret.append(0, itemLayout);

        return ret;
    }

    public RecordSetAdapter(DalmeriaActivity context, RecordSet records, SparseIntArray items, View listView) {
        // getCount and getItem are overridden to read mRecords, so a later set() replaces what
        // ArrayAdapter was given here.
        super(context, items.get(0), records);

        mListItems = items;
        mListView = listView;
        mContext = context;

        // Set values
        set(records);

        // Warns for each adapter built while no empty view id has been set.
        if (mEmpty == -1)
            Log.w("RecordSetAdapter",
                  "Empty list is not set, please use RecordSetAdapter.setEmpty(int). Set to 0 to disable this warning.");

        // Display list & check for empty list
        if (mListView != null)
            mListView.setVisibility(View.VISIBLE);
        // An empty set shows the empty view, and the adapter is still attached to the view and
        // gets its paginator, so records loaded later appear.
        showEmptyText();

        // Normal valid, list detected
        try {
            // Setup list
            mPaginator = definePaginator();
            // The footer is built before attaching, because it has to be added to a ListView
            // before setAdapter below.
            if (mPaginator != null)
                mPaginatorLayout = mPaginator.getFooterPreloader(getContext());

            // Set this as records adapter
            if (mListView == null) {
                // Caught by the catch at the end, which only prints the trace; the adapter then
                // exists but is attached to nothing.
                throw new Exception("ListView cound not be found. Make sure to call setContentView() before adapter.");
            } else if (mListView instanceof GridView) {
                ((GridView) mListView).setAdapter(this);
                ((GridView) mListView).setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // GridView uses a fixed margin of 12 cells instead of PRELOAD_OFFSET.
                        if (firstVisibleItem + visibleItemCount >= totalItemCount - 12 && !mLoadingMore)
                            onListScrollEnding();
                    }

                    @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }
                });
            } else if (mListView instanceof ListView) {
                // Add footer & activate scroll listener
                if (mPaginatorLayout != null)
                    ((ListView) mListView).addFooterView(mPaginatorLayout);

                ((ListView) mListView).setAdapter(this);
                ((ListView) mListView).setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }

                    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        if (firstVisibleItem + visibleItemCount >= totalItemCount - PRELOAD_OFFSET && !mLoadingMore)
                            onListScrollEnding();
                    }
                });
            } else if (mListView instanceof Spinner) {
                ((Spinner) mListView).setAdapter(this);
                // Selecting an entry is reported through onClick, with the selected row as
                // listItem and a null viewHandle.
                getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onNothingSelected(AdapterView<?> adapter) {}

                    @Override public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                        onClick(mRecords.get(position), position, view, null);
                    }
                });
            } else if (mListView instanceof HorizontalListView) {
                ((HorizontalListView) mListView).setAdapter(this);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Unlike set(), this keeps what repackItem returns and appends it, then refreshes once for the
     * whole batch.
     */
    public void add(RecordSet records) {
        for (Record record : records) {
            mRecords.add(repackItem(record));
        }
        notifyDataSetChanged();
    }

    /**
     * repackItem's return value is ignored here, unlike in add(). An override affects set() only
     * through changes it makes to the record passed in. add, clear and getItem then use the new set
     * too, not the one ArrayAdapter was built with.
     */
    public void set(RecordSet records) {
        mRecords = records;
        for (Record record : mRecords) {
            repackItem(record);
        }
        notifyDataSetChanged();
    }

    /**
     * Each of these getters casts the list view and throws ClassCastException if it is another
     * type.
     */
    public ListView getListView() {
        return (ListView) mListView;
    }

    public GridView getGridView() {
        return (GridView) mListView;
    }

    public Spinner getSpinner() {
        return (Spinner) mListView;
    }

    public void removeFooterView(View layout) {
        ((ListView) mListView).removeFooterView(layout);
    }

    /**
     * The position is an index into mRecords, so a virtual position, not a raw view position.
     */
    public void remove(int position) {
        mRecords.remove(position);
        notifyDataSetChanged();
    }

    /**
     * A recycled row is reused only when it has a ViewHolder built for the same layout; a null
     * row, or one with no holder, is always inflated again.
     */
    protected View inflate(Record item, Integer layout, View row) {
        ViewHolder holder = ViewHolder.getViewHolder(row);
        boolean needsInflate = holder == null ? true : !holder.isThisMyLayout(layout);

        if (row == null || needsInflate) {
            // Inflate new view
            row = View.inflate(mContext, layout, null);

            // Generate view holder for caching
            holder = ViewHolder.getViewHolder(row);
            if (holder != null) {
                holder.setItemLayout(layout);
                // Ids from customItemViews are stored in the holder of the newly inflated row.
                holder.addCustomViews(row, customItemViews(item, row));
            }
        }

        // Cancel image loads still pending for the record previously bound to this row
        if (row != null && row.getTag() != null && row.getTag() instanceof Record) {
            for (Map.Entry<String, Object> extraEntry : ((Record) row.getTag()).entrySet()) {
                Object value = extraEntry.getValue();
                if (value instanceof ImageRecord) {
                    String url = ((ImageRecord) value).getURL();
                    // Records with an empty URL have no load to cancel.
                    if (!"".equals(url))
                        ImageRecord.cancelLoading(url);
                }
            }
        }

        return row;
    }

    /**
     * Override to return view ids that the ViewHolder should cache when a row is inflated.
     */
    public Integer[] customItemViews(Record item, View view) { return new Integer[0]; }

    public void clear() {
        mRecords.clear();

        mLoadingMore = false; notifyDataSetChanged();
    }

    /**
     * Hook that chooses which view applyRecordOnLayout fills; the default is the whole row.
     */
    protected View getItemToApply(Record item, View row) {
        return row;
    }

    /**
     * Maps a view position to an index in mRecords; getView, click handling and each() all use the
     * mapped value.
     */
    protected int getVirtualPosition(int position) {
        return position;
    }

    /**
     * Returns a key into mListItems; an absent key makes SparseIntArray.get return 0 for the
     * layout.
     */
    protected int getItemLayoutType(Record item, View row) {
        return 0;
    }

    @Override
    public View getView(final int pos, View row, final ViewGroup parent) {
        final int virtualPosition = getVirtualPosition(pos);

        // Fetch record data
        final Record record = mRecords.get(virtualPosition);
        // The convertView is returned unchanged, and may be null.
        if (record == null)
            return row;

        // Prepare item layout.
        int layoutType = getItemLayoutType(record, row);
        row = inflate(record, mListItems.get(layoutType), row);

        // Has to have an #item root
        final View listItem = row.findViewById(mContext.getResources().getIdentifier("item", "id", mContext.getPackageName()));
        // The id is looked up by the name "item" in the app package; without it the row gets no
        // listeners and each() is not called.
        if (listItem == null) {
            Log.e("RecordSetAdapter", "Could not found View with id @+id/item.");
        } else {
            final View viewHandle = row;

            // Auto apply if wanted
            if (this.shouldUseAutoTagWrite())
                mContext.applyRecordOnLayout(record, getItemToApply(record, row));

            // Click handling
            if (mListView instanceof HorizontalListView) {
                ((HorizontalListView) mListView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // This listener is set again on every bind, and the last one set wins; each
                    // copy reads the tapped view rather than the captured record, so all behave
                    // the same.
                    @Override public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                        // The tapped row, not the last one bound: its tag holds the row's handle.
                        View handle = (View) view.getTag();
                        // The row's item child is found by the id of the item view from this bind,
                        // so every row layout must use that same id.
                        onClick(mRecords.get(getVirtualPosition(position)), getVirtualPosition(position), handle.findViewById(listItem.getId()), handle);
                    }
                });
            } else {
                // Captures this bind's record and position; a recycled row gets a new listener
                // when it is bound again.
                listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RecordSetAdapter.this.onClick(record, virtualPosition, listItem, viewHandle);
                    }
                });
            }

            // Long click!
            listItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The hook's return value tells whether the long click was consumed; the
                    // default false lets it fall through.
                    return RecordSetAdapter.this.onLongClick(record, virtualPosition, listItem, viewHandle);
                }
            });

            // Let subclasses customise the row
            row = each(record, virtualPosition, listItem, viewHandle);

            // Set record tag on row
            row.setTag(viewHandle);
        }

        // This may be the view returned by each() rather than the inflated row.
        return row;
    }

    public int size() {
        return mRecords.size();
    }

    public RecordSet getRecords() {
        return mRecords;
    }

    /**
     * Returns true when the list is empty. The ListView is hidden only while it has no headers, so
     * headers stay on screen; a non-empty list hides the empty view and shows the list again.
     */
    private boolean showEmptyText() {
        if (mListView != null && size() < 1) {
            if (mEmpty > 0) {
                // The empty view must sit inside the list view's parent to be found.
                View vw = ((View) mListView.getParent()).findViewById(mEmpty);

                if (vw != null) {
                    vw.setVisibility(View.VISIBLE);
                    vw.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View view) { onEmptyClick(); }
                    });

                    if (mListView instanceof ListView) {
                        if (((ListView) mListView).getHeaderViewsCount() == 0)
                            mListView.setVisibility(View.GONE);
                    }
                }
            }

            return true;
        } else {
            if (mListView != null && mEmpty > 0) {
                View vw = ((View) mListView.getParent()).findViewById(mEmpty);

                if (vw != null)
                    vw.setVisibility(View.GONE);

                mListView.setVisibility(View.VISIBLE);
            }
        }

        return false;
    }

    /**
     * Default work when the scroll nears the end; it does nothing without a paginator.
     */
    public void onListScrollEnding() {
        if (mPaginator != null)
            mPaginator.trigger(this);
    }

    public void onEmptyClick() {
        ;
    }

    /**
     * Called once, from the constructor; override to enable paging and a footer.
     */
    public RecordSetPaginator definePaginator() {
        return null;
    }

    /**
     * A failure is logged and printed, not thrown.
     */
    public void setAnimation(LayoutAnimationController anim) {
        try {
            ((ViewGroup) mListView).setLayoutAnimation(anim);
        } catch (Exception e) {
            Log.w("RecordSetAdapter", "Error applying animation to the list.");
            e.printStackTrace();
        }
    }

    /**
     * Read on every empty check, so adapters that already exist use the new id on their next
     * notifyDataSetChanged.
     */
    public static void setEmpty(int resId) {
        mEmpty = resId;
    }

    public boolean hasHeader() {
        return (mListView instanceof ListView) && ((ListView) mListView).getHeaderViewsCount() != 0;
    }

    /**
     * Counts mRecords; the ListView footer is not part of this count.
     */
    public int getCount() {
        return mRecords.size();
    }

    @Override
    public Record getItem(int position) {
        return mRecords.get(position);
    }

    /**
     * Override to customise a bound row; the view returned becomes the row handed to the list.
     */
    public View each(final Record item, final Integer pos, final View listItem, final View viewHandle) {return viewHandle;}

    public void onClick(final Record item, final Integer pos, final View listItem, final View viewHandle) { }

    public boolean onLongClick(final Record item, final Integer pos, final View listItem, final View viewHandle) { return false; }

    public boolean shouldUseAutoTagWrite() {
        return true;
    }

    /**
     * Called on each record by add() and set(); only add() keeps the returned value.
     */
    public Record repackItem(Record record) {
        return record;
    }

    @Override
    public void notifyDataSetChanged() {
        // The superclass is notified first, then the empty view is checked against the new size.
        super.notifyDataSetChanged();

        showEmptyText();
    }
}
