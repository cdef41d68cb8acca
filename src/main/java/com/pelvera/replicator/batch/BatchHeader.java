/*
 * Models the fixed 20-byte header in front of each batch payload. It holds five little-endian
 * ints: operation count, payload length, option bits, a CRC and a reserved word. In the options,
 * bit 0 marks compression, bits 1–2 hold the compression type and bit 3 the full-duplex flag. Read
 * fills the fields and then decodes the compression bits into m_compression. Write packs
 * m_compression back into the options and emits the fields in the same order, so the two methods
 * must stay in step.
 */
package com.pelvera.replicator.batch;

public class BatchHeader {
	/**
	 * Five 4-byte ints, which is exactly what Read consumes and Write emits.
	 */
	public static final int Size = 20;
	private int m_nNumOpers;
	private int m_nTotalLen;
	private int m_nOptions;
	private int m_nCrc32;
	private int m_nReserved;
	public static class BatchCompression {
		public static final int BATCH_IS_NOT_COMPRESSED = 0;
		public static final int BATCH_IS_COMPRESSED = 1;
	}
	public static class BatchCompressionType {
		public static final int BHO_COMPRESSION_NONE = -1;
		public static final int BHO_COMPRESSION_ZIP = 0;
		public static final int BHO_COMPRESSION_RESERVED_1 = 1;
		public static final int BHO_COMPRESSION_RESERVED_2 = 2;
		public static final int BHO_COMPRESSION_RESERVED_3 = 3;
	}

	/**
	 * One of the BatchCompressionType values; on read it is derived from the option bits, and on
	 * write it drives bit 0 of the options.
	 */
	private int m_compression;
	private static final int BHO_COMPRESSION = 0x01;	
	private static final int BHO_FULL_DUPLEX = 0x08;
	
	private void UnpackCompression() {
	    // Example: options 0x09 has bit 0 set and (0x09 >> 1) & 0x03 = 0, so the header decodes as
	    // ZIP; bit 3 being set also makes it full duplex.
	    int compression = (m_nOptions >> 1) & 0x03;
        
	    if ((m_nOptions & BHO_COMPRESSION) == 0) //If is not compressed 
	    	m_compression = BatchCompressionType.BHO_COMPRESSION_NONE;
	    else
	    	switch (compression) {	
		      case BatchCompressionType.BHO_COMPRESSION_ZIP:
		      case BatchCompressionType.BHO_COMPRESSION_RESERVED_1:
		      case BatchCompressionType.BHO_COMPRESSION_RESERVED_2:
		      case BatchCompressionType.BHO_COMPRESSION_RESERVED_3:
			        m_compression = compression;
		        break;
		      default: //Not defined compressions go without
		        m_compression = BatchCompressionType.BHO_COMPRESSION_NONE;
		        break;
		    }
	}
	public void PackCompression() {
	    // Only bit 0 is changed here; bits 1–2 keep whatever value the options already held.
	    switch (m_compression) {
	    case BatchCompressionType.BHO_COMPRESSION_NONE:
	      m_nOptions &= ~BHO_COMPRESSION; //Set last bit to 0
	      break;
	    case BatchCompressionType.BHO_COMPRESSION_ZIP:
	    	m_nOptions |= BHO_COMPRESSION; //Set last bit to 1
	    	break;
	    default: //In other compression case will try the transfer without compression
	    	m_nOptions &= ~BHO_COMPRESSION;
	      break;
	    }
	}
	
	private LangModule m_langModule;
	
	public BatchHeader(LangModule langModule) {
		m_langModule = langModule;
		m_compression = BatchCompressionType.BHO_COMPRESSION_NONE;
		m_nTotalLen = 0;
	    m_nOptions = 0;
	    m_nNumOpers = 0;
	}	
	
	/**
	 * @return Returns the numOpers.
	 */
	public int getNumOpers() {
		return m_nNumOpers;
	}
	/**
	 * @param value The numOpers to set.
	 */
	public void setNumOpers(int value) {
		m_nNumOpers = value;
	}
	/**
	 * @return Returns the m_nTotalLen.
	 */
	public int getTotalLen() {
		return m_nTotalLen;
	}
	/**
	 * @param value The m_nTotalLen to set.
	 */
	public void setTotalLen(int value) {
		m_nTotalLen = value;
	}

	public int getOptions() {
		return m_nOptions;
	}
	public void setOptions(int value) {
		m_nOptions = value;
	}

	public int getCrc32() {
		return m_nCrc32;
	}
	public void setCrc32(int value) {
		m_nCrc32 = value;
	}
	public int getCompression() {
		return m_compression;
	}
	public void setCompression(int value) {
		m_compression = value;
	}
	public boolean getFullDuplex() {
		int nVal = (m_nOptions >> 3) & 0x01;
		return (nVal != 0); 
	}
	public void setFullDuplex(boolean value) {
		// Clears bit 3 and then ORs in the new value, leaving the other option bits intact; for
		// example, options 0x01 with true become 0x09.
		int nVal = (value ? 1 : 0) << 3;
		m_nOptions&= ~BHO_FULL_DUPLEX;
		m_nOptions|= nVal;
	}
	
	public boolean Read(LittleEndianDataInputStream Source) throws Exception {
		boolean bRc = false;
		try {
		    // The order of these reads defines the wire layout and must mirror Write.
		    m_nNumOpers = Source.readInt();
		    m_nTotalLen = Source.readInt();
		    m_nOptions = Source.readInt();
		    m_nCrc32 = Source.readInt();
		    m_nReserved = Source.readInt();
		    // Must run after m_nOptions is read, because it decodes from that field.
		    UnpackCompression ();
		    bRc = true;
		} catch (Exception e) {
			throw e;
		}
		return bRc;		
	}


	public void Write(LittleEndianDataOutputStream Dest) throws Exception {
		try {
		    // Runs before the fields are written so the options reflect the current m_compression.
		    PackCompression ();
		    Dest.writeInt(m_nNumOpers);
		    Dest.writeInt(m_nTotalLen);
		    Dest.writeInt(m_nOptions);
		    Dest.writeInt(m_nCrc32);
		    Dest.writeInt(m_nReserved);
		} catch (Exception e) {
			throw e;
		}
	}
}
