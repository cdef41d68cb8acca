/*
 * Pairs a twitter4j Status with an int id; neither can change after construction.
 */
package com.pelvera.db.twitter.structure;

import twitter4j.Status;

public class XOneTweet {
	
		private int _id = 0;
		private Status _tweet = null;
		public XOneTweet(int id,Status tweet) {
			_id=id;
			_tweet=tweet;
		}
		
		public int getID() {
			return _id;
		}
		
		public Status getTweet() {
			return _tweet;
		}
}
