/*
 * Puts a header row above each run of items that share a header id and pins the current section's
 * header at the top. setAdapter wraps a HeaderAdapter in Wrapper, whose build() fills three
 * parallel arrays over wrapped positions: each cell's kind, the adapter position it refers to, and
 * its section's header cell. onMeasure rebuilds them when the column count becomes known or
 * changes. dispatchDraw draws the pinned header and records its bottom edge, and
 * dispatchTouchEvent uses that edge to turn a tap on it into a header click.
 */
package cn.allezo.meet.album.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose items stand under full-width header rows, one per run of items with the same
 * header id; the header of the section at the top stays pinned while scrolling. The adapter given
 * to setAdapter is wrapped (header cell + filler cells per header row, fillers to end a section's
 * last row); click listeners receive the given adapter's own positions.
 */
public class StickyGridHeadersGridView extends GridView {

    public interface OnHeaderClickListener {
        void onHeaderClick(AdapterView<?> parent, View view, long id);
    }

    /** What the grid needs from its adapter: a header id and a header view per item. */
    public interface HeaderAdapter extends ListAdapter {
        long getHeaderId(int position);

        View getHeaderView(int position, View convertView, ViewGroup parent);
    }

    /**
     * getItemViewType relies on HEADER and FILLER being 1 and 2.
     */
    private static final int ITEM = 0, HEADER = 1, FILLER = 2;

    private OnHeaderClickListener mOnHeaderClickListener;
    /**
     * Null when the adapter is not a HeaderAdapter; the grid then acts as a plain GridView, since
     * no pinned header is ever drawn.
     */
    private Wrapper mWrapper;
    private View mSticky;               // the pinned header
    private int mStickyGroup = -1;      // wrapped position of the header it shows
    private int mStickyBottom = -1;     // its bottom edge while drawn, else -1
    /**
     * True from a down on the pinned header until the finger moves beyond the touch slop.
     */
    private boolean mHeaderDown;
    private float mDownY;
    private final int mTouchSlop;

    public StickyGridHeadersGridView(Context context) {
        this(context, null);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        mOnHeaderClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mWrapper != null) {
            mWrapper.mAdapter.unregisterDataSetObserver(mWrapper.mObserver);
        }
        // Before the first measure the column count may not be positive, so one column is used
        // until onMeasure rebuilds with the real count.
        mWrapper = adapter instanceof HeaderAdapter ? new Wrapper((HeaderAdapter) adapter, Math.max(1, getNumColumns())) : null;
        super.setAdapter(mWrapper != null ? mWrapper : adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The wrapped layout depends on the number of columns, known only once measured.
        if (mWrapper != null && getNumColumns() > 0 && getNumColumns() != mWrapper.mColumns) {
            mWrapper.mColumns = getNumColumns();
            mWrapper.build();
            mWrapper.notifyDataSetChanged();
            // Measured again because the rebuilt wrapper has a different number of cells and rows.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (mWrapper != null) {
            // The grid reports wrapped positions; headers and fillers never reach the item
            // listener.
            int kind = mWrapper.mKind[position];
            if (kind == HEADER) {
                return performHeaderClick(((ViewGroup) view).getChildAt(0), id);
            } else if (kind == FILLER) {
                return false;
            }
            // Items go on with their adapter position; the id is already the adapter's, from
            // Wrapper.getItemId.
            position = mWrapper.mRef[position];
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        // The listener is wrapped so it sees adapter positions and never fires for header or
        // filler cells, which report the long click as unhandled.
        super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mWrapper == null) {
                    return listener.onItemLongClick(parent, view, position, id);
                }
                return mWrapper.mKind[position] == ITEM && listener.onItemLongClick(parent, view, mWrapper.mRef[position], id);
            }
        });
    }

    private boolean performHeaderClick(View view, long id) {
        if (mOnHeaderClickListener == null) {
            return false;
        }
        // The sound and a true result happen only when a header listener exists; otherwise the
        // click stays unhandled.
        playSoundEffect(SoundEffectConstants.CLICK);
        mOnHeaderClickListener.onHeaderClick(this, view, id);
        return true;
    }

    /** A tap on the pinned header is a header click, not a click on the item under it. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // mStickyBottom is -1 whenever no pinned header was drawn in the last frame, so
                // then no down counts as a header down.
                mHeaderDown = ev.getY() < mStickyBottom;
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    mHeaderDown = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mHeaderDown && mStickyBottom > 0) {
                    mHeaderDown = false;
                    // The grid gets a cancel instead of the up, so the item drawn under the pinned
                    // header is neither clicked nor left pressed.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    // The id is the pinned section's header id, from Wrapper.getItemId on its
                    // header cell.
                    performHeaderClick(mSticky, mWrapper.getItemId(mStickyGroup));
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Cleared first so the early returns below leave no touch area for a header that is not
        // drawn.
        mStickyBottom = -1;
        int first = getFirstVisiblePosition();
        if (mWrapper == null || getChildCount() == 0 || first >= mWrapper.mCount) {
            return;
        }
        int top = getListPaddingTop();
        if (mWrapper.mKind[first] == HEADER && getChildAt(0).getTop() >= top) {
            return; // the section's own header row is fully in sight
        }
        // The wrapped position of the header cell of the section that the top visible cell belongs
        // to.
        int group = mWrapper.mHeaderOf[first];
        int left = getChildAt(0).getLeft();
        int width = rowWidth();
        // The group test comes first. mSticky is null until the first pinned header is made, and
        // mStickyGroup starts at -1 and is reset by every build(), so the width is read only once
        // mSticky exists. Passing mSticky as convertView lets the adapter reuse it.
        if (group != mStickyGroup || mSticky.getWidth() != width) {
            mSticky = mWrapper.mAdapter.getHeaderView(mWrapper.mRef[group], mSticky, this);
            mSticky.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mSticky.layout(0, 0, width, mSticky.getMeasuredHeight());
            mStickyGroup = group;
        }
        int height = mSticky.getHeight();
        int offset = 0;// the next header pushes the pinned one up
        for (int i = 1; i < getChildCount() && first + i < mWrapper.mCount; i++) {
            if (mWrapper.mKind[first + i] == HEADER) {
                // Worked case: a 40 px header, top padding 0 and the next header row's top at 25
                // give min(0, 25 - 0 - 40) = -15, so the pinned header is drawn 15 px higher. Once
                // that row's top is 40 or more the offset is 0.
                offset = Math.min(0, getChildAt(i).getTop() - top - height);
                break;
            }
        }
        canvas.save();
        canvas.clipRect(left, top, left + width, getHeight());
        canvas.translate(left, top + offset);
        mSticky.draw(canvas);
        canvas.restore();
        // Kept for dispatchTouchEvent; with an offset of -15 and a 40 px header at top 0 it is 25.
        mStickyBottom = top + offset + height;
    }

    private int rowWidth() {
        int columns = getNumColumns();
        // The columns plus the gaps between them; three columns of 100 px with 10 px spacing give
        // 320.
        return getColumnWidth() * columns + getHorizontalSpacing() * (columns - 1);
    }

    /** Holds a header view and spans the whole row. */
    private class HeaderCell extends FrameLayout {
        HeaderCell(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Forces the cell to the full row width, so the header placed in the row's first
            // column spans the columns the fillers occupy.
            super.onMeasure(MeasureSpec.makeMeasureSpec(rowWidth(), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** An empty cell as tall as the first cell of its row; never hit. */
    private class Filler extends View {
        int mPosition;

        Filler(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            ViewGroup parent = (ViewGroup) getParent();
            int height = 0;
            if (parent != null) {
                // Steps back by the filler's column (wrapped position modulo columns) to the row's
                // first child. With three columns, wrapped position 7 is in column 1, so that is
                // the child just before it. Its measured height is copied so the filler keeps the
                // row even.
                View first = parent.getChildAt(parent.indexOfChild(this) - mPosition % getNumColumns());
                height = first.getMeasuredHeight();
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }

        /** Taps pass through to the header cell spanning the row (or to nothing). */
        @Override
        public void getHitRect(Rect outRect) {
            outRect.setEmpty();
        }
    }

    private class Wrapper extends BaseAdapter {
        final HeaderAdapter mAdapter;
        int mColumns;
        int mCount;
        int[] mKind, mRef, mHeaderOf;// kind, adapter position (a header's: its first item), position of the row's header
        /**
         * Each change rebuilds the tables before notifying, so the grid never reads positions from
         * the old layout.
         */
        final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                build();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                build();
                notifyDataSetInvalidated();
            }
        };

        Wrapper(HeaderAdapter adapter, int columns) {
            mAdapter = adapter;
            mColumns = columns;
            adapter.registerDataSetObserver(mObserver);
            build();
        }

        /**
         * Worked case with 3 columns and header ids A, A, A, B. Cells 0-2 are the header and
         * fillers for item 0, and cells 3-5 are items 0-2. Cells 6-8 are the header and fillers
         * for item 3, and cell 9 is item 3. Cells 10-11 are end fillers with adapter position -1,
         * mCount is 12, and every cell's mHeaderOf is 0 or 6.
         */
        void build() {
            int n = mAdapter.getCount();
            int p = 0, header = -1;
            // An upper bound: at worst each item is its own section and takes a header row of
            // mColumns cells, itself, and mColumns - 1 fillers, which makes 2 * mColumns cells per
            // item.
            mKind = new int[2 * n * mColumns];
            mRef = new int[mKind.length];
            mHeaderOf = new int[mKind.length];
            for (int i = 0; i < n; i++) {
                // Only neighbouring items are compared, so equal ids separated by another id get
                // separate headers.
                if (i == 0 || mAdapter.getHeaderId(i) != mAdapter.getHeaderId(i - 1)) {
                    // The previous section's last row is filled first so each header starts a new
                    // row.
                    p = pad(p, header);
                    header = p;
                    for (int k = 0; k < mColumns; k++) {
                        // The header cell and its fillers refer to the section's first item, which
                        // getHeaderView and getHeaderId are called with.
                        put(p++, k == 0 ? HEADER : FILLER, i, header);
                    }
                }
                put(p++, ITEM, i, header);
            }
            mCount = pad(p, header);
            // Wrapped positions have changed, so the pinned header is rebuilt on the next draw.
            mStickyGroup = -1;
        }

        private int pad(int p, int header) {
            while (p % mColumns != 0) {
                // Adapter position -1 marks an end filler; every lookup below checks the kind
                // before using mRef.
                put(p++, FILLER, -1, header);
            }
            return p;
        }

        private void put(int p, int kind, int ref, int header) {
            mKind[p] = kind;
            mRef[p] = ref;
            mHeaderOf[p] = header;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return mKind[position] == ITEM ? mAdapter.getItem(mRef[position]) : null;
        }

        @Override
        public long getItemId(int position) {
            switch (mKind[position]) {
                case ITEM:
                    return mAdapter.getItemId(mRef[position]);
                case HEADER:
                    return mAdapter.getHeaderId(mRef[position]);
                default:
                    return -1;
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers stay enabled so that taps reach performItemClick as header clicks; fillers
            // are disabled.
            return mKind[position] == ITEM ? mAdapter.isEnabled(mRef[position]) : mKind[position] == HEADER;
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int kind = mKind[position];
            // The adapter's own types come first, then one type each for header and filler; with
            // one adapter type, headers are type 1 and fillers type 2.
            return kind == ITEM ? mAdapter.getItemViewType(mRef[position]) : mAdapter.getViewTypeCount() + kind - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (mKind[position]) {
                case ITEM:
                    return mAdapter.getView(mRef[position], convertView, parent);
                case HEADER:
                    HeaderCell cell = convertView instanceof HeaderCell ? (HeaderCell) convertView : new HeaderCell(getContext());
                    View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
                    View header = mAdapter.getHeaderView(mRef[position], old, cell);
                    // The cell's child is replaced only when the adapter returned a different view
                    // from the one it was given.
                    if (header != old) {
                        cell.removeAllViews();
                        cell.addView(header);
                    }
                    return cell;
                default:
                    Filler filler = convertView instanceof Filler ? (Filler) convertView : new Filler(getContext());
                    // Filler.onMeasure reads this position to find its row's first cell.
                    filler.mPosition = position;
                    filler.forceLayout();// measured again: its row may be of another height now
                    return filler;
            }
        }
    }
}
