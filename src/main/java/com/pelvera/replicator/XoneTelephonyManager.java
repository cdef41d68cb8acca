/*
 * Reports the device's connectivity by combining the mobile data state from TelephonyManager with
 * the Wi-Fi state from WifiManager, both fetched once in the constructor. Callers get a yes/no
 * answer, a numeric class on this class's own NETWORK_TYPE scale, or user-facing text built from
 * string resources. Mobile data is always checked first, so Wi-Fi only decides the outcome when
 * mobile data is not connected.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class XoneTelephonyManager
{
	private Context _ctx;
	private TelephonyManager _tm;
	private WifiManager _wm;
	/**
	 * These codes belong to this class and differ from TelephonyManager's network type values.
	 */
	public static final int NETWORK_TYPE_UNKNOWN = -1;
	public static final int NETWORK_TYPE_WIFI = 0;
	public static final int NETWORK_TYPE_GPRS = 1;
	public static final int NETWORK_TYPE_3G = 2;
	public static final int NETWORK_TYPE_HSPA = 3;
	public static final int NETWORK_TYPE_4G = 4;

	/**
	 * A failure here is only logged and leaves a manager null. getIsConnectedToSomething and
	 * getNetType check for null, while the message methods rely on their catch blocks.
	 */
	public XoneTelephonyManager(Context context)
	{
		_ctx = context;
		try
		{
			_tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			_wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean getIsConnectedToSomething()
	{
		try
		{
			// The Wi-Fi test checks whether the radio is switched on, not whether it is associated
			// with a network.
			if ((_tm != null && _tm.getDataState() == TelephonyManager.DATA_CONNECTED) || (_wm != null && _wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED))
			{
				return true;
			}
			return false;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds one to three lines. With mobile data connected it writes only that line; otherwise it
	 * writes a no-data line plus a Wi-Fi line, and when Wi-Fi is off a SIM line too. No data,
	 * Wi-Fi off and a ready SIM gives three lines. On an exception the text built so far is
	 * returned.
	 */
	public String getConnectionMessage()
	{
		StringBuilder bld = new StringBuilder();
		try
		{
			if (_tm.getDataState() == TelephonyManager.DATA_CONNECTED)
			{
				bld.append(_ctx.getString(R.string.cellphoneconnected));
			}
			else
			{
				bld.append(_ctx.getString(R.string.nocellphoneconnected));

				if (_wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
				{
					bld.append("\n");
					bld.append(_ctx.getString(R.string.wificonnected));
				}
				else
				{
					bld.append("\n");
					bld.append(_ctx.getString(R.string.nowificonnected));

					bld.append("\n");
					if (_tm.getSimState() == TelephonyManager.SIM_STATE_READY)
					{
						bld.append(_ctx.getString(R.string.sim));
					}
					else
					{
						bld.append(_ctx.getString(R.string.nosim));
					}
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bld.toString();
	}

	/**
	 * Only the mobile data branch adds a network name, which comes from getNetTypeString.
	 */
	public String getTypeOfConnectionMessage()
	{
		StringBuilder bld = new StringBuilder();

		try
		{
			if (_tm.getDataState() == TelephonyManager.DATA_CONNECTED)
			{
				bld.append(_ctx.getString(R.string.cellphoneconnected));

				bld.append("\n");
				bld.append(_ctx.getString(R.string.net));
				bld.append(": ");
				bld.append(this.getNetTypeString());
			}
			else if (_wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
			{
				bld.append(_ctx.getString(R.string.wificonnected));
			}
			else
			{
				bld.append(_ctx.getString(R.string.noconnected));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return bld.toString();
	}

	private String getNetTypeString()
	{
		String sOut = "Unknow";
		try
		{
			int nType = _tm.getNetworkType();
			// An unknown type is read a second time before giving up.
			if (nType == TelephonyManager.NETWORK_TYPE_UNKNOWN)
			{
				nType = _tm.getNetworkType();
			}

			switch (nType)
			{
			case TelephonyManager.NETWORK_TYPE_CDMA:
				/* 4 */
				return "CDMA";
			case TelephonyManager.NETWORK_TYPE_EDGE:
				/* 2 */
				return "EDGE";
			case TelephonyManager.NETWORK_TYPE_GPRS:
				/* 1 */
				return "GPRS";
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				/* 8 */
				sOut = "HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				/* 10 */
				sOut = "HSPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				/* 9 */
				sOut = "HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				/* 3 */
				return "UMTS";
			case TelephonyManager.NETWORK_TYPE_IDEN:
				sOut = "iDen";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				/* 12 */
				sOut = "EVDO Rev B";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				/* 13 */
				sOut = "LTE";
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				/* 14 */
				sOut = "eHRPD";
				break;
			// Types not listed, such as EVDO 0 or A, keep the default text.
			default:
				break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return sOut;
	}

	public int getNetType()
	{
		int nNetType = NETWORK_TYPE_3G;
		try
		{
			if (_tm != null && _tm.getDataState() == TelephonyManager.DATA_CONNECTED)
			{
				switch (_tm.getNetworkType())
				{
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					/* 8 */
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					/* 9 */
				case TelephonyManager.NETWORK_TYPE_HSPA:
					/* 10 */
					nNetType = NETWORK_TYPE_HSPA;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					/* 3 */
					nNetType = NETWORK_TYPE_3G;
					break;
				// Any other cellular type, LTE included, is classed as GPRS.
				default:
					nNetType = NETWORK_TYPE_GPRS;
					break;
				}
			}
			else
			{
				if (_wm != null && _wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
				{
					nNetType = NETWORK_TYPE_WIFI;
				}
				else
				{
					nNetType = NETWORK_TYPE_UNKNOWN;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			nNetType = NETWORK_TYPE_UNKNOWN;
		}
		return nNetType;
	}
}
