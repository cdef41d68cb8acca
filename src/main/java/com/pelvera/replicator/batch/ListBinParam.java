/*
 * Encodes a string-to-string table as a little-endian int entry count followed by each key and
 * value as bytes ending in a zero byte. It also decodes that form back into a Hashtable.
 * BatchOperations uses the static pair for each record's mappings block. The instance form keeps
 * the encoded bytes in the inherited m_Data and reports decode failures through SetErrorData
 * instead of throwing.
 */
package com.pelvera.replicator.batch;

import com.jaltemex.common.ReplicationErrorCodes;
import com.jaltemex.common.ReplicationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

import xone.utils.StringUtils;

public class ListBinParam extends RplBinParam  {
	public ListBinParam (Hashtable<String, String> List) throws ReplicationException {
	    m_Data = Serialize (List);
	  }
  	  public ListBinParam(RplBinParam Source) {
	    m_Data = Source.getData();
	  }
  	  public static byte [] Serialize (Hashtable<String, String> list) throws ReplicationException {
	    try {
	      ByteArrayOutputStream strm = new ByteArrayOutputStream ();
	      LittleEndianDataOutputStream bw = new LittleEndianDataOutputStream(strm);
	      bw.writeInt(list.size());
	      
	      Set<String> keys = list.keySet();
	      
	      // Entry order follows the Hashtable's key set. Example: {"a":"1"} encodes as the count 1
	      // in four bytes, then 'a', 0, '1', 0, for eight bytes in all.
	      for (String key : keys) {
	    	  String strVal = list.get(key);
	    	  bw.write(key.getBytes());
	        bw.write((byte)0);
	        // Empty values are written as just the terminator and decode as empty strings. Keys
	        // and values must not contain a zero byte, because the reader stops at the first one.
	        if (!StringUtils.IsEmptyString(strVal))
	        	bw.write(strVal.getBytes());
	        bw.write((byte)0);
	      }
	      byte buf[] = strm.toByteArray();
	      if (buf == null)
	        throw new ReplicationException (ReplicationErrorCodes.RPLR_ENCODE_ERROR,
	                                        "No hay memoria suficiente",
	            							"Error serializando los datos de la lista." +
	        								"No hay memoria suficiente");
	      return buf;
	    } catch (Exception e) {
			throw new ReplicationException (ReplicationErrorCodes.RPLR_ENCODE_ERROR,
											e.getMessage(),
											"Error serializando los datos dela lista.");
	    }
	  }

  	  public static boolean Deserialize (byte [] Buffer, Hashtable<String, String> Table) throws IOException {

  		ByteArrayInputStream strm = new ByteArrayInputStream (Buffer);
  		LittleEndianDataInputStream reader = new LittleEndianDataInputStream(strm);

  		int nCount = reader.readInt();
  		Table.clear();
  		
  		for (int i=0;i<nCount;i++) {
  			ByteArrayOutputStream sbKey = new ByteArrayOutputStream ();
  			ByteArrayOutputStream sbVal = new ByteArrayOutputStream ();
  			byte b;
  			char c;
  			while (true) {
  				b = reader.readByte();
  				c = (char)b;
  				if (c == 0)
  					break;
  				sbKey.write(b);
  			}
  			while (true) {
  				b = reader.readByte();
  				c = (char)b;
  				if (c == 0)
  					break;
  				sbVal.write(b);
  			}
  			// Bytes become strings using the platform default charset, matching getBytes in
  			// Serialize.
  			Table.put(new String(sbKey.toByteArray()), new String(sbVal.toByteArray()));
  		}
  		return true;
  	}
	  public boolean Deserialize(Hashtable<String, String> Table ) {
		
		boolean result = false;
		try {
			result = Deserialize (m_Data, Table);
		} catch (Exception e) {
			e.printStackTrace();
			Table.clear();
			SetErrorData(ReplicationErrorCodes.RPLR_ENCODE_ERROR, "Error decodificando la lista.");
		}
		return result;
	  }
}
