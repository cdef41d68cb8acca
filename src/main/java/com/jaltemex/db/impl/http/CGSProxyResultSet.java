/*
 * Exposes an XML reply from an HTTP proxy as a forward-only, row-by-row result set, held entirely
 * in memory. setData parses the reply, and loadRows turns each R element into an Object array
 * keyed by its 0-based row index. Column names come from the first row only. next and moveTo move
 * a cursor over those keys, and the getValue overloads read from the row under the cursor using
 * 1-based column numbers. A field of type Z becomes a nested child result set, which is closed
 * along with its parent.
 */
package com.jaltemex.db.impl.http;

import android.text.TextUtils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import xone.utils.ByteArrayBuffer;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class CGSProxyResultSet implements ResultSet {
	
	/**
	 * Holds -1000 until next or moveTo runs out of rows, then holds the cursor position; EOF
	 * compares against it, so it is false until an attempt to go past the end.
	 */
	int _lastPos = -1000;
	Vector _column_names = new Vector();
	String _current_sql = "";
	
	int _currentOffset = -1;
	int _currentPosition = -1;
	int _cacheSize = 50;
	/**
	 * Row arrays keyed by 0-based row index, filled by loadRows or addSingleValue; next and moveTo
	 * only land on keys present here.
	 */
	Hashtable<Integer, Object[]> _rows = new Hashtable<Integer, Object[]>();
	CGSProxyResultSet  _parent;
	Vector<ResultSet> _children;
	
	
	/**
	 * Used for nested Z-type fields; the parent also keeps the child in its own _children list so
	 * that close reaches it.
	 */
	public CGSProxyResultSet(CGSProxyResultSet Parent) {
		_parent = Parent;
		_children = new Vector<ResultSet>();
	}
	
	public CGSProxyResultSet(CGSProxyStatement stm) {
		_children = new Vector<ResultSet>();
	}
	
	public boolean EOF() throws SQLException {
		return _lastPos == _currentPosition;
	}
	
	/**
	 * Closes every nested child first, then empties rows and column names; any exception during
	 * this is suppressed.
	 */
	public void close() throws SQLException {
		try{
			for (int i = 0; i < _children.size(); i++) {
				ResultSet rs = _children.elementAt(i);
				rs.close();
			}
			
			_rows.clear();
			_column_names.removeAllElements();
			
		}catch(Exception e){
		}
	}
	
	public byte[] getBytes(String fld) throws SQLException {
		return null;
	}
	
	public int getColumnCount() {
		int i = 0;
		try{
			i = _column_names.size();
		}catch(Exception e){
		}
		return i;
	}

	public String getColumnName(int ordinal) {
		String s = "";
		try{
			s = (String) _column_names.elementAt(ordinal);
		}catch(Exception e){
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
		try{
			return Integer.parseInt(getString(fld));
		}catch(Exception e ){
			throw SQLException.createException(e, e.getMessage());
		}
	}
	
	/**
	 * Columns are 1-based, so 0 or a negative number yields an empty string rather than a lookup;
	 * a null value becomes the text "null".
	 */
	public String getString(int fld) throws SQLException {
		try{
			return fld > 0 ? String.valueOf(getValue(fld)) : "";
		}catch(Exception e ){
			throw SQLException.createException(e, e.getMessage());
		}
	}
	
	public String getString(String fld) throws SQLException {
		try{
			return String.valueOf(getValue(fld));
		}catch(Exception e ){
			throw SQLException.createException(e, e.getMessage());
		}
	}
	
	public Object getValue(String fld) throws SQLException {
		try{
			// An unknown name gives indexOf -1, so pos+1 is 0 and getValue(0) returns null instead
			// of throwing.
			int pos = _column_names.indexOf(fld);
			return getValue(pos +1);
		}catch(Exception e ){
			throw SQLException.createException(e, e.getMessage());
		}
	}
	
	/**
	 * Returns null when the column number is below 1 or no row is stored at the cursor; a column
	 * past the row's end is rethrown wrapped in SQLException.
	 */
	public Object getValue(int fld) throws SQLException {
		if(fld > 0){
			try{
				int i = fld -1;
				if (_rows.containsKey(_currentPosition)) {
					try {
						Object[] values = _rows.get(_currentPosition);
						return values[i];
					} catch(ArrayIndexOutOfBoundsException ex){
						ex.printStackTrace();
						throw ex;
					}
				}
			}catch(Exception e ){
				throw SQLException.createException(e, e.getMessage());
			}
		}
		return null;
	}
	
	public boolean next() throws SQLException {
		try{
			// The cursor starts at -1, so the first call moves to row 0; rows are expected to be
			// numbered without gaps.
			if (_rows.containsKey(_currentPosition+1)) {
				_currentPosition++;
				return true;
			} else {
				// No hay mas datos que leer...
				_lastPos = _currentPosition;
				return false;
			}
		}catch(Exception e ){
			throw SQLException.createException(e, e.getMessage());
		}
	}
	
	public void setData(ByteArrayBuffer db) throws Exception {
		if (db != null) {
			try {
				// Obtiene el string completo
				String strOriginal = new String(db.buffer()).trim();
				try {
					String strXML = strOriginal;
					if (!strXML.startsWith("<?xml ")) {
						strXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + strXML;
					}
					ByteArrayInputStream bais = new ByteArrayInputStream(strXML.getBytes("UTF-8"));
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					try {
						// Turns off external entity resolution; parsers that reject the feature
						// are left with their defaults.
						factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException ignored) {
						// El parser no admite estas opciones
					}
					DocumentBuilder docBuilder = factory.newDocumentBuilder();
				    DocumentBuilderFactory.newInstance();
				    docBuilder.isValidating();
					Document xmlDoc = docBuilder.parse(bais);
					bais.close();
					
					// Normalizando. De documentación: Puts all Text nodes
					// in the full depth of the sub-tree underneath this Node,
					// including attribute nodes, into a "normal" form where only
					// markup (e.g., tags, comments, processing instructions, CDATA sections,
					// and entity references) separates Text nodes, i.e., there are
					// neither adjacent Text nodes nor empty Text nodes.
					// This can be used to ensure that the DOM view of a document is the
					// same as if it were saved and re-loaded, and is useful when operations
					// (such as
					// XPointer
					// lookups)
					// that depend on a particular document
					// tree structure are to be used.
					xmlDoc.getDocumentElement().normalize();
					
					
					Node firstNode = null;
		            // Takes the first element among the document's children, skipping comments and
		            // processing instructions.
		            NodeList FirstLevelChildren = xmlDoc.getChildNodes();
		            for(int i = 0; i < FirstLevelChildren.getLength(); i++) {
		            	if (FirstLevelChildren.item(i).getNodeType() == Node.ELEMENT_NODE) {
		            		firstNode = FirstLevelChildren.item(i);
		            		break;
		            	}
		            }
		            if (firstNode==null) {
		            	throw new java.sql.SQLException("No data return.");
		            }
					// Verifica si hay un error
					
					if (firstNode.getNodeName().toLowerCase().equals("error")) {
						// The error text is read from the first child of the document's first
						// child, which is the error element when nothing precedes it.
						if (xmlDoc.getFirstChild().getFirstChild() != null) {
							throw new java.sql.SQLException(xmlDoc.getFirstChild().getFirstChild().getNodeValue());
						} else {
							throw new java.sql.SQLException("Error desconocido.");
						}
					} else {
						// Las filas cuelgan del documento o del nodo principal
						NodeList Rows;
						
						// A root named R is itself a single row, so the document's own children
						// are passed; otherwise the rows are the root's children.
						if ("R".compareToIgnoreCase(firstNode.getNodeName())==0) {
							Rows = FirstLevelChildren;
						} else {
							Rows = firstNode.getChildNodes();
						}
						loadRows(Rows);
					}
				} catch (SAXException e) {
					System.out.print(e);
					// Input that is not well-formed XML becomes one row, index 0, with ID 1 and
					// VALUE holding the raw text.
					addSingleValue(strOriginal);
				} catch (IOException e) {
					System.out.print(e);
				}
			} catch (Exception e) {
				throw e;
			}
		}
	}

	private void addSingleValue(String sValue) {
		if (!_column_names.contains("ID")) {
			_column_names.addElement("ID");
		}
		if (!_column_names.contains("VALUE")) {
			_column_names.addElement("VALUE");
		}
		_rows.put(0, new Object[] { 1, sValue });
	}
	
	/**
	 * Each F child of an R element adds one value, converted by its T attribute. A missing T gives
	 * null, and an empty T gives the raw V text. Z loads the F's children as a nested result set.
	 * A missing V gives null. NC gives a boolean. A bare N gives an int, and N followed by more
	 * letters gives a double. Any other type is kept as text. Any other top-level element ends
	 * loading with an exception.
	 */
	public void loadRows(NodeList Rows) throws Exception {
		boolean bFirstRow = true;
		boolean addIDField = false;
		int rowcounter = 0;
		if(Rows == null){
			throw new java.sql.SQLException("No se devolvieron resultados.");			
		}
		for (int i = 0; i < Rows.getLength(); i++) {
			// Uno por registro. Si no tiene devolvio registros...
			Node singleRow = Rows.item(i);
			if (singleRow.getNodeType() == Node.ELEMENT_NODE) {
				// Obtiene cada uno de los campos
				// <R><F N="" T="" V="" /></R>
				if ("R".equals(singleRow.getNodeName())) {
					NodeList columns = singleRow.getChildNodes();
					Vector rowcontent = new Vector();
					for (int j = 0; j < columns.getLength(); j++) {
						Object vValue = null;
						if (columns.item(j).getNodeType() == Node.ELEMENT_NODE) {
							if ("F".equals(columns.item(j).getNodeName())) {
								try {
									// Contiene un valor de campo
									Node fldname = columns.item(j).getAttributes().getNamedItem("N");
									Node value = columns.item(j).getAttributes().getNamedItem("V");
									String sName = fldname != null ? fldname.getNodeValue() : "";
									String sValue = value != null ? value.getNodeValue() : null;
										Node type = columns.item(j).getAttributes().getNamedItem("T");
										if (type != null) {
											String sType = type.getNodeValue();
											if(TextUtils.isEmpty(sType)) {
												vValue = sValue;
											}else if ("Z".equals(sType)) {
												// Resultado anidado
												NodeList inrows = columns.item(j).getChildNodes();
												CGSProxyResultSet child = new CGSProxyResultSet(this);
												_children.add(child);
												child.loadRows(inrows);
												rowcontent.addElement(child);
												// Names are collected only while reading the first
												// row, so later rows must list fields in the same
												// order.
												if (bFirstRow) {
													_column_names.addElement(sName);
												}
												continue;
											} else if (sValue == null) {
												vValue = null;
											} else if ("NC".equals(sType)) {
												vValue = StringUtils.ParseBoolValue(sValue, false);
											} else if (sType.startsWith("N")) {
												if(sType.length() > 1){
													vValue = NumberUtils.SafeToDouble(sValue);
												}else{
													vValue = NumberUtils.SafeToInt(sValue);
												}
											} else {
												vValue = sValue;
											}
										}
										
										rowcontent.addElement(vValue);
										if (bFirstRow) {
											_column_names.addElement(sName);
										}
								} catch (Exception e) {
								}
							}
						}
					}
					// If the first row has no ID column, one is appended and every row gets its
					// 0-based counter. For example, <R><F N="NAME" T="" V="a"/></R> gives columns
					// NAME, ID and a row of "a", 0.
					if (bFirstRow && !_column_names.contains("ID")) {
						_column_names.addElement("ID");
						addIDField = true;
					}
					bFirstRow = false;
					if (addIDField) {
						rowcontent.addElement(rowcounter);
					}
					Object[] values = new Object[rowcontent.size()];
					rowcontent.copyInto(values);
					_rows.put(rowcounter++, values);
				} else {
					// Ver si hay un error...
					if ("nak".compareToIgnoreCase(singleRow.getNodeName()) != 0) {
						throw new SQLException("Error de conexi\u00ef\u00bf\u00bdn", "");
					} else {
						NodeList errors = singleRow.getChildNodes();
						// error
						int nDescIndex = 1;
						for (int j = 0; j < errors.getLength(); j++) {
							if (errors.item(j).getNodeName().compareToIgnoreCase("dsc") == 0) {
								nDescIndex = j;
								break;
							}

						}
						String sDesc = "Data Error.";
						if (nDescIndex < errors.getLength() && errors.item(nDescIndex).getFirstChild() != null) {
							sDesc = StringUtils.SafeToString(errors.item(nDescIndex).getFirstChild().getNodeValue());
						}
						throw new java.sql.SQLException(sDesc);
					}

				}

			}
		}
	}


	/**
	 * A type of 0 returns the raw value; any other type returns the value's text, except that null
	 * and nested result sets are returned unchanged.
	 */
	public Object getValue(String fld, int nType) throws SQLException {
		Object v = null;
		switch(nType){
			case 0:
				v = getValue(fld);
				break;
			default:
				v = getValue(fld);
				if(v instanceof ResultSet || v == null){
					return v; 
				}
				v = String.valueOf(v);
				break;
		}
		return v;
	}

	public Object getValue(int fld, int nType) throws SQLException {
		Object v = null;
		switch(nType){
			case 0:
				v = getValue(fld);
				break;
			default:
				v = getValue(fld);
				if(v instanceof ResultSet || v == null){
					return v; 
				}
				v = String.valueOf(v);
				break;
		}
		return v;
	}

	public boolean moveTo(int position) throws SQLException {
		try{
			if (_rows.containsKey(position)) {
				_currentPosition = position;
				// Resets the end marker so EOF is false again after a successful jump; a failed
				// jump sets EOF as next does.
				_lastPos = -1000;
				return true;
			} else {
				_lastPos = _currentPosition;
				return false;
			}
		}catch(Exception e ){
			throw SQLException.createException(e, e.getMessage());
		}
	}
	

}
