package com.pelvera.android.framework.controls;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * Time picker dialog whose minutes move in steps of nInterval: any minute picked is rounded to a
 * multiple of the interval (up after a single upward step, otherwise down), so the listener only gets those.
 */
public class XoneTimePickerDialog extends TimePickerDialog {
	private final int _interval;
	private boolean _adjusting;
	private int _lastMinute;

	public XoneTimePickerDialog(Context context, int nTheme, OnTimeSetListener listener, int nHour, int nMinute,
			boolean bIs24Hour, int nInterval) {
		super(context, nTheme, listener, nHour, roundMinute(nMinute, nInterval), bIs24Hour);
		_interval = nInterval <= 0 ? 1 : nInterval;
		_lastMinute = roundMinute(nMinute, _interval);
	}

	static int roundMinute(int nMinute, int nInterval) {
		return nInterval <= 1 ? nMinute : (nMinute / nInterval) * nInterval;
	}

	@Override
	public void onTimeChanged(TimePicker view, int nHour, int nMinute) {
		super.onTimeChanged(view, nHour, nMinute);
		int nRounded = nMinute == (_lastMinute + 1) % 60
				? roundMinute(nMinute + _interval - 1, _interval) % 60
				: roundMinute(nMinute, _interval);
		if (!_adjusting && nRounded != nMinute) {
			_adjusting = true;
			view.setMinute(nRounded);
			_adjusting = false;
		}
		if (!_adjusting) {
			_lastMinute = nRounded;
		}
	}
}
