package com.pelvera.android.framework.controls;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * Time picker dialog whose minutes move in steps of nInterval: any minute picked is rounded down
 * to a multiple of the interval, so the listener only gets those.
 */
public class XoneTimePickerDialog extends TimePickerDialog {
	private final int _interval;
	private boolean _adjusting;

	public XoneTimePickerDialog(Context context, int nTheme, OnTimeSetListener listener, int nHour, int nMinute,
			boolean bIs24Hour, int nInterval) {
		super(context, nTheme, listener, nHour, roundMinute(nMinute, nInterval), bIs24Hour);
		_interval = nInterval <= 0 ? 1 : nInterval;
	}

	static int roundMinute(int nMinute, int nInterval) {
		return nInterval <= 1 ? nMinute : (nMinute / nInterval) * nInterval;
	}

	@Override
	public void onTimeChanged(TimePicker view, int nHour, int nMinute) {
		super.onTimeChanged(view, nHour, nMinute);
		int nRounded = roundMinute(nMinute, _interval);
		if (!_adjusting && nRounded != nMinute) {
			_adjusting = true;
			view.setMinute(nRounded);
			_adjusting = false;
		}
	}
}
