package com.pelvera.db.twitter;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.twitter.structure.XOneTweet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import twitter4j.Status;

/**
 * @brief Esta clase guardará los tweets recogidos en nuestra consulta.
 * 
 * Cada vez que hagamos una nueva consulta... los tweets de la anterior...
 *  se eliminarán.
 *
 */

public class TwitterResultSet implements ResultSet {

	/**
	 * Stays null until the first add, so reads, EOF() and clearTweetsList() need at least one add
	 * call first.
	 */
	private ArrayList<XOneTweet> _tweets = null;		//! Cada uno de los tweets obtenidos
	private Status actualStatus = null;
	/**
	 * Starts before the first row, so next() must be called once before any read.
	 */
	private int currentIndex = -1;						//! El tweet actual por el que voy... Index de salida.

	public TwitterResultSet(){
		
	}
	
	public boolean addSingleTweet(twitter4j.Status theStatus){
		boolean returnedFlag = true;
		// Rescatar el tweet y meterlo en TwitterResultSet
		if(theStatus == null){
			// No hay tweet que introducir
			returnedFlag = false;
		}
		else{
			if(this._tweets == null){
				this._tweets = new ArrayList<XOneTweet>();
			}
			// Every tweet added this way gets ID 1.
			this._tweets.add(new XOneTweet(1, theStatus));		// ID 1 para poder navegar por todos los TWEETS
		}
		return(returnedFlag);
	}
	
	public boolean addChosenTweets(List<twitter4j.Status> theStatuses){
		boolean returnedFlag = true;
		// Rescatar el tweet y meterlo en TwitterResultSet
		if(theStatuses == null){
			// No hay tweets que introducir
			returnedFlag = false;
		}
		else{
			if(this._tweets == null){
				this._tweets = new ArrayList<XOneTweet>();
			}
			for(int i = 0; i < theStatuses.size(); i++){
				this._tweets.add(new XOneTweet(i, theStatuses.get(i)));		// ID i++ para poder navegar por todos los TWEETS
			}
		}
		return(returnedFlag);
	}
	
	public void clearTweetsList(){
		this._tweets.clear();
	}

	@Override
	public int getColumnCount() {
		// Devuelve 4 columnas: ID, DISPLAYNAME, TWEETDESTINATION y TWEETTEXT
		return(4);
	}

	@Override
	public int[] getColumnTypes() {
		return null;
	}

	@Override
	public String getColumnName(int index) {
		String colName = null;
		// Aquí voy nombrando cada campo siendo agregado a la tabla
		switch(index){
		// An index outside 0 to 3 returns null.
		case 0:
			colName = "ID";
			break;
		case 1:
			colName = "DISPLAYNAME";
			break;
		case 2:
			colName = "TWEETDESTINATION";
			break;
		case 3:
			// El texto del tweet... nada más
			colName = "TWEETTEXT";
			break;
		}

		return colName;
	}

	@Override
	public void close() throws com.pelvera.db.commons.SQLException {
	}

	@Override
	public Object getValue(String fld, int valuePos) throws com.pelvera.db.commons.SQLException {
		this.actualStatus = this._tweets.get(this.currentIndex).getTweet();
		// Unknown field names return "". The "ID" field returns the stored tweet ID.
		return((fld.equals("ID")?this._tweets.get(this.currentIndex).getID():fld.equals("DISPLAYNAME")?this.actualStatus.getUser().getName():fld.equals("TWEETTEXT")?this.actualStatus.getText():""));
	}

	@Override
	public Object getValue(int index, int valuePos) throws com.pelvera.db.commons.SQLException {
		Object returnedObj = null;				// Cualquier objeto. Da lo mismo en qué tipo te devuelva
		this.actualStatus = this._tweets.get(this.currentIndex).getTweet();
		switch(index){
		case 0:
			// Column 0 gives the cursor position, not the stored tweet ID.
			returnedObj = this.currentIndex;
			break;
		case 1:
			returnedObj = this.actualStatus.getUser().getName();
			break;
		case 2:
			returnedObj = "TWEETDESTINATION";
			break;
		case 3:
			// El texto del tweet... nada más
			returnedObj = this.actualStatus.getText();
			break;
		default:
			returnedObj = "";
			break;
		}
		return returnedObj;
	}

	@Override
	public String getString(int index) throws com.pelvera.db.commons.SQLException {
		this.actualStatus = this._tweets.get(this.currentIndex).getTweet();
		return((index == 1?this.actualStatus.getUser().getName():index == 3?this.actualStatus.getText():"nnnnnnn"));
	}

	@Override
	public String getString(String fld) throws com.pelvera.db.commons.SQLException {
		this.actualStatus = this._tweets.get(this.currentIndex).getTweet();
		return((fld.equals("DISPLAYNAME")?this.actualStatus.getUser().getName():fld.equals("TWEETTEXT")?this.actualStatus.getText():"bbbbb"));
	}

	@Override
	public int getInt(String fld) throws com.pelvera.db.commons.SQLException {
		// Any field other than "ID" gives 0.
		int returnedID = 0;
		
		if(fld.equals("ID")){
			// Devolver el Identificador del tweet:
			returnedID = this._tweets.get(this.currentIndex).getID();
		}

		return returnedID;
	}
	
	@Override
	public Date getDate(String fld) throws com.pelvera.db.commons.SQLException {
		// Always the current time, whatever field is asked for.
		return new Date();
	}

	@Override
	public byte[] getBytes(String fld) throws com.pelvera.db.commons.SQLException {
		return null;
	}

	@Override
	public boolean next() throws com.pelvera.db.commons.SQLException {
		boolean ingNext = false;
		if(this._tweets != null && this._tweets.size() > this.currentIndex){
			// Nos movemos al siguiente reegistro
			this.currentIndex++;
			ingNext = this.currentIndex < this._tweets.size();
		}
		return ingNext;
	}
	
	@Override
	public boolean EOF() throws com.pelvera.db.commons.SQLException{
		// True once the cursor sits one past the last tweet.
		return(this._tweets.size() == this.currentIndex);
	}
	
	@Override
	public boolean moveTo(int position) throws com.pelvera.db.commons.SQLException {
		// The position is not checked here. A read at an invalid position fails on the list
		// access.
		this.currentIndex = position;
		return(true);
	}
}
