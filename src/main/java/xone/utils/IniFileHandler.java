/*
 * Holds key=value settings in a table keyed by lowercased names. The path and File loaders open a
 * stream for the stream loader, which splits the bytes into lines and hands each line to
 * ParseLine, which stores the pair through setValue. getValue, existValue and setValue all
 * lowercase the key, so lookups ignore case. Save writes one line per entry and closes the stream
 * it is given.
 */
package xone.utils;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

// Represents an .INI file
public class IniFileHandler 
{
	// Properties
	private Hashtable<String, String> m_fields;
	
	// c'tors
	public IniFileHandler() {
		m_fields = new Hashtable <String, String> ();
	}
	
	// Members

	// Loads the Ini file and stores all keys/values
	public boolean LoadFile(String sPath) throws IOException {
		return LoadFile( new File(sPath) );
	}
	/**
	 * Never throws: a missing, non-regular or unreadable file gives false, as does any read or
	 * parse error, and the stream is closed in the finally block.
	 */
	public boolean LoadFile(File theFile) {
		boolean bRet = false;
		
		if (
				(theFile.exists()) &&
				(theFile.isFile()) &&
				(theFile.canRead())
			) {
			
			try {
				
				FileInputStream fis;
				
				fis = new FileInputStream(theFile);
				
				try {
					
					bRet = LoadFile(fis);
				
				} catch (Exception e) {
					e.printStackTrace();
					bRet = false;
				
				} finally {
					Utils.closeSafely(fis);
				}
						
				
			} catch (Exception e) {
				e.printStackTrace();
				bRet = false;
			}
		}
		
		return bRet;
	}
	
	
	public boolean LoadFile(InputStream input) throws IOException 
	{
		// Loading replaces earlier contents rather than merging them; after a parse error the
		// table keeps the lines stored before the failure.
		m_fields.clear();

		String strLine = "";
		int b;
		
		do {
			// Each byte becomes one char, so the text is read byte for byte as Latin-1, and
			// multi-byte UTF-8 characters arrive split.
			b = input.read();
			
			// End of stream: parse the last pending line
			if (b == -1) {
				if (
						(!TextUtils.isEmpty(strLine)) &&
						(!ParseLine(strLine))
					) {
					
					throw new IOException("Error parsing file.");
				}
				
				return true;
			}
			
			// Any byte that is \r, \n or not above 13 ends the line
			if (
					(b != 13) && 
					(b != 10) && 
					(b > 13)
				) 
			{
				strLine = strLine + ((char) b);				
				continue;
			}
			
			// A CRLF pair yields an empty line between its two bytes, which ParseLine accepts and
			// skips; "a=1\r\nb=2" gives "a=1", then "", then "b=2" at end of stream.
			if (ParseLine(strLine)){ 
				
				strLine = "";

			} else 
			{
				throw new IOException("Error parsing file.");
			}
		
		} while (true);
		
	}
	
	private boolean ParseLine(String Line) 
	{
		boolean bRet = true;
		Line = Line.trim();
		
		// Ignore empty lines
		if (!StringUtils.IsEmptyString(Line)) 
		{
			// Lines reaching here are trimmed and hold no bytes up to 13, so a non-empty line
			// without '=' makes ParseLine return false and LoadFile throw.
			boolean bKeyValue	= ( Line.indexOf('=') >= 0 );

			if (!bKeyValue) 
			{
				// Lines without '=' are only accepted if they start with a line break
				bRet = (Line.charAt(0) == '\n');
			
			} else 
			{
				// Split the line into key and value
				String strKeyName = Line.substring(0, Line.indexOf('='));
				// Only the first '=' splits the line, so "url=a=b" gives key "url" and value
				// "a=b".
				String strKeyValue = Line.substring(Line.indexOf('=') + 1, Line.length());

				strKeyName = strKeyName.trim();
				strKeyValue = strKeyValue.trim();
				
				setValue(strKeyName, strKeyValue);
			}
		}
		
		return bRet;
	}
	
	public boolean existValue(String KeyName) {
		return m_fields.containsKey( KeyName.toLowerCase() );
	}
	
	public String getValue(String KeyName) {
		return (
					!m_fields.containsKey( KeyName.toLowerCase() ) 
				) 
				? 
					null
				: 
					(new String( m_fields.get(KeyName.toLowerCase()) ));
	}
	
	public void setValue(String KeyName, String KeyValue) {
		// An empty value deletes the key instead of storing it, so a loaded line "k=" leaves k
		// absent.
		if (StringUtils.IsEmptyString(KeyValue)) {
			m_fields.remove(KeyName.toLowerCase());
		} else {
			m_fields.put(KeyName.toLowerCase(), KeyValue);
		}
	}
	
	public void Clear() {
		if (m_fields != null) m_fields.clear();
	}
	
	public boolean Save(File fDestination) throws IOException {
		boolean bRet						= false;
		FileOutputStream fos				= new FileOutputStream(fDestination);
		
		try {
			bRet = Save(fos);
		} finally {
			Utils.closeSafely(fos);
		}
		
		return bRet;
	}
	
	/**
	 * Writes key=value plus CRLF per entry, one byte per character, in table order rather than
	 * load order, then closes os, so the caller cannot write to it afterwards.
	 */
	public boolean Save(OutputStream os) throws IOException {
		Enumeration<String> en		= m_fields.keys();
		String strKey;
		String strValue;
		
		while(en.hasMoreElements()) {
			strKey								= en.nextElement();
			strValue							= m_fields.get(strKey);
			
			String str							= strKey + "=" + strValue + "\r\n";
			byte[] buf							= new byte[str.length()];
			StringUtils.CopyAsBytes(str, buf, 0);
			os.write(buf);			
		}	
		
		// Cerrar el Stream
		os.close();
		
		return true;
	}
	
	// Getters
	public Hashtable<String, String> getFields() {
		// Returns the live table; entries put through it skip the key lowercasing that the other
		// methods rely on.
		return m_fields;
	}

	
}
