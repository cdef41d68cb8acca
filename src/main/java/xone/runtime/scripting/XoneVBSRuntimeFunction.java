/*
 * Evaluates the built-in operators and functions of a VBScript-style script runtime. Invoke
 * matches the requested name and hands the argument array to a private handler, which returns a
 * boxed result. Operator symbols are matched exactly and word names case-insensitively. Most
 * handlers first check the arguments with CheckNullParameters and CheckIncorrectParamCount, and
 * report failures as XoneScriptException built from a localized message and the runtime's current
 * code line. The only shared state is the IScriptRuntime in m_runtime, which supplies messages,
 * the code line, the locale context for date parsing, the object factory and the current scope.
 * The "=", "<>", "/" and "\" operators pass the caller's array to CoerceValues, which may
 * overwrite its entries.
 */
package xone.runtime.scripting;

import android.content.Context;
import android.text.format.DateUtils;

import com.pelvera.interfaces.IArrayEvaluator;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;
import com.pelvera.interfaces.IXoneObjectFactory;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneEncodingUtils;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Holds nothing but m_runtime, so each Invoke result depends only on its arguments and on the
 * runtime's state at that moment. Rnd builds a fresh Random on each call.
 */
@SuppressWarnings("deprecation")
public class XoneVBSRuntimeFunction implements IRuntimeObject {

	/**
	 * Every error path calls m_runtime.GetMessage and getCurrentCodeLine, so a null runtime would
	 * turn each script error into a NullPointerException.
	 */
	public XoneVBSRuntimeFunction( IScriptRuntime Runtime) {

		 m_runtime = Runtime;

	}

	/**
	 * Returns null, so this object exposes no script-visible name.
	 */
	@Override
	public String getName() {

		return null;
	}

	/**
	 * Returns null because there is no default member; callers reach the functions only through
	 * Invoke with an explicit name.
	 */
	@Override
	public String getDefaultMethod() {

		return null;
	}

	/**
	 * FunctionType is not read here; dispatch depends on FunctionName alone. FunctionParams goes
	 * to the handlers unchecked, and each handler decides how null arrays and null elements are
	 * treated.
	 */
	@Override
	public Object Invoke( String FunctionName, int FunctionType, Object[] FunctionParams) throws XoneScriptException {


		// Rejects a null name before any equals or compareToIgnoreCase call is made on it.
		if (FunctionName == null) {

			throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_NORUNTIMEFUNCNAME", "VBS Runtime Error. Invalid call to XoneVbsRuntimeFunction::Invoke with no function name."), -1, m_runtime.getCurrentCodeLine());
		}


		// "-+" is the token for unary minus, which keeps it apart from binary "-". Symbols use
		// exact equals, so only the word operators such as "Mod", "AND" or "Not" accept any letter
		// case.
		if (FunctionName.equals("-+"))
            return UnaryMinus(FunctionParams);
		else if (FunctionName.equals("+"))
			return AddItems(FunctionParams);
		else if (FunctionName.equals("&"))
			return StringUtils.SafeToString(FunctionParams[0]) + StringUtils.SafeToString(FunctionParams[1]);
		else if (FunctionName.equals("-"))
			return SubtractItems(FunctionParams);
		else if (FunctionName.equals("*"))
			return MultiplyItems(FunctionParams);
		else if (FunctionName.equals("/"))
			return DivideItems(FunctionParams, false);
		else if (FunctionName.equals("\\"))
			return DivideItems(FunctionParams, true);
		else if (0 == FunctionName.compareToIgnoreCase("mod"))
			return Remainder(FunctionParams);
		else if (FunctionName.equals("^"))
			return Power(FunctionParams);
		else if (FunctionName.equals("=")) {

			// Equality needs exactly two arguments. After coercion both values share a type where
			// ObjUtils.ChangeType allows it, so EqualObj compares like with like.
			CheckNullParameters("operator =", FunctionParams);
			CheckIncorrectParamCount("operator =", FunctionParams, 2);
			// Null operands are replaced here by a type-matched empty value, so Null = "" compares
			// "" with "", not null with "".
			CoerceValues(FunctionParams);
			return ObjUtils.EqualObj(FunctionParams[0], FunctionParams[1]);
		} else if (FunctionName.equals(">") || FunctionName.equals("<") || FunctionName.equals(">=") || FunctionName.equals("<="))
			return CompareItems(FunctionName, FunctionParams);
		else if (FunctionName.equals("<>")) {

			// Applies the same coercion as "=" and negates the equality result. Entries in the
			// caller's array are changed in place here too.
			CoerceValues(FunctionParams);
			return !ObjUtils.EqualObj(FunctionParams[0], FunctionParams[1]);
		} else if (0 == FunctionName.compareToIgnoreCase("or"))
			return LogicOr(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("and"))
			return LogicAnd(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("is"))
			return ExecuteIsOperator(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("not"))
			return ExecuteNotOperator(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("sin"))
			return InternalSin(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("cos"))
			return InternalCos(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("atn"))
			return InternalAtn(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("acos"))
			return InternalAcos(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("sqr"))
			return InternalSqrt(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("clng") ||
				0 == FunctionName.compareToIgnoreCase("cdbl") ||
				0 == FunctionName.compareToIgnoreCase("csng") ||
				0 == FunctionName.compareToIgnoreCase("cstr") ||
				0 == FunctionName.compareToIgnoreCase("cint") ||
				0 == FunctionName.compareToIgnoreCase("cdate") ||
				0 == FunctionName.compareToIgnoreCase("int") ||
				0 == FunctionName.compareToIgnoreCase("fix"))
			return InternalConvert(FunctionName, FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("instr"))
			return InternalInStr(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("mid"))
			return InternalSubString(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("replace"))
			return InternalReplace(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("len") ||
				0 == FunctionName.compareToIgnoreCase("lenb"))
			return InternalLen(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("right"))
			return InternalRight(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("left"))
			return InternalLeft(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("array"))
			return FunctionParams;
		else if (0 == FunctionName.compareToIgnoreCase("isempty") ||
				0 == FunctionName.compareToIgnoreCase("isnull"))
			return InternalIsEmpty(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("isdate"))
			return InternalIsDate(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("dateadd"))
			return InternalDateAdd(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("datediff")) {
			
			// The argument order is interval, start, end. The handler subtracts the second
			// argument from the third, so a later end date gives a positive result.
			return InternalDateDiff(FunctionParams);
		} else if (0 == FunctionName.compareToIgnoreCase("day") ||
				0 == FunctionName.compareToIgnoreCase("month") ||
				0 == FunctionName.compareToIgnoreCase("monthname") ||
				0 == FunctionName.compareToIgnoreCase("year") ||
				0 == FunctionName.compareToIgnoreCase("hour") ||
				0 == FunctionName.compareToIgnoreCase("minute") ||
				0 == FunctionName.compareToIgnoreCase("second") ||
				0 == FunctionName.compareToIgnoreCase("week"))
			return InternalDatePart(FunctionName, FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("formatnumber"))
			return InternalFormatNumber(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("trim"))
			return InternalTrim(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("chr"))
			return InternalChr(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("string"))
			return InternalString(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("abs"))
			return InternalAbs(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("lcase"))
			return InternalLCase(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("ucase"))
			return InternalUCase(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("split"))
			return InternalSplit(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("weekday"))
			return InternalWeekDay(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("isnumeric"))
			return InternalIsNumeric(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("round"))
			return InternalRound(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("formatdatetime"))
			return InternalFormatDateTime(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("createobject"))
			return InternalCreateObject(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("createobjectex"))
			return m_runtime.getObjectFactory().CreateObjectEx(FunctionParams);
		else if(0 == FunctionName.compareToIgnoreCase("ubound"))
			return InternalUBound(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("strcomp"))
			return InternalstrComp(FunctionParams);
		else if (0==FunctionName.compareToIgnoreCase("fix"))
			return InternalFix(FunctionParams);
		else if (0==FunctionName.compareToIgnoreCase("delay"))
			return InternalDelay(FunctionParams);
		else if (FunctionName.equalsIgnoreCase("asc"))
			return InternalAsc(FunctionParams);
		else if (FunctionName.equalsIgnoreCase("log"))
			return InternalLog(FunctionParams);
		else if (FunctionName.equalsIgnoreCase("tan"))
			return InternalTan(FunctionParams);
		else if (FunctionName.equalsIgnoreCase("exp"))
			return InternalExp(FunctionParams);
		else if (0==FunctionName.compareToIgnoreCase("rnd"))
			return Rnd(FunctionParams);
		else if (0==FunctionName.compareToIgnoreCase("startwith"))
			return InternalStartWith(FunctionParams);
		else if (0==FunctionName.compareToIgnoreCase("endwith"))
			return InternalEndWith(FunctionParams);
		else
		{
			// The message template's {0} placeholder is replaced with the unmatched name. The
			// exception carries -1 and the runtime's current code line, like the other runtime
			// errors in this class.
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}", FunctionName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}


	}

	/**
	 * Math.exp overflows to Infinity for large inputs, for example Exp(1000). A very negative
	 * input underflows to 0.0.
	 */
	private Object InternalExp(Object[] FunctionParams) throws XoneScriptException {
		double dValue = 0;
		CheckNullParameters("Exp", FunctionParams);
		CheckIncorrectParamCount("Exp", FunctionParams, 1);

		dValue = NumberUtils.SafeToDouble(FunctionParams[0]);

		return Math.exp(dValue);
	}

	/**
	 * Natural logarithm. Log(0) gives -Infinity and a negative argument gives NaN; neither raises
	 * a script error.
	 */
	private Object InternalLog(Object[] FunctionParams) throws XoneScriptException {
		double dValue = 0;
		CheckNullParameters("Log", FunctionParams);
		CheckIncorrectParamCount("Log", FunctionParams, 1);

		dValue = NumberUtils.SafeToDouble(FunctionParams[0]);

		return Math.log(dValue);
	}

	/**
	 * The argument is taken in radians, like Sin and Cos.
	 */
	private Object InternalTan(Object[] FunctionParams) throws XoneScriptException {
		CheckNullParameters("Tan", FunctionParams);
		CheckIncorrectParamCount("Tan", FunctionParams, 1);

		return Math.tan(NumberUtils.SafeToDouble(FunctionParams[0]));
	}

	/**
	 * Returns the UTF-16 code of the first character as an Integer, so Asc("A") gives 65. An empty
	 * string makes charAt(0) throw StringIndexOutOfBoundsException, which is not wrapped in a
	 * script exception.
	 */
	private Object InternalAsc(Object[] FunctionParams) throws XoneScriptException {
		CheckNullParameters("Asc", FunctionParams);
		CheckIncorrectParamCount("Asc", FunctionParams, 1);
		String s = StringUtils.SafeToString(FunctionParams[0]);
		return (int) s.charAt(0);
	}

	/**
	 * Blocks the calling thread for n milliseconds. An interrupt ends the wait early, and the call
	 * then returns null just as a full wait does. A negative n makes Thread.sleep throw
	 * IllegalArgumentException.
	 */
	Object InternalDelay(Object[] FunctionParams) throws XoneScriptException {
		CheckNullParameters("Delay", FunctionParams);
		CheckIncorrectParamCount("Delay", FunctionParams, 1);
		int n = NumberUtils.SafeToInt(FunctionParams[0]);
		try {
			Thread.sleep(n);
		} catch (InterruptedException e) {
		}
		return null;
	}

	/**
	 * Truncates toward zero and returns a Double. For -2.7, abs gives 2.7, floor gives 2.0 and the
	 * sign -1 gives -2.0. Zero keeps signum 0, and NaN stays NaN.
	 */
	private Object InternalFix(Object[] FunctionParams) throws XoneScriptException {
		CheckNullParameters("Fix", FunctionParams);
		CheckIncorrectParamCount("Fix", FunctionParams, 1);

		double d = NumberUtils.SafeToDouble(FunctionParams[0]);
		double sgn = Math.signum(d);
		return Math.floor(Math.abs(d))*sgn;
	}

	/**
	 * The name "xone.encodingutils" is built here and needs the runtime to be a XoneApplication;
	 * the cast fails otherwise. Any other class id goes to the object factory, and a missing
	 * factory yields null instead of an error.
	 */
	private Object InternalCreateObject(Object[] FunctionParams) throws XoneScriptException {

		CheckNullParameters("CreateObject", FunctionParams);
		CheckIncorrectParamCount("CreateObject", FunctionParams, 1);

		String strClassId = StringUtils.SafeToString(FunctionParams[0]);

		IRuntimeObject object;
		if (strClassId.equalsIgnoreCase("xone.encodingutils")) {
			object = new XoneEncodingUtils((XoneApplication) m_runtime);
		} else {
			IXoneObjectFactory factory = m_runtime.getObjectFactory();
			object = factory != null ? factory.CreateObject(strClassId) : null;
		}
		return object;

	}

	/**
	 * Both operands are converted to long before the remainder is taken, and Java's % gives the
	 * result the sign of the dividend: -7 Mod 3 is -1. A divisor of 0 throws ArithmeticException.
	 */
	private Object Remainder(Object[] FunctionParams)  throws XoneScriptException {

		CheckNullParameters("operator mod", FunctionParams);
		CheckIncorrectParamCount("operator mod", FunctionParams, 2);
		long l1 = NumberUtils.SafeToLong(FunctionParams[0]);
		long l2 = NumberUtils.SafeToLong(FunctionParams[1]);
		return l1%l2;
	}

	/**
	 * Only the first character of the separator is used, so Split("a;;b", ";;") splits on ';'. An
	 * empty separator makes charAt(0) throw. The result is a one-dimensional XoneVBSVariable with
	 * one element per piece.
	 */
	private Object InternalSplit(Object[] FunctionParams) throws XoneScriptException{

		CheckNullParameters("Split", FunctionParams);
		CheckIncorrectParamCount("Split", FunctionParams, 2);

		String strSource = StringUtils.SafeToString(FunctionParams[0]);
		String strSeparator = StringUtils.SafeToString(FunctionParams[1]);
		char cSeparator = strSeparator.charAt(0);
		String[] strValues = StringUtils.Split(strSource, cSeparator);

		//We only support single dimension arrays on split.
		int[] iDimensions = { strValues.length };

		// The variable is sized first, so each GetEvaluator call below addresses an existing slot.
		XoneVBSVariable obj = new XoneVBSVariable("split.result", iDimensions, m_runtime);

		for ( int i = 0; i< strValues.length; ++i)
		{
			try
			{
				// The iDimensions array is reused as the element index. For "a,b,c" the indices 0,
				// 1 and 2 receive "a", "b" and "c".
				iDimensions[0] = i;
				IArrayEvaluator evaluator = obj.GetEvaluator(iDimensions);
				evaluator.AssignValue(strValues[i]);

			} catch(Exception e)
			{

			}
		}

		return obj;
	}

	/**
	 * Returns the highest index of an array variable, which is its size minus one. For dimensions
	 * {5, 3}, UBound(v) gives 4 and UBound(v, 2) gives 2. Any exception inside the try, including
	 * the Type mismatch raised there, is caught and re-raised with its message and the current
	 * code line.
	 */
	private Object InternalUBound(Object[] FunctionParams) throws XoneScriptException{

		CheckNullParameters("UBound", FunctionParams);

		// Lo Primero que tenemos que hacer es obtener de FunctionParams el
		// Array y las dimensiones.

		if (!(FunctionParams[0] instanceof IVariable))
			throw new XoneScriptException("Type mismatch", -1, m_runtime.getCurrentCodeLine());

		IVariable var = (IVariable)FunctionParams[0];

		try
		{
			// Plain values and variables without dimensions are not arrays, so they are rejected.
			if (var.GetDimensions() == null || var.GetDimensions().length == 0)
				throw new XoneScriptException("Type mismatch", -1, m_runtime.getCurrentCodeLine());

			if(FunctionParams.length == 1) {

				return Integer.valueOf(var.GetDimensions()[0] - 1);

			} else if((FunctionParams.length == 2)) {

				// The dimension number is 1-based: 1 selects GetDimensions()[0]. A value of 0 or
				// less indexes outside the array, and that error is re-raised through the catch
				// below.
				int nDimension = NumberUtils.SafeToInt(FunctionParams[1]);

				if (var.GetDimensions().length < nDimension)
					throw new XoneScriptException("Type mismatch. Wrong Dimension", -1, m_runtime.getCurrentCodeLine());

				return Integer.valueOf(var.GetDimensions()[nDimension - 1] - 1);
			}
		} catch(Exception e)
		{
			throw new XoneScriptException(e.getMessage(), -1, m_runtime.getCurrentCodeLine());
		}

		// Reached only with three or more arguments, since one and two arguments both return
		// inside the try.
		throw new XoneScriptException("Type mismatch.", -1, m_runtime.getCurrentCodeLine());
	}

	/**
	 * Accepts two or three arguments, but the comparison uses only the first two. String.compareTo
	 * is ordinal and case-sensitive, and it returns the raw difference rather than -1, 0 or 1: "a"
	 * against "c" gives -2.
	 */
	private Object InternalstrComp(Object[] FunctionParams) throws XoneScriptException{

		CheckNullParameters("strComp", FunctionParams);
		CheckIncorrectParamCount("strComp", FunctionParams,2,3);

		try {

			String strString1 = StringUtils.SafeToString(FunctionParams[0]);
			String strString2 = StringUtils.SafeToString(FunctionParams[1]);

			return strString1.compareTo(strString2);

		} catch(Exception e) {

			throw new XoneScriptException(e.getMessage(), -1, m_runtime.getCurrentCodeLine());
		}

	}

	/**
	 * The second argument, when given, is the number of decimals; otherwise 0 is used. The
	 * argument count is not checked, so extra arguments are ignored. The rounding itself is
	 * NumberUtils.uround, and the result is a Double.
	 */
	private Object InternalRound(Object[] FunctionParams) throws XoneScriptException{

		CheckNullParameters("Round", FunctionParams);
		int nDecimals = 0;

		if(FunctionParams.length == 2)
			nDecimals = NumberUtils.SafeToInt(FunctionParams[1]);

		double dVal = NumberUtils.SafeToDouble(FunctionParams[0]);

		dVal = NumberUtils.uround(dVal,nDecimals);

		return dVal;
	}

	/**
	 * The argument is taken in radians.
	 */
	private Object InternalSin( Object[] FunctionParams) throws XoneScriptException {

		CheckNullParameters("Sin", FunctionParams);
		CheckIncorrectParamCount("Sin", FunctionParams, 1);

		double dTmp = NumberUtils.SafeToDouble(FunctionParams[0]);

		return Math.sin (dTmp);
	}

	/**
	 * The argument is taken in radians.
	 */
	private Object InternalCos( Object[] FunctionParams) throws XoneScriptException {

		CheckNullParameters("Cos", FunctionParams);
		CheckIncorrectParamCount("Cos", FunctionParams, 1);

		double dTmp = NumberUtils.SafeToDouble(FunctionParams[0]);

		return Math.cos (dTmp);
	}

	/**
	 * Returns the arctangent in radians, between -pi/2 and pi/2.
	 */
	private Object InternalAtn(Object[] FunctionParams) throws XoneScriptException {

		CheckNullParameters("Atn", FunctionParams);
		CheckIncorrectParamCount("Atn", FunctionParams, 1);

		double dTmp = NumberUtils.SafeToDouble(FunctionParams[0]);

		return Math.atan(dTmp);
	}

	/**
	 * Returns radians in [0, pi]. Inputs outside [-1, 1] give NaN instead of an error.
	 */
	private Object InternalAcos( Object[] FunctionParams) throws XoneScriptException {

		CheckNullParameters("Acos", FunctionParams);
		CheckIncorrectParamCount("Acos", FunctionParams, 1);

		double dTmp = NumberUtils.SafeToDouble(FunctionParams[0]);

		return Math.acos (dTmp);
	}

	/**
	 * Strings are parsed with the runtime's locale context, and a string that cannot be parsed
	 * raises a Type Mismatch script error. Date values are read through a default Calendar, so the
	 * weekday follows the device time zone.
	 */
	private Object InternalWeekDay(Object[] FunctionParams)  throws XoneScriptException {
		CheckNullParameters("WeekDay", FunctionParams);
		CheckIncorrectParamCount("WeekDay", FunctionParams, 1);

		Object val = FunctionParams[0];

		if(val == null)
			return 0;

		if(val instanceof String) {
			try {
				val = StringUtils.ParseDateString(m_runtime.getLocale().currentContext(), (String) val);
			} catch(Exception e) {
				throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());
			}
		}

		if(val instanceof Date) {
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) val);

			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Null and any type
			// that is not a Date, Calendar or String give 0.
			return cal.get(Calendar.DAY_OF_WEEK);

		} else if(val instanceof Calendar) {

			Calendar cal = (Calendar) val;
			return cal.get(Calendar.DAY_OF_WEEK);

		} else if(val instanceof GregorianCalendar) {

			GregorianCalendar cal = (GregorianCalendar) val;
			return cal.get(Calendar.DAY_OF_WEEK);
		}

		return 0;
	}

	/**
	 * Builds a string of size copies of one character. String(3, "xy") gives "xxx" from the first
	 * character, and String(3, 65) gives "AAA" from the character code. A null count or character
	 * returns null. A negative count throws NegativeArraySizeException.
	 */
	private Object InternalString(Object[] FunctionParams) throws XoneScriptException
	{
	  String strRet = null;
	  CheckNullParameters("String", FunctionParams);
	    CheckIncorrectParamCount("String",FunctionParams,2);

	    if(FunctionParams[0] == null || FunctionParams[1] == null)
	        return strRet;

	    int size = NumberUtils.SafeToInt(FunctionParams[0]);

	    char c;

	    if(FunctionParams[1] instanceof String) {

	    	String str = (String) FunctionParams[1];
	    	// An empty string here throws StringIndexOutOfBoundsException.
	    	c = str.charAt(0);

	    } else {

	    	int val = NumberUtils.SafeToInt(FunctionParams[1]);

	    	if (val < 255)
	    		val = val % 256;

	    	c = (char) val;
	    }

		char[] chars = new char[size];

	    for(int i=0;i<size;++i)
	    	chars[i] = c;

	    strRet = new String(chars);

		return strRet;
	}

	/**
	 * The int is narrowed to a char, so only its low 16 bits count: Chr(65) gives "A".
	 */
	private Object InternalChr(Object[] FunctionParams) throws XoneScriptException {

		CheckNullParameters("Chr", FunctionParams);
		CheckIncorrectParamCount("Chr", FunctionParams, 1);

		int n = NumberUtils.SafeToInt(FunctionParams[0]);

		return "" + (char) n;

	}

	/**
	 * Boxed integers and floating-point values always count as numeric. Strings count only when
	 * they are non-empty and every character passes StringUtils.IsDigit. Dates, calendars and
	 * every other tag give false.
	 */
	private Object InternalIsNumeric(Object[] FunctionParams)  throws XoneScriptException {

		CheckNullParameters("IsNumeric", FunctionParams);
		CheckIncorrectParamCount("IsNumeric", FunctionParams, 1);

		int nTypeTag = ObjUtils.GetTypeTag(FunctionParams[0]);

		Boolean result;
		switch (nTypeTag) {
		// Numeric type tags.
		case ObjUtils.NATIVE_TYPE_LONG:
		case ObjUtils.NATIVE_TYPE_INT:
		case ObjUtils.NATIVE_TYPE_DOUBLE:
		case ObjUtils.NATIVE_TYPE_FLOAT:
			result = true;
			break;

		// Text: numeric only when it holds digits alone.
		case ObjUtils.OBJ_TYPE_STRING:
			boolean bTmp = true;
			String p = FunctionParams[0].toString();


			if (StringUtils.IsEmptyString(p))
				bTmp = false;

			for (int i = 0; i < p.length(); i++) {
				char c = p.charAt(i);
				if (!StringUtils.IsDigit(c)) {
					bTmp = false;
					break;
				}
			}
			result = bTmp;
			break;
		case ObjUtils.OBJ_TYPE_DATE:
		case ObjUtils.OBJ_TYPE_CALENDAR:
		default:
			result = false;
			break;
		}

		return result;
	}

	/**
	 * toString is called directly, so a null argument throws NullPointerException. String.trim
	 * strips every leading and trailing character at or below U+0020.
	 */
	private Object InternalTrim(Object[] FunctionParams)  throws XoneScriptException{

		CheckNullParameters("Trim", FunctionParams);
		CheckIncorrectParamCount("Trim", FunctionParams, 1);

		String strTmp = FunctionParams[0].toString();

		return strTmp.trim();
	}


	/**
	 * With one argument the number is formatted with no decimals. With two to five arguments only
	 * the second is used, as the decimal count, and the rest are accepted but ignored. Any other
	 * count is an error.
	 */
	private Object InternalFormatNumber(Object[] FunctionParams)  throws XoneScriptException{

		CheckNullParameters("FormatNumber", FunctionParams);


		Object result;
		switch (FunctionParams.length) {

		case 1: {

			double dParam =  NumberUtils.SafeToDouble(FunctionParams[0]);
			result = FormatNumber(dParam, 0);
			break;
		}

		case 2:
		case 3:
		case 4:
		case 5: {
			double dParam =  NumberUtils.SafeToDouble(FunctionParams[0]);
			int nParam =  NumberUtils.SafeToInt(FunctionParams[1]);
			result = FormatNumber(dParam, nParam);
			break;
		}
		default:
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "FormatNumber");
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}

		return result;
	}

	/**
	 * Formats a date by code: 1 long, 2 short numeric date, 3 medium time, 4 24-hour time, and 0
	 * or any other value date and time. A value that IsDate rejects returns null instead of
	 * raising an error.
	 */
	private Object InternalFormatDateTime(Object[] functionParams) throws XoneScriptException {

		Object result = null;
		Object  objToConvert = null;
		int nformat = -1;

		Context context = m_runtime.getLocale().currentContext();

		CheckNullParameters("FormatDateTime", functionParams);

		switch(functionParams.length) {
			case 1:
				nformat = 0;
				objToConvert = functionParams[0];
				break;

			case 2:
				// The code execution continues in this part. This is Ok.
				break;

			default:
				String sb = m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "FormatDateTime");
				throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}

 		// Reached with two arguments, where the second is the format code and nformat is the
 		// fallback passed to SafeToInt. A null single argument also comes here, but nformat stays
 		// 0 because the length is 1.
 		if(objToConvert == null) {

			nformat = functionParams.length == 2 ? NumberUtils.SafeToInt(functionParams[1], nformat) : nformat;
			objToConvert = functionParams[0];
		}

		// IsDate is reused as the gate, so the rules that decide whether a value is a date are the
		// same for both functions.
		Object okconvert = InternalIsDate(new Object[] { objToConvert });

		if((Boolean) okconvert) {

			// Values that are not Calendars, java.util.Date included, go through String.valueOf
			// and are parsed again with the locale context. The format they produce must therefore
			// be one ParseDateString accepts.
			if(! (objToConvert instanceof Calendar)) {
				try {
					Calendar dt = StringUtils.ParseDateString(context, String.valueOf(objToConvert));
					objToConvert = dt;

				} catch(Exception e) {
					throw new XoneScriptException(e.getMessage(), -1, m_runtime.getCurrentCodeLine());

				}
			}

			switch(nformat) {

				case 1:
					// Use the long form.
					result = DateUtils.formatDateTime(context, ((Calendar) objToConvert).getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME |
							DateUtils.FORMAT_SHOW_WEEKDAY |
							DateUtils.FORMAT_SHOW_YEAR |
							DateUtils.FORMAT_NO_YEAR |
							DateUtils.FORMAT_SHOW_DATE |
							DateUtils.FORMAT_24HOUR);
					break;

				case 2:
					// Use the short form.
					result = DateUtils.formatDateTime(context, ((Calendar) objToConvert).getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_SHOW_YEAR);
					break;

				case 3:
					// Use the Time form.
					int style = DateFormat.MEDIUM;
					// DateFormat.getTimeInstance uses the JVM default locale, not the runtime
					// context used by the other codes.
					result = DateFormat.getTimeInstance(style).format(((Calendar)objToConvert).getTimeInMillis());
					break;

				case 4:
					// Time only, 24-hour clock.
					result = DateUtils.formatDateTime(context, ((Calendar) objToConvert).getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_24HOUR);
					break;

				default:
					// Date and time, 24-hour clock.
					result = DateUtils.formatDateTime(context, ((Calendar) objToConvert).getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME |
							DateUtils.FORMAT_SHOW_DATE |
							DateUtils.FORMAT_24HOUR);
					break;


			}
		}

		return result;
	}

	/**
	 * With 0 digits the value is cast to int, which truncates instead of rounding: 2.7 gives "2"
	 * and -2.7 gives "-2". Values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
	 * Otherwise the default-locale DecimalFormat fixes the fraction length, turns grouping off and
	 * rounds half-even, so 1234.5 with 2 digits gives "1234.50" with the locale's decimal
	 * separator.
	 */
	private String FormatNumber( double Source, int nDigits) {
		String strValue;


		if(nDigits == 0)
			strValue = Integer.toString((int)Source);

		else {
			DecimalFormat frt = (DecimalFormat) DecimalFormat.getInstance();
			frt.setMinimumFractionDigits(nDigits);
			frt.setMaximumFractionDigits(nDigits);
			frt.setGroupingUsed(false);

			strValue = frt.format(Source);
		}

		return strValue;

	}

	/**
	 * Values that ObjUtils.IsDate rejects are parsed from their toString form. A null argument
	 * throws NullPointerException inside the try, so it surfaces as the same Type Mismatch error
	 * as an unparseable string.
	 */
	private Object InternalDatePart(String FunctionName, Object[] FunctionParams) throws XoneScriptException{

		CheckNullParameters(FunctionName, FunctionParams);
		CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		Context context = m_runtime.getLocale().currentContext();

		Calendar t;

		if(!ObjUtils.IsDate(FunctionParams[0]))
		{
			try {

				t = StringUtils.ParseDateString(context, FunctionParams[0].toString());
			} catch(Exception e) {

				throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());
			}
		} else
			t = ObjUtils.SafeToDate(FunctionParams[0]);

		Object result;

		// Ojo. El mes lo retorna como 0 a 11.
		// Hay que sumarle uno a ese mes.

		if (0 == FunctionName.compareToIgnoreCase("month")) {

			// Month gives 1 to 12: a Calendar in March holds MONTH 2, and the result is 3.
			result =  t.get(Calendar.MONTH) + 1;
		} else if (0 == FunctionName.compareToIgnoreCase("monthname")) {

			// DateUtils.getMonthString takes the 0-based month directly, so no +1 is applied for
			// the month name.
			result = new String (DateUtils.getMonthString(t.get(Calendar.MONTH), DateUtils.LENGTH_LONG));
		} else if (0 == FunctionName.compareToIgnoreCase("day")) {

			result =  t.get(Calendar.DAY_OF_MONTH);

		} else if (0 == FunctionName.compareToIgnoreCase("year")) {

			result = t.get(Calendar.YEAR);

		} else if (0 == FunctionName.compareToIgnoreCase("hour")) {

			// HOUR_OF_DAY gives 0 to 23, so 3 PM returns 15.
			result = t.get(Calendar.HOUR_OF_DAY);

		} else if (0 == FunctionName.compareToIgnoreCase("minute")) {

			result =  t.get(Calendar.MINUTE);

		} else if (0 == FunctionName.compareToIgnoreCase("second")) {

			result =  t.get(Calendar.SECOND);

		} else if (0 == FunctionName.compareToIgnoreCase("week")) {

			// Counts 7-day blocks from January 1 regardless of weekday: days 1 to 7 give 1, day 8
			// gives 2, and day 32 gives 38 / 7 = 5.
			result =  (t.get(Calendar.DAY_OF_YEAR) + 6) / 7;

		} else {
			String s = m_runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}", FunctionName);
			throw new XoneScriptException(s, -1, m_runtime.getCurrentCodeLine());
		}

		return result;
	}

	/**
	 * True only for null. An empty string or a zero is not empty here. IsNull maps to the same
	 * test.
	 */
	private Object InternalIsEmpty(Object[] FunctionParams) throws XoneScriptException{

		CheckNullParameters("IsEmpty", FunctionParams);
		CheckIncorrectParamCount("IsEmpty", FunctionParams, 1);

		return (FunctionParams[0] != null ) ? false : true;
	}

	/**
	 * A null or empty source is returned unchanged, so Left(Null, 2) gives null, not "". A count
	 * of zero or less gives "", and a count above the length returns the whole string.
	 */
	private Object InternalLeft(Object [] FunctionParams) throws XoneScriptException {

		CheckNullParameters("Left", FunctionParams);
		CheckIncorrectParamCount("Left", FunctionParams, 2);

		String strTmp = null;

		// El primer parametro sera la cadena.
		if (FunctionParams[0] != null)
			strTmp = StringUtils.SafeToString(FunctionParams[0]);

		if(StringUtils.IsEmptyString(strTmp))
			return strTmp;

		// El segundo debera tomarse como entero.
		int nCount = NumberUtils.SafeToInt(FunctionParams[1]);

		if (nCount <= 0)
			return "";

		if (nCount > strTmp.length())
			return strTmp;

		return strTmp.substring(0, nCount);

	}

	/**
	 * A null or empty source gives "". Right("abcdef", 2) takes substring(4, 6), which is "ef".
	 */
	private Object InternalRight(Object [] FunctionParams)  throws XoneScriptException{

		CheckNullParameters("Right", FunctionParams);
		CheckIncorrectParamCount("Right", FunctionParams, 2);

		String strTmp = null;

		// El primer parametro sera la cadena.
		if (FunctionParams[0] != null)
			strTmp = StringUtils.SafeToString(FunctionParams[0]);

		if (StringUtils.IsEmptyString(strTmp))
			return "";

		// El segundo debera tomarse como entero.
		int nCount = NumberUtils.SafeToInt (FunctionParams[1]);

		if (nCount <= 0)
			return "";

		if (nCount > strTmp.length())
			return strTmp;

		return strTmp.substring(strTmp.length() - nCount, strTmp.length());

	}

	/**
	 * Null gives 0. LenB uses this handler too, so both count UTF-16 characters of the string
	 * form, not bytes.
	 */
	private Object InternalLen(Object[] FunctionParams) throws XoneScriptException {

		CheckNullParameters("Len", FunctionParams);
		CheckIncorrectParamCount("Len", FunctionParams, 1);

		if (FunctionParams[0] == null)
			return 0;

		String strTmp = StringUtils.SafeToString(FunctionParams[0]);

		return strTmp.length();

	}

	/**
	 * Needs at least three arguments. A null source returns null, while a null search or
	 * replacement value throws NullPointerException from toString.
	 */
	private Object InternalReplace(Object [] FunctionParams) throws XoneScriptException{

		CheckNullParameters("Replace", FunctionParams);

		if(FunctionParams.length < 3)
		{
			StringBuilder sb = new StringBuilder(m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for "));
			sb.append("Replace");
			throw new XoneScriptException(sb.toString(), -1, m_runtime.getCurrentCodeLine());
		}

		String tmpStr = null;

		//si el primer parametro es null retorno null
		if(FunctionParams[0] == null)
			return tmpStr;

		switch(FunctionParams.length) {
			case 3:
				// The three-argument form replaces every literal occurrence with String.replace,
				// so characters such as "." are not treated as patterns.
				tmpStr = String.valueOf(FunctionParams[0]).replace(FunctionParams[1].toString(), FunctionParams[2].toString());
				break;

			case 4:
				tmpStr = FunctionParams[0].toString();
				// The fourth argument is a 0-based start index parsed with Integer.valueOf, and
				// the text before it is dropped from the result. Replace("abcabc", "b", "x", 3)
				// keeps "abc" and returns "axc". A non-integer text such as "2.0" throws
				// NumberFormatException.
				tmpStr = tmpStr.substring(Integer.valueOf(FunctionParams[3].toString()));

				// replaceAll and replaceFirst below treat the search text as a regular expression,
				// so characters such as "." or "(" have pattern meaning in the four-argument and
				// longer forms.
				tmpStr = tmpStr.replaceAll(FunctionParams[1].toString(), FunctionParams[2].toString());
				break;

			case 5:
			case 6:
				tmpStr = FunctionParams[0].toString();
				String sfind = FunctionParams[1].toString();
				String srep  = FunctionParams[2].toString();

				tmpStr = tmpStr.substring(Integer.valueOf(FunctionParams[3].toString()));

				// The fifth argument is the number of replacements, made one by one from the left.
				// A sixth argument is accepted but not read.
				int n = Integer.valueOf(FunctionParams[4].toString());

				for(int i = 0; i < n; i++)
					tmpStr = tmpStr.replaceFirst(sfind, srep);

				break;

			default:
				StringBuilder sb = new StringBuilder(m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for "));
				sb.append("Replace");
				throw new XoneScriptException(sb.toString(), -1, m_runtime.getCurrentCodeLine());
		}

		return tmpStr;
	}

	/**
	 * The start is 1-based. Mid("abcdef", 2, 3) turns the start into index 1; five characters
	 * remain, which is at least 3, so substring(1, 4) gives "bcd". A start past the end gives "",
	 * and a start below 1 is an error. A null source counts as "".
	 */
	private Object InternalSubString(Object[] FunctionParams) throws XoneScriptException {

		String strHost = "";
		String strTarget;
		int nStart;
		CheckNullParameters("Mid", FunctionParams);

		switch (FunctionParams.length) {
			//Case 2, the caller is supossed to want to obtain the substring since nStartIndex.

		case 2:
			if (FunctionParams[0] != null)
				strHost = FunctionParams[0].toString();

			nStart = NumberUtils.SafeToInt(FunctionParams[1]);
			nStart--;

			if (nStart >= strHost.length())
				return "";

			if (nStart < 0)
				throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_MIDINDEXERROR", "VBS Runtime Error. Index for 'MID' function should be greater than zero."), -1, m_runtime.getCurrentCodeLine());

			strTarget = strHost.substring(nStart);

			break;

		case 3:
			if (FunctionParams[0] != null)
				strHost = FunctionParams[0].toString();

			nStart = NumberUtils.SafeToInt (FunctionParams[1]);
			nStart--;

			if (nStart >= strHost.length())
				return "";

			if (nStart < 0)
				throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_MIDINDEXERROR", "VBS Runtime Error. Index for 'MID' function should be greater than zero."), -1, m_runtime.getCurrentCodeLine());

			int nLen = NumberUtils.SafeToInt(FunctionParams[2]);

			// When fewer characters remain than requested, the rest of the string is returned, so
			// Mid("abc", 2, 10) gives "bc".
			if (strHost.length() - nStart < nLen) {

				strTarget = strHost.substring(nStart);

			} else {
				strTarget = strHost.substring(nStart, nStart+nLen);
			}

			break;

		default:
			// The error text names "SubString", not "Mid".
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "SubString");
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}

		return strTarget;

	}


	/**
	 * Returns a 1-based position: a match at index 0 gives 1. A miss maps indexOf's -1 to -2, so
	 * after the final +1 the result is -1. An empty search text matches at the start position.
	 */
	private Object InternalInStr(Object [] FunctionParams) throws XoneScriptException {

		String strHost = "";
		int n;
		String strToSearch="";

		CheckNullParameters("InStr", FunctionParams);


		switch(FunctionParams.length) {
			//En el caso de ser llamada tan solo con dos argumentos.

		case 2:
			if(FunctionParams[0] != null) strHost = FunctionParams[0].toString();

			if(FunctionParams[1] != null) strToSearch = FunctionParams[1].toString();
			n= strHost.indexOf(strToSearch);

			if (-1 == n)
				n = -2;

			break;

		case 3:
			// A non-string first argument is read as a 1-based start, as in InStr(3, "abcabc",
			// "c"): the search runs indexOf("c", 2), finds 2 and returns 3. A start of 0 or less
			// searches from index 0, because indexOf treats negative indexes as 0.
			if ( !(FunctionParams[0] instanceof String))
			{
				//Lo normal es que empiece en el primer parametro.
				//En este caso el caracter mayor es un empiece numerico.
				int nStart = NumberUtils.SafeToInt(FunctionParams[0]);

				if(FunctionParams[1] != null) strHost = FunctionParams[1].toString();

				if(FunctionParams[2] != null) strToSearch = FunctionParams[2].toString();
				n = strHost.indexOf(strToSearch, nStart - 1);

				if (-1 == n)
					n = -2;

			} else {

				// En este caso el indice maximo es el ultimo.
				if(FunctionParams[0] != null) strHost = FunctionParams[0].toString();

				// The third value is converted with SafeToInt, and the search below runs from the
				// beginning of the host string.
				NumberUtils.SafeToInt(FunctionParams[2]);

				if(FunctionParams[1] != null) strToSearch = FunctionParams[1].toString();
				n = strHost.indexOf(strToSearch);

				if (-1 == n)
					n = -2;
			}

			break;

		// The form is start, host, search, mode. The fourth value is not read, so the search is
		// always case-sensitive.
		case 4: {
			int nStart = NumberUtils.SafeToInt(FunctionParams[0]);
			nStart--;

			if(FunctionParams[1] != null) strHost = FunctionParams[1].toString();

			if(FunctionParams[2] != null) strToSearch = FunctionParams[2].toString();

			n = strHost.indexOf(strToSearch, nStart);

			if (-1 == n)
				n = -2;

			break;
		}

		default:
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "InStr");
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());

		}

		return Integer.valueOf(n + 1);

	}

	/**
	 * CLng and CInt both give a Long, so CInt does not limit the value to the int range. CDbl and
	 * CSng both give a Double. CStr gives the string form.
	 */
	private Object InternalConvert(String FunctionName, Object [] FunctionParams) throws XoneScriptException {

		CheckNullParameters(FunctionName, FunctionParams);
		CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		Object tmp;

		// Es lo mismo llamar a las rutinas get<type>
		if (0 == FunctionName.compareToIgnoreCase("clng") ||
				0 == FunctionName.compareToIgnoreCase("cint"))
			tmp = NumberUtils.SafeToLongObj(FunctionParams[0]);
		else if (0 == FunctionName.compareToIgnoreCase("int"))	{

			// Int rounds toward negative infinity and returns a Long: Int(-2.5) gives -3, while
			// Fix(-2.5), routed through InternalFix, gives -2.0 as a Double.
			double dtmp = NumberUtils.SafeToDoubleObj(FunctionParams[0]);

			dtmp = Math.floor (dtmp);
			tmp = (long)dtmp;
		} else if (0 == FunctionName.compareToIgnoreCase("fix"))
			tmp =  InternalFix(FunctionParams);
		else if (0 == FunctionName.compareToIgnoreCase("cdbl") ||
				0 == FunctionName.compareToIgnoreCase("csng"))
			tmp = NumberUtils.SafeToDoubleObj(FunctionParams[0]);
		else if (0 == FunctionName.compareToIgnoreCase("cstr"))
			tmp = StringUtils.SafeToString(FunctionParams[0]);
		else if (0 == FunctionName.compareToIgnoreCase("cdate"))
			tmp = InternalCDate(FunctionParams);
		else {
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_UNKNOWNSYMBOL", "VBS Runtime Error. Unknown symbol '{0}'").replace("{0}", FunctionName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}

		return tmp;

	}

	/**
	 * A negative argument gives NaN instead of an error.
	 */
	private Object InternalSqrt(Object[] FunctionParams) throws XoneScriptException {

		CheckNullParameters("Sqr", FunctionParams);
		CheckIncorrectParamCount("Sqr", FunctionParams, 1);

		double dTmp = NumberUtils.SafeToDouble(FunctionParams[0]);

		return Math.sqrt (dTmp);
	}

	/**
	 * Integral arguments get a bitwise complement that keeps their box type: Not 5 gives -6. Every
	 * other value goes through SafeToBool and is logically negated.
	 */
	private Object ExecuteNotOperator(Object [] FunctionParams) throws XoneScriptException{

		CheckNullParameters("operator NOT", FunctionParams);
		CheckIncorrectParamCount("operator NOT", FunctionParams, 1);

		if(FunctionParams[0] instanceof Long)
		{
			Long nLongValue = NumberUtils.SafeToLong(FunctionParams[0]);
			return ~ nLongValue.longValue();
		}

		if(FunctionParams[0] instanceof Integer)
		{
			Integer nIntValue = NumberUtils.SafeToInt(FunctionParams[0]);
			return ~ nIntValue;
		}

		return !NumberUtils.SafeToBool(FunctionParams[0]);
	}

	/**
	 * True only when both operands are null. Two references to the same non-null object give
	 * false.
	 */
	private Object ExecuteIsOperator(Object[] FunctionParams) throws XoneScriptException{

		CheckNullParameters("operator IS", FunctionParams);
		CheckIncorrectParamCount("operator IS", FunctionParams, 2);

		return(FunctionParams[0] == null && FunctionParams[1] == null);
	}

	/**
	 * A Long on either side makes both operands long, and otherwise an Integer on either side
	 * makes both int; the result is bitwise: 6 And 3 gives 2. Other values are combined as
	 * booleans. Both operands are already evaluated, so nothing is short-circuited.
	 */
	private Object LogicAnd( Object[] FunctionParams) throws XoneScriptException{

		CheckNullParameters("operator AND", FunctionParams);
		CheckIncorrectParamCount("operator AND", FunctionParams, 2);

		if(FunctionParams[0] instanceof Long || FunctionParams[1] instanceof Long)
		{
			Long nLongValue0 =  NumberUtils.SafeToLong(FunctionParams[0]);

			Long nLongValue1 =  NumberUtils.SafeToLong(FunctionParams[1]);

			return nLongValue0.longValue() & nLongValue1.longValue();
		}

		if(FunctionParams[0] instanceof Integer || FunctionParams[1] instanceof Integer)
		{
			Integer nIntValue0 =  NumberUtils.SafeToInt(FunctionParams[0]);
			Integer nIntValue1 =  NumberUtils.SafeToInt(FunctionParams[1]);

			return(nIntValue0.intValue() & nIntValue1.intValue());

		}

		boolean bBooleanValue1 =  NumberUtils.SafeToBool(FunctionParams[0]);
		boolean bBooleanValue2 =  NumberUtils.SafeToBool(FunctionParams[1]);

		return bBooleanValue1 && bBooleanValue2;

	}

	/**
	 * Uses the same type order as And: 6 Or 3 gives 7 as a bitwise result, and non-integral values
	 * are combined as booleans.
	 */
	private Object LogicOr(Object[] FunctionParams)  throws XoneScriptException{

		CheckNullParameters("operator OR", FunctionParams);
		CheckIncorrectParamCount("operator OR", FunctionParams, 2);

		if(FunctionParams[0] instanceof Long || FunctionParams[1] instanceof Long)
		{
			Long nLongValue0 =  NumberUtils.SafeToLong(FunctionParams[0]);
			Long nLongValue1 =  NumberUtils.SafeToLong(FunctionParams[1]);

			return Long.valueOf(nLongValue0.longValue() | nLongValue1.longValue());
		}

		if(FunctionParams[0] instanceof Integer || FunctionParams[1] instanceof Integer)
		{
			Integer nIntValue0 =  NumberUtils.SafeToInt(FunctionParams[0]);
			Integer nIntValue1 =  NumberUtils.SafeToInt(FunctionParams[1]);

			return Integer.valueOf(nIntValue0.intValue() | nIntValue1.intValue());
		}

		boolean bBooleanValue1 =  NumberUtils.SafeToBool(FunctionParams[0]);
		boolean bBooleanValue2 =  NumberUtils.SafeToBool(FunctionParams[1]);

		return (bBooleanValue1 || bBooleanValue2) ? true : false;

	}

	/**
	 * A null on either side makes all four comparisons false. The first operand's type picks the
	 * method: a String first uses ordinal, case-sensitive compareTo on both string forms, so "B" <
	 * "a" is true; a Calendar first compares instants; anything else is compared as double.
	 */
	private Object CompareItems( String OperatorName, Object[] FunctionParams) throws XoneScriptException{

		boolean bCompare = false;

		CheckNullParameters(OperatorName, FunctionParams);
		CheckIncorrectParamCount(OperatorName, FunctionParams, 2);

		if(FunctionParams[0] == null || FunctionParams[1] == null)
			return false;

		if (FunctionParams[0] instanceof String) {

			if (OperatorName.equals("<"))
				bCompare = (FunctionParams[0].toString().compareTo(FunctionParams[1].toString()) < 0) ?   true : false;

			else if (OperatorName.equals(">"))
				bCompare = (FunctionParams[0].toString().compareTo(FunctionParams[1].toString()) > 0) ?   true : false;

			else if (OperatorName.equals("<="))
				bCompare = (FunctionParams[0].toString().compareTo(FunctionParams[1].toString()) <= 0) ?  true : false;

			else if (OperatorName.equals(">="))
				bCompare = (FunctionParams[0].toString().compareTo(FunctionParams[1].toString()) >= 0) ?  true : false;

			return bCompare;

		} else if(FunctionParams[0] instanceof Calendar) {

			// We are comparing Dates!!
			Calendar d1 = ObjUtils.SafeToDate(FunctionParams[0]);
			Calendar d2 = ObjUtils.SafeToDate(FunctionParams[1]);

			if (OperatorName.equals("<"))
				bCompare = d1.before(d2);

			else if (OperatorName.equals(">"))
				bCompare = d1.after(d2);

			else if (OperatorName.equals("<="))
				bCompare = (d1.before(d2) || d1.equals(d2)) ?  true : false;

			else if (OperatorName.equals(">="))
				bCompare = (d1.after(d2) || d1.equals(d2)) ?  true : false;

			return bCompare;
		}

		// We are trying to coerce values to Double here.
		double dValue1 =  NumberUtils.SafeToDouble(FunctionParams[0]);
		double dValue2 =  NumberUtils.SafeToDouble(FunctionParams[1]);

		if (OperatorName.equals("<"))
			bCompare = (dValue1 < dValue2);

		else if (OperatorName.equals(">"))
			bCompare = (dValue1 > dValue2);

		else if (OperatorName.equals("<="))
			bCompare = (dValue1 <=dValue2);

		else if (OperatorName.equals(">="))
			bCompare = (dValue1 >= dValue2);

		return bCompare;
	}

	/**
	 * Overwrites entries of the caller's array. Two nulls are left as they are. A single null is
	 * replaced by GetNullValue of the other side. When the classes differ, the first value is
	 * converted to the second's class. If that throws, or the classes already match, the second
	 * value is converted to the first's class, and an exception from that step propagates.
	 */
	private void CoerceValues(Object[] FunctionParams) throws XoneScriptException {

		CheckIncorrectParamCount ("CoerceValues", FunctionParams, 2);

		if (FunctionParams[0] == null && FunctionParams[1] == null)
			return;

		if (FunctionParams[0] == null)
			FunctionParams[0] = GetNullValue(FunctionParams[1]);

		else if (FunctionParams[1] == null)
			FunctionParams[1] = GetNullValue(FunctionParams[0]);

		boolean bCnv = false;

		// Try to convert the first to the type of the second.
		try {

			if (!FunctionParams[0].getClass().getName().equals(FunctionParams[1].getClass().getName())) {
				// If failed this will throw the error.
				FunctionParams[0] = ObjUtils.ChangeType(FunctionParams[0], FunctionParams[1].getClass());
				// Hey! That was Easy!
				bCnv = true;
			}
		} catch (Exception e) {}

		if (!bCnv)
			// Just Try the inverse process.
			FunctionParams[1] = ObjUtils.ChangeType(FunctionParams[1], FunctionParams[0].getClass());

	}

	/**
	 * A String gets "", a Boolean gets false, and a numeric value gets 0L. Anything else gets 0.0,
	 * so it is the result the caller receives for a non-numeric, non-text partner.
	 */
	private Object GetNullValue(Object CompareValue)
	{
		if (CompareValue instanceof String)
			return "";

		else if (CompareValue instanceof Boolean)
			return false;

		else if (ObjUtils.IsNumeric(CompareValue))
			return 0L;

		else if (ObjUtils.IsDate(CompareValue)) {
			Calendar t = Calendar.getInstance();
			t.setTime(new Date(0));
		}

		return 0.0;
	}

	/**
	 * A null operand gives null, not an error. The exponent and the base are both converted to
	 * double before the helper runs.
	 */
	private Object Power( Object[] FunctionParams) throws XoneScriptException{

		double dExp;
		double dVal;

		CheckNullParameters("operator ^", FunctionParams);
		CheckIncorrectParamCount("operator ^", FunctionParams, 2);

		if(FunctionParams[0] == null || FunctionParams[1] == null)
			return null;

		//first coerce values to double
		dExp = NumberUtils.SafeToDouble(FunctionParams[1]);
		dVal = NumberUtils.SafeToDouble(FunctionParams[0]);
		//check result
		return Power(dVal, dExp);
	}

	/**
	 * This computes x^y = exp(y * ln(x)); integer exponents use repeated multiplication.
	 */
	private double Power( double val, double exp) {

		double x, x1;
		double y;
		int i;
		x = val;
		y = exp;

		// An integer exponent skips the logarithm. For y = 3 the loop multiplies 1 by x three times;
		// a negative one divides 1 by that product, and y = 0 gives 1.
		if (y - Math.floor(y) == 0) {

			x1 = 1;
			// The loop runs |y| times, so the cost grows with the exponent. 2 ^ -3 multiplies to 8
			// and returns 1 / 8 = 0.125.
			for (i = 0; i < Math.abs(y); i++)
				x1 *= x;
			return y < 0 ? 1 / x1 : x1;
		}

		// A fractional exponent goes through logarithms: 4 ^ 0.5 is exp(0.5 * ln 4), about 2.0. A
		// negative base gives NaN because its log is NaN, and 0 ^ 0.5 gives 0.0 because ln 0 is
		// -Infinity.
		return Math.exp(y * Math.log(x));
	}

	private Object DivideItems( Object[] FunctionParams, boolean IntDiv) throws XoneScriptException{

		CheckNullParameters(IntDiv ? "operator \\" : "operator /", FunctionParams);
		CheckIncorrectParamCount(IntDiv ? "operator \\" : "operator /", FunctionParams, 2);

		// Coercion runs before the null test, so a null operand has already become a typed empty
		// value. Only two nulls reach the return below.
		CoerceValues(FunctionParams);

		if (FunctionParams[0] == null || FunctionParams[1] == null)
			return null;

		// A String left after coercion is a Type Mismatch, even when it holds digits.
		if (FunctionParams[0] instanceof String)
			throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());

		if(!IntDiv) {

			// d1 holds the divisor and d2 the dividend, so the result is first / second: 7 / 2
			// gives 3.5. A zero divisor gives Infinity or NaN instead of an error.
			double d1 =  NumberUtils.SafeToDouble(FunctionParams[1]);
			double d2 =  NumberUtils.SafeToDouble(FunctionParams[0]);

			return d2 / d1;

		} else {

			// 	Check for a long operation.
			if ((FunctionParams[0] instanceof Long) || (FunctionParams[0] instanceof Integer) ||
					(IntDiv)) {

				long l1 =  NumberUtils.SafeToLong(FunctionParams[0]);
				long l2 =  NumberUtils.SafeToLong(FunctionParams[1]);
				return l1 / l2;
			}

		}
		return null;
	}

	/**
	 * A null operand gives null. A String operand must pass StringUtils.IsNumericLiteral or the
	 * call is a Type Mismatch. A Double or Float on either side gives a double product, as in 2.5
	 * * 4 = 10.0. Otherwise the long product wraps silently on overflow.
	 */
	private Object MultiplyItems( Object[] FunctionParams)  throws XoneScriptException{

		CheckNullParameters("operator *", FunctionParams);
		CheckIncorrectParamCount("operator *", FunctionParams, 2);

		if (FunctionParams[0] == null || FunctionParams[1] == null)
			return null;

		if ((FunctionParams[0] instanceof String &&
				!StringUtils.IsNumericLiteral(StringUtils.SafeToString(FunctionParams[0])))
				|| (FunctionParams[1] instanceof String &&
						!StringUtils.IsNumericLiteral(StringUtils.SafeToString(FunctionParams[1]))))
			throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());

		if ((FunctionParams[0] instanceof Double ||
				FunctionParams[0] instanceof Float ||
				FunctionParams[1] instanceof Double ||
				FunctionParams[1] instanceof Float)) {

			double d1 =  NumberUtils.SafeToDouble(FunctionParams[0]);
			double d2 =  NumberUtils.SafeToDouble(FunctionParams[1]);
			return d1 * d2;

		} else {

			long l1 =  NumberUtils.SafeToLong(FunctionParams[0]);
			long l2 =  NumberUtils.SafeToLong(FunctionParams[1]);
			return l1 * l2;
		}

	}

	/**
	 * Two strings give the result of StringUtils.removeChars. Otherwise a Double or Float on
	 * either side gives a double difference, and an integral first operand gives a long one. A
	 * Calendar first operand allows date arithmetic, and any other combination is a type error.
	 */
	private Object SubtractItems(Object[] FunctionParams)  throws XoneScriptException{

		CheckNullParameters("operator -", FunctionParams);
		CheckIncorrectParamCount("operator -", FunctionParams, 2);

		if (FunctionParams[0] == null || FunctionParams[1] == null)
			return null;

		if (FunctionParams[0] instanceof String &&
				FunctionParams[1] instanceof String) {

			String strHost = FunctionParams[0].toString();
			return StringUtils.removeChars(strHost, FunctionParams[1].toString());

		} else {

			if ((FunctionParams[0] instanceof Double ||
					FunctionParams[0] instanceof Float ||
					FunctionParams[1] instanceof Double ||
					FunctionParams[1] instanceof Float)) {

				double d1 =  NumberUtils.SafeToDouble(FunctionParams[0]);
				double d2 =  NumberUtils.SafeToDouble(FunctionParams[1]);
				return d1 - d2;
			} else if (FunctionParams[0] instanceof Long ||
					FunctionParams[0] instanceof Integer) {

				long l1 =  NumberUtils.SafeToLong(FunctionParams[0]);
				long l2 =  NumberUtils.SafeToLong(FunctionParams[1]);
				return Long.valueOf(l1 - l2);
			}
			// We also allow to substract date and Numeric.
			else {

				if(ObjUtils.IsDate(FunctionParams[0])) {

					if(ObjUtils.IsDate(FunctionParams[1])) {
						// Two dates give their difference in milliseconds as a double, not in
						// days.
						double d1 = ((Calendar)FunctionParams[0]).getTimeInMillis();
						double d2 = ((Calendar)FunctionParams[1]).getTimeInMillis();
						return d1 - d2;
					}  else {
						// The number is scaled by 86,400,000 milliseconds per day, which fits in
						// int, and the result is a new Calendar in the default time zone.
						long l = NumberUtils.SafeToLong(FunctionParams[1]);

						long milliseconds = ((Calendar)FunctionParams[0]).getTimeInMillis() +
	     			                    (l * (1000 * 60 * 60 * 24));

						Calendar t = Calendar.getInstance();
						t.setTime(new Date(milliseconds));
						return t;
					}

				} else {

					throw new XoneScriptException("Error de ejecuci\u00ef\u00bf\u00bdn. No coinciden los tipos.", -1, m_runtime.getCurrentCodeLine());
				}

			}

		}
	}

	/**
	 * A null operand gives null. A String first operand concatenates with the second's string
	 * form, so "a" + 1 gives "a1". A floating-point value on either side gives a double sum: 1 +
	 * 2.5 is 3.5. An integral value on either side gives a long sum. Any other pair, such as
	 * Calendar + Calendar, gives null.
	 */
	private Object AddItems(Object[] FunctionParams) throws XoneScriptException{

		Object result = null;

		CheckNullParameters("operator +", FunctionParams);
		CheckIncorrectParamCount("operator +", FunctionParams, 2);

		if (FunctionParams[0] == null || FunctionParams[1] == null)
			return result;

		// Handle String Concatenation.
		if (FunctionParams[0] instanceof String) {

			String strHost = FunctionParams[0].toString();
			String strSuffix = StringUtils.SafeToString(FunctionParams[1]);
			result =strHost + strSuffix;
			return result;
		}

		// Handling floats is not safe on Mobile, since we dont support
		// arbitrary accuracy. It is not save to add up doubles and floats,
		// using their decimals!



		if ((FunctionParams[0] instanceof Double ||
				FunctionParams[0] instanceof Float ||
				FunctionParams[1] instanceof Double ||
				FunctionParams[1] instanceof Float)) {

			double d1 =  NumberUtils.SafeToDouble(FunctionParams[0]);
			double d2 =  NumberUtils.SafeToDouble(FunctionParams[1]);
			result =d1+d2;

		} else if ((FunctionParams[0] instanceof Long ||
				FunctionParams[0] instanceof Integer) ||
				(FunctionParams[1] instanceof Long ||
						FunctionParams[1] instanceof Integer)) {

			long l1 =  NumberUtils.SafeToLong(FunctionParams[0]);
			long l2 =  NumberUtils.SafeToLong(FunctionParams[1]);
			result =l1 + l2;
		}

		return result;
	}

	private Object UnaryMinus(Object[] FunctionParams) throws XoneScriptException{

		CheckNullParameters("operator unary -", FunctionParams);
		CheckIncorrectParamCount("operator unary -", FunctionParams, 1);

		if(FunctionParams[0] == null)
			return 0L;

		// Long, int and boolean tags are negated as long, double and float tags as double. Any
		// other tag is a type mismatch, and null gives 0L.
		int nTypeTag = ObjUtils.GetTypeTag(FunctionParams[0]);
		Object result;
		switch (nTypeTag) {
			case ObjUtils.NATIVE_TYPE_LONG:
			case ObjUtils.NATIVE_TYPE_INT:
			case ObjUtils.NATIVE_TYPE_BOOL:
				long l = NumberUtils.SafeToLong(FunctionParams[0]);
				result = Long.valueOf(-l);
				break;
			case ObjUtils.NATIVE_TYPE_DOUBLE:
			case ObjUtils.NATIVE_TYPE_FLOAT:
				double d = NumberUtils.SafeToDouble(FunctionParams[0]);
				result = Double.valueOf(-d);
				break;
			default:
				throw new XoneScriptException(
						m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH", "VBS Runtime Error. Type Mismatch."),
						-1, m_runtime.getCurrentCodeLine());
		}

		return result;
	}

	/**
	 * Delegates to the runtime on each call, so the result follows whatever scope the runtime is
	 * in at that moment.
	 */
	@Override
	public IRuntimeScope getScope() {

		return m_runtime.getCurrentScope();
	}

	/**
	 * Returns null: no type information is published for the built-in functions.
	 */
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {

		return null;
	}

	/**
	 * Always throws, because the function object has no properties. Script code can reach these
	 * functions only through Invoke.
	 */
	@Override
	public Object GetPropertyManager(String PropertyName,Object[] PropertyParams) throws XoneScriptException {

		throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_CLASSHASNOPROPS", "VBS Runtime Error. This object has no properties nor methods."), -1, m_runtime.getCurrentCodeLine());

	}

	/**
	 * Requires an exact count: for "operator =" with three arguments, 2 != 3 and the call raises
	 * the localized bad-count message.
	 */
	private void CheckIncorrectParamCount(String FunctionName, Object [] FunctionParams, int ExpectedCount) throws XoneScriptException {
		// Check for the number of Parameters and return an error if required parameters are not present.


		if (ExpectedCount != FunctionParams.length) {
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", FunctionName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}
	}

	/**
	 * Both bounds are inclusive, so StrComp with (2, 3) accepts two or three arguments.
	 */
	private void CheckIncorrectParamCount(String FunctionName, Object [] FunctionParams, int MinCount, int MaxCount) throws XoneScriptException {
		// Check for the number of Parameters and return an error if required parameters are not present.


		if (FunctionParams.length<MinCount || FunctionParams.length>MaxCount) {
			String  sb = m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", FunctionName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}
	}

	/**
	 * Rejects only a null array. Null elements pass, and each handler decides what null means for
	 * it.
	 */
	private void CheckNullParameters(String FunctionName, Object [] FunctionParams) throws XoneScriptException {
		if (FunctionParams == null) {
			String  sb = m_runtime.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", FunctionName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}
	}

	/**
	 * This list is kept separately from the dispatch in Invoke, so a name added there must be
	 * added here too, or this method reports false for it. The array is rebuilt and scanned
	 * linearly on every call.
	 */
	public boolean isRuntimeFunction(String ObjectName) {

		// Names are compared lowercased; a null name throws NullPointerException.
		String strTmp = ObjectName.toLowerCase();
		String[] strNames = {"+", "*", "-", "/", "=", "<", ">", "<>", "and", "or", "is", "not", "^", "-+",
				">=", "<=", "\\", "&", "mod",  "acos",
				"atn", "cos", "sin", "sqr", "clng", "cint", "cstr", "cdbl", "csng", "cdate", "instr",
				"mid", "len", "lenb", "right", "left", "replace", "array", "isempty",
				"isnull", "isdate", "month", "monthname", "day", "year", "chr", "int", "formatnumber", "trim",
				"hour", "minute", "second", "isnumeric", "string",
				"week", "dateadd", "datediff", "lcase", "ucase", "abs", "split", "ubound", "round", "weekday", "formatdatetime", "createobject", "createobjectex", "strcomp", "fix", "delay"
				,"asc"
		, "log"
		, "exp"
				, "rnd"
				,"startwith"
				,"endwith"
				,"tan"};

		int n = strNames.length;

		for (int i = 0; i < n; i++)
			if (strTmp.equals(strNames[i]))
				return true;

		return false;

	}

    /**
     * A positive seed makes the result repeatable: the same seed returns the same value on each
     * call. Zero, a negative value or no argument leaves the new Random unseeded. The value lies
     * in [0, 1).
     */
    private Object Rnd(Object[] FunctionParams) throws XoneScriptException{
        
        int seed = 0;
        
        if(FunctionParams != null && FunctionParams.length > 0)
            seed = NumberUtils.SafeToInt(FunctionParams[0], 0);
        
        Random rnd = new Random();
        
        if(seed > 0)
            rnd.setSeed(seed);
        
        return rnd.nextDouble();
    }

	/**
	 * A null on either side gives false. The check is case-sensitive, and an empty prefix gives
	 * true.
	 */
	private Object InternalStartWith(Object[] FunctionParams) throws XoneScriptException {

		CheckIncorrectParamCount("StartWith",FunctionParams, 2);

		return ((FunctionParams[0] == null || FunctionParams[1] == null) ?
				Boolean.valueOf(false) :
				Boolean.valueOf(StringUtils.SafeToString(FunctionParams[0]).startsWith(StringUtils.SafeToString(FunctionParams[1])))
		);

	}

	/**
	 * Same rules as StartWith, applied to the end of the string.
	 */
	private Object InternalEndWith(Object[] FunctionParams) throws XoneScriptException {

		CheckIncorrectParamCount("EndWith",FunctionParams, 2);

		return ((FunctionParams[0] == null || FunctionParams[1] == null) ?
				Boolean.valueOf(false) :
				Boolean.valueOf(StringUtils.SafeToString(FunctionParams[0]).endsWith(StringUtils.SafeToString(FunctionParams[1])))
		);
	}

	/**
	 * An empty string is false. A Calendar is a date only when its time is after the epoch, so
	 * midnight of 1970-01-01 UTC and earlier instants give false. Anything else is parsed from its
	 * String.valueOf form with the locale context, and any parse failure gives false instead of an
	 * error.
	 */
	private Object InternalIsDate(Object[] functionParams)  throws XoneScriptException {

		CheckNullParameters("IsDate", functionParams);
		CheckIncorrectParamCount("IsDate", functionParams, 1);

		try {

			Object val = functionParams[0];

			if (val == null)
				Boolean.valueOf(false);

			if ("".equals(val))
				return Boolean.valueOf(false);

			if (val instanceof Calendar) {

				return(((Calendar)val).getTime().getTime() > 0) ? true : false;
			}

			Context context = m_runtime.getLocale().currentContext();

			boolean bParsed;
			try {

				Calendar c = StringUtils.ParseDateString(context, String.valueOf(val));
				long time = c.getTime().getTime();

				bParsed = (time > 0) ? true : false;

			} catch (Exception e) {

				bParsed = false;
			}

			return bParsed;

		} catch (Exception e) {

			String  sb = m_runtime.GetMessage("SYS_MSG_VBS_RUNTIMEERROR", "VBS Runtime Error. ");
			sb = sb.concat(e.getMessage());
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());

		}
	}

	/**
	 * Interval codes are s, n, h, d, m and yyyy, and any other code falls back to days. The count
	 * is read only from a Long or Integer; a Double such as 1.5 leaves it at 0, so the date comes
	 * back unchanged. A Calendar argument is cloned, so the caller's object is not modified. An
	 * unsupported date type leaves thedate null, and the resulting exception is wrapped as a
	 * runtime error.
	 */
	private Object InternalDateAdd(Object[] functionParams)  throws XoneScriptException {

		CheckNullParameters("DateAdd", functionParams);
		CheckIncorrectParamCount("DateAdd", functionParams, 3);

		try {

			String interval = String.valueOf(functionParams[0]);
			long number = 0;

			if (functionParams[1] instanceof Long)
				number  = ((Long) functionParams[1]).longValue();

			if (functionParams[1] instanceof Integer)
				number  = Long.valueOf (((Integer) functionParams[1]).longValue());


			Calendar thedate = null;

			if (functionParams[2] instanceof Calendar) {

				thedate =(Calendar)((Calendar) functionParams[2]).clone();
			}

			if (functionParams[2] instanceof Date) {

				thedate = Calendar.getInstance();
				thedate.setTime ( (Date)functionParams[2] );
			}

			if (functionParams[2] instanceof String)
				thedate = ObjUtils.SafeToDateFromInstance(functionParams[2]);

			int type = Calendar.DAY_OF_YEAR;
			boolean bAssign = true;

			if ("s".equals(interval))
				type = Calendar.SECOND;

			else if ("n".equals(interval))
				type = Calendar.MINUTE;

			else if ("h".equals(interval))
				type = Calendar.HOUR_OF_DAY;

			else if ("d".equals(interval))
				type = Calendar.DAY_OF_YEAR;

			else if ("m".equals(interval)) {

				bAssign = false;

				int nMonth = thedate.get(Calendar.MONTH);
				int nYear = thedate.get(Calendar.YEAR);

				// Splits the count into years and months using Java's truncating division. For +14
				// from November (month 10) the year goes up by 1 and the month becomes 12, which
				// the wrap below turns into January of the following year. For -1 from January, 0
				// years and month -1 wrap to December of the previous year.
				nYear += (int) (number / 12);
				nMonth += (int) (number % 12);

				if (nMonth > 11) {

					nMonth -= 12;
					nYear++;
				} else if (nMonth < 0) {

					nMonth += 12;
					nYear--;
				}

				int nDay = thedate.get(Calendar.DATE);
				int d;

				thedate.set(Calendar.MONTH, nMonth);
				thedate.set(Calendar.YEAR, nYear);

				// Step back from the original day until it fits in the target month.
				do {

					// The Calendar is lenient, so setting day 31 in February rolls over into
					// March. Each mismatch lowers the day by one until the fields read back
					// unchanged, so January 31 + 1 month ends on February 28, or on the 29th in a
					// leap year.
					d = nDay;

					thedate.set(Calendar.DAY_OF_MONTH, nDay);
					thedate.set(Calendar.MONTH, nMonth);
					thedate.set(Calendar.YEAR, nYear);

					nDay--;

				} while (thedate.get(Calendar.DAY_OF_MONTH) != d || thedate.get(Calendar.MONTH) != nMonth || thedate.get(Calendar.YEAR) != nYear);

				// Setting the time from itself makes the Calendar recompute all its fields from
				// the final instant.
				thedate.setTime(thedate.getTime());

			} else if ("yyyy".equals(interval)) {

				bAssign = false;

				// Uses the same step-back loop, so February 29, 2024 + 1 year gives February 28,
				// 2025.
				int nYear = (int) (thedate.get(Calendar.YEAR) + number);
				int nDay = thedate.get(Calendar.DATE);
				int nMonth = thedate.get(Calendar.MONTH);

				int d;

				do {

					d = nDay;

					thedate.set(Calendar.DAY_OF_MONTH, nDay);
					thedate.set(Calendar.MONTH, nMonth);
					thedate.set(Calendar.YEAR, nYear);

					nDay--;

				} while (thedate.get(Calendar.DAY_OF_MONTH) != d || thedate.get(Calendar.MONTH) != nMonth || thedate.get(Calendar.YEAR) != nYear);

				thedate.setTime(thedate.getTime());
			}

			if (bAssign) {

				// The long count is cast to int, so counts outside the int range are truncated
				// before Calendar.add.
				thedate.add(type, (int)number);
				thedate.getTime();
			}

			return thedate;

		} catch (Exception e) {

			String  sb =  m_runtime.GetMessage("SYS_MSG_VBS_RUNTIMEERROR", "VBS Runtime Error. ");
			sb = sb.concat(e.getMessage());
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}
	}

	/**
	 * The result is the third argument minus the second. Time intervals divide the millisecond gap
	 * and truncate toward zero, so a 36-hour gap in "d" gives 1. An unknown interval falls back to
	 * seconds. Time intervals return a Long, while "m" and "yyyy" return an Integer.
	 */
	private Object InternalDateDiff(Object[] functionParams) throws XoneScriptException {

		CheckNullParameters("DateDiff", functionParams);
		CheckIncorrectParamCount("DateDiff", functionParams, 3);

		try{
			String interval = String.valueOf(functionParams[0]);

			Calendar date1 = ObjUtils.SafeToDate(functionParams[2]);
			Calendar date2 = ObjUtils.SafeToDate(functionParams[1]);

			long ticks = 1000;

			if ("s".equals(interval))
				ticks = 1000;

			else if ("n".equals(interval))
				ticks = 60*1000;

			else if ("h".equals(interval))
				ticks = 60*60*1000;

			else if ("d".equals(interval))
				ticks = 24*60*60*1000;

			else if ("m".equals(interval)) {

				// Months are counted from year and month fields alone, so January 31 to February 1
				// gives 1. The "yyyy" case below likewise gives 1 from December 31, 2023 to
				// January 1, 2024.
				int nYears = date1.get(Calendar.YEAR) - date2.get(Calendar.YEAR);
				return nYears*12 + (date1.get(Calendar.MONTH) - date2.get(Calendar.MONTH));

			} else if ("yyyy".equals(interval)) {

				return date1.get(Calendar.YEAR) - date2.get(Calendar.YEAR);
			}

			return (date1.getTime().getTime() - date2.getTime().getTime())/ticks;

		} catch(Exception e) {

			String  sb =  m_runtime.GetMessage("SYS_MSG_VBS_RUNTIMEERROR", "VBS Runtime Error. ");
			sb = sb.concat(e.getMessage());
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}
	}

	/**
	 * Null gives the epoch, Date(0). A Date is returned as is and a Calendar as its Date. Anything
	 * else is parsed with the FMT_DATE_TIME format in the locale context, and a parse failure is
	 * raised with the parser's message.
	 */
	private Object InternalCDate(Object[] FunctionParams)  throws XoneScriptException {

		CheckNullParameters("CDate", FunctionParams);
		CheckIncorrectParamCount("CDate", FunctionParams, 1);

		Object val = FunctionParams[0];
		Object result;

		if (val == null)
			result = new Date(0);
		else if(val instanceof Date)
			result = val;
		else if(val instanceof Calendar)
			result = ((Calendar) val).getTime();
		else {

			Context context = m_runtime.getLocale().currentContext();

			try {
				Calendar calendar = StringUtils.ParseDateString(context, String.valueOf(val), StringUtils.FMT_DATE_TIME);
				result = calendar.getTime();
			} catch(Exception e) {

				throw new XoneScriptException(e.getMessage(), -1, m_runtime.getCurrentCodeLine());

			}
		}
		return result;
	}

	/**
	 * Null gives "". toLowerCase uses the JVM default locale.
	 */
	private Object InternalLCase(Object[] FunctionParams)  throws XoneScriptException {

		CheckNullParameters("LCase", FunctionParams);
		CheckIncorrectParamCount("LCase", FunctionParams, 1);

		Object val = FunctionParams[0];

		return(val == null ? "" : val.toString().toLowerCase());
	}

	/**
	 * Null gives "". toUpperCase uses the JVM default locale.
	 */
	private Object InternalUCase(Object[] FunctionParams) throws XoneScriptException {

		CheckNullParameters("UCase", FunctionParams);
		CheckIncorrectParamCount("UCase", FunctionParams, 1);

		Object val = FunctionParams[0];

		return (val == null ? "" : val.toString().toUpperCase());
	}

	private Object InternalAbs(Object[] FunctionParams)  throws XoneScriptException  {

		CheckNullParameters("Abs", FunctionParams);
		CheckIncorrectParamCount("Abs", FunctionParams, 1);

		Object val = FunctionParams[0];
		// Long, Integer, Double, Float and numeric strings are handled: "-5" gives 5 and "-5.5"
		// gives 5.5. Any other value, including null, gives 0L.
		Object result = Long.valueOf(0L);

		if (val == null)
			result = Long.valueOf(0L);

		else if (val instanceof Long) {

			// Math.abs(Long.MIN_VALUE) overflows and stays negative. Integer values are widened to
			// long first, so Integer.MIN_VALUE does come out positive.
			result = Long.valueOf(Math.abs(((Long) val).longValue()));
			return result;

		} else if (val instanceof Integer) {

			result = Long.valueOf(Math.abs(((Integer) val).longValue()));
			return result;

		} else if (val instanceof Float) {

			result = Double.valueOf(Math.abs(((Float) val).doubleValue()));
			return result;

		} else if (val instanceof Double) {

			result = Double.valueOf(Math.abs(((Double) val).doubleValue()));
			return result;

		} else if (val instanceof String) {

			try 
			{			
				// Parsing as long first keeps whole-number text such as "-5" as a Long. Only text
				// that fails as a long is tried as a double, and text that fails both leaves the
				// 0L set above.
				result = Long.valueOf(Long.parseLong((String) val));

				long l = ((Long)result).longValue();
				return Long.valueOf(Math.abs(l));

			} catch(NumberFormatException e)
			{
				try {
					return Double.valueOf(Math.abs(Double.parseDouble((String) val)));
				} catch(NumberFormatException e2) {
				}
			}

		}

		return result;
	}


	/**
	 * Set once by the constructor and never replaced here. Every error message, code line, locale
	 * context, object factory and scope in this class comes from it.
	 */
	protected IScriptRuntime m_runtime;
}
