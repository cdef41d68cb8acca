package com.pelvera.replicator.protocol;

import java.util.zip.CRC32;

/**
 * CRC-32 (the zip/IEEE polynomial) of replication data: the batch header's Crc32 field, the crc
 * param of a file block and the check word closing every RplCommand buffer.
 */
public class RplCRC
{
	public RplCRC()
	{
	}

	public int getCRC(byte[] data)
	{
		return getCRC(data, 0, data == null ? 0 : data.length);
	}

	public int getCRC(byte[] data, int nOffset, int nLen)
	{
		CRC32 crc = new CRC32();
		if (data != null)
			crc.update(data, nOffset, nLen);
		return (int) crc.getValue();
	}

	/**
	 * Eight upper-case hex digits, e.g. "CBF43926" for the bytes of "123456789".
	 */
	public String getHexCRC(byte[] data)
	{
		return String.format("%08X", getCRC(data) & 0xFFFFFFFFL);
	}
}
