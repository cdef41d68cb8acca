/*
 * Holds rows parsed from an XML reply as an in-memory cursor. setData replaces all rows and column
 * names from a buffer, and next and moveTo move _currentPosition over integer row keys starting at
 * 0. The getters read the current row by 1-based column ordinal or by column name. Column names
 * come from the first row only, and an ID column holding the row index is appended when the data
 * has none.
 */
package com.jaltemex.db.impl.gps;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import xone.utils.ByteArrayBuffer;

public class CGSGPSResultSet implements ResultSet {
	/**
	 * Sentinel meaning no end has been reached. next or a failed moveTo sets it to the current
	 * position so EOF turns true, and a successful moveTo restores it.
	 */
	int _lastPos=-1000;
	Vector<String> _column_names = new Vector<String>();
	String _current_sql = "";
	int _currentOffset = -1;
	/**
	 * Starts at -1 so the first next() moves to row 0.
	 */
	int _currentPosition = -1;
	int _cacheSize=50;
	Hashtable<Integer,Object[]> _rows = new Hashtable<Integer,Object[]>();
	
	public CGSGPSResultSet(CGSGPSStatement stm){
		
	}

	public boolean EOF() throws SQLException {
		return _lastPos == _currentPosition;
	}

	public void close() throws SQLException {
		try{
			_rows.clear();
			_column_names.removeAllElements();
		}catch(Exception ex){}
	}

	public byte[] getBytes(String fld) throws SQLException {
		return null;
	}

	public int getColumnCount() {
		int i=0;
		try{
			i= _column_names.size();
		}catch(Exception ex){
			
		}
		return i;
	}

	public String getColumnName(int ordinal) {
        String s="";
		try{
			s= _column_names.elementAt(ordinal);
		}catch(Exception ex){
			
		}
        return s;
	}

	public int[] getColumnTypes() {
		return null;
	}

	public Date getDate(String fld) throws SQLException {
		return null;
	}

	public int getInt(String fld) throws SQLException {
		try {
			return Integer.parseInt(getString(fld));
		} catch (Exception e) {
			throw SQLException.createException(e,e.getMessage());
		}
	}

	public String getString(int fld) throws SQLException {
		try {
			// Ordinals start at 1; zero or a negative value gives an empty string instead of a
			// lookup.
			return fld>0?String.valueOf(getValue(fld)):"";
		} catch (Exception e) {
			throw SQLException.createException(e,e.getMessage());
		}
	}

	public String getString(String fld) throws SQLException {
		try {
			
			return String.valueOf(getValue(fld));
		} catch (Exception e) {
			throw SQLException.createException(e,e.getMessage());
		}
	}

	public Object getValue(String fld) throws SQLException {
		try {
			// An unknown name gives -1 here, so ordinal 0 is asked for and null comes back.
			int pos=_column_names.indexOf(fld);
			return getValue(pos+1);
		} catch (Exception e) {
			throw SQLException.createException(e,e.getMessage());
		}
	}

	
	public Object getValue(int fld) throws SQLException {
		if(fld>0){
			// Converts to the 0-based array index. An index past the row's length throws and is
			// rethrown as SQLException.
			int i = fld-1;
			try {
				if (_rows.containsKey(_currentPosition))
				{
					Object[] sRef = _rows.get(_currentPosition);
					
					return sRef[i];
				}
			} catch (Exception e) {
				throw SQLException.createException(e,e.getMessage());
			}
		}
		return null;
	}

	
	
	public boolean next() throws SQLException {
		try {
			// Rows are keyed 0, 1, 2 and so on, so a missing next key means the end.
			if (_rows.containsKey(_currentPosition+1))
			{
				_currentPosition++;
				return true;
			}else
			{
				_lastPos = _currentPosition;
				return false;
			}
		} catch (Exception e) {
			throw SQLException.createException(e,e.getMessage());
		}
	}

	public void setData(ByteArrayBuffer db)
	{
		int rowcounter = 0;
		
		try{
			
			if (_rows != null){
				_rows.clear();
			}
			
			if (_column_names!=null){
				_column_names.clear();
			}
			
			if(db!=null)
			{
				// The reply carries no XML declaration, so one naming ISO-8859-1 is prepended, and
				// the same charset is used to decode and re-encode the bytes.
				String strXML = new String("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>") + new String(db.toByteArray(),"ISO-8859-1");
				
				try {
			       strXML = strXML.trim();
			
			       ByteArrayInputStream bais = new ByteArrayInputStream(strXML.getBytes("ISO-8859-1"));
			       DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			       // Refuse DOCTYPE declarations where the parser supports it
			       try {
			    	   factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			       } catch (Exception ex) {}
			       DocumentBuilder docBuilder = factory.newDocumentBuilder(); 
			
			       DocumentBuilderFactory.newInstance(); 
			       docBuilder.isValidating();
			       
			       Document xmlDoc = docBuilder.parse(bais);
			       bais.close();

			       xmlDoc.getDocumentElement().normalize();
			       boolean addIDField=false;
			       // The document's first child is taken as the root. Each of its child nodes is
			       // one row, and each F child of a row is one field, with N giving its name and V
			       // its value.
			       NodeList rows = xmlDoc.getFirstChild().getChildNodes();
			       for (int i=0;i<rows.getLength();i++){
			    	   Node singleRow = rows.item(i);
			    	   NodeList columns = singleRow.getChildNodes();
			    	   Vector<String> rowcontent= new Vector<String>();
			    	   for (int j=0; j<columns.getLength();j++){
			    		   if("F".equals(columns.item(j).getNodeName()))
			    		   {
			    			   try{
				    			   // An F element without V adds a null value, so later values keep
				    			   // their columns.
				    			   Node fldname = columns.item(j).getAttributes().getNamedItem("N");
				    			   Node value = columns.item(j).getAttributes().getNamedItem("V");
				    			   rowcontent.addElement(value != null ? value.getNodeValue() : null);
				    			   if (i==0){
				    				   _column_names.addElement(fldname != null ? fldname.getNodeValue() : "");
				    			   }
				    		   }catch(Exception ex){}
			    		   }
			    	   }
			    	   
			    	   // Worked example: a first row with fields A and B gives the columns A, B,
			    	   // ID, and its values end with "0". The second row's values end with "1".
			    	   if(i==0){
			    		   if(!_column_names.contains("ID")){
			    			   _column_names.addElement("ID");
			    			   addIDField=true;
			    		   }
			    	   }
			    	   // Once the first row sets this flag, an ID value is appended to every row,
			    	   // keeping the values aligned with the added column.
			    	   if(addIDField){
			    		   rowcontent.addElement(String.valueOf(rowcounter));
			    	   }
			    	   
			    	   Object[] values = new Object[rowcontent.size()];
			    	   rowcontent.copyInto(values);
			    	   _rows.put(rowcounter++, values);
			       }
			       
			       
			     }catch (SAXException e2) {
			    	 System.out.print(e2);
			     }
			     catch (IOException e3) {
			    	 System.out.print(e3);
			     }
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public Object getValue(String fld, int nType) throws SQLException {
		// Type 0 returns the raw stored value; any other type returns its string form.
		switch(nType){
			case 0:
				return getValue(fld);
		}
		return getString(fld);
	}

	public Object getValue(int fld, int nType) throws SQLException {
		switch(nType){
			case 0:
				return getValue(fld);
		}
		return getString(fld);
	}

	public boolean moveTo(int position) throws SQLException {
		try {
			if (_rows.containsKey(position))
			{
				_currentPosition = position;
				_lastPos = -1000;
				return true;
			}else
			{
				_lastPos = _currentPosition;
				return false;
			}
		} catch (Exception e) {
			throw SQLException.createException(e,e.getMessage());
		}
	}
	

}
