package com.pelvera.android.framework.controls.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Touch listener of a ListView that lets the user swipe a row sideways to dismiss it. A row that
 * is dragged over half the list width (or flung) slides out, collapses, and the callbacks get its
 * position counted without the header rows (as the item clicks of PullToRefreshListView); a shorter
 * drag springs back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
	/** Direction given to onDismiss: the row left towards the right or towards the left. */
	public static final int DIRECTION_RIGHT = 1;
	public static final int DIRECTION_LEFT = -1;

	public interface DismissCallbacks {
		boolean canDismiss(View touchedView, int position);

		void onDismiss(View currentLine, ListView listView, int[] reverseSortedPositions, int direction);
	}

	private final ListView _listView;
	private final DismissCallbacks _callbacks;
	private final int _slop;
	private final int _minFling;
	private final long _animTime;
	private float _downX, _downY;
	private int _downPosition = ListView.INVALID_POSITION;
	private View _downView;
	private boolean _swiping;
	private VelocityTracker _velocity;
	private boolean _dismissing;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		_listView = listView;
		_callbacks = callbacks;
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		_slop = vc.getScaledTouchSlop();
		_minFling = vc.getScaledMinimumFlingVelocity() * 16;
		_animTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	@Override
	public boolean onTouch(View view, MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			if (_dismissing)
				return false;
			_downView = findChild((int) ev.getX(), (int) ev.getY());
			if (_downView != null) {
				_downX = ev.getRawX();
				_downY = ev.getRawY();
				_downPosition = _listView.getPositionForView(_downView);
				if (_callbacks.canDismiss(_downView, _downPosition)) {
					_velocity = VelocityTracker.obtain();
					_velocity.addMovement(ev);
				} else {
					_downView = null;
				}
			}
			return false;
		}
		case MotionEvent.ACTION_MOVE: {
			if (_velocity == null || _downView == null)
				break;
			_velocity.addMovement(ev);
			float dx = ev.getRawX() - _downX;
			float dy = ev.getRawY() - _downY;
			if (!_swiping && Math.abs(dx) > _slop && Math.abs(dy) < Math.abs(dx) / 2) {
				_swiping = true;
				_listView.requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				_listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (_swiping) {
				_downView.setTranslationX(dx);
				_downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(dx) / _listView.getWidth())));
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (_velocity == null)
				break;
			float dx = ev.getRawX() - _downX;
			boolean bDismiss = false;
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && _swiping) {
				_velocity.addMovement(ev);
				_velocity.computeCurrentVelocity(1000);
				float vx = _velocity.getXVelocity();
				bDismiss = Math.abs(dx) > _listView.getWidth() / 2
						|| (Math.abs(vx) > _minFling && (vx < 0) == (dx < 0));
			}
			final View vRow = _downView;
			final int nPosition = _downPosition;
			if (vRow != null && _swiping) {
				if (bDismiss) {
					final int nDirection = dx > 0 ? DIRECTION_RIGHT : DIRECTION_LEFT;
					_dismissing = true;
					vRow.animate().translationX(nDirection * _listView.getWidth()).alpha(0).setDuration(_animTime)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									vRow.animate().setListener(null);
									collapse(vRow, nPosition, nDirection);
								}
							});
				} else {
					vRow.animate().translationX(0).alpha(1).setDuration(_animTime).setListener(null);
				}
			}
			_velocity.recycle();
			_velocity = null;
			_downView = null;
			_downPosition = ListView.INVALID_POSITION;
			boolean bWasSwiping = _swiping;
			_swiping = false;
			return bWasSwiping;
		}
		default:
			break;
		}
		return false;
	}

	private View findChild(int x, int y) {
		Rect rect = new Rect();
		for (int i = 0; i < _listView.getChildCount(); i++) {
			View child = _listView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y))
				return child;
		}
		return null;
	}

	/** Shrinks the row to nothing, tells the callbacks, then gives the recycled row its size back. */
	private void collapse(final View vRow, final int nPosition, final int nDirection) {
		final ViewGroup.LayoutParams lp = vRow.getLayoutParams();
		final int nHeight = vRow.getHeight();
		ValueAnimator anim = ValueAnimator.ofInt(nHeight, 1).setDuration(_animTime);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer) animation.getAnimatedValue();
				vRow.setLayoutParams(lp);
			}
		});
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				_dismissing = false;
				try {
					_callbacks.onDismiss(vRow, _listView, new int[] { nPosition - _listView.getHeaderViewsCount() }, nDirection);
				} finally {
					vRow.setAlpha(1f);
					vRow.setTranslationX(0);
					lp.height = nHeight;
					vRow.setLayoutParams(lp);
				}
			}
		});
		anim.start();
	}
}
