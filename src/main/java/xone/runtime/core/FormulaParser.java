/*
 * Turns an infix formula into a postfix token list and then evaluates that list with a value
 * stack. ParseFormula splits the text with GetNextToken and uses OperatorPriority to place
 * operands and operators into m_stack in postfix order, recursing once for each parenthesised
 * group. EvaluateFormula pops two values for each binary operator and passes them to
 * ExecuteOperator, which picks the arithmetic, logical or comparison helper by operator and by the
 * operands' types. With empty text, EvaluateFormula uses whatever m_stack holds from the last
 * parse, so a formula can be parsed once and evaluated later.
 */
package xone.runtime.core;

import com.pelvera.interfaces.IFormulaParseStack;
import com.pelvera.interfaces.IFormulaParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import xone.localization.utils.XoneMessageHolder;
import xone.utils.FormulaUtils;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class FormulaParser implements IFormulaParser
{
	/**
	 * Output of ParseFormula in postfix order, and the tokens EvaluateFormula uses when it is
	 * given empty text.
	 */
	protected FormulaParseStack m_stack = new FormulaParseStack();

	/**
	 * The trimmed text of the last formula passed to the one-argument ParseFormula.
	 */
	protected String m_strText;
	/**
	 * Only getType and setType read or write this value; the parsing and evaluating code does not
	 * use it.
	 */
	protected String m_strType = "N6";

	/**
	 * Field names added with AddTrigger, with no duplicates. It stays null until the first name is
	 * added, and IsTrigger treats null as an empty list.
	 */
	protected List<String> m_triggers;
	/**
	 * Only AddTokens sets this, to -3 when a date is added to a date; each evaluation clears it
	 * first.
	 */
	protected int m_nError;
	protected int m_priority;
	/**
	 * Supplies the text of the unknown-operator error thrown by EvaluateFormula.
	 */
	protected XoneMessageHolder m_messages;

	/**
	 * Characters that end an operand in GetNextToken, each also read as a one-character token.
	 * Space is in this set, so words split on it; '&' is not, so '&' becomes its own token only
	 * when spaces surround it.
	 */
	protected static String tokens = "()+-*/=<> !";

	public FormulaParser(XoneMessageHolder Messages)
	{
		m_messages = Messages;
	}

	@Override
	public String getSourceText()
	{
		return m_strText;
	}

	@Override
	public IFormulaParseStack getStack()
	{
		return m_stack;
	}

	public String getType()
	{
		return m_strType;
	}

	public void setType(String value)
	{
		m_strType = value;
	}

	public int getError()
	{
		return m_nError;
	}

	/**
	 * Records the trimmed text but parses the untrimmed one. A start of 0 makes the inner call
	 * clear m_stack first. Returns -1 on a parse error, otherwise the index where parsing stopped.
	 */
	public int ParseFormula(String FormulaText)
	{
		m_strText = FormulaText.trim();
		return ParseFormula(FormulaText, 0);
	}

	public int ParseFormula(String FormulaText, int Start) 
	{
		// Operands go straight to m_stack; an operator waits here until one of lower or equal
		// priority, or the end of its group, releases it. So "1+2*3" yields 1 2 3 * + and
		// "10-2-3" yields 10 2 - 3 -.
		Stack<String> opers = new Stack<String>();
		boolean bPrevOper = false;

		// Only the outermost call clears the stack; each recursive call for a group starts past
		// its '(' and appends to the same stack.
		if (Start == 0)
		{
			m_stack.Clear();
			m_priority = 0;
		}

		int ln = FormulaText.length();
		int i1 = Start;

		for (; i1 < ln; )
		{
			// Two-character operators come back whole, so i1 advances by 2 for '>=', '<=', '<>' or
			// '!='. A space comes back as a token that trims to empty and is skipped.
			String token = GetNextToken(FormulaText, i1);

			i1 += token.length();

			token = token.trim();
			if (token.length() == 0)
				continue;

			if (FormulaUtils.IsOperator(token))
			{
				// Two operators with nothing between them, as in '1 + * 2', fail the whole parse.
				if (bPrevOper)
					return -1;
				int x = OperatorPriority(token);
				// Pops while the stacked operator binds as tightly or more tightly, which makes
				// equal priorities left-associative; 'a = 1 or b = 2' becomes a 1 = b 2 = or.
				while (!opers.isEmpty() && OperatorPriority(opers.peek()) >= x)
					m_stack.PushToken(opers.pop());
				opers.push(token);
				bPrevOper = true;
				continue;
			}
			bPrevOper = false;

			if (token.equals("("))
			{
				// The group's postfix is appended in place, so '(1+2)*3' yields 1 2 + 3 *, and i1
				// moves past the matching ')'.
				i1 = ParseFormula(FormulaText, i1);
				if (-1 == i1)
					return -1;
			}
			// Stops just past ")" so the caller resumes after the group.
			else if (token.equals(")"))
				break;
			else
				m_stack.PushToken(token);
		}

		// Flushes this level's remaining operators when its text or its group ends.
		while (!opers.isEmpty())
			m_stack.PushToken(opers.pop());
		return i1;
	}

	@Override
	public Object EvaluateFormula(String FormulaText) throws Exception
	{
		// Empty text skips parsing and evaluates the tokens already in m_stack. A parse failure
		// returns null rather than throwing.
		return !StringUtils.IsEmptyString(FormulaText) && ParseFormula(FormulaText) == -1 ? null : EvaluateFormula(m_stack);
	}

	@Override
	public Object EvaluateFormula(IFormulaParseStack Tokens) throws Exception
	{
		Object token;
		Object token1, token2;
		Vector<Object> stk = Tokens.getTokenList();
		Stack<Object> results = new Stack<Object>();

		m_nError = 0;

		while (stk.size() > 0)
		{
			token = stk.firstElement();
			stk.removeElement(token);

			String strTmp = (token == null) ? null : token.toString();

			if (strTmp != null)
			{
				// Operators are matched in lower case, so 'AND' and 'Or' behave like 'and' and
				// 'or'.
				String str = strTmp.toLowerCase();

				if (FormulaUtils.IsOperator(str))
				{
					if (str.equals("+") ||
							str.equals("-") ||
							str.equals("/") ||
							str.equals("*") ||
							str.equals("&") ||
							str.equalsIgnoreCase("and") ||
							str.equalsIgnoreCase("or") ||
							str.equals("=") ||
							str.equals("<>") ||
							str.equalsIgnoreCase(">=") || 
							str.equalsIgnoreCase("<=") ||
							str.equalsIgnoreCase(">") ||
							str.equalsIgnoreCase("<") ||
							str.equals("!=")
							)
					{
						// The first pop is the right operand. The swap restores source order, so
						// 10 2 - gives 10 - 2 = 8 rather than 2 - 10.
						token1 = results.pop();
						token2 = results.pop();
						Object tmpAux = token1;
						token1 = token2;
						token2 = tmpAux;

						Object token_op = ExecuteOperator(str, token1, token2);
						results.push(token_op);
					}
					else
					{
						// Reached for a token that FormulaUtils.IsOperator accepts but this list
						// does not handle.
						throw new XoneGenericException(-9797,  // Error evaluando formula: Operador desconocido.
								m_messages.GetMessage("SYS_MSG_FORMULAERROR", "CFormulaParser::EvaluateFormula failed. Unknown operator '{0}'").replace("{0}", str));
					}
				}
				else
				{
					// Operands are pushed unchanged, and so are null tokens below; any conversion
					// happens later in the operator helpers.
					results.push(token);
				}
			}
			else
			{
				results.push(token);
			}
		}

		return results.pop();
	}

	/**
	 * Returns null for an operator it does not list; EvaluateFormula only passes operators it has
	 * already checked.
	 */
	private Object ExecuteOperator(String Operator, Object Token1, Object Token2) 
	{
		Object o = null;

		if (Operator.equals("+"))
			o = AddTokens(Token1, Token2);
		else if (Operator.equals("-"))
			o = SubtractTokens(Token1, Token2);
		else if (Operator.equals("/"))
			o = DivideTokens(Token1, Token2);
		else if (Operator.equals("*"))
			o = MultiplyTokens(Token1, Token2);
		else if (Operator.equals("&"))
		{
			// For "&" both values become strings so AddTokens concatenates them.
			Object strToken1 = StringUtils.SafeToString(Token1);

			o = AddTokens(strToken1, !(Token2 instanceof String) ? Token2.toString() : Token2);
		}
		else if (Operator.equals("and")) 
			o = LogicAnd(Token1, Token2);
		else if (Operator.equals("or"))
			o = LogicOr(Token1, Token2);
		else if (Operator.equals("="))
			o = LogicEquals(Token1, Token2);
		else if (Operator.equals("<>") || Operator.equals("!="))
			o = LogicNotEquals(Token1, Token2);
		else if (Operator.equals(">") || 
				 Operator.equals("<") || 
				 Operator.equals(">=") ||
				 Operator.equals("<="))
			o = CompareItems(Operator, Token1, Token2);

		return o;
	}

	/**
	 * Returns false for any operator other than the four comparisons, and also when the operands
	 * match none of the numeric, date or string branches.
	 */
	private Object CompareItems(String Operator, Object Token1, Object Token2)
	{
		boolean result = false;

		if (ObjUtils.IsNumeric(Token1))
		{
			// Two whole numbers are compared as long, keeping full precision for large values; any
			// other numeric pair is compared as double.
			if (ObjUtils.IsLong(Token1) && ObjUtils.IsLong(Token2))
			{
				long l1 = NumberUtils.SafeToLong(Token1);
				long l2 = NumberUtils.SafeToLong(Token2);

				if (Operator.equals(">"))
				{
					if (l1 > l2)
						result = true;
					else
						result = false;
				}
				else if (Operator.equals(">="))
				{
					if (l1 >= l2)
						result = true;
					else
						result = false;
				}
				else if (Operator.equals("<"))
				{
					if (l1 < l2)
						result = true;
					else
						result = false;
				}
				else if (Operator.equals("<="))
				{
					if (l1 <= l2)
						result = true;
					else
						result = false;
				}
			}
			else
			{
				double d1 = NumberUtils.SafeToDouble(Token1);
				double d2 = NumberUtils.SafeToDouble(Token2);

				if (Operator.equals(">"))
				{
					if (d1 > d2)
						result = true;
					else
						result = false;
				}
				else if (Operator.equals(">="))
				{
					if (d1 >= d2)
						result = true;
					else
						result = false;
				}
				else if (Operator.equals("<"))
				{
					if (d1 < d2)
						result = true;
					else
						result = false;
				}
				else if (Operator.equals("<="))
				{
					if (d1 <= d2)
						result = true;
					else
						result = false;
				}
			}
		}
		else if (ObjUtils.IsDate(Token1) && ObjUtils.IsDate(Token2))
		{
			Calendar o = ObjUtils.SafeToDate(Token1);
			Calendar dt1;

			// SafeToDate returns a Calendar, so this test fails only for null, and a null date
			// then compares as the current time.
			if (o instanceof Calendar)
				dt1 = o;
			else 
				dt1 = Calendar.getInstance();

			o = ObjUtils.SafeToDate(Token2);

			Calendar dt2;

			if (o instanceof Calendar)
				dt2 = o;
			else
				dt2 = Calendar.getInstance();

			if (Operator.equals(">"))
				result = dt1.after(dt2);
			else if (Operator.equals(">="))
			{
				// A compareTo result of 0 means the same instant, to the millisecond.
				if (dt1.after(dt2) || dt1.compareTo(dt2) == 0)
					result = true;
				else
					result = false;
			}
			else if (Operator.equals("<"))
				result = dt1.before(dt2);
			else if (Operator.equals("<="))
			{
				if (dt1.before(dt2) || dt1.compareTo(dt2) == 0)
					result = true;
				else
					result = false;
			}
		}
		else if (Token1 instanceof String) 
		{
			// String.compareTo is case-sensitive and compares character by character, so 'b' >
			// 'abc' is true.
			String s1 = StringUtils.SafeToString(Token1);
			String s2 = StringUtils.SafeToString(Token2);

			if (Operator.equals(">"))
			{
				if (s1.compareTo(s2) > 0)
					result = true;
				else
					result = false;
			}
			else if (Operator.equals(">="))
			{
				if (s1.compareTo(s2) >= 0)
					result = true;
				else
					result = false;
			}
			else if (Operator.equals("<"))
			{
				if (s1.compareTo(s2) < 0)
					result = true;
				else
					result = false;
			}
			else if (Operator.equals("<="))
			{
				if (s1.compareTo(s2) <= 0)
					result = true;
				else
					result = false;
			}
		}

		return result;
	}

	@Override
	public Object EvaluateFormula() throws Exception
	{
		return EvaluateFormula("");
	}

	public void AddTrigger(String FieldName)
	{
		if (m_triggers == null)
			m_triggers = new ArrayList<String>();
		
		if (!m_triggers.contains(FieldName))
			m_triggers.add(FieldName);
	}
	
	@Override
	public boolean IsTrigger(String FieldName)
	{
		return !(m_triggers == null) && m_triggers.contains(FieldName);
	}
	
	private boolean LogicNotEquals(Object Token1, Object Token2) 
	{
		return !ObjUtils.EqualObj(Token1, Token2);
	}

	private boolean LogicEquals(Object Token1, Object Token2) 
	{
		return ObjUtils.EqualObj(Token1, Token2);
	}

	/**
	 * A failure converting either value gives false rather than an error. Both operands are
	 * already evaluated, so nothing short-circuits; LogicAnd follows the same rules.
	 */
	private Object LogicOr(Object Token1, Object Token2) 
	{
		Boolean b;

		try
		{
			boolean bVal2 = NumberUtils.SafeToBool(Token2);
			boolean bVal1 = NumberUtils.SafeToBool(Token1);
			b = bVal1 || bVal2;
		}
		catch (Exception e)
		{
			b = false;
		}

		return b;
	}

	private Object LogicAnd(Object Token1, Object Token2) 
	{
		Boolean b;

		try
		{
			boolean bVal1 = NumberUtils.SafeToBool(Token1);
			boolean bVal2 = NumberUtils.SafeToBool(Token2);
			b = bVal1 && bVal2;
		}
		catch (Exception e)
		{
			b = false;
		}

		return b;
	}

	/**
	 * A higher number binds more tightly: or 5, and 6, '=' '<>' '!=' 7, '>' '<' '>=' '<=' 8, '+'
	 * '-' 9, '*' '/' 10. Anything else, '&' included, gets 0, the loosest.
	 */
	private int OperatorPriority(String Operator)
	{
		String strOper = Operator.toLowerCase();

		return strOper.equals("or") ? 5 :
			strOper.equals("and") ? 6 :
				!strOper.equals("=") && !strOper.equals("<>") && !strOper.equals("!=") ? 
							!strOper.equals(">") && 
							!strOper.equals("<") && 
							!strOper.equals(">=") &&
							!strOper.equals("<=") ? 
									(!strOper.equals("+") && !strOper.equals("-") ? 
												(!strOper.equals("*") && !strOper.equals("/") ? 0 : 10) : 9) : 8 : 7;
	}

	/**
	 * Returns the raw substring from Start: either a run of operand characters that stops before
	 * the next character in tokens, or one operator of one or two characters. An apostrophe
	 * toggles string mode and is kept, so in "'a (b)'" the spaces and brackets stay inside the
	 * operand.
	 */
	private String GetNextToken(String FormulaText, int Start)
	{
		int l = FormulaText.length();
		String token = "";
		boolean isString = false;

		for (int i = Start; i < l; i++)
		{
			String ch = FormulaText.substring(i, i + 1);

			if (ch.equals("'"))
				isString = (isString ? false : true);

			if (tokens.indexOf(ch) == -1 || isString) // IGNORA PARENTESIS ENTRE COMILLAS
			{
				token += ch;
			}
			else 
			{
				if (token.length() == 0)
					token = ch;

				// For '<', looks at the next character to form '<>' or '<='. The caller uses the
				// length of the returned token to know how far to advance.
				if (token.equals("<") && i < l - 1)
				{
					char nch = FormulaText.charAt(++i);

					if (nch == '>')
						token += nch;
					else if (nch == '=')
						token += nch;
					else
						i--;
				}

				if (token.equals("!") && i < l - 1)
				{
					char nch = FormulaText.charAt(++i);

					if (nch == '=')
						token += nch;
					else
						i--;

				}

				else if (token.equals(">") && i < l - 1)
				{
					char nch = FormulaText.charAt(++i);

					if (nch == '=')
						token += nch;
					else
						i--;
				}

				break;
			}
		}

		return token;
	}

	/**
	 * When both are whole numbers this is long division truncating toward zero, so 7 / 2 = 3, and
	 * a zero divisor gives Integer 0. Otherwise it is double division, so 7.5 / 2 = 3.75, and a
	 * divisor within 0.000001 of zero gives 0.0.
	 */
	private Object DivideTokens(Object Token1, Object Token2)
	{
		Number number;

		if (NumberUtils.IsInteger(Token1) && NumberUtils.IsInteger(Token2))
		{
			long l1 = NumberUtils.SafeToLong(Token1);
			long l2 = NumberUtils.SafeToLong(Token2);

			number = l2 != 0L ? (Number)Long.valueOf(l1 / l2) : (Number)Integer.valueOf(0);
		}
		else
		{
			double d1 = NumberUtils.SafeToDouble(Token1);
			double d2 = NumberUtils.SafeToDouble(Token2);

			number = (Math.abs(d2) > 0.000001D) ? (Number)Double.valueOf(d1 / d2) 
					: (Number)Double.valueOf(0);
		}

		return number;
	}

	/**
	 * Whole numbers multiply as long, and a product beyond the long range wraps as Java long
	 * arithmetic does; all other values multiply as double.
	 */
	private Object MultiplyTokens(Object Token1, Object Token2)
	{
		Number number;

		if (NumberUtils.IsInteger(Token1) && NumberUtils.IsInteger(Token2))
		{

			long l1 = NumberUtils.SafeToLong(Token1);
			long l2 = NumberUtils.SafeToLong(Token2);

			number = l1 * l2;
		}
		else
		{
			double d1 = NumberUtils.SafeToDouble(Token1);
			double d2 = NumberUtils.SafeToDouble(Token2);

			number = d1 * d2;
		}

		return number;
	}

	/**
	 * Se restan tokens.
	 * @param Token1 Minuendo.
	 * @param Token2 Sustraendo.
	 */
	private Object SubtractTokens(Object Token1, Object Token2)
	{
		Object o = null;

		if (NumberUtils.IsInteger(Token1) && NumberUtils.IsInteger(Token2))
		{
			long l1 = NumberUtils.SafeToLong(Token1);
			long l2 = NumberUtils.SafeToLong(Token2);

			o = l1 - l2;
		}
		else if (Token1 instanceof String)
		{
			String str1 = StringUtils.SafeToString(Token1);
			String str2 = StringUtils.SafeToString(Token2);

			// A string minus a string removes every occurrence of the second, so 'a-b-c' minus '-'
			// gives 'abc'.
			str1 = str1.replace(str2, "");
			o = str1;
		}
		else if (Token1 instanceof Calendar)
		{
			Calendar dt1 = ObjUtils.SafeToDate(Token1);

			o = dt1;

			if (ObjUtils.GetTypeTag(Token2) == ObjUtils.OBJ_TYPE_CALENDAR)
			{
				Calendar dt2 = ObjUtils.SafeToDate(Token2);
				// Two dates give their difference in milliseconds, stored as a time after the
				// epoch in the first date's Calendar.
				long l = dt1.getTime().getTime() - dt2.getTime().getTime();
				dt1.setTime(new Date(l));
			}
			else
			{
				long nDays = NumberUtils.SafeToLongObj(Token2);
				dt1.add(Calendar.DAY_OF_MONTH, (int)nDays);
			}
		}
		else
		{
			double d1 = NumberUtils.SafeToDouble(Token1);
			double d2 = NumberUtils.SafeToDouble(Token2);
			o = d1 - d2;
		}

		return o;
	}

	/**
	 * Se suman tokens.
	 */
	private Object AddTokens(Object Token1, Object Token2)
	{
		Object o = null;

		// Two whole numbers add as long, so 2 + 3 gives Long 5.
		if (NumberUtils.IsInteger(Token1) && NumberUtils.IsInteger(Token2))
		{
			long l1 = NumberUtils.SafeToLong(Token1);
			long l2 = NumberUtils.SafeToLong(Token2);

			o = l1 + l2;
		}
		else
		{
			Object token_op;

			// Puts the date first, so a number plus a date is handled the same way as a date plus
			// a number.
			if (!(Token1 instanceof Calendar) && Token2 instanceof Calendar)
			{
				token_op = Token2;
				Token2 = Token1;
				Token1 = token_op;
			}

			if (Token1 instanceof String)
			{
				String str1 = StringUtils.SafeToString(Token1);
				String str2 = StringUtils.SafeToString(Token2);
				// A string on the left concatenates, with the right value converted by
				// SafeToString.
				o = str1 + str2;
			}
			else if (Token1 instanceof Calendar)
			{
				Calendar dt1 = ObjUtils.SafeToDate(Token1);
				o = dt1;

				if (Token2 instanceof Calendar || Token2 instanceof Date)
				{
					// Adding a date to a date sets error -3 and yields null.
					m_nError = -3;
					o = null;
				}
				else
				{
					token_op = NumberUtils.SafeToLongObj(Token2);
					int nDays = (int)(long)(Long)token_op;
					// Adds the right value as a number of days, so a date plus 3 moves three days
					// ahead; the long is cast to int first.
					dt1.add(Calendar.DAY_OF_MONTH, nDays);
				}
			}
			else
			{
				double d1 = NumberUtils.SafeToDouble(Token1);
				double d2 = NumberUtils.SafeToDouble(Token2);
				o = d1 + d2;
			}
		}

		return o;
	}
}
