package com.pelvera.android.framework.controls;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * The minute-interval time picker for devices without dialog themes (before API 11): the same
 * rounding as XoneTimePickerDialog on the default theme.
 */
public class XoneTimePickerDialog_2_3 extends TimePickerDialog {
	private final int _interval;
	private boolean _adjusting;
	private int _lastMinute;

	public XoneTimePickerDialog_2_3(Context context, OnTimeSetListener listener, int nHour, int nMinute, boolean bIs24Hour,
			int nInterval) {
		super(context, listener, nHour, XoneTimePickerDialog.roundMinute(nMinute, nInterval), bIs24Hour);
		_interval = nInterval <= 0 ? 1 : nInterval;
		_lastMinute = XoneTimePickerDialog.roundMinute(nMinute, nInterval);
	}

	@Override
	public void onTimeChanged(TimePicker view, int nHour, int nMinute) {
		super.onTimeChanged(view, nHour, nMinute);
		int nRounded = XoneTimePickerDialog.roundMinute(nMinute, _interval);
		if (nRounded != nMinute && nMinute == (_lastMinute + 1) % 60) {
			nRounded = (nMinute / _interval + 1) * _interval;
			if (nRounded >= 60) {
				nRounded = 0;
			}
		}
		if (!_adjusting && nRounded != nMinute) {
			_adjusting = true;
			view.setCurrentMinute(nRounded);
			_adjusting = false;
		}
		_lastMinute = nRounded;
	}
}
