/*
 * Shows a book's section records in a BookListView, restores the reading position and reports
 * scroll progress to the host BookReaderActivity. getData must run before onActivityCreated,
 * because that method reads mContents and mLastReadPosition to build the adapter and to schedule
 * the restoring selection. Each row is bound by the activity's updateItem, and its layout is
 * picked from the record's "type" through BookSection. While the fragment is resumed, a
 * ToggleReadModeReceiver rebinds the rows on each read-mode change.
 */
package air.Novinarnica.books.reader;

import air.Novinarnica.R;
import air.Novinarnica.books.ToggleReadModeReceiver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.SharedStorage;

public class BookReaderFragment extends DalmeriaFragment<BookReaderActivity> {

    /**
     * Records shown in the list, supplied by getData; the position code reads each record's
     * integer "section" value.
     */
    private RecordSet mContents;

    private BookListView mList;

    private RecordSetAdapter mAdapter;

    /**
     * Section number to scroll to once the list is laid out; 0 means no restoring scroll is
     * scheduled.
     */
    private int mLastReadPosition;

    /**
     * Stays null until the first onResume registers a receiver, which onPause then unregisters.
     */
    private ToggleReadModeReceiver mToggleReadModeReceiver = null;

    public void getData(RecordSet contents, Integer lastReadPosition) {
        mContents = contents;
        // Paginated mode always starts at 0, so no restoring scroll happens; otherwise
        // lastReadPosition is unboxed here and must not be null.
        mLastReadPosition = getAppActivity().isPaginated() ? 0 : lastReadPosition;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flag is cleared for each new view and set to true by the scroll listener below on
        // any scroll-state change.
        SharedStorage.put(getContext(), "scroll_book", false);
        // Inflated with a null parent, so the XML root's layout params are not resolved against
        // the container.
        return inflater.inflate(R.layout.book_reader__frag, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mList = (BookListView)findViewById(R.id.list);

       if(getAppActivity().isPaginated())
           mList.setLocked(true);

        if (mLastReadPosition > 0) {
            // Posted so the selection runs after the list has been laid out. It selects the first
            // record whose "section" is at least mLastReadPosition; with sections 1, 1, 2, 3 and
            // mLastReadPosition 2, index 2 is selected. When no record qualifies, nothing is
            // selected.
            mList.post(new Runnable() {
                @Override
                public void run() {
                    int index = 0;
                    for (Record item : mContents) {
                        if (item.getInt("section") >= mLastReadPosition) {
                            mList.setSelection(index);
                            break;
                        }
                        index++;
                    }
                }
            });
        }


        // Empty spacer header above the first list item
        TextView t = new TextView(getAppActivity());
        t.setHeight(Global.getPxFromDp(25));

        // As a header, the spacer takes list position 0, which getCurrentReadPosition accounts
        // for.
        mList.addHeaderView(t);

        // Row layouts come from BookSection.getLayoutList, keyed by ordinal, and getItemLayoutType
        // returns that ordinal for each record.
        mAdapter = new RecordSetAdapter(getAppActivity(), mContents, BookSection.getLayoutList(), mList) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View each(Record item, Integer position, View convertView, View parent) {
                return BookReaderFragment.this.getAppActivity().updateItem(convertView, item);
            }

            @Override
            protected int getItemLayoutType(Record item, View convertView) {
                // Unknown type keys fall back to PARAGRAPH in fromString, so every record maps to
                // a layout in the list.
                return BookSection.fromString(item.get("type")).ordinal();
            }

            @Override
            public boolean shouldUseAutoTagWrite() {
                return false;
            }
        };

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state change, including a return to idle, marks the book as scrolled.
                SharedStorage.put(getContext(), "scroll_book", true);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Progress is the percentage of items above the first visible one, header
                // included, truncated by integer division; first visible 30 of 120 items gives 25.
                getAppActivity().showPageNumber(firstVisibleItem * 100 / totalItemCount);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keeps the receiver live only while
        // the fragment is resumed; the new mode value is ignored and the rows simply rebind.
        mToggleReadModeReceiver = ToggleReadModeReceiver.register(getActivity(), new ToggleReadModeReceiver.OnReceivedListener() {
            @Override
            public void onReadingModeChange(boolean readingMode) {
                animateReadMode();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guards against a pause that comes before any onResume has registered a receiver.
        if (mToggleReadModeReceiver != null)
            getAppActivity().unregisterReceiver(mToggleReadModeReceiver);
    }

    public void scrollTo(int section) {
     // section is used directly as a list position, so the header row counts in it.
     mAdapter.getListView().setSelection(section);
    }

    public int getCurrentReadPosition() {
        // In paginated mode, one is added to the section number that is returned.
        boolean indexTransposition = getAppActivity().isPaginated();
        // The header counts as a list position, so the record below the top one is read, and the
        // last record when it is the top one.
        int firstVisibleItem = Math.min(mAdapter.getListView().getFirstVisiblePosition(), mAdapter.getRecords().size() - 1);
        return  mAdapter.getRecords().get(firstVisibleItem).getInt("section") + (indexTransposition ? 1 : 0);
    }

    protected void animateReadMode() {
        // Rebinding the rows lets updateItem restyle them for the current read mode.
        mAdapter.notifyDataSetChanged();
    }

    public int getTopSectionNumber(){
        // Requires a non-empty mContents and reads only the first record's section number.
        return  mContents.get(0).getInt("section");
    }

}
