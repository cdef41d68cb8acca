/*
 * Holds one feed item's title, description, author, link, image and publication date, both as
 * typed fields and as strings in a map keyed by the public constants, so getHashMap gives a string
 * view of whatever setters ran. Empty or unparsable input becomes null in both places. Dates are
 * read and printed with one English-locale pattern. Items sort newest first with undated ones
 * last, and two messages are equal only when they are the same object.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;


public class Message implements Comparable<Message> {
	public static final String PUB_DATE = "pubDate";
	public static final String DESCRIPTION = "description";
	public static final String LINK = "link";
	public static final String TITLE = "title";
	public static final String AUTOR = "autor";
	public static final String IMAGE = "image";
	public static final String ITEM = "item";
	/**
	 * Shared by setDate for parsing and getDate for printing, so the map holds the reformatted
	 * form of a parsed date rather than the input text.
	 */
	final SimpleDateFormat FORMATTER = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
	private Date date;
	private String description;
	private URL link;
	private String title;
	private String Autor;
	private URL imagen ;
	private HashMap<String, String> listValues = new HashMap<String, String>();
	
	/**
	 * Writes to the map only, under any key; an empty or null value is stored as null, and typed
	 * fields such as title are not touched.
	 */
	public void setValue(String element, String value) {
		try {
			if (TextUtils.isEmpty(value)) {
				listValues.put(element, null);
			} else
				listValues.put(element, value);
		} catch (Exception err) {
			listValues.put(element, null);
		}
	}

	public void setLink(String link)  {
		try{
			if (TextUtils.isEmpty(link)){
				this.link = null;
				listValues.put(LINK,null);
			}
			else
			{
				// A malformed address lands in the catch, which leaves both the field and the map
				// entry null.
				this.link = new URL(link);
				if (this.link==null)
					listValues.put(LINK,null);
				else
					listValues.put(LINK,this.link.toString());
			}
		}
		catch (MalformedURLException err){
			this.link = null;
			listValues.put(LINK,null);
		}
	}

	public String getDate() {
		return date == null ? null : FORMATTER.format(date);
	}

	public void setDate(String date) {
		if (TextUtils.isEmpty(date)){
			 this.date = null;
			 listValues.put(PUB_DATE,null);
		}
		else
		{
			// Pad with zeros until the value ends with "00"
			while(!date.endsWith("00")){
				// At most two zeros are added, since after two appends the text always ends in 00.
				date += "0";	
			}			
		try {
			this.date = FORMATTER.parse(date.trim());
			// The map gets the date as printed back by the formatter, not the padded input.
			this.listValues.put(PUB_DATE, getDate());
		} catch (ParseException err) {
			this.date = null;
			this.listValues.put(PUB_DATE, null);
		}
		}
	}

	public String toString(){
		return "";
	}
	
	public int hashCode(){
		return super.hashCode();
	}
	
	public boolean equals(Object another){
		return this == another;
	}

	/**
	 * A null argument sorts before this message, and undated messages sort after dated ones. The
	 * argument order in the last line makes newer dates come first.
	 */
	public int compareTo(Message another) {
			if (another == null) return 1;
			// ordena de la fecha más reciente a más "vieja"
			if (date == null) return another.date == null ? 0 : 1;
			if (another.date == null) return -1;
			return another.date.compareTo(date);
	}

	public void setTitle(String title) {
		this.title = title;

		this.listValues.put(TITLE, title);
		
	}

	public void setAutor(String Autor) {
		this.Autor = Autor;
		this.listValues.put(AUTOR, Autor);
	}

	public void setDescription(String description) {
		this.description = description;

		this.listValues.put(DESCRIPTION, description);
		
	}

	/**
	 * Follows the same rules as setLink: empty or malformed input leaves both the field and the
	 * IMAGE entry null.
	 */
	public void setImagen(String imagen) {
	try{
		if (TextUtils.isEmpty(imagen)){
			this.imagen = null;
			listValues.put(IMAGE,null);
		}
		else
		{
			this.imagen = new URL(imagen);
			if (this.imagen==null)
				listValues.put(IMAGE,null);
			else
				listValues.put(IMAGE,this.imagen.toString());
		}
	}
	catch (MalformedURLException err){
		this.imagen=null;
		listValues.put(IMAGE,null);
	}
			
	}
	
	public String getDescription(){
		return description;
	}

	public String getTitle(){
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
	 * Returns the live map, so a caller's changes show up in this message.
	 */
	public HashMap<String, String> getHashMap() {
		return this.listValues;
	}
}
