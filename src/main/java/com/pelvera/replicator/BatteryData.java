package com.pelvera.replicator;

/**
 * Battery state read from the last ACTION_BATTERY_CHANGED broadcast, sent to the replica server
 * with each logon. Missing extras come as -1.
 */
public class BatteryData
{
	private final int m_nLevel;
	private final int m_nScale;
	private final int m_nTemperature;
	private final int m_nVoltage;

	public BatteryData(int nLevel, int nScale, int nTemperature, int nVoltage)
	{
		m_nLevel = nLevel;
		m_nScale = nScale;
		m_nTemperature = nTemperature;
		m_nVoltage = nVoltage;
	}

	public int getScale() { return m_nScale; }
	/** Tenths of a degree Celsius. */
	public int getTemperature() { return m_nTemperature; }
	/** Millivolts. */
	public int getVoltage() { return m_nVoltage; }

	/**
	 * Charge in percent, or -1 when level or scale is unknown.
	 */
	public int getPercent()
	{
		if (m_nLevel < 0 || m_nScale <= 0)
			return -1;
		return (m_nLevel * 100) / m_nScale;
	}
}
