/*
 * Shows a grid of records that are loaded off the main thread, sized to the window and updated
 * live by download broadcasts. refreshGrid computes BaseMeasurements from a width, builds the
 * adapter and the download receiver, then calls refreshList. refreshList runs getRecordSet in an
 * AsyncTask with the current condition, attaches a cover image to each row, sorts by mSort and
 * hands the rows to the adapter. setCondition and setSort each store their value and reload. The
 * receiver is registered on resume and unregistered on pause. Subclasses define the measurements,
 * the item layout, the empty message, the query and the click handling.
 */
package air.Novinarnica.base;

import air.Novinarnica.AppActivity;
import air.Novinarnica.R;
import air.Novinarnica.download.FileDownloader;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;

import java.util.Collections;
import java.util.Random;

public abstract class BaseListFragment extends DalmeriaFragment<AppActivity> {

    public enum Sort {
        NONE, NAME, DATE
    }

    /**
     * Rows currently shown. Each finished load replaces the whole set, while the download receiver
     * updates rows inside it in place.
     */
    protected RecordSet          mData     = new RecordSet();
    private RecordSetAdapter     mAdapter;
    private BroadcastReceiver    mDownloadReceiver;
    private long                 mLastRefresh = 0;
    private ViewGroup            mWrapper;
    private int                  screenHeight;

    /**
     * Full WHERE condition from the activity, passed to getRecordSet as the term; it is null until
     * a condition is set.
     */
    private String               mTerm;
    /**
     * Date order is the default until the activity's spinner picks another.
     */
    private Sort                 mSort     = Sort.DATE;
    private BaseMeasurements     mMeasurements;


    /**
     * Same as setCondition: stores the condition and reloads the list.
     */
    public void getData(String pConditions) {
        setCondition(pConditions);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        screenHeight = ImageRecord.getScreenHeight(getAppActivity());
        return inflater.inflate(R.layout.base_list__fragment, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause unregisters the receiver that refreshGrid built, so later resumes register it again.
        if (mDownloadReceiver != null)
            getAppActivity().registerReceiver(mDownloadReceiver, FileDownloader.getIntentFilter());
        // Runs on every resume, so the measurements and the adapter are rebuilt for the current
        // screen.
        refreshGrid();
    }

    public void setSort(Sort sort) {
        mSort = sort;
        refreshList();
    }


    /**
     * Every call starts a new background load. Results replace mData in the order the tasks
     * finish. The progress view shows until then, and the empty view stays hidden until a load
     * returns; each load then shows or hides it by its own rows.
     */
    @SuppressLint("StaticFieldLeak")
    protected void refreshList() {
        final View progress = findViewById(R.id.progress);
        if (progress != null)
            progress.setVisibility(View.VISIBLE);
        final View empty = findViewById(R.id.emptyList);
        if (empty != null)
            empty.setVisibility(View.GONE);

        new AsyncTask<Void, Void, RecordSet>(){

            // getSafeRecordSet turns errors into an empty set, so onPostExecute receives a set
            // rather than an exception.
            protected RecordSet doInBackground(Void... params) {
                return getSafeRecordSet();
            }

            protected void onPostExecute(RecordSet result) {
                // Runs on the main thread, like the download receiver, so replacing mData here
                // does not interleave with the receiver's updates.
                mData = result;
                doSort(mData);
                if (progress != null)
                    progress.setVisibility(View.GONE);
                if (empty != null)
                    empty.setVisibility(mData.size() == 0 ? View.VISIBLE : View.GONE);
                // Without an adapter the rows are only kept in mData; refreshGrid calls
                // refreshList again once it has built the adapter.
                if (mAdapter != null) {
                    mAdapter.set(mData);
                    GridView gridView = (GridView) findViewById(R.id.list);
                    if (gridView != null) {
                        // Setting the adapter again and invalidating makes every visible cell
                        // rebind with the new rows and sizes.
                        gridView.setAdapter(mAdapter);
                        gridView.invalidateViews();
                    }
                }
            }

            @Override
            protected void onCancelled() {
                if (progress != null)
                    progress.setVisibility(View.GONE);
            }
        }.execute(new Void[]{});
    }

    /**
     * DATE sorts by the date column descending (second argument false), and NAME sorts by name
     * ascending.
     */
    public void doSort(RecordSet set) {
        if (mSort == Sort.DATE) {
            mData.sort(getSort(), false);
        } else if (mSort == Sort.NAME || mSort == Sort.NONE) {
            mData.sort(getSort(), true);
        } else {
            Collections.shuffle(mData, new Random(System.nanoTime()));
        }
    }

    /**
     * Returns an empty set instead of querying while the activity is detached or before the
     * measurements exist, because each cover is sized from them. Any exception while querying or
     * building covers also gives an empty set.
     */
    private RecordSet getSafeRecordSet() {

        try {
            RecordSet result = new RecordSet();
            if (getAppActivity() != null && mMeasurements != null) {
                result = getRecordSet(mTerm);
                for (Record record : result) {
                    // Replaces the cover path string with an ImageRecord chosen from the
                    // measurements and the row's aspect ratio.
                    record.put("cover", mMeasurements.getImageRecord(record.<String> get("cover"), record.getFloat("aspect_ratio")));
                }
            }
            return result;
        } catch (Exception e) {
            return new RecordSet();
        }
    }

    /**
     * Called with the wrapper's measured width or the screen width; returning null leaves the grid
     * without an adapter and skips the load.
     */
    protected abstract BaseMeasurements defineMeasurements(int windowWidth);

    protected abstract int defineEmptyMessage();

    protected abstract RecordSet getRecordSet(String term);

    protected abstract void onItemClick(Record record);

    protected abstract int defineLayoutOfItem();

    /**
     * Column name handed to RecordSet.sort; NONE maps to null.
     */
    private String getSort() {
        switch (mSort) {
            case NAME:
                return "name";
            case DATE:
                return "date";
            default:
        }
        return null;
    }

    public void setCondition(String conditions  ) {
        mTerm = conditions;
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister errors are ignored, such as the one raised for a receiver that is not
        // currently registered.
        if (mDownloadReceiver != null)
            try {
                getAppActivity().unregisterReceiver(mDownloadReceiver);
            } catch (Exception e) {
            }
    }


    @SuppressLint("NewApi")
    public void refreshGrid() {
        // The layout listener is added only while mWrapper is unset, so it is added once per
        // fragment. It measures the wrapper's real width after the first layout pass.
        if (mWrapper == null && isAttached()) {
            mWrapper = (ViewGroup) findViewById(R.id.wrapper);
            mWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    if (isAttached()) {
                        // removeOnGlobalLayoutListener exists from API 16 on; older versions use
                        // the deprecated name.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            mWrapper.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            mWrapper.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Ensure you call it only once :

                        TextView emptyMessage = (TextView) findViewById(R.id.emptyList);
                        if (emptyMessage != null)
                            emptyMessage.setText(defineEmptyMessage());
                        mMeasurements = defineMeasurements(mWrapper.getMeasuredWidth());
                        if (mMeasurements != null) {
                            final GridView gridView = (GridView) findViewById(R.id.list);

                            gridView.setNumColumns(mMeasurements.columnsCount);
                            // The receiver matches the broadcast's unique_id (-1 when missing) to
                            // a row. A PROGRESS status sets the percentage capped at 99, so 100
                            // becomes 99; any other status sets 0. The row is then marked as
                            // downloading, setStatus refreshes it and the grid redraws. Only the
                            // first matching row is updated.
                            mDownloadReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    try {
                                        for (Record record : mData) {
                                            if (record.getInt("unique_id").equals(intent.getIntExtra("unique_id", -1))) {
                                                int progress = 0;
                                                switch ((FileDownloader.TaskStatus) intent.getSerializableExtra("status")) {
                                                    case PROGRESS:
                                                        progress = Math.min(99, intent.getIntExtra("progress", 0));
                                                        break;
                                                    default:
                                                }
                                                record.put("progress", progress);
                                                record.put("status", Status.State.DOWNLOADING);
                                                setStatus(record);
                                                mAdapter.notifyDataSetChanged();
                                                mLastRefresh = System.currentTimeMillis();
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    mData.debug();
                                }
                            };
                            // Registered here because onResume skipped registration while
                            // mDownloadReceiver was still null.
                            getAppActivity().registerReceiver(mDownloadReceiver, FileDownloader.getIntentFilter());

                            mAdapter = new RecordSetAdapter(BaseListFragment.this, mData, //
                                    defineLayoutOfItem(), gridView)

                            {
                                // Sizes the cover and its wrapper from the measurements and the
                                // row's aspect ratio, lets the subclass bind its own views, then
                                // lets Status.updateView apply the download state.
                                public View each(Record row, Integer index, View convertView, View parent) {
                                    mMeasurements.applyOnCell(convertView, R.id.cover_wrap, R.id.cover, row.getFloat("aspect_ratio"));
                                    eachListItem(row, index, convertView);
                                    return Status.updateView(convertView, row, getAppActivity());
                                }

                                @Override
                                public void onClick(Record row, Integer index, View convertView, View parent) {
                                    onItemClick(row);
                                }
                            };
                            refreshList();
                        }
                    }
                }
            });
        }
        // Runs on every call, apart from the listener above: it posts to the grid and computes
        // measurements from the screen width, then rebuilds the adapter and reloads. The grid is
        // therefore filled without waiting for the wrapper's layout, and whichever of the two runs
        // last sets the measurements and adapter in use.
        final GridView gridView = (GridView) findViewById(R.id.list);
        gridView.post(new Runnable() {

            @Override
            public void run() {
                TextView emptyMessage = (TextView) findViewById(R.id.emptyList);
                if (emptyMessage != null)
                    emptyMessage.setText(defineEmptyMessage());

                mMeasurements = defineMeasurements( ImageRecord.getScreenWidth(getAppActivity()));
                if (mMeasurements != null) {
                    gridView.setNumColumns(mMeasurements.columnsCount);



                    mAdapter = new RecordSetAdapter(BaseListFragment.this, mData, //
                            defineLayoutOfItem(), gridView)

                    {
                        @Override
                        public View each(Record row, Integer index, View convertView, View parent) {
                            mMeasurements.applyOnCell(convertView, R.id.cover_wrap, R.id.cover, row.getFloat("aspect_ratio"));
                            eachListItem(row, index, convertView);
                            return Status.updateView(convertView, row, getAppActivity());
                        }

                        @Override
                        public void onClick(Record row, Integer index, View convertView, View parent) {
                            onItemClick(row);
                        }
                    };
                    refreshList();
                }
            }
        });
    }

    /**
     * Attaches the download status of a grid record; book grids override it.
     */
    protected void setStatus(Record record) {
        Status.setForPublication(record, getAppActivity(), true);
    }

    /**
     * Hook for subclass bindings on each cell. It is called after the cell is sized and before the
     * status update, and is empty by default.
     */
    protected void eachListItem(Record row, Integer index, View convertView) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a configuration change the grid is rebuilt once the new layout is done, so the
        // columns follow the new width; the listener removes itself after one run.
        findViewById(R.id.list).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                refreshGrid();
                findViewById(R.id.list).getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

}
