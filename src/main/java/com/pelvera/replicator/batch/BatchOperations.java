/*
 * Encodes a list of SQL operations into a batch buffer and decodes such a buffer one operation at
 * a time. AddOperation collects SqlData objects and keeps the header count in step. Write
 * serializes each record, computes the CRC over the uncompressed payload, deflates it when ZIP is
 * requested and prepends the header. Read loads the header and payload into m_bData, inflating the
 * payload when it is compressed. Each GetNextOperation call parses the record at m_nCurrentIndex
 * and advances that offset and m_nCurrentOper. Write and GetNextOperation share one record layout,
 * so they must change together.
 */
package com.pelvera.replicator.batch;

import com.jaltemex.common.ReplicationErrorCodes;
import com.jaltemex.common.ReplicationException;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.RplUtils;
import com.pelvera.replicator.protocol.RplCRC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.util.EncodingUtils;

import xone.utils.Base64;
import xone.utils.StringUtils;

public class BatchOperations {
	private BatchHeader m_header;
	private List<SqlData> m_operations;
	/**
	 * Payload after Read, always held in decompressed form; GetNextOperation parses it and
	 * bounds-checks against its length.
	 */
	byte [] m_bData;
    private int m_nFillRetry;
    private int m_nCurrentOper;
    
    /**
     * Byte offset in m_bData of the next record. Each GetNextOperation call opens a fresh stream
     * at this offset, so it must advance by exactly the number of bytes consumed.
     */
    int m_nCurrentIndex;
    /**
     * Versions 2 and above add a DMID-priority int and an options int to every record.
     */
    int m_nVersion;
    String m_strRowIdField;
    
    /**
     * When true, GetNextOperation copies the leading int of each record into the record id.
     */
    private boolean m_bIsResponse;
    
    
    /**
     * These stay at "" and -1 until a record is parsed with a version above 1; then the pair
     * matching that record's DMID flag is updated.
     */
    private String _lastOperID;
    private String _lastOperDMID;
    private int _lastID;
    private int _lastDMID;

    /**
     * When set, the SQL field carries the Base64 form of the parser's serialized state instead of
     * SQL text, on both write and read.
     */
    private boolean m_bPreparsedSqls;
    /**
     * Bit in the per-record options int that marks a record as DMID.
     */
    private static final int BOO_DMID = 0x00000001;
	public BatchOperations(int Version, String RowIdField, LangModule langModule) {
    	m_langModule = langModule;
    	
		m_header = new BatchHeader (m_langModule);
		m_operations = new ArrayList<SqlData>();
        m_bData = null; //Zero the data stream.
        m_nFillRetry = 0;
        m_nCurrentOper = 0;
        m_nCurrentIndex = 0;
        m_nVersion = Version;
        m_strRowIdField = RowIdField;
        m_bIsResponse = true;
        
        _lastOperID = "";
        _lastOperDMID = "";
        _lastID = -1;
        _lastDMID = -1;
	}

	/**
	 * @return the m_header
	 */
	public BatchHeader getHeader() {
		return m_header;
	}
	/**
	 * @return the m_nFillRetry
	 */
	public int getFillRetry() {
		return m_nFillRetry;
	}
	/**
	 * @param value the m_nFillRetry to set
	 */
	public void setFillRetry(int value) {
		m_nFillRetry = value;
	}	

	private LangModule m_langModule;
	
	public boolean getPreparsedSqls() {
		return m_bPreparsedSqls;
	}
	public void setPreparsedSqls(boolean value) {
		m_bPreparsedSqls = value;
	}
	
	/**
	 * @return Returns the m_bIsResponse.
	 */
	public boolean getIsResponse() {
		return m_bIsResponse;
	}
	/**
	 * @param value the m_bIsResponse to set
	 */
	public void setIsResponse(boolean value) {
		this.m_bIsResponse = value;
	}
	
	public boolean Read(LittleEndianDataInputStream Source) throws ReplicationException {
		boolean bRc = false;
		try {		
			if (m_header.Read (Source) == false) {
				if (Source != null) {
					Source.close();
				}
			}
			else {
				// The total length is the on-wire size. For compressed batches this is the
				// compressed size written by Write, so m_bData takes its record-layout length only
				// after inflation.
				m_bData = new byte[m_header.getTotalLen()];
				if (m_header.getCompression() == BatchHeader.BatchCompressionType.BHO_COMPRESSION_NONE) {
					m_bData = new byte[m_header.getTotalLen()];
					readFully(Source, m_bData, m_header.getTotalLen());
				}
				else {
					readFully(Source, m_bData, m_header.getTotalLen());
		    		m_bData = Decompress (m_bData);						
				}
				// The source is closed on success; on any failure the catch below closes it and
				// rethrows the failure as an encode error.
				if (Source != null) {
					Source.close();
				}
				bRc = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.closeSafely(Source);
			throw new ReplicationException (ReplicationErrorCodes.RPLR_ENCODE_ERROR, e.getMessage(), 
											m_langModule.GetMessageText ("Error command 160."));
		}
    	return bRc;
	}
	/**
	 * Loops because a single read may return fewer bytes than asked. An early end of stream throws
	 * instead of leaving the tail of the buffer zeroed. For a len of 0 nothing is read.
	 */
	private static void readFully(LittleEndianDataInputStream in, byte[] buf, int len) throws IOException {
		int off = 0;
		while (off < len) {
			int n = in.read(buf, off, len - off);
			if (n < 0)
				throw new IOException("Unexpected end of stream");
			off += n;
		}
	}
    private byte[] Decompress(byte[] Data) throws ReplicationException {
		try {
		    byte [] DataOut = null;

		    // NONE returns the input untouched; ZIP is the only type that is inflated, and the
		    // reserved types are rejected.
		    if (m_header.getCompression() != BatchHeader.BatchCompressionType.BHO_COMPRESSION_NONE) {
		      if (m_header.getCompression() != BatchHeader.BatchCompressionType.BHO_COMPRESSION_ZIP) {
		    	  throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, 
		    			  						m_langModule.GetMessageText ("Error command 161."), 
		    			  						m_langModule.GetMessageText ("Error command 083."));
			  }
          
		      ByteArrayOutputStream output = new ByteArrayOutputStream ();
		      ByteArrayInputStream byteIn = new ByteArrayInputStream (Data);
		      InflaterInputStream inflater = new InflaterInputStream(byteIn);
		      byte outbuf [] = new byte [1024];
		      try {
			      // Inflates in 1024-byte chunks until read reports no more data, appending each
			      // chunk to the output in order.
			      while(true) {
			    	  if (inflater.available() <= 1024)
			    		  inflater.available();
			    	  Arrays.fill(outbuf, (byte) 0);
			    	  int nRead = inflater.read(outbuf, 0, 1024); 
			    	  if (nRead <= 0) {
			    		  break;
			    	  }
			    	  output.write(outbuf, 0, nRead);
			      }
			      
			      DataOut = output.toByteArray();           
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	throw new ReplicationException (ReplicationErrorCodes.RPLR_ENCODE_ERROR, e.getMessage(), 
		    									m_langModule.GetMessageText ("Error command 162."));
		    } finally {
		    	if (inflater != null)
		    		inflater.close();
		    	if (byteIn != null)
		    		byteIn.close();
		    	if (output != null)
		    		output.close();
		    }
		    return DataOut;
		  } else
			  return Data;
          
		} catch (Exception e) {
			throw new ReplicationException (ReplicationErrorCodes.RPLR_ENCODE_ERROR, e.getMessage(), 
											m_langModule.GetMessageText ("Error command 162."));
		}
	}


	public SqlData GetNextOperation() throws Exception {
		SqlData sqldata;
		
		String ExceptionError = "Error getting next operation.";
		
		// Once every operation announced by the header has been parsed, further calls return null
		// instead of reading past the records.
		if (m_nCurrentOper >= m_header.getNumOpers())
			return null;
		
	    try {
	      byte [] buffer;
	      ByteArrayInputStream byteIn = new ByteArrayInputStream(m_bData, 
	    		  													 m_nCurrentIndex, m_bData.length-m_nCurrentIndex);
	      if (byteIn == null)
	    	  throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, 
	    			  							m_langModule.GetMessageText ("Error command 164."), 
	    			  							m_langModule.GetMessageText ("Error command 165."));
	      LittleEndianDataInputStream reader = new LittleEndianDataInputStream(byteIn);
	      if (reader == null)
	    	  throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, 
	    			  						m_langModule.GetMessageText ("Error command 164."), 
	    			  						m_langModule.GetMessageText ("Error command 166."));

	      // Debe leer el MobileID
	      int nIdx = reader.readInt();	    		  

	      // Every read is matched by advancing m_nCurrentIndex by the same number of bytes,
	      // because the next call restarts its stream from that offset.
	      m_nCurrentIndex+= RplUtils.INTEGER_SIZE;
	      if (m_nCurrentIndex+ 20 > m_bData.length) {
	    	  throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, 
	    			  							ExceptionError, 
	    			  							m_langModule.GetMessageText ("Error command 168."));
	      }
    	  // The timestamp is a fixed 20-byte field plus a NUL terminator, matching the padding
    	  // that Write applies; a non-zero 21st byte means the record is not aligned.
    	  buffer = new byte [20+1];

    	  reader.read(buffer, 0, 20+1);
    	  if (buffer[20] != 0) {
    		  throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, 
    				  							ExceptionError, 
    				  							m_langModule.GetMessageText ("Error command 169."));
    	  }

    	  sqldata = new SqlData ("ROWID");
	      sqldata.setTimestamp(StringUtils.ReadFromBytes(buffer));
	      m_nCurrentIndex+= buffer.length;

	      // The record id from the stream is applied only when parsing a response.
	      if (m_bIsResponse)
	    	  sqldata.setRecordId(nIdx);

	      if (m_nCurrentIndex+RplUtils.INTEGER_SIZE > m_bData.length) {
    		  throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, 
    				  							ExceptionError, 
    				  							m_langModule.GetMessageText ("Error command 170."));
	      }

	      int nLen = reader.readInt();	    		  

	      m_nCurrentIndex+= RplUtils.INTEGER_SIZE; 
	      // Each variable field is bounds-checked against m_bData before it is read, and the read
	      // takes nLen plus one byte for the terminator. Example: a 5-byte SQL takes 4 length
	      // bytes, 5 text bytes and a NUL, so the offset moves by 10.
	      if (m_nCurrentIndex+nLen > m_bData.length) {
    		  throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, 
    				  							ExceptionError, 
    				  							m_langModule.GetMessageText ("Error command 171."));
	      }

	      
	      buffer = new byte [nLen+1];
	      reader.read(buffer, 0, nLen+1);

	      if (buffer[nLen] != 0) {
     		  throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, 
				  							ExceptionError, 
				  							m_langModule.GetMessageText ("Error command 172."));
	      } 
	      
	      // Decoded as ISO-8859-1, the same charset Write uses to encode the SQL.
	      String strSQL = EncodingUtils.getString(buffer, "ISO-8859-1");
	      if (m_bPreparsedSqls)
	    	  sqldata.getParser().Deserialize(Base64.decode(strSQL));
	      else
	    	  sqldata.ParseSqlString(strSQL);
	      
	      int stype=sqldata.getSqlType();
	    	  
	      // A SQL type of -1 is rejected as a syntax error before the offset moves past the SQL.
	      if (-1==stype) {
   		  throw new ReplicationException(ReplicationErrorCodes.RPLR_SYNTAX_ERROR, 
							ExceptionError, 
							m_langModule.GetMessageText ("Error command 173."));
	      }
	      
	      m_nCurrentIndex+=buffer.length;

	      if (m_nCurrentIndex + RplUtils.INTEGER_SIZE > m_bData.length)  {
     		  throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, 
						ExceptionError, 
						m_langModule.GetMessageText ("Error command 174."));
	      }
	      nLen = reader.readInt();	    		  

	      m_nCurrentIndex+= RplUtils.INTEGER_SIZE;
	      if (m_nCurrentIndex+ nLen > m_bData.length) {
     		  throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, 
						ExceptionError, 
						m_langModule.GetMessageText ("Error command 175."));
	      }

	      // The map buffer includes the trailing NUL; Deserialize reads by its entry count, so
	      // that byte is never consumed.
	      byte [] map = new byte [nLen+1];
	      reader.read(map, 0, nLen+1);

	      if (!ListBinParam.Deserialize(map, sqldata.getMappings())) {
     		  throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, 
						ExceptionError, 
						m_langModule.GetMessageText ("Error command 176."));
	      }
	      
	      m_nCurrentIndex+= map.length;
	      if (m_nCurrentIndex + RplUtils.INTEGER_SIZE > m_bData.length) {
     		  throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, 
   				  						ExceptionError, 
   				  						m_langModule.GetMessageText ("Error command 177."));
	      }
	      nLen = reader.readInt();	    		  

	      m_nCurrentIndex+= RplUtils.INTEGER_SIZE;
	      if(m_nCurrentIndex + nLen > m_bData.length) {
     		  throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, 
						ExceptionError, 
						m_langModule.GetMessageText ("Error command 178."));
	      }

	      buffer = new byte [nLen+1];
	      reader.read(buffer, 0, nLen+1);
	      
	      if (buffer[nLen] != 0) {
		      throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, 
 						ExceptionError, 
						m_langModule.GetMessageText ("Error command 179."));
	      } 
	      sqldata.setOperId(StringUtils.ReadFromBytes(buffer));
	      m_nCurrentIndex+=buffer.length;
	      
	      if (m_nCurrentIndex+1 > m_bData.length) {
     		  throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, 
						ExceptionError, 
						m_langModule.GetMessageText ("Error command 180."));
	      }

	      // The priority byte is stored as read; Write adds 10 to it for versions below 2.
	      byte pmap = reader.readByte();
	      sqldata.setPriorityMap(pmap);
		  m_nCurrentIndex++;

		  // Only versions above 1 carry the DMID-priority and options ints. DMID data is set only
		  // when the options contain BOO_DMID, and that flag also decides which last-seen pair is
		  // updated.
		  if (m_nVersion > 1) {
			  if (m_nCurrentIndex+ RplUtils.INTEGER_SIZE*2 > m_bData.length) {
	     		  throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, 
							ExceptionError, 
							m_langModule.GetMessageText ("Error command 181."));
		      }
		      int nDmidpr = reader.readInt();
		      int nOptions = reader.readInt();
		      
		      if ((nOptions & BOO_DMID) != 0) {
		    	  sqldata.setIsDmId(true);
		    	  sqldata.setDmIdPr(nDmidpr);
		    	  _lastDMID = sqldata.getRecordId();
		    	  _lastOperDMID = sqldata.getOperId();
		      }
		      else {
		    	  _lastID = sqldata.getRecordId();
		    	  _lastOperID = sqldata.getOperId();
		      }
		      m_nCurrentIndex += RplUtils.INTEGER_SIZE*2;
		  }

	      // The operation counter advances only after a record has been fully parsed.
	      m_nCurrentOper++;
	     
	    } catch (ReplicationException e) {
	    	throw e;
	    } catch (Exception e) {
	    	throw new ReplicationException (ReplicationErrorCodes.RPLR_ENCODE_ERROR, 
	    									e.getMessage(), 
	    									m_langModule.GetMessageText ("Error command 165."));
	    }
	      
	    return sqldata;
	}	
	
	public byte [] Write() throws Exception {
		ByteArrayOutputStream strm = new ByteArrayOutputStream ();
		LittleEndianDataOutputStream bw = new LittleEndianDataOutputStream(strm);
		
		int nBytes = 0;
		byte [] tmp;

		byte [] obuffer = null;
		SqlData operation = null;

		try {
			for (int i=0;i<m_operations.size();i++) {
				operation = m_operations.get(i);
				String strSQL;

				// Must produce the same SQL form that GetNextOperation expects for the current
				// m_bPreparsedSqls setting.
				if (m_bPreparsedSqls)
					strSQL = Base64.encodeBytes(operation.getParser().Serialize());
				else
					strSQL = operation.RegenerateSql();

				bw.writeInt(operation.getRecordId());
			    nBytes += RplUtils.INTEGER_SIZE;
			    
			    String str = operation.getTimestamp();
			    // An empty timestamp is replaced with the current time, formatted with
			    // RplUtils.DATE_FORMAT_SPAIN.
			    if (StringUtils.IsEmptyString(str))
			    	str = RplUtils.DATE_FORMAT_SPAIN.format(Calendar.getInstance().getTime());
				// Written in the platform default charset; the reader expects exactly 20 bytes
				// here followed by a NUL.
				bw.write(str.getBytes());
				// Pad the timestamp with spaces up to 20 bytes
		    	for (int j=0; j<20-str.getBytes().length;j++) {
		    		
		    		bw.write((byte)' ');
		    	}
		    	
				bw.writeByte((byte) 0);
			    // nBytes only tallies the bytes written; the header length is taken from the
			    // stream itself.
			    nBytes += 20+1;
			    
			    tmp = strSQL.getBytes("ISO-8859-1");
			    // The length prefix counts only the SQL bytes and not the NUL written after them,
			    // which is why the reader reads one extra byte.
			    bw.writeInt(tmp.length);
			    nBytes += RplUtils.INTEGER_SIZE;
			    bw.write(tmp);
				bw.writeByte((byte) 0);
			    nBytes += tmp.length + 1;

			    byte [] map = ListBinParam.Serialize(operation.getMappings());
			    bw.writeInt(map.length);
			    nBytes += RplUtils.INTEGER_SIZE;
			    bw.write(map);
			    bw.write((byte)0);
			    nBytes += map.length+1;

			    tmp = operation.getOperId().getBytes();
			    bw.writeInt(tmp.length);
			    nBytes += RplUtils.INTEGER_SIZE;
			    bw.write(tmp);
			    bw.write((byte)0);
			    nBytes += tmp.length+1;

			    // Version 1 peers get the priority offset by 10, while version 2 and later get it
			    // unchanged.
			    if (m_nVersion < 2)
			    	bw.write((byte) (operation.getPriorityMap() + 10));
			    else
			    	bw.write((byte)operation.getPriorityMap());
			    
			    nBytes ++;
			    
			    // Only these versions carry the DMID-priority and options ints, matching the
			    // reader's version check.
			    if (m_nVersion >= 2) {
				    bw.writeInt(operation.getDmIdPr());
				    nBytes += RplUtils.INTEGER_SIZE;
				    int nOptions = 0;
				    
				    if (operation.getIsDmId())
				    	nOptions |= BOO_DMID;
				    bw.writeInt(nOptions);
				    nBytes += RplUtils.INTEGER_SIZE;
			    }
			}

			  RplCRC crc = new RplCRC ();

			// The CRC covers the uncompressed payload and is computed before any compression.
			obuffer = strm.toByteArray();
			m_header.setCrc32(crc.getCRC(obuffer));
			
			if (m_header.getCompression() == BatchHeader.BatchCompressionType.BHO_COMPRESSION_ZIP) {
		    	byte [] tmpBuffer = Compress(obuffer);
		    	// A null result from Compress falls back to sending the payload uncompressed, and
		    	// the header is updated to say so.
		    	if (tmpBuffer != null) {
		    		obuffer = tmpBuffer;
		    	}	
		    	else {
		    		m_header.setCompression(BatchHeader.BatchCompressionType.BHO_COMPRESSION_NONE);
		    	}
			}			
			// The total length is the final payload size, compressed or not, which is what Read
			// consumes before inflating.
			m_header.setTotalLen(obuffer.length);
			m_header.PackCompression (); 
			
			ByteArrayOutputStream strm1 = new ByteArrayOutputStream ();
			LittleEndianDataOutputStream bw1 = new LittleEndianDataOutputStream(strm1);
			// The header goes first so a reader learns the payload length and compression before
			// the payload itself.
			m_header.Write (bw1);
			bw1.write(obuffer);
			return strm1.toByteArray();
		} catch (ReplicationException e) {
	    	throw e;			
		} catch (Exception e) {
			throw new ReplicationException (ReplicationErrorCodes.RPLR_ENCODE_ERROR, 
											e.getMessage(), 
											m_langModule.GetMessageText ("Error command 182."));
		}
	}
    private byte[] Compress(byte[] SourceData) throws IOException {
    	ByteArrayOutputStream out = null;
    	DeflaterOutputStream deflater = null;
		try {
			out = new ByteArrayOutputStream();
			deflater = new DeflaterOutputStream (out);
		    //Compress the bytes
	    	deflater.write(SourceData, 0, SourceData.length);
	        deflater.flush();
	        // finish writes the remaining deflate data and trailer; without it the output would be
	        // truncated and Decompress could not inflate it.
	        deflater.finish();
	        return out.toByteArray();
	    } finally {
			Utils.closeSafely(out, deflater);
	    }
    }	
    public void AddOperation(SqlData Operation) {
    	// Keeps the header's operation count equal to the list size, which Write emits and the
    	// reader's GetNextOperation loop relies on.
    	m_operations.add(Operation);
    	
    	m_header.setNumOpers(m_operations.size());
   }

	/**
	 * @return the m_nCurrentOper
	 */
	public int getCurrentOper() {
		return m_nCurrentOper;
	}

	/**
	 * @return the _lastID
	 */
	public int getLastID() {
		return _lastID;
	}
	/**
	 * @return the _lastDMID
	 */
	public int getLastDMID() {
		return _lastDMID;
	}
	/**
	 * @return the _lastOperID
	 */
	public String getLastOperID() {
		return _lastOperID;
	}
	/**
	 * @return the _lastOperDMID
	 */
	public String getLastOperDMID() {
		return _lastOperDMID;
	}
}
