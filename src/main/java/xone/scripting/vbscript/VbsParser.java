package xone.scripting.vbscript;

import java.util.Stack;
import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.XoneScriptException;
import xone.localization.utils.XoneMessageHolder;

/**
 * Turns the lines of a VbsFScript into a VbsScript tree. Lines are read through VbsLexAnn; the
 * token kinds are the numbers that the lexer returns. Expressions become VbsExpression items in
 * evaluation (postfix) order: operands first, then operators and calls as VbsFunction with their
 * operand count, members as VbsMethodExp after their object and arguments. Nodes carry the 0-based
 * index of their source line, as the lines of the VbsLineLoader are numbered.
 */
public class VbsParser
{
	// Token kinds returned by VbsLexAnn.
	private static final int T_NOTHING = 1;
	private static final int T_NAME = 2;
	private static final int T_INTEGER = 4;
	private static final int T_DECIMAL = 5;
	private static final int T_EOF = 7;
	private static final int T_STRING = 8;
	private static final int T_CALLNAME = 9;
	private static final int T_TRUE = 12;
	private static final int T_FALSE = 13;
	private static final int T_IF = 14;
	private static final int T_SELECTCASE = 16;
	private static final int T_CASE = 17;
	private static final int T_ENDSELECT = 18;
	private static final int T_ENDIF = 19;
	private static final int T_ELSE = 20;
	private static final int T_THEN = 21;
	private static final int T_FUNCTION = 22;
	private static final int T_ENDFUNCTION = 23;
	private static final int T_WHILE = 24;
	private static final int T_DOWHILE = 26;
	private static final int T_LOOP = 27;
	private static final int T_DO = 28;
	private static final int T_FOR = 29;
	private static final int T_LOOPWHILE = 30;
	private static final int T_TO = 31;
	private static final int T_NEXT = 32;
	private static final int T_EXITFOR = 33;
	private static final int T_EXITFUNCTION = 34;
	private static final int T_EXITDO = 35;
	private static final int T_EXITSUB = 36;
	private static final int T_EXITWHILE = 37;
	private static final int T_STEP = 38;
	private static final int T_WEND = 39;
	private static final int T_DIM = 40;
	private static final int T_SET = 41;
	private static final int T_RETURN = 42;
	private static final int T_SUB = 43;
	private static final int T_ENDSUB = 44;
	private static final int T_ON = 45;
	private static final int T_ERROR = 46;
	private static final int T_RESUME = 47;
	private static final int T_GOTO = 48;
	private static final int T_PLUS = 49;
	private static final int T_MINUS = 50;
	private static final int T_MUL = 51;
	private static final int T_DIV = 52;
	private static final int T_MOD = 53;
	private static final int T_INTDIV = 56;
	private static final int T_POW = 57;
	private static final int T_CONCAT = 58;
	private static final int T_AND = 59;
	private static final int T_OR = 60;
	private static final int T_IS = 61;
	private static final int T_NE = 62;
	private static final int T_GT = 63;
	private static final int T_LT = 64;
	private static final int T_GE = 65;
	private static final int T_LE = 66;
	private static final int T_NOT = 67;
	private static final int T_EQ = 68;
	private static final int T_OTHER = 71;
	// Kind used here only: the end of a statement, a line end ("\n") or a colon (":").
	private static final int T_EOS = -1;

	// Loop kinds for Exit.
	private static final int LOOP_FOR = 1;
	private static final int LOOP_DO = 2;
	private static final int LOOP_WHILE = 3;

	private static class Token
	{
		int m_nType;
		String m_strValue;
		int m_nLine;

		Token(int Type, String Value, int Line)
		{
			m_nType = Type;
			m_strValue = Value == null ? "" : Value;
			m_nLine = Line;
		}

		boolean IsWord(String Word)
		{
			return (m_nType == T_NAME || m_nType == T_CALLNAME) && m_strValue.equalsIgnoreCase(Word);
		}

		boolean IsChar(String Char)
		{
			return m_nType == T_OTHER && m_strValue.equals(Char);
		}
	}

	private static class LoopContext
	{
		int m_nKind;
		Vector<VbsExit> m_exits = new Vector<VbsExit>();

		LoopContext(int Kind)
		{
			m_nKind = Kind;
		}

		void SetDestination(ExecuteItem Loop)
		{
			for (int i = 0; i < m_exits.size(); i++)
				m_exits.elementAt(i).SetDestination(Loop);
		}
	}

	/******************************************************************
	 * Expression tree built while reading; Emit writes it out in evaluation order.
	 ******************************************************************/
	private static abstract class Node
	{
		int m_nLine;

		Node(int Line)
		{
			m_nLine = Line;
		}

		// Appends the items and returns the last one.
		abstract ExpressionItem Emit(Vector<ExpressionItem> Out);
	}

	private static class LiteralNode extends Node
	{
		Object m_value;

		LiteralNode(Object Value, int Line)
		{
			super(Line);
			m_value = Value;
		}

		ExpressionItem Emit(Vector<ExpressionItem> Out)
		{
			ExpressionItem item = new VbsVariant(m_value, m_nLine);
			Out.addElement(item);
			return item;
		}
	}

	private static class VarNode extends Node
	{
		String m_strName;

		VarNode(String Name, int Line)
		{
			super(Line);
			m_strName = Name;
		}

		ExpressionItem Emit(Vector<ExpressionItem> Out)
		{
			ExpressionItem item = new VbsVar(m_strName, m_nLine);
			Out.addElement(item);
			return item;
		}
	}

	// Name(args): a call, or an array element.
	private static class CallNode extends Node
	{
		String m_strName;
		Vector<Node> m_args;
		int m_nAfterName;

		CallNode(String Name, Vector<Node> Args, int AfterName, int Line)
		{
			super(Line);
			m_strName = Name;
			m_args = Args;
			m_nAfterName = AfterName;
		}

		ExpressionItem Emit(Vector<ExpressionItem> Out)
		{
			for (int i = 0; i < m_args.size(); i++)
				m_args.elementAt(i).Emit(Out);
			ExpressionItem item = new VbsFunction(m_strName, m_args.size(), m_nLine);
			Out.addElement(item);
			return item;
		}
	}

	// Target.Name or Target.Name(args).
	private static class MemberNode extends Node
	{
		Node m_target;
		String m_strName;
		Vector<Node> m_args;
		int m_nAfterName;

		MemberNode(Node Target, String Name, Vector<Node> Args, int AfterName, int Line)
		{
			super(Line);
			m_target = Target;
			m_strName = Name;
			m_args = Args;
			m_nAfterName = AfterName;
		}

		ExpressionItem Emit(Vector<ExpressionItem> Out)
		{
			m_target.Emit(Out);
			int nArgs = m_args == null ? 0 : m_args.size();
			for (int i = 0; i < nArgs; i++)
				m_args.elementAt(i).Emit(Out);
			ExpressionItem item = new VbsMethodExp(m_strName, nArgs, null, m_nLine);
			Out.addElement(item);
			return item;
		}
	}

	// Target(args) where Target is itself a call, a member with arguments or a parenthesis.
	private static class IndexNode extends Node
	{
		Node m_target;
		Vector<Node> m_args;

		IndexNode(Node Target, Vector<Node> Args, int Line)
		{
			super(Line);
			m_target = Target;
			m_args = Args;
		}

		ExpressionItem Emit(Vector<ExpressionItem> Out)
		{
			ExpressionItem host = m_target.Emit(Out);
			for (int i = 0; i < m_args.size(); i++)
				m_args.elementAt(i).Emit(Out);
			ExpressionItem item = new VbsMethodExpDefault(host, m_args.size(), m_nLine);
			Out.addElement(item);
			return item;
		}
	}

	private static class OperatorNode extends Node
	{
		String m_strOperator;
		Node[] m_operands;

		OperatorNode(String Operator, int Line, Node... Operands)
		{
			super(Line);
			m_strOperator = Operator;
			m_operands = Operands;
		}

		ExpressionItem Emit(Vector<ExpressionItem> Out)
		{
			for (int i = 0; i < m_operands.length; i++)
				m_operands[i].Emit(Out);
			ExpressionItem item = new VbsFunction(m_strOperator, m_operands.length, m_nLine);
			Out.addElement(item);
			return item;
		}
	}

	private static class ParenNode extends Node
	{
		Node m_inner;

		ParenNode(Node Inner, int Line)
		{
			super(Line);
			m_inner = Inner;
		}

		ExpressionItem Emit(Vector<ExpressionItem> Out)
		{
			return m_inner.Emit(Out);
		}
	}

	private VbsFScript m_owner;
	private VbsLineLoader m_code;
	private String m_strModule;
	private Vector<Token> m_tokens;
	private int m_nPos;
	private VbsScript m_script;
	private String m_strFunction;
	private boolean m_bInFunction;
	private boolean m_bIsFunction;
	private Stack<LoopContext> m_loops;
	private int m_nDepth;
	// Dim statements of the script or function being read: they run first, once, wherever they
	// stand (a Dim in a loop body would otherwise declare the name again on the second pass).
	private Vector<ExecuteItem> m_declarations;

	public VbsParser(VbsFScript Owner)
	{
		m_owner = Owner;
		Reset();
	}

	public void SetCode(VbsLineLoader Code)
	{
		m_code = Code;
	}

	public void Reset()
	{
		m_tokens = new Vector<Token>();
		m_nPos = 0;
		m_script = null;
		m_strFunction = null;
		m_bInFunction = false;
		m_bIsFunction = false;
		m_loops = new Stack<LoopContext>();
		m_nDepth = 0;
		m_declarations = new Vector<ExecuteItem>();
	}

	public VbsScript Parse(String ModuleName, int FromLine, int ToLine) throws XoneScriptException
	{
		return Parse(ModuleName, FromLine, ToLine, null);
	}

	/**
	 * Parses lines FromLine to ToLine (0-based, both included). With a FunctionName the script
	 * takes that name; the name VbsWatchEvaluation.WATCH_NAME makes a watch, whose lines are
	 * expressions whose value goes to VbsWatchEvaluation.WATCH_RESULT.
	 */
	public VbsScript Parse(String ModuleName, int FromLine, int ToLine, String FunctionName) throws XoneScriptException
	{
		Reset();
		m_strModule = ModuleName;
		boolean bWatch = VbsWatchEvaluation.WATCH_NAME.equals(FunctionName);

		Tokenize(FromLine, ToLine);

		String strName = FunctionName != null && FunctionName.length() > 0 ? FunctionName : ModuleName;
		int nFirstLine = FromLine;
		if (bWatch)
		{
			m_script = new VbsWatchEvaluation(nFirstLine);
			ParseWatch();
		}
		else
		{
			m_script = new VbsScript(strName, nFirstLine);
			m_script.m_block = new VbsFunctionBlock(nFirstLine);
			Vector<ExecuteItem> body = ParseBlock();
			if (!AtEnd())
				throw Unexpected(Current());
			body.addAll(0, m_declarations);
			for (int i = 0; i < body.size(); i++)
				m_script.AddBody(body.elementAt(i));
		}

		// Every definition gets the whole list, so functions can call each other.
		Vector<ExecuteItem> functions = m_script.getFunctions();
		for (int i = 0; i < functions.size(); i++)
			((VbsDefFuncSub)functions.elementAt(i)).SetFunctions(functions);

		if (m_code != null && ToLine >= 0)
			m_code.setCurrentLine(ToLine);
		return m_script;
	}

	/******************************************************************
	 * Reading tokens
	 ******************************************************************/

	private void Tokenize(int FromLine, int ToLine) throws XoneScriptException
	{
		VbsLexAnn lex = new VbsLexAnn();
		int i = FromLine;
		while (m_code != null && i <= ToLine && i < m_code.getLineCount())
		{
			int nLine = i;
			String strLine = TrimEnd(m_code.GetLine(i));
			// A line ending in " _" goes on in the next line.
			while (IsContinued(strLine) && i < ToLine && i + 1 < m_code.getLineCount())
			{
				strLine = strLine.substring(0, strLine.length() - 1) + " " + TrimEnd(m_code.GetLine(++i)).trim();
			}
			i++;
			if (strLine.trim().length() == 0)
				continue;

			lex.SetString(strLine);
			int nFirst = m_tokens.size();
			for (;;)
			{
				VbsToken tk = lex.NextToken();
				int nType = tk.getType();
				String strValue = tk.getValue();
				// "Select" read alone is pushed back by the lexer: drop the repeat.
				if (lex.IsPushBack())
					lex.NextToken();
				if (nType == T_EOF)
					break;
				if ((m_tokens.size() == nFirst || m_tokens.lastElement().m_nType == T_EOS) && nType == T_NAME
					&& strValue.equalsIgnoreCase("rem"))
					break;
				if (nType == T_OTHER && strValue.equals(":"))
				{
					m_tokens.addElement(new Token(T_EOS, ":", nLine));
					continue;
				}
				// Two strings in a row were one string holding a doubled quote.
				if (nType == T_STRING && m_tokens.size() > nFirst)
				{
					Token last = m_tokens.lastElement();
					if (last.m_nType == T_STRING)
					{
						last.m_strValue = last.m_strValue + "\"" + strValue;
						continue;
					}
				}
				m_tokens.addElement(new Token(nType, strValue, nLine));
			}
			if (m_tokens.size() > nFirst)
				m_tokens.addElement(new Token(T_EOS, "\n", nLine));
		}
	}

	private static String TrimEnd(String Line)
	{
		if (Line == null)
			return "";
		int n = Line.length();
		while (n > 0 && Character.isWhitespace(Line.charAt(n - 1)))
			n--;
		return Line.substring(0, n);
	}

	private static boolean IsContinued(String Line)
	{
		if (!Line.endsWith("_") || Line.trim().startsWith("'"))
			return false;
		return Line.length() == 1 || Character.isWhitespace(Line.charAt(Line.length() - 2));
	}

	private boolean AtEnd()
	{
		return m_nPos >= m_tokens.size();
	}

	private Token Current()
	{
		if (m_nPos < m_tokens.size())
			return m_tokens.elementAt(m_nPos);
		int nLine = m_tokens.size() > 0 ? m_tokens.lastElement().m_nLine : 0;
		return new Token(T_EOS, "", nLine);
	}

	private Token Peek(int Offset)
	{
		int n = m_nPos + Offset;
		if (n < m_tokens.size())
			return m_tokens.elementAt(n);
		return new Token(T_EOS, "", Current().m_nLine);
	}

	private Token Next()
	{
		Token tk = Current();
		if (m_nPos < m_tokens.size())
			m_nPos++;
		return tk;
	}

	private boolean IsEndOfStatement()
	{
		return AtEnd() || Current().m_nType == T_EOS;
	}

	private boolean IsEndOfLine()
	{
		return AtEnd() || (Current().m_nType == T_EOS && Current().m_strValue.equals("\n"));
	}

	private void SkipSeparators()
	{
		while (!AtEnd() && Current().m_nType == T_EOS)
			m_nPos++;
	}

	private void Expect(int Type, String What) throws XoneScriptException
	{
		if (Current().m_nType != Type)
			throw SyntaxError("Expected '" + What + "'", Current());
		Next();
	}

	private void ExpectChar(String Char) throws XoneScriptException
	{
		if (!Current().IsChar(Char))
			throw SyntaxError("Expected '" + Char + "'", Current());
		Next();
	}

	private void ExpectEndOfStatement() throws XoneScriptException
	{
		if (!IsEndOfStatement())
			throw SyntaxError("Expected end of statement", Current());
	}

	/**
	 * A name: a plain word or a word followed by '('. Keywords are refused.
	 */
	private String ExpectName() throws XoneScriptException
	{
		Token tk = Current();
		if (tk.m_nType != T_NAME && tk.m_nType != T_CALLNAME)
			throw SyntaxError("Expected identifier", tk);
		Next();
		return tk.m_strValue;
	}

	/**
	 * A member name after '.': any word, keywords included.
	 */
	private String ExpectMemberName() throws XoneScriptException
	{
		Token tk = Current();
		if (tk.m_nType != T_STRING && tk.m_nType != T_OTHER && tk.m_strValue.length() > 0
			&& VbsLexAnn.ALLOW_WORD_START.indexOf(tk.m_strValue.charAt(0)) != -1)
		{
			Next();
			return tk.m_strValue;
		}
		throw SyntaxError("Expected member name", tk);
	}

	private XoneScriptException SyntaxError(String Text, Token At)
	{
		int nLine = At == null ? 0 : At.m_nLine;
		String strSource = m_code == null ? null : m_code.GetLine(nLine);
		// The line goes with the exception (0-based, like the nodes); the text quotes the source.
		String strMessage = GetMessage("SYS_MSG_VBS_SYNTAXERROR", "VBS Syntax Error. {0}. Source: {1}");
		strMessage = strMessage.replace("{0}", Text);
		strMessage = strMessage.replace("{1}", strSource == null ? "" : strSource.trim());
		if (m_code != null)
			m_code.setCurrentLine(nLine);
		return new XoneScriptException(strMessage, -1, nLine);
	}

	private XoneScriptException Unexpected(Token At)
	{
		String str = At.m_nType == T_EOS ? "end of line" : At.m_strValue;
		return SyntaxError("Unexpected '" + str + "'", At);
	}

	private String GetMessage(String Key, String Default)
	{
		XoneMessageHolder messages = m_owner == null ? null : m_owner.getMessageHolder();
		if (messages == null)
			return Default;
		String str = messages.GetMessage(Key, Default);
		return str == null ? Default : str;
	}

	/******************************************************************
	 * Statements
	 ******************************************************************/

	private boolean IsBlockEnd(Token tk)
	{
		switch (tk.m_nType)
		{
			case T_ENDIF:
			case T_ELSE:
			case T_NEXT:
			case T_WEND:
			case T_LOOP:
			case T_LOOPWHILE:
			case T_CASE:
			case T_ENDSELECT:
			case T_ENDFUNCTION:
			case T_ENDSUB:
				return true;
			case T_WHILE:
				// "End While" reaches here as a While with nothing after it.
				return Peek(1).m_nType == T_EOS;
			default:
				return tk.IsWord("elseif") || tk.IsWord("wend");
		}
	}

	private Vector<ExecuteItem> ParseBlock() throws XoneScriptException
	{
		Vector<ExecuteItem> list = new Vector<ExecuteItem>();
		m_nDepth++;
		try
		{
			for (;;)
			{
				SkipSeparators();
				if (AtEnd() || IsBlockEnd(Current()))
					return list;
				ParseStatement(list);
				ExpectEndOfStatement();
			}
		}
		finally
		{
			m_nDepth--;
		}
	}

	private void ParseStatement(Vector<ExecuteItem> List) throws XoneScriptException
	{
		Token tk = Current();
		int nLine = tk.m_nLine;

		switch (tk.m_nType)
		{
			case T_IF:
				List.addElement(ParseIf());
				return;
			case T_FOR:
				List.addElement(ParseFor());
				return;
			case T_WHILE:
				List.addElement(ParseWhile());
				return;
			case T_DOWHILE:
			case T_DO:
				List.addElement(ParseDo());
				return;
			case T_SELECTCASE:
				List.addElement(ParseSelect());
				return;
			case T_DIM:
				Next();
				m_declarations.addElement(ParseDim(nLine));
				return;
			case T_SET:
			{
				Next();
				VbsAssign asg = ParseAssignment();
				List.addElement(new VbsSet(asg, nLine));
				return;
			}
			case T_FUNCTION:
			case T_SUB:
				ParseDefinition();
				return;
			case T_EXITFOR:
				Next();
				List.addElement(ParseExit(LOOP_FOR, "Exit For", tk));
				return;
			case T_EXITDO:
				Next();
				List.addElement(ParseExit(LOOP_DO, "Exit Do", tk));
				return;
			case T_EXITWHILE:
				Next();
				List.addElement(ParseExit(LOOP_WHILE, "Exit While", tk));
				return;
			case T_EXITFUNCTION:
			case T_EXITSUB:
				Next();
				List.addElement(new VbsReturn(null, nLine));
				return;
			case T_RETURN:
			{
				Next();
				if (!IsEndOfStatement())
				{
					ExpressionItem exp = ParseExpression();
					if (m_bInFunction && m_bIsFunction)
					{
						VbsAssign asg = new VbsAssign(nLine);
						asg.SetLExp(new VbsVar(m_strFunction, nLine));
						asg.SetRExp(exp);
						List.addElement(asg);
					}
					List.addElement(new VbsReturn(exp, nLine));
				}
				else
					List.addElement(new VbsReturn(null, nLine));
				return;
			}
			case T_ON:
				List.addElement(ParseOnError());
				return;
			case T_NAME:
			case T_CALLNAME:
			{
				String str = tk.m_strValue.toLowerCase();
				if (str.equals("call"))
				{
					Next();
					List.addElement(ParseCall(true));
					return;
				}
				if (str.equals("redim"))
				{
					Next();
					ParseReDim(List, nLine);
					return;
				}
				if (str.equals("const"))
				{
					Next();
					ParseConst(List);
					return;
				}
				if (str.equals("private") || str.equals("public"))
				{
					Next();
					if (Current().IsWord("default"))
						Next();
					if (Current().m_nType == T_FUNCTION || Current().m_nType == T_SUB)
						ParseDefinition();
					else if (Current().IsWord("const"))
					{
						Next();
						ParseConst(List);
					}
					else
						m_declarations.addElement(ParseDim(nLine));
					return;
				}
				if (str.equals("option") || str.equals("randomize"))
				{
					// Option Explicit has no effect here; Rnd needs no seeding.
					while (!IsEndOfStatement())
						Next();
					return;
				}
				if (str.equals("with"))
					throw SyntaxError("With blocks are not supported", tk);
				List.addElement(ParseAssignOrCall());
				return;
			}
			default:
				throw Unexpected(tk);
		}
	}

	private ExecuteItem ParseAssignOrCall() throws XoneScriptException
	{
		int nStart = m_nPos;
		int nLine = Current().m_nLine;
		Node chain = ParsePostfix();
		if (Current().m_nType == T_EQ)
		{
			Next();
			VbsAssign asg = new VbsAssign(nLine);
			asg.SetLExp(MakeLeftExpression(chain));
			asg.SetRExp(ParseExpression());
			return asg;
		}
		m_nPos = nStart;
		return ParseCall(false);
	}

	private VbsAssign ParseAssignment() throws XoneScriptException
	{
		int nLine = Current().m_nLine;
		Node chain = ParsePostfix();
		Expect(T_EQ, "=");
		VbsAssign asg = new VbsAssign(nLine);
		asg.SetLExp(MakeLeftExpression(chain));
		asg.SetRExp(ParseExpression());
		return asg;
	}

	private ExpressionItem MakeLeftExpression(Node Chain) throws XoneScriptException
	{
		if (Chain instanceof VarNode)
			return new VbsVar(((VarNode)Chain).m_strName, Chain.m_nLine);
		if (Chain instanceof CallNode || Chain instanceof MemberNode || Chain instanceof IndexNode)
			return MakeExpression(Chain);
		throw SyntaxError("Expression is not an lvalue", Current());
	}

	/**
	 * A call statement: Name [args], Object.Member [args], or with Call and the arguments in
	 * parentheses.
	 */
	private ExecuteItem ParseCall(boolean Parenthesized) throws XoneScriptException
	{
		int nLine = Current().m_nLine;
		Node chain = ParsePostfix();
		Vector<Node> args = null;
		int nAfterName = -1;
		String strName;
		Node host = null;

		if (chain instanceof VarNode)
		{
			strName = ((VarNode)chain).m_strName;
		}
		else if (chain instanceof CallNode)
		{
			strName = ((CallNode)chain).m_strName;
			args = ((CallNode)chain).m_args;
			nAfterName = ((CallNode)chain).m_nAfterName;
		}
		else if (chain instanceof MemberNode)
		{
			MemberNode mn = (MemberNode)chain;
			strName = mn.m_strName;
			host = mn.m_target;
			args = mn.m_args;
			nAfterName = mn.m_nAfterName;
		}
		else
			throw SyntaxError("Expected statement", Current());

		if (args != null && !IsEndOfStatement() && !Parenthesized)
		{
			// Sub (a) + 1, b: the parenthesis was the start of the first argument.
			m_nPos = nAfterName;
			args = null;
		}
		if (args == null)
		{
			if (Parenthesized && !IsEndOfStatement())
				throw SyntaxError("Expected '('", Current());
			args = new Vector<Node>();
			if (!IsEndOfStatement() && Current().m_nType != T_ELSE)
			{
				args.addElement(ParseOr());
				while (Current().IsChar(","))
				{
					Next();
					args.addElement(ParseOr());
				}
			}
		}

		Vector<ExpressionItem> params = new Vector<ExpressionItem>();
		for (int i = 0; i < args.size(); i++)
			params.addElement(MakeExpression(args.elementAt(i)));

		VbsFunctionSubMethod call;
		if (host == null)
			call = new VbsFunctionSub(strName, params.size(), nLine);
		else
		{
			call = new VbsFunctionSubMethod(strName, params.size(), nLine);
			call.m_host = MakeExpression(host);
		}
		call.Add(params);
		return call;
	}

	private ExecuteItem ParseIf() throws XoneScriptException
	{
		Token tkIf = Next();
		VbsIf node = new VbsIf(tkIf.m_nLine);
		node.SetExp(ParseExpression());
		Expect(T_THEN, "Then");

		if (IsEndOfLine())
		{
			VbsIf current = node;
			Vector<ExecuteItem> body = ParseBlock();
			for (int i = 0; i < body.size(); i++)
				current.AddThen(body.elementAt(i));
			for (;;)
			{
				Token tk = Current();
				if (tk.m_nType == T_ENDIF)
				{
					Next();
					break;
				}
				if (tk.IsWord("elseif"))
				{
					Next();
					VbsIf nested = new VbsIf(tk.m_nLine);
					nested.SetExp(ParseExpression());
					Expect(T_THEN, "Then");
					current.AddElse(nested);
					current = nested;
					if (!IsEndOfLine())
					{
						// ElseIf x Then stmt, on one line, then more of the block.
						Vector<ExecuteItem> line = ParseSingleLine();
						for (int i = 0; i < line.size(); i++)
							current.AddThen(line.elementAt(i));
					}
					body = ParseBlock();
					for (int i = 0; i < body.size(); i++)
						current.AddThen(body.elementAt(i));
					continue;
				}
				if (tk.m_nType == T_ELSE)
				{
					Next();
					body = ParseBlock();
					for (int i = 0; i < body.size(); i++)
						current.AddElse(body.elementAt(i));
					if (Current().m_nType != T_ENDIF)
						throw SyntaxError("Expected 'End If'", Current());
					continue;
				}
				throw SyntaxError("Expected 'End If'", tk);
			}
			return node;
		}

		// If x Then a : b Else c : d, all on one line.
		Vector<ExecuteItem> line = ParseSingleLine();
		for (int i = 0; i < line.size(); i++)
			node.AddThen(line.elementAt(i));
		if (Current().m_nType == T_ELSE)
		{
			Next();
			line = ParseSingleLine();
			for (int i = 0; i < line.size(); i++)
				node.AddElse(line.elementAt(i));
		}
		if (Current().m_nType == T_ENDIF)
			Next();
		return node;
	}

	/**
	 * Statements up to the end of the line, an Else or an End If, separated by colons.
	 */
	private Vector<ExecuteItem> ParseSingleLine() throws XoneScriptException
	{
		Vector<ExecuteItem> list = new Vector<ExecuteItem>();
		m_nDepth++;
		try
		{
			for (;;)
			{
				while (!AtEnd() && Current().m_nType == T_EOS && Current().m_strValue.equals(":"))
					Next();
				if (IsEndOfLine() || Current().m_nType == T_ELSE || Current().m_nType == T_ENDIF)
					return list;
				ParseStatement(list);
				if (!IsEndOfStatement() && Current().m_nType != T_ELSE && Current().m_nType != T_ENDIF)
					throw SyntaxError("Expected end of statement", Current());
			}
		}
		finally
		{
			m_nDepth--;
		}
	}

	private ExecuteItem ParseFor() throws XoneScriptException
	{
		Token tkFor = Next();
		int nLine = tkFor.m_nLine;
		ExecuteItem node;
		LoopContext ctx = new LoopContext(LOOP_FOR);

		if (Current().IsWord("each"))
		{
			Next();
			String strVar = ExpectName();
			if (!Current().IsWord("in"))
				throw SyntaxError("Expected 'In'", Current());
			Next();
			VbsForEach fe = new VbsForEach(nLine);
			fe.SetVar(new VbsVar(strVar, nLine));
			fe.SetGroup(ParseExpression());
			m_loops.push(ctx);
			Vector<ExecuteItem> body = ParseLoopBody();
			for (int i = 0; i < body.size(); i++)
				fe.AddBody(body.elementAt(i));
			node = fe;
		}
		else
		{
			String strVar = ExpectName();
			Expect(T_EQ, "=");
			VbsFor f = new VbsFor(nLine);
			f.SetVar(new VbsVar(strVar, nLine));
			f.SetIni(ParseExpression());
			Expect(T_TO, "To");
			f.SetFin(ParseExpression());
			if (Current().m_nType == T_STEP)
			{
				Next();
				f.SetStep(ParseExpression());
			}
			m_loops.push(ctx);
			Vector<ExecuteItem> body = ParseLoopBody();
			for (int i = 0; i < body.size(); i++)
				f.AddBody(body.elementAt(i));
			node = f;
		}
		m_loops.pop();
		ctx.SetDestination(node);

		if (Current().m_nType != T_NEXT)
			throw SyntaxError("Expected 'Next'", Current());
		Next();
		// Next i
		if (Current().m_nType == T_NAME || Current().m_nType == T_CALLNAME)
			Next();
		return node;
	}

	private Vector<ExecuteItem> ParseLoopBody() throws XoneScriptException
	{
		ExpectEndOfStatement();
		return ParseBlock();
	}

	private ExecuteItem ParseWhile() throws XoneScriptException
	{
		Token tkWhile = Next();
		VbsWhile node = new VbsWhile(tkWhile.m_nLine);
		node.SetExpression(ParseExpression());
		LoopContext ctx = new LoopContext(LOOP_WHILE);
		m_loops.push(ctx);
		Vector<ExecuteItem> body = ParseLoopBody();
		m_loops.pop();
		for (int i = 0; i < body.size(); i++)
			node.AddBody(body.elementAt(i));
		ctx.SetDestination(node);

		Token tk = Current();
		if (tk.m_nType == T_WEND || tk.IsWord("wend") || tk.m_nType == T_WHILE)
			Next();
		else
			throw SyntaxError("Expected 'Wend'", tk);
		return node;
	}

	private ExecuteItem ParseDo() throws XoneScriptException
	{
		Token tkDo = Next();
		int nLine = tkDo.m_nLine;
		ExpressionItem exp = null;
		if (tkDo.m_nType == T_DOWHILE)
		{
			// The lexer has read the While or Until word into the token value.
			Node cond = ParseOr();
			if (tkDo.m_strValue.equalsIgnoreCase("until"))
				cond = new OperatorNode("not", nLine, cond);
			exp = MakeExpression(cond);
		}
		LoopContext ctx = new LoopContext(LOOP_DO);
		m_loops.push(ctx);
		Vector<ExecuteItem> body = ParseLoopBody();
		m_loops.pop();

		VbsDo node;
		Token tk = Current();
		if (tk.m_nType == T_LOOP)
		{
			Next();
			node = new VbsDoWhileLoop(nLine);
			// A bare Do ... Loop runs until an Exit Do.
			node.setExpression(exp != null ? exp : MakeExpression(new LiteralNode(Boolean.TRUE, nLine)));
		}
		else if (tk.m_nType == T_LOOPWHILE)
		{
			if (exp != null)
				throw SyntaxError("Loop While/Until after Do While/Until", tk);
			Next();
			Node cond = ParseOr();
			if (tk.m_strValue.equalsIgnoreCase("until"))
				cond = new OperatorNode("not", tk.m_nLine, cond);
			node = new VbsDoLoopWhile(nLine);
			node.setExpression(MakeExpression(cond));
		}
		else
			throw SyntaxError("Expected 'Loop'", tk);

		// The body block exists even when empty.
		node.AddBody(null);
		for (int i = 0; i < body.size(); i++)
			node.AddBody(body.elementAt(i));
		ctx.SetDestination(node);
		return node;
	}

	private ExecuteItem ParseSelect() throws XoneScriptException
	{
		Token tkSelect = Next();
		VbsSelectCase node = new VbsSelectCase(tkSelect.m_nLine);
		node.setCaseExp(ParseExpression());
		ExpectEndOfStatement();
		SkipSeparators();
		while (Current().m_nType == T_CASE)
		{
			Token tkCase = Next();
			VbsBlock block = new VbsBlock(tkCase.m_nLine);
			if (Current().m_nType == T_ELSE)
			{
				Next();
				Vector<ExecuteItem> body = ParseBlock();
				for (int i = 0; i < body.size(); i++)
					block.Add(body.elementAt(i));
				node.setDefaultCase(block);
				continue;
			}
			Vector<ExpressionItem> values = new Vector<ExpressionItem>();
			values.addElement(ParseExpression());
			while (Current().IsChar(","))
			{
				Next();
				values.addElement(ParseExpression());
			}
			Vector<ExecuteItem> body = ParseBlock();
			for (int i = 0; i < body.size(); i++)
				block.Add(body.elementAt(i));
			for (int i = 0; i < values.size(); i++)
				node.AddCase(values.elementAt(i), block);
		}
		Expect(T_ENDSELECT, "End Select");
		return node;
	}

	private ExecuteItem ParseDim(int Line) throws XoneScriptException
	{
		VbsDim dim = new VbsDim(Line);
		for (;;)
		{
			String strName = ExpectName();
			if (Current().IsChar("("))
			{
				Next();
				Vector<Integer> bounds = new Vector<Integer>();
				while (!Current().IsChar(")"))
				{
					boolean bNegative = false;
					if (Current().m_nType == T_MINUS)
					{
						Next();
						bNegative = true;
					}
					Token tk = Current();
					if (tk.m_nType != T_INTEGER)
						throw SyntaxError("Expected integer constant", tk);
					Next();
					int n = Integer.parseInt(tk.m_strValue);
					bounds.addElement(Integer.valueOf(bNegative ? -n : n));
					if (Current().IsChar(","))
						Next();
					else if (!Current().IsChar(")"))
						throw SyntaxError("Expected ')'", Current());
				}
				Next();
				if (bounds.size() == 0)
				{
					// Dim a(): a dynamic array that ReDim sizes later.
					dim.AddVar(new VbsVar(strName, Line));
				}
				else
				{
					int[] dims = new int[bounds.size()];
					for (int i = 0; i < dims.length; i++)
						dims[i] = bounds.elementAt(i).intValue() + 1;
					dim.AddVar(new VbsDefArray(strName, dims, Line));
				}
			}
			else
				dim.AddVar(new VbsVar(strName, Line));

			if (!Current().IsChar(","))
				break;
			Next();
		}
		return dim;
	}

	private void ParseReDim(Vector<ExecuteItem> List, int Line) throws XoneScriptException
	{
		boolean bPreserve = false;
		if (Current().IsWord("preserve"))
		{
			Next();
			bPreserve = true;
		}
		for (;;)
		{
			String strName = ExpectName();
			ExpectChar("(");
			VbsReDim node = new VbsReDim(strName, bPreserve, Line);
			node.AddBound(ParseExpression());
			while (Current().IsChar(","))
			{
				Next();
				node.AddBound(ParseExpression());
			}
			ExpectChar(")");
			List.addElement(node);
			if (!Current().IsChar(","))
				break;
			Next();
		}
	}

	private void ParseConst(Vector<ExecuteItem> List) throws XoneScriptException
	{
		for (;;)
		{
			int nLine = Current().m_nLine;
			String strName = ExpectName();
			Expect(T_EQ, "=");
			VbsAssign asg = new VbsAssign(nLine);
			asg.SetLExp(new VbsVar(strName, nLine));
			asg.SetRExp(ParseExpression());
			List.addElement(asg);
			if (!Current().IsChar(","))
				break;
			Next();
		}
	}

	private ExecuteItem ParseExit(int Kind, String What, Token At) throws XoneScriptException
	{
		for (int i = m_loops.size() - 1; i >= 0; i--)
		{
			LoopContext ctx = m_loops.elementAt(i);
			if (ctx.m_nKind == Kind)
			{
				VbsExit exit = new VbsExit(At.m_nLine);
				ctx.m_exits.addElement(exit);
				return exit;
			}
		}
		throw SyntaxError("'" + What + "' outside of its loop", At);
	}

	private ExecuteItem ParseOnError() throws XoneScriptException
	{
		Token tkOn = Next();
		Expect(T_ERROR, "Error");
		if (Current().m_nType == T_RESUME)
		{
			Next();
			Expect(T_NEXT, "Next");
			return new VbsErrorDeactivate(tkOn.m_nLine);
		}
		if (Current().m_nType == T_GOTO)
		{
			Next();
			Token tk = Current();
			if (tk.m_nType == T_INTEGER && tk.m_strValue.equals("0"))
			{
				Next();
				return new VbsErrorActivate(tkOn.m_nLine);
			}
			throw SyntaxError("Only 'On Error GoTo 0' is supported", tk);
		}
		throw SyntaxError("Expected 'Resume Next' or 'GoTo 0'", Current());
	}

	private void ParseDefinition() throws XoneScriptException
	{
		Token tkDef = Next();
		boolean bFunction = tkDef.m_nType == T_FUNCTION;
		if (m_bInFunction || m_nDepth > 1)
			throw SyntaxError((bFunction ? "Function" : "Sub") + " definition inside another block", tkDef);

		String strName = ExpectName();
		VbsDefFuncSub def = new VbsDefFuncSub(strName, tkDef.m_nLine);
		def.setFileName(m_strModule);
		if (Current().IsChar("("))
		{
			Next();
			while (!Current().IsChar(")"))
			{
				while (Current().IsWord("byval") || Current().IsWord("byref") || Current().IsWord("optional"))
					Next();
				String strParam = ExpectName();
				// a() marks an array parameter.
				if (Current().IsChar("(") && Peek(1).IsChar(")"))
				{
					Next();
					Next();
				}
				def.AddVar(strParam, tkDef.m_nLine);
				if (Current().IsChar(","))
					Next();
				else if (!Current().IsChar(")"))
					throw SyntaxError("Expected ')'", Current());
			}
			Next();
		}
		ExpectEndOfStatement();

		Stack<LoopContext> loops = m_loops;
		Vector<ExecuteItem> declarations = m_declarations;
		m_loops = new Stack<LoopContext>();
		m_declarations = new Vector<ExecuteItem>();
		m_bInFunction = true;
		m_bIsFunction = bFunction;
		m_strFunction = strName;
		try
		{
			Vector<ExecuteItem> body = ParseBlock();
			body.addAll(0, m_declarations);
			for (int i = 0; i < body.size(); i++)
				def.AddBody(body.elementAt(i));
		}
		finally
		{
			m_loops = loops;
			m_declarations = declarations;
			m_bInFunction = false;
			m_strFunction = null;
		}

		Token tk = Current();
		if (tk.m_nType != T_ENDFUNCTION && tk.m_nType != T_ENDSUB)
			throw SyntaxError(bFunction ? "Expected 'End Function'" : "Expected 'End Sub'", tk);
		Next();
		m_script.AddFunction(def);
	}

	/**
	 * A watch: each line is an expression whose value is assigned to the watch result.
	 */
	private void ParseWatch() throws XoneScriptException
	{
		for (;;)
		{
			SkipSeparators();
			if (AtEnd())
				return;
			int nLine = Current().m_nLine;
			VbsAssign asg = new VbsAssign(nLine);
			asg.SetLExp(new VbsVar(VbsWatchEvaluation.WATCH_RESULT, nLine));
			asg.SetRExp(ParseExpression());
			ExpectEndOfStatement();
			m_script.AddBody(asg);
		}
	}

	/******************************************************************
	 * Expressions, by VBScript precedence from the lowest: Or, And, Not, comparisons and Is, &, +
	 * and -, Mod, \, * and /, unary minus, ^.
	 ******************************************************************/

	private ExpressionItem ParseExpression() throws XoneScriptException
	{
		return MakeExpression(ParseOr());
	}

	private VbsExpression MakeExpression(Node Root)
	{
		Vector<ExpressionItem> items = new Vector<ExpressionItem>();
		Root.Emit(items);
		VbsExpression exp = new VbsExpression(Root.m_nLine);
		// The stack holds the last item to evaluate at the bottom (see ExpressionStack).
		for (int i = items.size() - 1; i >= 0; i--)
			exp.push(items.elementAt(i));
		return exp;
	}

	private Node ParseOr() throws XoneScriptException
	{
		Node left = ParseAnd();
		while (Current().m_nType == T_OR)
		{
			Token tk = Next();
			left = new OperatorNode("or", tk.m_nLine, left, ParseAnd());
		}
		return left;
	}

	private Node ParseAnd() throws XoneScriptException
	{
		Node left = ParseNot();
		while (Current().m_nType == T_AND)
		{
			Token tk = Next();
			left = new OperatorNode("and", tk.m_nLine, left, ParseNot());
		}
		return left;
	}

	private Node ParseNot() throws XoneScriptException
	{
		if (Current().m_nType == T_NOT)
		{
			Token tk = Next();
			return new OperatorNode("not", tk.m_nLine, ParseNot());
		}
		return ParseComparison();
	}

	private static String ComparisonOperator(int Type)
	{
		switch (Type)
		{
			case T_EQ: return "=";
			case T_NE: return "<>";
			case T_LT: return "<";
			case T_GT: return ">";
			case T_LE: return "<=";
			case T_GE: return ">=";
			case T_IS: return "is";
			default: return null;
		}
	}

	private Node ParseComparison() throws XoneScriptException
	{
		Node left = ParseConcat();
		String op;
		while ((op = ComparisonOperator(Current().m_nType)) != null)
		{
			Token tk = Next();
			left = new OperatorNode(op, tk.m_nLine, left, ParseConcat());
		}
		return left;
	}

	private Node ParseConcat() throws XoneScriptException
	{
		Node left = ParseAdd();
		while (Current().m_nType == T_CONCAT)
		{
			Token tk = Next();
			left = new OperatorNode("&", tk.m_nLine, left, ParseAdd());
		}
		return left;
	}

	private Node ParseAdd() throws XoneScriptException
	{
		Node left = ParseMod();
		while (Current().m_nType == T_PLUS || Current().m_nType == T_MINUS)
		{
			Token tk = Next();
			left = new OperatorNode(tk.m_nType == T_PLUS ? "+" : "-", tk.m_nLine, left, ParseMod());
		}
		return left;
	}

	private Node ParseMod() throws XoneScriptException
	{
		Node left = ParseIntDiv();
		while (Current().m_nType == T_MOD)
		{
			Token tk = Next();
			left = new OperatorNode("mod", tk.m_nLine, left, ParseIntDiv());
		}
		return left;
	}

	private Node ParseIntDiv() throws XoneScriptException
	{
		Node left = ParseMul();
		while (Current().m_nType == T_INTDIV)
		{
			Token tk = Next();
			left = new OperatorNode("\\", tk.m_nLine, left, ParseMul());
		}
		return left;
	}

	private Node ParseMul() throws XoneScriptException
	{
		Node left = ParseUnary();
		while (Current().m_nType == T_MUL || Current().m_nType == T_DIV)
		{
			Token tk = Next();
			left = new OperatorNode(tk.m_nType == T_MUL ? "*" : "/", tk.m_nLine, left, ParseUnary());
		}
		return left;
	}

	private Node ParseUnary() throws XoneScriptException
	{
		if (Current().m_nType == T_MINUS)
		{
			Token tk = Next();
			return new OperatorNode("-+", tk.m_nLine, ParseUnary());
		}
		if (Current().m_nType == T_PLUS)
		{
			Next();
			return ParseUnary();
		}
		return ParsePower();
	}

	private Node ParsePower() throws XoneScriptException
	{
		Node left = ParsePostfix();
		while (Current().m_nType == T_POW)
		{
			Token tk = Next();
			left = new OperatorNode("^", tk.m_nLine, left, ParsePowerOperand());
		}
		return left;
	}

	private Node ParsePowerOperand() throws XoneScriptException
	{
		if (Current().m_nType == T_MINUS)
		{
			Token tk = Next();
			return new OperatorNode("-+", tk.m_nLine, ParsePowerOperand());
		}
		return ParsePostfix();
	}

	private Vector<Node> ParseArguments() throws XoneScriptException
	{
		ExpectChar("(");
		Vector<Node> args = new Vector<Node>();
		if (Current().IsChar(")"))
		{
			Next();
			return args;
		}
		args.addElement(ParseOr());
		while (Current().IsChar(","))
		{
			Next();
			args.addElement(ParseOr());
		}
		ExpectChar(")");
		return args;
	}

	/**
	 * A primary value followed by any number of .Member, .Member(args) and (args).
	 */
	private Node ParsePostfix() throws XoneScriptException
	{
		Node node = ParsePrimary();
		for (;;)
		{
			Token tk = Current();
			if (tk.IsChar("."))
			{
				Next();
				String strMember = ExpectMemberName();
				int nAfterName = m_nPos;
				Vector<Node> args = null;
				if (Current().IsChar("("))
					args = ParseArguments();
				node = new MemberNode(node, strMember, args, nAfterName, tk.m_nLine);
			}
			else if (tk.IsChar("(") && !(node instanceof VarNode) && !(node instanceof LiteralNode))
			{
				node = new IndexNode(node, ParseArguments(), tk.m_nLine);
			}
			else
				return node;
		}
	}

	private Node ParsePrimary() throws XoneScriptException
	{
		Token tk = Current();
		int nLine = tk.m_nLine;
		switch (tk.m_nType)
		{
			case T_STRING:
				Next();
				return new LiteralNode(tk.m_strValue, nLine);
			case T_INTEGER:
				Next();
				return new LiteralNode(Integer.valueOf(Integer.parseInt(tk.m_strValue)), nLine);
			case T_DECIMAL:
				Next();
				return new LiteralNode(Double.valueOf(Double.parseDouble(tk.m_strValue)), nLine);
			case T_TRUE:
				Next();
				return new LiteralNode(Boolean.TRUE, nLine);
			case T_FALSE:
				Next();
				return new LiteralNode(Boolean.FALSE, nLine);
			case T_NOTHING:
				Next();
				return new LiteralNode(null, nLine);
			case T_CONCAT:
			{
				// &H1F: a hexadecimal constant.
				Token tkHex = Peek(1);
				if ((tkHex.m_nType == T_NAME || tkHex.m_nType == T_CALLNAME) && tkHex.m_strValue.length() > 1
					&& Character.toLowerCase(tkHex.m_strValue.charAt(0)) == 'h')
				{
					try
					{
						long l = Long.parseLong(tkHex.m_strValue.substring(1), 16);
						Next();
						Next();
						if (l <= Integer.MAX_VALUE)
							return new LiteralNode(Integer.valueOf((int)l), nLine);
						return new LiteralNode(Long.valueOf(l), nLine);
					}
					catch (NumberFormatException e)
					{
					}
				}
				throw Unexpected(tk);
			}
			case T_NAME:
			case T_CALLNAME:
			{
				String strLower = tk.m_strValue.toLowerCase();
				if (strLower.equals("null") || strLower.equals("empty"))
				{
					Next();
					return new LiteralNode(null, nLine);
				}
				Next();
				int nAfterName = m_nPos;
				if (Current().IsChar("("))
					return new CallNode(tk.m_strValue, ParseArguments(), nAfterName, nLine);
				return new VarNode(tk.m_strValue, nLine);
			}
			case T_OTHER:
				if (tk.IsChar("("))
				{
					Next();
					Node inner = ParseOr();
					ExpectChar(")");
					return new ParenNode(inner, nLine);
				}
				throw Unexpected(tk);
			default:
				if (tk.m_nType == T_EOS)
					throw SyntaxError("Expected expression", tk);
				throw Unexpected(tk);
		}
	}
}
