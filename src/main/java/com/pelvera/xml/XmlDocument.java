/*
 * Parses an XML stream with SAX into a tree of XmlNode objects, reachable afterwards through
 * getRootNode. Deserialize stores the context, base path and translation flag in fields before
 * parsing, because the inner handler reads them when an element carries an ext-file attribute.
 * That file is opened through LoadFile and parsed by a fresh XmlDocument with the same settings,
 * and its root is grafted into the tree in place of the element. While parsing, the handler keeps
 * the current node in _lastNode, descending on each start tag and climbing to the parent on each
 * end tag, and it gathers character data into that node's text.
 */
package com.pelvera.xml;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.pelvera.android.utils.Utils;

import xone.localization.utils.XoneFileManager;

public class XmlDocument {
	private static final long serialVersionUID = -6913073156016738988L;
	private XmlNode m_root;
	private Integer m_nVersion = 1;
	private String _rootPath;
	private Context _context;
	private boolean _useTranslation;
    /**
     * SAX callback handler that reads _context, _rootPath and _useTranslation from the enclosing
     * document, so it only works once Deserialize has set them.
     */
    private class XoneXmlHandler extends DefaultHandler {
		
		private XmlNode _root;
		/**
		 * Replaced at every start tag and set to null at every end tag, so an element that has
		 * child elements ends with null text: its buffer is dropped when the first child opens.
		 */
		private StringBuilder _text;
		/**
		 * Node whose start tag was seen most recently and whose end tag is still pending; it is
		 * null before the root opens and after the root closes.
		 */
		private XmlNode _lastNode = null;
		
		@Override
		public void setDocumentLocator(Locator locator) {
		}
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
		/**
		 * Parses the whole included file before the current tree is touched, and turns any failure
		 * into a SAXException that carries only the message, closing the stream first. The
		 * included root hangs under the current node with the referencing element's local name,
		 * and it is indexed only when its own name attribute is non-empty.
		 */
		private XmlNode getIncludeNode(String sLocalName, String sFile) throws SAXException 
		{
			boolean bIndex;
			XmlDocument doc;
			InputStream input = null;
			
			try 
			{
				doc = new XmlDocument();
				input = LoadFile(sFile);
	        	doc.Deserialize(_context, _rootPath, input, _useTranslation);
	        	input.close();
			} catch (Exception e) {
				e.printStackTrace();
				Utils.closeSafely(input);
				throw new SAXException(e.getMessage());
			}
						
			final XmlNode incNode = doc.getRootNode();
			
            bIndex = false;
			if (_lastNode != null) 
			{
				incNode.setParentNode(_lastNode);
				if (incNode.attrExists("name")) {
					if (!TextUtils.isEmpty(incNode.getAttrValue("name"))) {
						bIndex = true;
					}
				}
				if (bIndex) {
					_lastNode.addChild(incNode, sLocalName, "name", incNode.getAttrValue("name"));
				} else {
					_lastNode.addChild(incNode, sLocalName, null, null);
				}
			}	
			
			return doc.getRootNode();
		}

		/**
		 * Returns the local names of the attributes that start with "on". For onclick="a" id="b"
		 * the result is [onclick]. It returns null rather than an empty collection, including when
		 * reading the attributes throws.
		 */
		private Collection<String> getEvents(Attributes attributes) {
			if (attributes == null)
				return null;
			try {
				Collection<String> res = new ArrayList<String>();
				for (int i =0, len = attributes.getLength(); i < len; i++) {
					if (attributes.getLocalName(i).startsWith("on")) {
						res.add(attributes.getLocalName(i));
					}
				}
				return res.size() == 0 ? null : res;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {

			/*
			 * Al inicio se crea el root del documento. Por lo tanto _lastNode
			 * necesita ser null.
			 */
			boolean bIndex = false;
			boolean bFirstNode = false;
			String sIndexAttrName = null;
			
			// Only the first start tag sees a null _lastNode, so this marks the element that
			// becomes the document root.
			bFirstNode = (_lastNode == null);
			
			if (atts.getIndex("ext-file") >= 0) {
				// The included root becomes the current node, so the children and end tag of this
				// element apply to it, and the element's own attributes are not stored.
				_lastNode = getIncludeNode(localName, atts.getValue(atts.getIndex("ext-file")));
			} else {
				if (atts != null) 
				{
					sIndexAttrName = "name";
					// A child with a non-empty name attribute is also indexed by its parent under
					// formatKey(localName, "name", value), which lets a lookup by name skip the
					// scan.
					bIndex = (!TextUtils.isEmpty(atts.getValue(sIndexAttrName)));
				}
				if (bIndex) {
					_lastNode = new XmlNode(_lastNode, localName, sIndexAttrName, atts.getValue(sIndexAttrName), getEvents(atts));
				} else {
					_lastNode = new XmlNode(_lastNode, localName);
				}
				// Attributes are copied because SAX may reuse the atts object for the next
				// element.
				_lastNode.setAttrs(atts);
			}

			if (bFirstNode) 
			{
				_root = _lastNode;
			} 
			_text = new StringBuilder();
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (_text != null) 
			{
				_lastNode.setText(_text.toString());
                _text = null;
			}
			// Climbing back to the parent keeps _lastNode equal to the enclosing open element, so
			// the next start tag attaches its node to the right parent.
			_lastNode = _lastNode.getParentNode();
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
            if(_text != null){
			    _text.append(ch, start, length);
            }
		}

		public XmlNode getRoot() {
			return _root;
		}
	}

	public int getVersion() {
		return m_nVersion;
	}

	public XmlNode getRootNode() {
		return m_root;
	}
	
	public void setRootNode(XmlNode Value) {
		m_root = Value;
	}

	/**
	 * Joins _rootPath and FileName with no separator and passes the result through
	 * XoneFileManager.getLocaleFileName with the translation flag. The caller must close the
	 * returned stream.
	 */
	public InputStream LoadFile(String FileName) throws Exception 
	{
		File file;
		
		file = new File(XoneFileManager.getLocaleFileName(_context, _rootPath + FileName, _useTranslation));
		return new FileInputStream(file.getAbsolutePath());
	}

	/**
	 * Always returns 0 and reports failures only by throwing. The Source stream is not closed
	 * here.
	 */
	public int Deserialize(Context context, String sPath, InputStream Source, boolean UseTranslation)
			throws IOException, ParserConfigurationException, SAXException 
	{
		XoneXmlHandler xmlH;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handler reads element names from localName, which SAX fills only when namespace aware.
		factory.setNamespaceAware(true);
		// These fields must be set before parse runs, because ext-file includes read them from
		// inside the handler.
		_rootPath = sPath;
		_context = context;

		_useTranslation = UseTranslation;
		SAXParser parser = factory.newSAXParser();

		xmlH = new XoneXmlHandler();
		InputSource inSource = new InputSource(Source);
		/*
		 * Files are read as ISO-8859-1 (Latin-1).
		 */
		inSource.setEncoding("ISO-8859-1");
		parser.parse(inSource, xmlH);
		// Null if the parse produced no element.
		m_root = xmlH.getRoot();
		return 0;
	}	
}
