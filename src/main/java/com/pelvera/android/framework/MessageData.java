/*
 * Holds a message's string resource id, its type (TYPE_NORMAL or TYPE_ERROR) and optional format
 * arguments. Constructors that are not given a type use TYPE_NORMAL, and those not given arguments
 * leave them null.
 */
package com.pelvera.android.framework;

public class MessageData {
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_ERROR = 1;
	
	public MessageData(int nId)
	{
		nStringId = nId;
		nType = TYPE_NORMAL;
		sStringFormatArguments = null;
	}
	
	public MessageData(int nId, int nMessageType) 
	{
		nStringId = nId;
		nType = nMessageType;
		sStringFormatArguments = null;
	}
	
	public MessageData(int nId, int nMessageType, String... sFormatArguments) 
	{
		nStringId = nId;
		nType = nMessageType;
		sStringFormatArguments = sFormatArguments;
	}

	public int nStringId;
	public int nType;
	public String[] sStringFormatArguments;
}
