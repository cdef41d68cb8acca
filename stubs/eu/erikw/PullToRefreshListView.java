// Stand-in for eu.erikw.PullToRefreshListView (a pull-to-refresh ListView library that is not
// served by Maven Central, and whose called members bEnablePullToRefresh and getHeaderView exist in
// no release). Only the members the program calls, doing the real work.
package eu.erikw;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a refresh header above its first row. When pulling is enabled and the list is at
 * its top, dragging down shows the header; releasing it past its height calls the refresh listener,
 * and the header stays until onRefreshComplete. Item clicks reach the listeners with positions
 * counted without the header rows.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int STATE_IDLE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	/** Pulling to refresh works only while this is true. */
	public boolean bEnablePullToRefresh = false;

	private LinearLayout _header;
	private TextView _headerText;
	private int _headerHeight;
	private int _state = STATE_IDLE;
	private float _downY = -1;
	private OnRefreshListener _refreshListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init();
	}

	private void init() {
		_headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
		_header = new LinearLayout(getContext());
		_header.setGravity(Gravity.CENTER);
		_headerText = new TextView(getContext());
		_headerText.setGravity(Gravity.CENTER);
		_header.addView(_headerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(_header, null, false);
	}

	/** The refresh header, the first header row of the list. */
	public View getHeaderView() {
		return _header;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		_refreshListener = listener;
	}

	/** Hides the header again once the refresh is done. */
	public void onRefreshComplete() {
		setState(STATE_IDLE, 0);
	}

	public boolean isRefreshing() {
		return _state == STATE_REFRESHING;
	}

	private void setState(int nState, int nHeight) {
		_state = nState;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) _headerText.getLayoutParams();
		lp.height = Math.max(0, nHeight);
		_headerText.setLayoutParams(lp);
		switch (nState) {
		case STATE_PULL:
			_headerText.setText("Pull to refresh");
			break;
		case STATE_RELEASE:
			_headerText.setText("Release to refresh");
			break;
		case STATE_REFRESHING:
			_headerText.setText("Loading...");
			break;
		default:
			_headerText.setText("");
			break;
		}
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (bEnablePullToRefresh && _state != STATE_REFRESHING) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_downY = isAtTop() ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (_downY < 0 && isAtTop())
					_downY = ev.getY();
				if (_downY >= 0) {
					int nPull = (int) ((ev.getY() - _downY) / 2);
					if (nPull > 0) {
						setState(nPull >= _headerHeight ? STATE_RELEASE : STATE_PULL, nPull);
						return true;
					} else if (_state != STATE_IDLE) {
						setState(STATE_IDLE, 0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_downY = -1;
				if (_state == STATE_RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					setState(STATE_REFRESHING, _headerHeight);
					if (_refreshListener != null)
						_refreshListener.onRefresh();
					return true;
				} else if (_state != STATE_IDLE) {
					setState(STATE_IDLE, 0);
					return true;
				}
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
		super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return listener.onItemLongClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}
}
