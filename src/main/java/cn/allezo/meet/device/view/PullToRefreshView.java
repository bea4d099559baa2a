/*
 * Adds pull-to-refresh to one list or grid by scrolling this whole layout, never the child, so the
 * header or footer bar kept just outside the bounds comes into view. onInterceptTouchEvent records
 * the touch-down and takes the gesture through startPull only when the child is at the matching
 * edge and that direction has a listener. onTouchEvent then scrolls by half the finger travel and
 * updates the bar text. The mode goes from IDLE to PULL_DOWN or PULL_UP, then to REFRESHING on a
 * long enough release or back to IDLE. While REFRESHING every touch goes to the child until a
 * complete method resets mode and scroll.
 */
package cn.allezo.meet.device.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allezo.meet.R;

/**
 * A vertical layout around a list or grid (its child in XML). It adds a header above and a footer
 * below the child, both outside its bounds; pulling down at the top or up at the end scrolls one of
 * them into sight, and releasing far enough starts the matching refresh, shown until
 * onHeaderRefreshComplete() / onFooterRefreshComplete().
 */
public class PullToRefreshView extends LinearLayout {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    private static final int IDLE = 0, PULL_DOWN = 1, PULL_UP = 2, REFRESHING = 3;

    private final View mHeaderView;
    private View mFooterView;
    private AbsListView mAdapterView;
    private int mMode = IDLE;
    /**
     * Y of the touch-down, moved to where a pull begins so the pull distance counts from there.
     */
    private float mDownY;
    private final int mTouchSlop;
    private OnHeaderRefreshListener mOnHeaderRefreshListener;
    private OnFooterRefreshListener mOnFooterRefreshListener;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Minimum travel before a move counts as a pull, so taps and small jitters stay with the
        // list.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderView = LayoutInflater.from(context).inflate(R.layout.pull_refresh_bar, this, false);
        LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
        // A negative top margin of the bar's own height parks it just above the visible area; this
        // needs a fixed pixel height, since MATCH_PARENT and WRAP_CONTENT are negative constants,
        // not sizes.
        lp.topMargin = -lp.height;
        addView(mHeaderView, 0, lp);
        setState(mHeaderView, R.string.lists_pull_to_refresh, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Index 1 because the header was inserted at 0 before the XML children were added; the
        // list or grid must be the first XML child, or the cast fails.
        mAdapterView = (AbsListView) getChildAt(1);
        mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.pull_refresh_bar, this, false);
        LayoutParams lp = (LayoutParams) mFooterView.getLayoutParams();
        lp.bottomMargin = -lp.height;
        addView(mFooterView, lp);
        setState(mFooterView, R.string.lists_pull_to_load, false);
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        mOnHeaderRefreshListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        mOnFooterRefreshListener = listener;
    }

    public void onHeaderRefreshComplete() {
        mMode = IDLE;
        // Either complete method resets the shared mode and scroll, so touches reach this view
        // again and whichever bar was shown is hidden.
        scrollTo(0, 0);
        setState(mHeaderView, R.string.lists_pull_to_refresh, false);
    }

    public void onFooterRefreshComplete() {
        mMode = IDLE;
        scrollTo(0, 0);
        setState(mFooterView, R.string.lists_pull_to_load, false);
    }

    private void setState(View bar, int text, boolean busy) {
        ((TextView) bar.findViewById(R.id.pull_refresh_text)).setText(text);
        bar.findViewById(R.id.pull_refresh_progress).setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private boolean atTop() {
        // An empty child counts as at the top; otherwise the first item must be position 0 with
        // its top not above the top padding.
        return mAdapterView.getChildCount() == 0 || (mAdapterView.getFirstVisiblePosition() == 0
                && mAdapterView.getChildAt(0).getTop() >= mAdapterView.getPaddingTop());
    }

    private boolean atBottom() {
        int n = mAdapterView.getChildCount();
        return n == 0 || (mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
                && mAdapterView.getChildAt(n - 1).getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom());
    }

    /** Starts a pull once the finger has moved past the threshold in a direction the child cannot scroll. */
    private boolean startPull(float y) {
        float dy = y - mDownY;
        if (dy > mTouchSlop && mOnHeaderRefreshListener != null && atTop()) {
            mMode = PULL_DOWN;
        } else if (dy < -mTouchSlop && mOnFooterRefreshListener != null && atBottom()) {
            mMode = PULL_UP;
        } else {
            return false;
        }
        // Restarting the distance here keeps the bar from jumping by the slop already travelled.
        mDownY = y;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mMode == REFRESHING) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mMode = IDLE;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Returning true takes the rest of the gesture: the child gets ACTION_CANCEL and
                // later events arrive at onTouchEvent.
                return startPull(ev.getY());
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mMode == REFRESHING) {
            return false;
        }
        int distance = (int) (ev.getY() - mDownY) / 2;// pulled half as far as the finger, at most twice a bar's height
        // Example: with a 100 px header, a 300 px drag gives 150, past one bar height, so a
        // release refreshes; a 600 px drag gives 300, cut to 200.
        distance = Math.max(-2 * mFooterView.getHeight(), Math.min(distance, 2 * mHeaderView.getHeight()));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mMode = IDLE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mMode == PULL_DOWN) {
                    // Clamping at 0 means dragging back above the start only closes the header and
                    // never opens the footer.
                    scrollTo(0, -Math.max(distance, 0));
                    setState(mHeaderView, -getScrollY() >= mHeaderView.getHeight() ? R.string.lists_release_to_refresh : R.string.lists_pull_to_refresh, false);
                } else if (mMode == PULL_UP) {
                    scrollTo(0, Math.max(-distance, 0));
                    setState(mFooterView, getScrollY() >= mFooterView.getHeight() ? R.string.lists_release_to_load : R.string.lists_pull_to_load, false);
                } else {
                    // A gesture that reached this view directly, for example over empty space, can
                    // still start a pull here.
                    startPull(ev.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Parks the view at exactly one header height so the bar stays shown while
                // refreshing; PULL_DOWN is only entered with a listener set.
                if (mMode == PULL_DOWN && -getScrollY() >= mHeaderView.getHeight()) {
                    mMode = REFRESHING;
                    scrollTo(0, -mHeaderView.getHeight());
                    setState(mHeaderView, R.string.lists_refreshing, true);
                    mOnHeaderRefreshListener.onHeaderRefresh(this);
                    return true;
                } else if (mMode == PULL_UP && getScrollY() >= mFooterView.getHeight()) {
                    mMode = REFRESHING;
                    scrollTo(0, mFooterView.getHeight());
                    setState(mFooterView, R.string.lists_loading, true);
                    mOnFooterRefreshListener.onFooterRefresh(this);
                    return true;
                }
                // fall through: not pulled far enough
            case MotionEvent.ACTION_CANCEL:
                // Reached by a cancel and by a release short of one bar height; both bars get
                // their idle text back.
                mMode = IDLE;
                scrollTo(0, 0);
                setState(mHeaderView, R.string.lists_pull_to_refresh, false);
                setState(mFooterView, R.string.lists_pull_to_load, false);
                return true;
        }
        return true;
    }
}
