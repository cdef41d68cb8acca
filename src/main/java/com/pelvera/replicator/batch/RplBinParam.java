/*
 * Holds a binary command parameter as a byte array, with an error code and text that callers set
 * through SetErrorData. The payload comes either from the constructor or from Read. Read takes a
 * length prefix from the stream, then exactly that many bytes, and replaces any earlier data.
 */
package com.pelvera.replicator.batch;

import com.jaltemex.common.ReplicationErrorCodes;
import com.jaltemex.common.ReplicationException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;

public class RplBinParam
{
    protected int m_nErrorCode;
    protected String m_strError;
    protected byte[] m_Data;

    public RplBinParam(byte[] ParamData)
    {
        m_Data = ParamData;
    }

    public RplBinParam()
    {
        m_Data = null;
    }
    
    public byte[] getData() { return m_Data; }
    /**
     * Returns 0 when no payload is held.
     */
    public int getDataLen() { return (m_Data != null) ? m_Data.length : 0; }

    public String getError() { return m_strError; }
    public int getErrorCode() { return m_nErrorCode; }
    
    /**
     * Drops only the payload; the error code and text keep their values.
     */
    public void Clear() { m_Data = null; }
    public void SetErrorData(int Code, String Description)
    {
        m_nErrorCode = Code;
        m_strError = Description;
    }
    
	public boolean Read(LittleEndianDataInputStream Source) throws ReplicationException
	{
		try
		{
	        // Length-prefixed binary payload
			int nLen = Source.readInt();
			if (nLen < 0)
				throw new IllegalArgumentException("Invalid binary parameter length: " + nLen);
			// Read in chunks so memory grows only with the bytes actually received
			byte[] chunk = new byte[8192];
			// Capacity is capped at one chunk, so a large declared length allocates nothing up
			// front; a length of 20000 starts the buffer at 8192, and it grows as bytes arrive.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(nLen, chunk.length));
			int nRemaining = nLen;
			while (nRemaining > 0)
			{
				// A read may return fewer bytes than asked for. The loop runs until nRemaining is
				// zero, so 20000 bytes might arrive as 8192, 8192 and 3616.
				int nRead = Source.read( chunk, 0, Math.min(chunk.length, nRemaining) );
				if (nRead < 0)
					throw new EOFException("Unexpected end of stream reading binary parameter.");
				buffer.write(chunk, 0, nRead);
				nRemaining -= nRead;
			}
			// A declared length of 0 skips the loop and stores an empty array, not null.
			m_Data = buffer.toByteArray();
			
	        return true;
		}
		catch(Exception e)
		{
        	// Every failure, including the negative-length and end-of-stream checks above, is
        	// rethrown as a ReplicationException with the original message, so Read never returns
        	// false.
        	throw new ReplicationException(ReplicationErrorCodes.RPLR_INTERNET_ERROR, e.getMessage(), "Error leyendo el parámetro binario del comando." );
		}
	}
}
