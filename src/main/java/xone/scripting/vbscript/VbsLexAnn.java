/*
 * Splits a line of VBScript text into tokens, one for each NextToken call, and reports each one as
 * an integer type and a string value. SetString loads the text and resets the read position. nextT
 * scans from a one-character lookahead held in c, skips whitespace, and classifies strings, words,
 * numbers and operator characters. Some keywords scan the following word, so pairs such as End If,
 * Exit For, Do While or Select Case come back as one token. PushBack makes the next NextToken call
 * return the current token again instead of scanning.
 */
package xone.scripting.vbscript;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class VbsLexAnn {
	
	/**
	 * Characters that may follow the first character of a word. A word must start with a letter
	 * from ALLOW_WORD_START, so digits and underscore can only continue it.
	 */
	public static final String ALLOW_WORD = "ABCDEFGHIJKLMNOPQRSTUVWXYZÑabcdefghijklmnopqrstuvwxyzñ1234567890_";
	public static final String ALLOW_WORD_START = "ABCDEFGHIJKLMNOPQRSTUVWXYZÑabcdefghijklmnopqrstuvwxyzñ";
	/**
	 * Used only by IsReservedWord. nextT classifies keywords with its own comparisons and does not
	 * read this list.
	 */
	private static final String[] RESERVED_WORDS = {
				"and" , 
				"as" , 
				"boolean" , "byref" ,"byte" , "byval", 
				"call" , "case" , "class" , "const" , "currency" ,  
				"debug" , "dim" , "do" , "double" ,  
				"each" , "else" , "elseif" , "empty" , "end" , "endif" , "enum" , "eqv" , "event" , "exit" ,  
				"false" , "for" , "function" , 
				"get" , "goto" , 
				"if" , "imp" , "implements" , "in" , "integer" , "is" ,  
				"let" ,  "like" , "long" , "loop" , "lset" , 
				"me" ,  "mod" , 
				"new" , "next" , "not" , "nothing" ,  "null" ,  
				"on" , "option" , "optional" , "or" , "paramarray" , "preserve" , "private" , "public" , 
				"raiseevent" , "redim" , "rem" , "resume" , "rset" , 
				"select" , "set" , "shared" , "single" , "static" , "stop" , "sub" ,
				"then" , "to" , "true" , "type" , "typeof" , 
				"until" , 
				"variant" ,
				"wend" , "while" , "with" ,
				"xor"
	};
	
	private String m_line;
	private int m_type;
	private String m_value;
	/**
	 * The same object is returned by every NextToken call and is reloaded on each scan, so a
	 * caller that keeps a reference to it sees it change.
	 */
	private VbsToken current;
	private int pos;
	/**
	 * Lookahead character that has been read from m_line but not yet used in a token. 0 means none
	 * is held yet, and -1 means the end of the line was reached.
	 */
	private int c;
	private boolean m_bBack;
	
	public VbsLexAnn()
	{
		ClearBuffer();
		current = new VbsToken(7,"");
		pos = 0;
		c = 0;
		m_bBack = false;
	}
	
	public VbsLexAnn(String FirstLine)
	{
		current = new VbsToken(7,"");
		m_bBack = false;
		SetString(FirstLine);
	}
	
	/**
	 * An empty string is never reserved. Otherwise the list is scanned linearly without regard to
	 * case, so Dim and DIM both match.
	 */
	public static boolean IsReservedWord(String value)
	{
		if ( StringUtils.IsEmptyString(value) )
			return false;
		
		for ( int i=0; i < RESERVED_WORDS.length ; i++ )
			if ( value.equalsIgnoreCase(RESERVED_WORDS[i]) )
				return true;
		return false;
	}
	
	private void ClearBuffer()
	{
		m_value = "";
	}
	
	public void SetString(String Line)
	{
		m_line = Line;
		pos = 0;
		c = 0;
	}
	
	public VbsToken NextToken()
	{
		// Java evaluates arguments left to right, so nextT runs before m_value is read, and the
		// token receives the value that this scan produced.
		if ( !m_bBack )
			current.Load(nextT(),m_value);
		else
			m_bBack = false;
		
		return current;
	}
	
	private int nextT()
	{
		// After SetString, c is 0, so the first scan of a line fetches its first character here.
		// Later scans start from the character the previous scan stopped on.
		if ( c == 0 )
			c = GetChar();

		ClearBuffer();
		String buf = "";
		while ( c == ' ' || c == '\t' || c == '\n' || c == '\r' )
			c = GetChar();

		// End of input gives type 7, which the Do and Loop look-aheads below test to see that
		// nothing follows the keyword.
		if ( c == -1 )
		m_type = 7;
		else
		if ( c == '\'' )	// COMMENT
		{
			while ( c != -1 )
				c = GetChar();
			nextT();
			nextT();
		}
		else
		if ( c == '"' )		// STRING
		{
			// The opening quote is dropped and characters are collected up to the closing quote or
			// the end of the line. For "ab", m_value becomes ab, and the closing quote is then
			// skipped by the next read.
			c = GetChar();
			while ( c != -1 && c != '"' )
			{
				buf += (char)c;
				c = GetChar();
			}
			
			m_value = buf;
			c=GetChar();
			m_type = 8;
		}
		else
		if ( ALLOW_WORD_START.indexOf(c) != -1 )
		{
        	while( -1 != ALLOW_WORD.indexOf(c) )
			{
    			buf += (char)c;
            	c = GetChar();
        	}
        	m_value = buf;
        	// Keywords are compared without regard to case, so IF, If and if all give 14.
        	if ( m_value.compareToIgnoreCase("if")==0 )
				m_type = 14;
        	else
			if ( m_value.compareToIgnoreCase("Then")==0 )
				m_type = 21;
        	else
			if ( m_value.compareToIgnoreCase("End")==0 )
			{
				// End scans the following word as part of the same token. End If gives 19, End
				// Function gives 23, End Select gives 18 and End Sub gives 44, because the second
				// words come back as 14, 22, 15 and 43.
				m_type = nextT();
				if ( m_type == 14 )
					m_type = 19;
				else
				if ( m_type == 22 )
					m_type = 23;
				else
				if ( m_type == 15 )
					m_type = 18;
				else
				if ( m_type == 43 )
					m_type = 44;
			}
			else
			if ( m_value.compareToIgnoreCase("Else")==0 )
				m_type = 20;
			else
			if ( m_value.compareToIgnoreCase("While")==0 )
				m_type = 24;
			else
			if ( m_value.compareToIgnoreCase("For")==0 )
				m_type = 29;
			else
			if ( m_value.compareToIgnoreCase("To")==0 )
				m_type = 31;
			else
			if ( m_value.compareToIgnoreCase("Exit")==0 )
			{
				// Exit For gives 33, Exit Function gives 34, Exit Do gives 35, Exit Sub gives 36
				// and Exit While gives 37. Any other word after Exit gives 69.
				m_type = nextT();
				switch(m_type) {
				case 22: m_type = 34;break;
				case 24: m_type = 37;break;
				case 28: m_type = 35;break;
				case 29: m_type = 33;break;
				case 43: m_type = 36;break;
				default : m_type = 69; break;
				}
			}
			else
			if ( m_value.compareToIgnoreCase("Step")==0 )
				m_type = 38;
			else
			if ( m_value.compareToIgnoreCase("Next")==0 )
				m_type = 32;
			else
			if ( m_value.compareToIgnoreCase("Until")==0 )
				m_type = 25;
			else
			if ( m_value.compareToIgnoreCase("Wend")==0 )
				m_type = 39;
			else
			if ( m_value.compareToIgnoreCase("Loop")==0 )
			{
				// Loop at the end of the line gives 27. Loop While and Loop Until give 30, and the
				// condition is scanned next. Anything else gives 69.
				m_type = nextT();
				if ( m_type == 7 )
					m_type = 27;
				else
				if ( m_type==24 || m_type==25 )
					m_type = 30;
				else
					m_type = 69;
			}
			else
			if ( m_value.compareToIgnoreCase("Do")==0 )
			{
				// Do at the end of the line gives 28. Do While and Do Until give 26. Anything else
				// gives 69.
				m_type = nextT();
				if ( m_type == 7 )
					m_type = 28;
				else
				if ( m_type==24 || m_type==25 )
					m_type = 26;
				else
					m_type = 69;
			}
			else
			if ( m_value.compareToIgnoreCase("Function")==0 )
				m_type = 22;
			else
			if ( m_value.compareToIgnoreCase("Sub")==0 )
				m_type = 43;
			else
			if ( m_value.compareToIgnoreCase("Return")==0 )
				m_type = 42;
			else
			if ( m_value.compareToIgnoreCase("Dim")==0 )
				m_type = 40;
			else
			if ( m_value.compareToIgnoreCase("Set")==0 )
				m_type = 41;
			else
			if ( m_value.compareToIgnoreCase("on")==0 )
				m_type = 45;
			else
			if ( m_value.compareToIgnoreCase("error")==0 )
				m_type = 46;
			else
			if ( m_value.compareToIgnoreCase("resume")==0 )
				m_type = 47;
			else
			if ( m_value.compareToIgnoreCase("goto")==0 )
				m_type = 48;
			else
			if ( m_value.compareToIgnoreCase("Not")==0 )
				m_type = 67;
			else
			if ( m_value.compareToIgnoreCase("Is")==0 )
				m_type = 61;
			else
			if ( m_value.compareToIgnoreCase("Nothing")==0 )
				m_type = 1;
			else
			if ( m_value.compareToIgnoreCase("OR")==0 )
				m_type = 60;
			else
			if ( m_value.compareToIgnoreCase("MOD")==0 )
				m_type = 53;
			else
			if ( m_value.compareToIgnoreCase("AND")==0 )
				m_type = 59;
			else
			if ( m_value.compareToIgnoreCase("true")==0 )
				m_type = 12;
			else
			if ( m_value.compareToIgnoreCase("false")==0 )
				m_type = 13;
			else
			if ( m_value.compareToIgnoreCase("Select")==0 )
			{
				// Select Case gives 16 because Case scans as 17. Any other following word gives 15
				// and sets push-back.
				m_type = nextT();
				if ( m_type == 17 )
					m_type = 16;
				else
				{
					m_type = 15;
					PushBack();
				}
			}
			else
			if ( m_value.compareToIgnoreCase("Case")==0 )
				m_type = 17;
	    	else
			if ( c == ' ' )
			{
				// skip blanks; at end of input the token type is left unchanged
				while ( ' ' == (c=GetChar()) );
				// A word followed by blanks and then '(' still gives 9, as in MsgBox (x). The '('
				// stays in c and is returned by the next scan.
				if ( c=='(' )
					m_type = 9;
				else
				if ( c!=-1 )
					m_type = 2;
			}
			else
			if ( c=='(' )
				m_type = 9;
			else
				m_type = 2;
    	}
		else
		if ( (char)c >= '0' && (char)c <= '9' )
		{
			// A number is read as digits, an optional '.', then more digits. For example, 42 gives
			// type 4, while 3.5 and 3. give type 5. A second '.', as in 1.2.3, returns 69 at once.
			m_type = 4;
	        while( (char)c >= '0' && (char)c <= '9' )
			{
				buf +=(char)c;
	            c = GetChar();
			}
			if( (char)c == '.' )
			{
				m_type = 5;
	            buf +=(char)c;
	            c = GetChar();
	        }

	        while( (char)c >= '0' && (char)c <= '9' )
			{
	            buf +=(char)c;
	            c = GetChar();
	        }
	        if( (char)c == '.' )
				return 69;

	        // An integer too large for an int is read as a decimal, as VBScript makes it a Double.
	        if( m_type == 4 && NumberUtils.SafeToDouble(buf) > Integer.MAX_VALUE )
	        	m_type = 5;
	        // The value is normalised through a number round trip: 007 becomes 7, 3.50 becomes
	        // 3.5, 3. becomes 3.0, and 3000000000 becomes 3.0E9.
	        if( m_type == 4 )
			{
				m_value = buf;
				int xi = NumberUtils.SafeToInt(m_value);
				m_value = String.format("%d",xi);
			}
	        else
			{
				m_value = buf;
				Double xd = NumberUtils.SafeToDoubleObj(m_value);
				m_value = xd.toString();
			}
		}
		else
		{
			// Single-character operators leave m_value empty, and the check below fills it with
			// the character. The operators >=, <= and <> set m_value themselves.
			if ( c == '+' )
				m_type = 49;
			else
			if ( c == '-' )
				m_type = 50;
			else
			if ( c == '*' )
				m_type = 51;
			else
			if ( c == '/' )
				m_type = 52;
			else
			if ( c == '\\' )
				m_type = 56;
			else
			if ( c == '^' )
				m_type = 57;
			else
			if ( c == '&' )
				m_type = 58;
			else
			if ( c == '>' )
			{
				// pos already points past c, so PeekChar(1) reads the character right after the
				// '>' without using it up.
				if ( PeekChar(1) == '=' )
				{
					// This read consumes the '=', and the read at the end of the branch moves past
					// it.
					GetChar();
					m_type = 65;
					m_value = ">=";
				}
				else
					m_type = 63;
			}
			else
			if ( c == '<' )
			{
				if ( PeekChar(1) == '=' )
				{
					GetChar();
					m_type = 66;
					m_value = "<=";
				}
				else
				if ( PeekChar(1) == '>' )
				{
					c = GetChar();
					m_type = 62;
					m_value = "<>";
				}
				else
					m_type = 64;
			}
			else
			if ( c == '=' )
				m_type = 68;
			else
			if ( c == '|' )
				m_type = 55;
			else
			{
				m_type = 71;
				m_value = "";
				m_value += (char)c;
			}

	    	if ( m_value.length() == 0 )
			{
	      		m_value = "";
				m_value += (char)c;
			}
	          
			// Each operator branch ends by reading again, which leaves c on the first character
			// after the token.
			c = GetChar();
		}
		return m_type;
  	}
	
	public VbsToken GetCurrentToken()
	{
		return current;
	}
	public void PushBack()
	{
		m_bBack = true;
	}
	
	/**
	 * m_line must be set before the first scan, either by SetString or by the one-argument
	 * constructor.
	 */
	public int GetChar() {
		if( pos < m_line.length() )
        	return m_line.charAt(pos++);
		else
			return -1;
	}

	public int PeekChar(int Offset)
	{
		int n = pos+Offset-1;
		if( n < m_line.length() )
        	return m_line.charAt(n);
		else
			return 70;
	}
	
	public String toString()
	{
		return m_value+":"+m_type;
	}

	
	boolean IsPushBack() {
		return m_bBack;
	}
}
