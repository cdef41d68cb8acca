/*
 * Handles NFC tag intents by either writing to a tag or reading from it, using settings that the
 * runtime class stored in shared preferences, and then finishes. On a tech-discovered or
 * tag-discovered intent it keeps the tag ID. A pending-write flag then chooses between two paths.
 * One writes stored data to MIFARE Classic blocks. The other reads by the stored tag type: NDEF
 * text, MIFARE Classic blocks or MIFARE Ultralight pages. Block specifications come from one
 * ';'-separated setting, and each entry is parsed for its sector or page, its block list and its
 * output format. Each outcome goes to the app's current handler as a message that names a callback
 * node and carries the hex tag ID.
 */
package com.pelvera.android.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneNFCDriverActivity extends Activity {

    /**
     * ID of the most recent tag, read by sendMessage, so it must be set before any read or write
     * reports; it stays null until a tag arrives.
     */
    private byte[] tagID = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainnfc);
        
        // The launching intent is handled at once, and an NFC intent ends with finish(), so the
        // activity is only shown while a tag is processed.
        resolveIntent(getIntent());
    }
    
    /**
     * A null intent finishes at once. Any other action than the two discovered ones is only logged
     * and leaves the activity open. For those two, a missing tag extra still finishes, without
     * sending a message.
     */
    void resolveIntent(Intent intent) {
		if (intent == null) {
			finish();
			return;
		}
		
        String action = intent.getAction();

        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
            || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (tag != null) {
            	tagID = tag.getId();
            	// CHECK is "1" only after a write was requested, and it goes back to "0" only when
            	// the write succeeds, so a failed write is tried again on the next tag.
            	boolean isCheck = "1".equals(XoneNFCRuntime.getValue(this, XoneNFCRuntime.CHECK));
            	if (isCheck) {
            		// check
            		if (writeDataFromPersist(tag)) {
            			XoneNFCRuntime.setValue(this, XoneNFCRuntime.CHECK, "0");
            		}
            	} else {
            		// read
            		String strType = XoneNFCRuntime.getValue(this, XoneNFCRuntime.NFCTYPE);
    				// getValue returns "" when no type is stored, so strType is never null, and an
    				// empty type falls through to the MIFARE Classic branch.
    				if (strType.equals(Ndef.class.getName())) {
    					ReadNDefRecords(tag); 
    				} else if (strType.equals(MifareClassic.class.getName())) {
    					this.readDataFromTag(tag);
    				} else if (strType.equals(MifareUltralight.class.getName())) {
    					this.readUltralightDataFromTag(tag);
    				} else {
    					//mifare classic default
    					this.readDataFromTag(tag); 
    				}
            	}
            }
            
        	// Finishing follows both success and error, because results travel by handler message
        	// and not through the activity.
        	finish();
            return;
            
        }

        Log.e(XoneNFCRuntime.TAG, "Unknown intent " + intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent keeps getIntent() in step with the latest tag.
        setIntent(intent);
        resolveIntent(intent);
    }
    
    
    /**
     * The sector is the number before '(', so "4(0,1,2)|hex" gives 4. A '(' at index 0 is not
     * taken as a separator, so the whole string goes to SafeToInt. Empty input gives -1.
     */
    private int getSector(String strSector)
    {

    	if (TextUtils.isEmpty(strSector))
    		return -1;
    	
    	int n = strSector.indexOf('(');
    	if (n > 0) {
    		return NumberUtils.SafeToInt(strSector.substring(0, n));
    	} else {
    		return NumberUtils.SafeToInt(strSector);
    	}
    	
    }

    /**
     * Block offsets are the comma list inside the parentheses. In "4(0,1,2)|hex", '(' is at 1 and
     * ')' at 7, giving "0,1,2" and {0,1,2}. Without a ')', the list runs to the end of the string.
     * No '(' after the first character, or empty parentheses, gives an empty array.
     */
    private int [] getBlocks(String strSector)
    {
    	if (TextUtils.isEmpty(strSector))
    		return new int[0];

    	int n = strSector.indexOf('(');
    	if (n > 0) {
    		int n1 = strSector.indexOf(')', n);
    		if (n1 < n)
    			n1 = strSector.length();
    		
    		String strData = strSector.substring(n + 1, n1);
    		if (TextUtils.isEmpty(strData))
    			return new int[0];
    		
    		String[] strBlocks = strData.split(",");
    		int [] ret = new int[strBlocks.length];
    		for (int i = 0; i < strBlocks.length; i++)
    			ret[i] = NumberUtils.SafeToInt(strBlocks[i]);
    		
    		return ret;
    	} else {
    		return new int[] {};
    	}
    }

    /**
     * The format is the text after the first '|' up to a second '|' or the end, matched without
     * regard to case. "4(0,1,2)|HEX" gives HEX_FORMAT and "byte" gives BYTEARRAY_FORMAT. Any other
     * text, a missing '|' or a '|' at index 0 keeps STRING_FORMAT.
     */
    private int getFormat(String strSector)
    {
    	int nOut = XoneNFCRuntime.STRING_FORMAT;
    	if (TextUtils.isEmpty(strSector))
    		return nOut;

    	int n = strSector.indexOf('|');
    	if (n > 0) {
    		int n1 = strSector.indexOf('|', n + 1);
    		if (n1 < n)
    			n1 = strSector.length();
    		
    		String strFormat = strSector.substring(n + 1, n1);
    		if (TextUtils.isEmpty(strFormat))
    			return nOut;
    		
    		strFormat = strFormat.toLowerCase();
    		if (strFormat.equals("hex"))
    			nOut = XoneNFCRuntime.HEX_FORMAT;
    		else if (strFormat.equals("byte"))
    			nOut = XoneNFCRuntime.BYTEARRAY_FORMAT;
    	}
    	
    	return nOut;
    }

    /**
     * Ultralight entries take the form page|format, so "3|hex" gives page 3; empty input gives -1.
     */
    private int getPage(String strPage)
    {

    	if (TextUtils.isEmpty(strPage))
    		return -1;
    	
    	int n = strPage.indexOf('|');
    	if (n > 0) {
    		return NumberUtils.SafeToInt(strPage.substring(0, n));
    	} else {
    		return NumberUtils.SafeToInt(strPage);
    	}
    	
    }

    
	/**
	 * Each ';'-separated entry yields one string at the same position in the reported list. An
	 * empty blocks setting sends nothing. A tag without MIFARE Classic support makes get return
	 * null, so connect throws; this exception, like any other, stops the loop and reports its
	 * message with no data. The connection is closed in the finally block.
	 */
	void readDataFromTag(Tag tag) {
		Utils.DebugLog("XoneNFC", "Tag type MifareClassic");
		MifareClassic mfc = null;
		try {
    		mfc = MifareClassic.get(tag);
			mfc.connect();
    		
			String strBlocks = XoneNFCRuntime.getValue(this, XoneNFCRuntime.BLOCKS_TAG);
			if (!TextUtils.isEmpty(strBlocks)) {
				String[] blockSplit = strBlocks.split(";");
				ArrayList<String> data = new ArrayList<String>();
				
				for (int i = 0; i < blockSplit.length; i++ )
				{
					int nSector = this.getSector(blockSplit[i]);
					int [] nBlock = this.getBlocks(blockSplit[i]);
					int nFormat = this.getFormat(blockSplit[i]);
					// If login to a sector fails, this returns null, and that null still takes its
					// place in the list.
					String strOut = this.ReadDataFromBlock(mfc, nSector, nBlock, nFormat, false);
					data.add(strOut);
				}
	            sendMessage("readerror", "", "data", data);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
            sendMessage("readerror", e.getMessage(), "data", null);
		} finally {
			Utils.closeSafely(mfc);
		}
	}	
	
	/**
	 * Same flow as the Classic reader, except that each entry names one start page and has no
	 * block list.
	 */
	void readUltralightDataFromTag(Tag tag) {
		Utils.DebugLog("XoneNFC", "Tag type MifareUltralight");
		MifareUltralight mfc = null;
		try {
			mfc = MifareUltralight.get(tag);
			mfc.connect();

			String strBlocks = XoneNFCRuntime.getValue(this, XoneNFCRuntime.BLOCKS_TAG);
			if (!TextUtils.isEmpty(strBlocks)) {
				String[] blockSplit = strBlocks.split(";");
				ArrayList<String> data = new ArrayList<String>();

				for (int i = 0; i < blockSplit.length; i++) {
					int nSector = this.getPage(blockSplit[i]);
					int nFormat = this.getFormat(blockSplit[i]);
					String strOut = this.ReadDataFromUltralight(mfc, nSector,
							nFormat);
					data.add(strOut);
				}
				sendMessage("readerror", "", "data", data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendMessage("readerror", e.getMessage(), "data", null);
		} finally {
			Utils.closeSafely(mfc);
		}
	}

	/**
	 * readPages returns four pages (16 bytes) from the given page, so page 3 covers pages 3 to 6.
	 * Hex format returns a hex string. Any other format, byte included, decodes the bytes with the
	 * default charset and trims them.
	 */
	String ReadDataFromUltralight(MifareUltralight mfc, int page, int typeReturn) throws Exception
    {
    	String strOut = null;
    	try {  		
			ByteArrayOutputStream outData = new ByteArrayOutputStream();
    		if (!mfc.isConnected())
    			throw new Exception("NFC disconnected");
    		byte [] data = mfc.readPages(page);
    		outData.write(data);
    		
    		if (typeReturn == XoneNFCRuntime.HEX_FORMAT)
    			strOut = getHexTagID(outData.toByteArray());
    		else
    			strOut = outData.toString().trim();
    		
			outData.close();
    		
    	} catch (IOException e) {
    		throw e;
    	}
    	
		return strOut;    	
    	
    }
    
    /**
     * Logs into the sector with key A set to the default key, then reads each listed offset
     * relative to the sector's first block. On a 1K card sector 1 starts at block 4, so offsets
     * {0,2} read blocks 4 and 6 and join 32 bytes. A failed login returns null, and an empty
     * offset list reads nothing.
     */
    String ReadDataFromBlock(MifareClassic mfc, int nSector, int[] nBloque, int typeReturn, boolean readKeyB) throws Exception
    {
    	String strOut = null;
    	try {
        	// realizar autentificación
    		boolean auth = mfc.authenticateSectorWithKeyA(nSector, mfc.KEY_DEFAULT);
    		
    		if (auth) {    			
    			int indexBlock = mfc.sectorToBlock(nSector);
        		
    			ByteArrayOutputStream outData = new ByteArrayOutputStream();
    			for (int i = 0; i < nBloque.length; i++) {
	        		if (!mfc.isConnected())
	        			throw new Exception("NFC disconnected");
	    			byte [] data = mfc.readBlock(indexBlock + nBloque[i]);
	    			outData.write(data);
    			}
	    		
	    		if (typeReturn == XoneNFCRuntime.HEX_FORMAT)
	    			strOut = getHexTagID(outData.toByteArray());
	    		else
	    			strOut = outData.toString().trim();
    			
	    		outData.close();
    		}
    	} catch (IOException e) {
    		throw e;
    	}
    	
		return strOut;    	
    }

    /**
     * Writes each entry's stored data to its listed blocks and reports the result; true lets the
     * caller clear the pending-write flag. An empty blocks setting returns true without sending a
     * message. Any failure, including a failed login, reports its message and returns false.
     */
    boolean writeDataFromPersist(Tag tag) {
		MifareClassic mfc = MifareClassic.get(tag);
		
		try {
    		mfc.connect();

			String strBlocks = XoneNFCRuntime.getValue(this, XoneNFCRuntime.BLOCKS_TAG);
			if (TextUtils.isEmpty(strBlocks))
				return true;		

			String[] blockSplit = strBlocks.split(";");
			
			for (int i = 0; i < blockSplit.length; i++ )
			{
				int nSector = this.getSector(blockSplit[i]);
				int [] nBlock = this.getBlocks(blockSplit[i]);

				// The data for entry i is stored under DATA_TAG + "." + i, matching the order of
				// the entries.
				String strData = XoneNFCRuntime.getValue(this, XoneNFCRuntime.DATA_TAG, i);
				if (TextUtils.isEmpty(strData))
					strData = "";
				
				// The bytes, taken in the default charset, are cut to or zero-padded to 16 per
				// listed block, so "AB" with two blocks gives 32 bytes, the last 30 of them zero.
				byte[] dataByte = Arrays.copyOf(strData.getBytes(), nBlock.length * 16);

				boolean auth = false;
				// realizar autentificación
				auth = mfc.authenticateSectorWithKeyA(nSector, mfc.KEY_DEFAULT);
				if (!auth) {
	    			throw new Exception("No tag access permission.");
				}
			
				int indexBlock = mfc.sectorToBlock(nSector);
    			for (int k = 0; k < nBlock.length; k++) {
    				// Block k receives bytes 16k to 16k+15, so with two blocks the second one gets
    				// bytes 16 to 31.
    				byte[] out = Arrays.copyOfRange(dataByte, k * 16, (k + 1) * 16);
	    			if (!mfc.isConnected())
	    				throw new Exception("NFC disconnected");
    			
    				// Offsets are relative to the sector's first block, as in reading.
    				mfc.writeBlock(indexBlock + nBlock[k], out);
    			}
			}
            sendMessage("writeerror", "", null, null);
            return true;
		} catch (Exception e) {
			e.printStackTrace();
            sendMessage("writeerror", e.getMessage(), null, null);
		} finally {
			Utils.closeSafely(mfc);
		}
		
		return false;
	}	

	
    
	/**
	 * Decodes the ID bytes with the default charset and trims them; null input or an I/O failure
	 * gives "".
	 */
	private String getStringTagID(byte[] tagID) {
    	
    	if (tagID == null)
    		return "";
    	
		String strOut = null;
    	ByteArrayOutputStream outData = new ByteArrayOutputStream();
    	try {
	    	outData.write(tagID);
	    	strOut = outData.toString().trim();
			outData.close();
		} catch (IOException e) {
			e.printStackTrace();
			strOut = "";
		}
    	
    	return strOut;
    }
    
    /**
     * Static helper shared by the readers and sendMessage; StringUtils does the conversion.
     */
    static String getHexTagID(byte[] tagID) {
    	return StringUtils.getHexStringFromByteArray(tagID);
    }
    
	
    /**
     * Sends message GENERIC_EXECUTE_NODE. "params" names the bundle keys that are set: the status
     * key holds the error text ("" on success), "id" holds the hex tag ID, and an optional data key
     * holds the list. With no current handler nothing is sent. Errors are caught so the activity
     * still finishes.
     */
    private void sendMessage(String strStatus, String strError, String strDataDescription, ArrayList<String> dataList) {
		
        try
        {
            IXoneAndroidApp aXone = (IXoneAndroidApp) getApplication();
            Handler hnd = aXone.getCurrentHandler();
            if (hnd != null) {
            	// The node name is whatever the last script call stored.
            	String strNodeName = XoneNFCRuntime.getValue(this, XoneNFCRuntime.CALLBACKNODE_TAG);
            	
            	Message msg = hnd.obtainMessage();
                msg.what = Utils.GENERIC_EXECUTE_NODE;
                Bundle b = new Bundle();
                b.putString("nodename", strNodeName);
                if (TextUtils.isEmpty(strDataDescription))
                	b.putStringArray("params", new String[] { strStatus, XoneNFCRuntime.TAG_ID_FIELD });
                else {
                	b.putStringArray("params", new String[] { strStatus, XoneNFCRuntime.TAG_ID_FIELD, strDataDescription });
                	b.putStringArrayList("data", dataList);
                }
                b.putString(strStatus, strError);
                
                // tagID is the value saved in resolveIntent, so the ID belongs to the tag that
                // caused this report.
                String strID = this.getHexTagID(tagID);
                b.putString(XoneNFCRuntime.TAG_ID_FIELD, strID);
                msg.setData(b);
                hnd.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }	
    
    
    /**
     * Reports only when the tag lists Ndef among its technologies; a tag without it produces no
     * message. Empty or missing text throws, and that is reported as readerror with no data.
     */
    private void ReadNDefRecords(Tag tag) {
    	   	
    	try {
    		Utils.DebugLog("XoneNFC", "Tag type NDEF");
    		
			String[] techList = tag.getTechList();
    		String searchedTech = Ndef.class.getName();
    	 
    		for (String tech : techList) {
				if (searchedTech.equals(tech)) {					
	    			// Process the messages array.
			    	String strData = this.NdefReaderTask(tag);
	    			if (TextUtils.isEmpty(strData))
	    				throw new Exception("No Data Found in NDEF Message Format.");
	
	    			ArrayList<String> data = new ArrayList<String>();
   					data.add(strData);
		            sendMessage("readerror", "", "data", data);
		    		return;     
				}
    		}    
    	} catch (Exception e) {
			e.printStackTrace();
            sendMessage("readerror", e.getMessage(), "data", null);
		}
   		
    }
    
    /**
     * Returns the text of the first well-known text record that decodes, or null when the tag has no
     * Ndef or no such record.
     */
    protected String NdefReaderTask(Tag tag) {
    	String strOut = null;
    	
    	// Get an instance of Ndef for the tag.
    	Ndef ndef = Ndef.get(tag);    	

    	if (ndef != null) {
    		// Get the NDEF Message that is already cached.
    		// This was read during the technology discovered, so no need to read again.
	    	NdefMessage ndefMessage = ndef.getCachedNdefMessage();
	     
	    	// Get the array of records.
	    	NdefRecord[] ndefRecords = ndefMessage.getRecords();
	     
	    	// Scan through the records looking for plain text...
	    	for (NdefRecord ndefRecord : ndefRecords) {
	    		// Only well-known text records are decoded. A record whose encoding is unsupported
	    		// is logged, and the scan moves on to the next record.
	    		if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
	    			try {
	    				strOut = readText(ndefRecord);
	    				return strOut;
	    			} catch (UnsupportedEncodingException e) {
	    				Log.e("Xone NFC Reader", "Unsupported Encoding", e);
	    			}
	    		}
	    	}
    	}
     
    	return strOut;
    }    
    
	private String readText(NdefRecord record) throws UnsupportedEncodingException {
		byte[] payload = record.getPayload();

		/*
		 * payload[0] contains the status byte:
		 *
		 * bit7 is the Text Encoding Field.
		 *
		 * if (Bit_7 == 0): The text is encoded in UTF-8 if (Bit_7 == 1):
		 * The text is encoded in UTF16
		 *
		 * Bit_6 is reserved for future use and must be set to zero.
		 *
		 * Bits 5 to 0 are the length of the IANA language code.
		 */
		String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
		
		int languageCodeLength = payload[0] & 0077;

		/*
		 * Get the Text
		 */

		return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
	}    
}
