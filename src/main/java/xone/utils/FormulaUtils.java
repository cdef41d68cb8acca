/*
 * Recognises formula operator tokens by matching them against a fixed table of symbols plus the
 * words and/or, ignoring case.
 */
package xone.utils;

public class FormulaUtils 
{
	// Operators
	protected static String[] s_strOperators =				{"+",   "-",  "*",  "/",  "and",  "or",  "=",    "<>",  "><",   ">=",    "<=", ">",   "<",   "!="		};
	
	public static boolean IsOperator(String Token) {
		boolean bRet = false;
		
		if (!StringUtils.IsEmptyString(Token)) {
			// Lowercasing lets AND or Or match the table; a null or empty token returns false
			// before the loop runs.
			Token =  Token.toLowerCase();
			
			for (int i = 0; i < s_strOperators.length; i++) {
				String strOperator = s_strOperators[i];
				
				if (strOperator.equals(Token)) {
					bRet = true;
					break;
				}
			}
		}
		
		return bRet;
	}
	
	public static String EscapeOperator(String Value) {
		
		
		return Value;
	}
}
