/*
 * Parses a limited CSS dialect from a stream into rules kept by selector. LoadFile runs a
 * character-by-character state machine over each line. It collects a selector, then key and value
 * pairs, and stores those pairs in an XoneCssRule. That rule is filed under its selector when the
 * closing brace is read. A comment pushes the state to return to onto a stack, and the closing
 * delimiter pops it. getRuleBySelector reads the table that earlier LoadFile calls filled.
 */
package xone.runtime.css;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Stack;

public class XoneCssParser {
    /**
     * Characters that may start or continue a selector or rule key; blanks, ':', '{', '}', ';' and
     * '/' are handled separately by each state.
     */
    private static String m_strValidChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.-_";
    private enum ParseStates { ExpectingSelector, ExpectingCommentOpenComplete, 
    	GettingComment, ExpectingCommentClose, GettingSelector, ExpectingOpenBrace, 
    	ExpectingRuleKey, GettingRuleKey, ExpectingRuleColon, ExpectingRuleValue, GettingRuleValue }
    /**
     * Rules by exact selector text, ':' parts included; rules pile up across LoadFile calls, and a
     * later block with the same selector replaces the earlier one.
     */
    private Hashtable<String, XoneCssRule> m_lstRules;
    
    public XoneCssParser() {
    	m_lstRules = new Hashtable<String, XoneCssRule>();
    }
    
    /**
     * Returns false on a character that no state accepts, and throws on a missing ':' or on a ';'
     * right after ':'. Reaching the end of input returns true whatever the state, so a block with
     * no closing '}' is not stored. Example: 'a:hover { color : red ; }' stores selector 'a:hover'
     * with color='red'.
     */
    public boolean LoadFile(InputStream Source, String Encoding) throws Exception {
    	if (TextUtils.isEmpty(Encoding))
    		Encoding = "ISO8859_1"; 
    	
    	InputStreamReader inputReader = new InputStreamReader(Source, Encoding);
		BufferedReader br = new BufferedReader(inputReader);
		
		ParseStates state = ParseStates.ExpectingSelector;  
		Stack<ParseStates> states = new Stack<ParseStates>();
		String strSelector = "";
		String strRuleKey = "";
		String strRuleValue = "";
		char ch;
		String line;
		XoneCssRule rule = null;
		int pos, length; 
		int nLine = 0; 
		while((line = br.readLine()) != null) {
			pos = 0;
			length = line.length(); 
			nLine++;
			while (pos < length) {
				ch = line.charAt(pos);
				switch (state) {
					case ExpectingSelector:
						// The first selector character is not consumed here; GettingSelector reads
						// it again and appends it.
						if (m_strValidChars.indexOf(ch) != -1) {
							state = ParseStates.GettingSelector;
						} else {
							switch (ch) {
								case '/':
									pos++;
									// The state to resume after the comment is saved;
									// ExpectingCommentClose pops it.
									states.push(state);
									state = ParseStates.ExpectingCommentOpenComplete;
									continue;
								case ' ':
								case '\t':
									pos++;
									continue;
								default:
									return false;
							}
						}
						continue;
					case ExpectingCommentOpenComplete:
						// A '/' not followed by '*' is rejected, so outside values '/' can only
						// open a comment.
						if (ch != '*')
							return false;
						pos++;
						state = ParseStates.GettingComment;
						continue;
					case GettingComment:
						if (ch == '*')
							state = ParseStates.ExpectingCommentClose;
						pos++;
						continue;
					case ExpectingCommentClose:
						if (ch == '/') {
							state = states.pop(); 
							pos++;
						} else {
							state = ParseStates.GettingComment;
						}
						continue;
					case GettingSelector:
						if (m_strValidChars.indexOf(ch) != -1) {
							strSelector += ch;
							pos++;
						} else {
							switch (ch) {
								case '/':
									state = ParseStates.ExpectingOpenBrace;
									states.push(state);
									state = ParseStates.ExpectingCommentOpenComplete;
									pos++;
									continue;
								case ' ':
								case '\t':
									pos++;
									// A blank ends the selector; only blanks, comments or '{' may
									// follow, so a selector such as 'a b' is rejected.
									state = ParseStates.ExpectingOpenBrace;
									continue;
								case ':':
									strSelector += ch;
									pos++;
                                    continue;
								case '{':
									pos++;
									state = ParseStates.ExpectingRuleKey;
									continue;
								default:
									return false;
							}
						}
						continue;
					case ExpectingOpenBrace:
						switch (ch) {
							case '/':
								state = ParseStates.ExpectingOpenBrace;
								states.push(state);
								state = ParseStates.ExpectingCommentOpenComplete;
								pos++;
								continue;
							case ' ':
							case '\t':
								pos++;
								continue;
							case '{':
								pos++;
								state = ParseStates.ExpectingRuleKey;
								continue;
							default:
								return false;
						}
					case ExpectingRuleKey:
						if (m_strValidChars.indexOf(ch) != -1) {
							strRuleKey += ch;
							pos++;
							state = ParseStates.GettingRuleKey;
							continue;
						} else {
							switch (ch) {
                                case '}':
                                    // A block with no declarations never created a rule and is not
                                    // stored; the buffers are cleared for the next selector either
                                    // way.
                                    if (rule != null) {
                                        m_lstRules.put(strSelector, rule);
                                        rule = null;
                                    }

                                    pos++;
                                    strSelector = strRuleKey = strRuleValue = "";
                                    state = ParseStates.ExpectingSelector;
                                    continue;
								case '/':
									states.push(state);
									state = ParseStates.ExpectingCommentOpenComplete;
									pos++;
									continue;
								case ' ':
								case '\t':
									pos++;
									continue;
								default:
									return false;
							}							
						}
					case GettingRuleKey:
						// '.' is valid in selectors but ends a key. The next non-blank character,
						// which may be on a later line, must be ':'.
						if (m_strValidChars.indexOf(ch) == -1 || ch == '.') {
							// The ending character is left for ExpectingRuleColon, which skips
							// blanks, accepts ':' and throws on anything else, '.' included.
							state = ParseStates.ExpectingRuleColon;
						} else {
							strRuleKey += ch;
							pos++;
						}
						continue;
					case ExpectingRuleColon:
						if (ch == ' ' || ch == '\t') {
							pos++;
							continue;
						}
						if (ch != ':')
							throw new Exception("Token Unspected in line " + String.valueOf(nLine));
						state = ParseStates.ExpectingRuleValue;
						pos++;
						continue;
					case ExpectingRuleValue:
						// Only a ';' directly after ':' is refused; 'key: ;' reaches
						// GettingRuleValue with a blank and stores an empty value after trimming.
						if (ch == ';')
							throw new Exception("Blank value in line " + String.valueOf(nLine));
						// Everything after ':' up to ';' is kept, less the blanks at either end. A
						// value spanning lines is joined with no separator, because readLine drops
						// line ends.
						strRuleValue += ch;
						pos++;
						state = ParseStates.GettingRuleValue;
						continue;
					case GettingRuleValue:
						// Inside a value, '/', '*', '{' and '}' are ordinary characters; only ';'
						// ends it.
						if (ch == ';') {
							if (rule == null)
                                rule = new XoneCssRule(strSelector);
							rule.addRule(strRuleKey, strRuleValue.trim());
							pos++;
							state = ParseStates.ExpectingRuleKey;
							strRuleValue = strRuleKey = "";
						} else {
							strRuleValue += ch;
							pos++;
						}
						continue;
				}
			}
		}		
        return true;
    }
    
    public XoneCssRule getRuleBySelector(String Selector) {
    	   	
    	// Lookup is by exact, case-sensitive selector text; null when no stored block used it.
    	if (m_lstRules.containsKey(Selector))
    		return m_lstRules.get(Selector);
    	else
    		return null;
    }
}
