package com.pelvera.android.script.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices. The one tapped is stored in the preferences of
 * BluetoothSerialPort (keys "name" and "address"), where its Connect() without arguments reads it.
 */
public class BluetoothDeviceSelector extends Activity implements AdapterView.OnItemClickListener {
	private ArrayList<BluetoothDevice> m_lstDevices = new ArrayList<BluetoothDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Bluetooth");

		ArrayList<String> lstItems = new ArrayList<String>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			try {
				Set<BluetoothDevice> lstBonded = adapter.getBondedDevices();
				if (lstBonded != null) {
					for (BluetoothDevice device : lstBonded) {
						m_lstDevices.add(device);
						String sName = device.getName();
						lstItems.add((TextUtils.isEmpty(sName) ? "" : sName + "\n") + device.getAddress());
					}
				}
			} catch (SecurityException ex) {
				Utils.DebugLog("XoneAndroidFramework", "BluetoothDeviceSelector: " + ex.getMessage());
			}
		}

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lstItems));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int nPosition, long nId) {
		if (nPosition < 0 || nPosition >= m_lstDevices.size()) {
			return;
		}
		BluetoothDevice device = m_lstDevices.get(nPosition);
		SharedPreferences.Editor editor = getSharedPreferences(BluetoothSerialPort.class.getSimpleName(), Context.MODE_PRIVATE).edit();
		try {
			editor.putString("name", device.getName());
		} catch (SecurityException ex) {
			editor.remove("name");
		}
		editor.putString("address", device.getAddress());
		editor.commit();
		setResult(RESULT_OK);
		finish();
	}
}
