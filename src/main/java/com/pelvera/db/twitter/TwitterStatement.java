/*
 * A read-only Statement that turns SQL SELECT text into twitter4j calls on the connection's
 * Twitter client. executeQuery pulls USERORHASHTAG and ID out of the WHERE text and stores them on
 * the connection, so they persist across queries. It then picks a hashtag search, a user timeline
 * or the home timeline, capped by the connection's tweetsLimit, and can narrow the result to one
 * tweet by index. execute(SqlParser) regenerates the SQL and passes it to execute(String), which
 * returns null. The remaining members return null or 0, or do nothing.
 */
package com.pelvera.db.twitter;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.util.Hashtable;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;

public class TwitterStatement implements Statement {
	private TwitterConnection _connection = null;
	/**
	 * One parser is reused by executeQuery and executeInsert; each call clears it before parsing.
	 */
	private SqlParser parser = new SqlParser("ROWID");
	
	
	public TwitterStatement(TwitterConnection conn) {
		_connection = conn;
	}

	
	@Override
	public void close() throws Exception {
	}

	@Override
	public Object execute(String sql) throws Exception {
		return null;
	}
	
	

	@Override
	public ResultSet executeQuery(String sql, int maxrec)
			throws Exception {
		TwitterResultSet theResultSet = new TwitterResultSet();
		parser.Clear();
		parser.ParseSqlString(sql);
		String sWhere = parser.GetWhereSentence();
		
		Hashtable<String, String> fields = new Hashtable<String, String> ();
		// A plain substring search on the WHERE text. Adding 15 skips the 15 characters of
		// USERORHASHTAG=' so that, for example, USERORHASHTAG='#android' yields "#android".
		int tmpStartIndex = sWhere.indexOf("USERORHASHTAG='");
		if(tmpStartIndex != -1)
		{
			tmpStartIndex+=15;
			String tmpSubStringWhere = sWhere.substring(tmpStartIndex);
			int tmpEndIndex = tmpSubStringWhere.indexOf('\'');
			if(tmpEndIndex == -1)
			{
				// An unterminated quote returns an empty result before any API call and before the
				// connection state changes.
				return theResultSet;	
			}
			tmpSubStringWhere = tmpSubStringWhere.substring(0, tmpEndIndex);
			fields.put("USERORHASHTAG", tmpSubStringWhere);
			// Stored on the connection, so a later query whose WHERE omits USERORHASHTAG reuses
			// this value.
			_connection.theCurrentUserOrHashTag = fields.get("USERORHASHTAG");
		}
		// The value runs to the first ')' after "ID=", so "(ID=3)" yields 3. Without a ')' the ID
		// is ignored, and a non-numeric value is logged while theCurrentID keeps its previous
		// value.
		tmpStartIndex = sWhere.indexOf("ID=");
		if(tmpStartIndex != -1)
		{
			tmpStartIndex+=3;
			String tmpSubStringWhere = sWhere.substring(tmpStartIndex);
			int tmpEndIndex = tmpSubStringWhere.indexOf(')');
			if(tmpEndIndex != -1)
			{
				tmpSubStringWhere = tmpSubStringWhere.substring(0, tmpEndIndex);
				fields.put("ID", tmpSubStringWhere);
				try{
					_connection.theCurrentID = Integer.valueOf(fields.get("ID"));
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		List<Status> theTweets = null;
		// A leading '#' selects a search, any other non-empty text selects that user's timeline,
		// and empty or null selects the authenticated account's home timeline.
		if (!TextUtils.isEmpty(_connection.theCurrentUserOrHashTag))
		{
			if (_connection.theCurrentUserOrHashTag.charAt(0) == '#')
			{
				Query hashTagQuery = new Query(_connection.theCurrentUserOrHashTag);
			
				// For hashtags, tweetsLimit counts result pages rather than tweets. Every page is
				// appended, and the loop ends early when there is no next page; theTweets is left
				// holding only the last page.
				for (int nPage = 0; nPage < _connection.tweetsLimit; nPage++)
				{
					QueryResult theQueryResult = _connection.twitter.search(hashTagQuery);
					theTweets = theQueryResult.getTweets();
					hashTagQuery = theQueryResult.nextQuery();
					theResultSet.addChosenTweets(theTweets);
					if (hashTagQuery == null)
						break;
				}
			}
			else
			{
				// Paging(1, n) asks for the first page with n tweets.
				theTweets = _connection.twitter.getUserTimeline(_connection.theCurrentUserOrHashTag, new Paging(1, _connection.tweetsLimit));
				theResultSet.addChosenTweets(theTweets);
			}
		}
		else
		{
			theTweets = _connection.twitter.getHomeTimeline(new Paging(1, _connection.tweetsLimit));
			theResultSet.addChosenTweets(theTweets);
		}
		// A nonzero ID replaces the result with the single tweet at that index of theTweets; for
		// example, ID=2 gives the third tweet. An ID of 0 keeps the whole list.
		if (_connection.theCurrentID != 0 && theTweets != null)
		{
			TwitterResultSet singleRecordResultSet = new TwitterResultSet();
			singleRecordResultSet.addSingleTweet(theTweets.get(_connection.theCurrentID));
			theResultSet = singleRecordResultSet;
		}
		return theResultSet;
	}

	@Override
	public int executeUpdate(String sql) throws Exception {
		return 0;
	}
	
	

	@Override
	public Object executeInsert(String sql) throws Exception {
		parser.Clear();
		parser.ParseSqlString(sql);
		// Only logs the parsed query fields; nothing is sent to Twitter.
		Utils.DebugLog("XoneAndroidFramework", "Query: " + parser.getQueryFields());
		return null;
	}

	@Override
	public void setRecordListener(RecordListener rl) {
	}

	@Override
	public int cancelProcess(int processId) {
		
		return 0;
	}




	@Override
	public Object execute(SqlParser parser) throws Exception {
		return (parser==null) ? null : 
						execute(parser.RegenerateSql());
	}
	
	
}
