/*
 * Holds one RSS feed item. Each setter stores a typed field and also writes its text form into a
 * string map under the matching tag constant, so getHashMap returns every value set so far, keyed
 * by tag. Empty input, or text that fails to parse as a URL or date, is stored as null in both
 * places. compareTo orders items newest first, with undated items last. equals and hashCode use
 * object identity, so two items with the same content are still distinct.
 */
package com.jaltemex.db.impl.rss;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Message implements Comparable<Message> {

    /* An RSS Feed Item's End Tag: <item/> */
    public static final String ITEM = "item";

    /* An RSS Feed Item's Field Tags */
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String AUTOR = "autor";
    public static final String LINK = "link";
    public static final String PUB_DATE = "pubDate";
    public static final String IMAGE = "image";

    /* An RSS Feed Item's Data Fields */
    private String title;
    private String description;
    private String Autor;
    private URL link;
    private Date date;
    private URL imagen;

    /**
     * The English locale is used, so day and month names are parsed and printed in English, as
     * RSS dates require. The same instance is used for parsing and for formatting.
     */
    final SimpleDateFormat FORMATTER = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

    /**
     * Keyed by tag name and filled only through the setters; a key that was set but rejected maps
     * to null, while a key never set is absent.
     */
    private HashMap<String, String> listValues = new HashMap<String, String>();

    /**
     * Accepts any key, not only the tag constants; empty or null text is stored as null, not as an
     * empty string.
     */
    public void setValue(String element, String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                listValues.put(element, null);
            } else {
                listValues.put(element, value);
            }
        } catch (Exception e) {
            listValues.put(element, null);
        }
    }

    public void setLink(String link) {
        try {
            if (TextUtils.isEmpty(link)) {
                this.link = null;
                listValues.put(LINK, null);
            } else {
                this.link = new URL(link);
                if (this.link == null) {
                    listValues.put(LINK, null);
                } else {
                    // The map receives the URL's own text form rather than the raw input string.
                    listValues.put(LINK, this.link.toString());
                }
            }

        } catch (MalformedURLException e) {
            this.link = null;
            listValues.put(LINK, null);
        }
    }

    public String getDate() {
        if (date == null) return null;
        return FORMATTER.format(date);
    }

    /**
     * Parses an RFC 822 style date with FORMATTER and stores the result reformatted by getDate, so
     * the map never holds the raw input text.
     */
    public void setDate(String date) {
        if (TextUtils.isEmpty(date)) {
            this.date = null;
            listValues.put(PUB_DATE, null);
        } else {
            // Pad with zeros until the text ends in "00"
            while (!date.endsWith("00")) {
                // A short offset such as "+01" becomes "+010" and then "+0100", which the Z
                // pattern can parse.
                date += "0";
            }
            try {
                this.date = FORMATTER.parse(date.trim());
                // The stored text is always in FORMATTER's layout, whatever spacing or case the
                // feed used.
                listValues.put(PUB_DATE, getDate());
            } catch (ParseException e) {
                this.date = null;
                listValues.put(PUB_DATE, null);
            }

        }
    }

    public String toString() {
        return "";
    }

    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    /**
     * Newest first: if this item is newer, another.date.compareTo(date) is negative and this item
     * sorts earlier. An undated item returns 1 against a dated one, so it goes last; two undated
     * items compare equal.
     */
    public int compareTo(Message another) {
        if (another == null) return 1;
        if (date == null || another.date == null) {
            return date == null ? (another.date == null ? 0 : 1) : -1;
        }
        return another.date.compareTo(date);
    }

    /**
     * Unlike setValue, an empty string is stored as it is rather than as null; the same holds for
     * setAutor and setDescription.
     */
    public void setTitle(String value) {
        this.title = value;
        listValues.put(TITLE, title);

    }

    public void setAutor(String value) {
        this.Autor = value;

        listValues.put(AUTOR, Autor);

    }

    public void setDescription(String value) {
        this.description = value;

        listValues.put(DESCRIPTION, description);
    }

    public void setImagen(String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                this.imagen = null;
                listValues.put(IMAGE, null);
            } else {
                this.imagen = new URL(value);
                if (imagen == null) {
                    listValues.put(IMAGE, null);
                } else {
                    listValues.put(IMAGE, this.imagen.toString());
                }
            }

        } catch (MalformedURLException e) {
            this.imagen = null;
            listValues.put(IMAGE, null);
        }


    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {

        return title;
    }

    public String getAutor() {

        return Autor;
    }

    public URL getLink() {
        return link;
    }

    public URL getImage() {
        return imagen;
    }

    /**
     * Returns the live map, not a copy, so a caller's changes show up in later reads.
     */
    public HashMap<String, String> getHashMap() {
        return listValues;
    }

}
