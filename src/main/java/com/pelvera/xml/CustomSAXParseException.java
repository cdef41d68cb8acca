/*
 * Wraps a SAXParseException together with a source string, so it can be thrown as a plain
 * SAXException while callers can still read the wrapped error's public id, system id, line, column
 * and message.
 */
package com.pelvera.xml;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CustomSAXParseException extends SAXException {

    /**
     * Every getter except getSource reads from this wrapped exception, so it must not be null.
     */
    private final SAXParseException mWrappedException;
    private final String sSource;

    public CustomSAXParseException(String source, SAXParseException ex) {
        super();
        sSource = source;
        mWrappedException = ex;
    }

    public String getSource() {
        return sSource;
    }

    public String getPublicId() {
        return mWrappedException.getPublicId();
    }

    public String getSystemId() {
        return mWrappedException.getSystemId();
    }

    public int getLineNumber() {
        return mWrappedException.getLineNumber();
    }

    public int getColumnNumber() {
        return mWrappedException.getColumnNumber();
    }

    @Override
    public String getMessage() {
        return mWrappedException.getMessage();
    }
}
