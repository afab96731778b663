/*
 * Loads pages for a RecordSetAdapter: trigger runs getData in the background with the adapter's
 * current count, appends the result through adapter.add and reports each stage to abstract hooks
 * that receive the footer view. Three flags gate trigger. A page in flight blocks it, an error
 * blocks it until tryAgain, and an empty page blocks it for good. tryAgain is reached by tapping
 * the footer when onTryAgain agrees. The footer comes from adapter.mPaginatorLayout, which the
 * adapter fills from getFooterPreloader(Context) in its constructor.
 */
package com.dalmeria.studio.data;

import android.content.Context;
import android.view.View;

import com.dalmeria.studio.RemoteAsyncTask;

public abstract class RecordSetPaginator {
    private boolean mFinished;
    private boolean mLoading;
    private boolean mError;
    private View mPreloaderView = null;

    public RecordSetPaginator() {
        this.mFinished = false;
        this.mLoading = false;
        this.mError = false;
    }

    protected abstract RecordSet getData(final RecordSetAdapter adapter, int count) throws Exception;

    /**
     * On first use, takes the adapter's footer and gives it a retry click listener; later calls
     * return the same view.
     */
    private View getFooterPreloader(final RecordSetAdapter adapter) {
        if (this.mPreloaderView == null) {
            this.mPreloaderView = adapter.mPaginatorLayout;

            this.mPreloaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while a page is loading.
                    if (!mLoading && RecordSetPaginator.this.onTryAgain(adapter, RecordSetPaginator.this.getFooterPreloader(adapter)))
                        tryAgain(adapter);
                }
            });
        }

        return this.mPreloaderView;
    }

    /**
     * Subclasses build the footer here; the adapter stores it and adds it to a ListView.
     */
    public abstract View getFooterPreloader(Context ctx);

    /**
     * Null until the first trigger.
     */
    public View getFooterPreloader() {
        return this.mPreloaderView;
    }

    public void trigger(final RecordSetAdapter adapter) {
        if (!mLoading && !mError && !mFinished) {
            getFooterPreloader(adapter);

            new RemoteAsyncTask<RecordSet>() {
                protected void onPreExecute() {
                    mLoading = true;
                    RecordSetPaginator.this.onPreExecute(adapter, RecordSetPaginator.this.getFooterPreloader(adapter));
                }

                protected RecordSet doInBackground() throws Exception {
                    // The current count serves as the offset; e.g. with 20 records loaded this
                    // asks getData for data from 20.
                    return getData(adapter, adapter.getCount());
                }

                protected void onSuccess(RecordSet records) {
                    mLoading = false;

                    // Records are added before onPostExecute, so the hook sees the new rows.
                    adapter.add(records);

                    RecordSetPaginator.this.onPostExecute(adapter, RecordSetPaginator.this.getFooterPreloader(adapter));

                    // An empty page ends paging; no shown code clears mFinished again.
                    if (records.isEmpty()) {
                        mFinished = true;
                        RecordSetPaginator.this.onFinished(adapter, RecordSetPaginator.this.getFooterPreloader(adapter));
                    }
                }

                @Override
                protected void onCancelled() {
                    // A cancel clears loading without setting an error, so the next scroll near
                    // the end fetches again.
                    mLoading = false;
                }

                @Override protected void onError_NoNetwork() {
                    mError = true;
                    mLoading = false;
                    RecordSetPaginator.this.onError_NoActiveNetwork(adapter, RecordSetPaginator.this.getFooterPreloader(adapter));
                }

                @Override protected void onError_NetworkTimeout() {
                    mError = true;
                    mLoading = false;
                    RecordSetPaginator.this.onError_NetworkError(adapter, RecordSetPaginator.this.getFooterPreloader(adapter));
                }

                // Any other failure goes to the same hook as a network timeout.
                @Override protected void onError_Other(Exception e) {
                    mError = true;
                    mLoading = false;
                    RecordSetPaginator.this.onError_NetworkError(adapter, RecordSetPaginator.this.getFooterPreloader(adapter));
                }
            }.execute(adapter.getContext(), 10);
        }
    }

    /**
     * Clears only the error flag; a finished paginator still does nothing.
     */
    public void tryAgain(RecordSetAdapter adapter) {
        this.mError = false;

        trigger(adapter);
    }

    protected abstract void onPreExecute(RecordSetAdapter adapter, View footer);

    protected abstract void onPostExecute(RecordSetAdapter adapter, View footer);

    protected abstract boolean onTryAgain(RecordSetAdapter adapter, View footer);

    protected abstract void onFinished(RecordSetAdapter adapter, View footer);

    protected abstract void onError_NoActiveNetwork(RecordSetAdapter adapter, View footer);

    protected abstract void onError_NetworkError(RecordSetAdapter adapter, View footer);
}
