package com.pelvera.android.framework.controls.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Touch listener of a list whose rows can be swiped away. A row dragged sideways follows the
 * finger and fades; let go past half the list's width, it slides off and the callbacks get it;
 * let go before, it slides back. Taps and vertical drags stay with the list.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		/** nPosition counts the rows without the list's headers. */
		boolean canDismiss(View vRow, int nPosition);

		/** nPositions holds the one row swiped off; nDirection is 1 to the right, -1 to the left. */
		void onDismiss(View vRow, ListView listView, int[] nPositions, int nDirection);
	}

	private final ListView _listView;
	private final DismissCallbacks _callbacks;
	private final int _nSlop;
	private View _vRow;
	private int _nPosition;
	private float _fDownX, _fDownY;
	private boolean _bSwiping;
	private boolean _bDismissing;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		_listView = listView;
		_callbacks = callbacks;
		_nSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_vRow = null;
			int nListPosition = _listView.pointToPosition((int) ev.getX(), (int) ev.getY());
			if (_bDismissing || nListPosition == ListView.INVALID_POSITION)
				return false;
			View vRow = _listView.getChildAt(nListPosition - _listView.getFirstVisiblePosition());
			_nPosition = nListPosition - _listView.getHeaderViewsCount();
			if (vRow != null && _callbacks.canDismiss(vRow, _nPosition)) {
				_vRow = vRow;
				_fDownX = ev.getX();
				_fDownY = ev.getY();
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (_vRow == null)
				return false;
			float fDx = ev.getX() - _fDownX;
			if (!_bSwiping && Math.abs(fDx) > _nSlop && Math.abs(fDx) > Math.abs(ev.getY() - _fDownY)) {
				// From here the touch is the row's: the list forgets its press and scroll.
				_bSwiping = true;
				_listView.requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				_listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (_bSwiping) {
				_vRow.setTranslationX(fDx);
				_vRow.setAlpha(1 - Math.min(1f, Math.abs(fDx) / _listView.getWidth()));
			}
			return _bSwiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean bSwiped = _bSwiping;
			if (_bSwiping) {
				float fDist = ev.getX() - _fDownX;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(fDist) > _listView.getWidth() / 2)
					dismiss(_vRow, _nPosition, fDist > 0 ? 1 : -1);
				else
					_vRow.animate().translationX(0).alpha(1);
			}
			_vRow = null;
			_bSwiping = false;
			return bSwiped;
		default:
			return false;
		}
	}

	private void dismiss(final View vRow, final int nPosition, final int nDirection) {
		_bDismissing = true;
		vRow.animate().translationX(nDirection * _listView.getWidth()).alpha(0).withEndAction(new Runnable() {
			@Override
			public void run() {
				_bDismissing = false;
				_callbacks.onDismiss(vRow, _listView, new int[] { nPosition }, nDirection);
				// The row view is used again for another row.
				vRow.setTranslationX(0);
				vRow.setAlpha(1);
			}
		});
	}
}
