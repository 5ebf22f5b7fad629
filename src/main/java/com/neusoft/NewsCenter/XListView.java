/*
 * init inflates a header, collapsed to height zero, and a footer whose content click starts a
 * load. The footer is added once, on the first setAdapter, since older platforms accept
 * addFooterView only before an adapter is set. onTouchEvent follows each gesture by raw Y:
 * downward moves at the top open the header, upward moves at the last row add to mFooterPull, and
 * the release decides whether to start a refresh or a load. Each busy state blocks a second start
 * until the owner calls stopRefresh or stopLoadMore.
 */
package com.neusoft.NewsCenter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.c61x.neusoft.R;

/**
 * A ListView with a pull-down header that asks for newer rows and a footer, clicked or pulled up,
 * that asks for older ones.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();

		/** neworold is "0" for newer rows and "1" for older ones. */
		void toRequest(String neworold, String id);
	}

	/**
	 * Finger travel is divided by this before it resizes the header, so a 90 px move changes the
	 * header by 50 px.
	 */
	private static final float OFFSET_RATIO = 1.8f;
	private static final int PULL_LOAD_MORE_DELTA = 50;

	private IXListViewListener mListener;
	/**
	 * -1 means there is no previous position; the release resets it so that the next gesture's
	 * first event seeds it.
	 */
	private float mLastY = -1;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private View mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private int mHeaderHeight;
	private int mFooterPull;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad;
	private boolean mPullRefreshing;
	private boolean mPullLoading;
	private boolean mFooterAdded;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout header = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		setHeaderHeight(0);
		addHeaderView(header);
		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (enable) {
			// Enabling also clears a load left running, so the footer can start a new one.
			mPullLoading = false;
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void setHeaderHeight(int height) {
		// Clamps to zero when an upward move would take the header below zero.
		mHeaderHeight = Math.max(height, 0);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = mHeaderHeight;
		mHeaderContent.setLayoutParams(lp);
		// Example: at density 2 the trigger is 120 px, so a header of 121 px shows the ready hint
		// and one of 120 px the normal hint.
		boolean ready = mHeaderHeight > headerTrigger();
		mHeaderArrow.setVisibility(mPullRefreshing ? View.GONE : View.VISIBLE);
		mHeaderProgress.setVisibility(mPullRefreshing ? View.VISIBLE : View.GONE);
		mHeaderHint.setText(mPullRefreshing ? R.string.xlistview_header_hint_loading
				: ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	private int headerTrigger() {
		return (int) (60 * getResources().getDisplayMetrics().density);
	}

	private void startLoadMore() {
		// Refuses a second load while one is running or while loading is disabled, for clicks and
		// pulls alike.
		if (mPullLoading || !mEnablePullLoad) {
			return;
		}
		mPullLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_footer_hint_ready);
		if (mListener != null) {
			mListener.onLoadMore();
			mListener.toRequest("1", "");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When the gesture's down event was not seen, this seeds mLastY so the first delta is
		// zero.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mFooterPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header resizes only while the first row is in view and no refresh is running,
			// and only if it is already open or the finger moves down. Moving up then shrinks it:
			// a 100 px header with deltaY -36 becomes 80 px.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (mHeaderHeight > 0 || deltaY > 0)) {
				setHeaderHeight(mHeaderHeight + (int) (deltaY / OFFSET_RATIO));
			} else if (getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				mFooterPull -= (int) deltaY;
			}
			break;
		// Every other action, release and cancel included, ends the gesture.
		default:
			mLastY = -1;
			if (mHeaderHeight > headerTrigger() && !mPullRefreshing) {
				mPullRefreshing = true;
				// Redrawing at the same height swaps the arrow for the progress bar and shows the
				// loading hint before the listener runs.
				setHeaderHeight(mHeaderHeight);
				if (mListener != null) {
					mListener.onRefresh();
					mListener.toRequest("0", "");
				}
			} else if (!mPullRefreshing) {
				setHeaderHeight(0);
			}
			// Example: 51 px of upward pull starts a load, while 50 px does not.
			if (mFooterPull > PULL_LOAD_MORE_DELTA) {
				startLoadMore();
			}
			mFooterPull = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
