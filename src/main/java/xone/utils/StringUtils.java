/*
 * Static helpers that move text between Java strings and null-terminated byte or char buffers, and
 * parse booleans, colors, dates and numbers with fallbacks. They also write strings to streams as
 * a count followed by single bytes. The byte routines mostly narrow each char to its low 8 bits by
 * a cast, so only single-byte text survives a round trip. Null or empty input usually yields a
 * default instead of an exception; UnsafeParseBoolValue and ParseDateString are the ones that
 * throw. IsEmptyString, SafeToString, Split and Replace are reused inside the class, so changing
 * them changes their callers too.
 */
package xone.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.replicator.batch.LittleEndianDataOutputStream;
import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class StringUtils {

	public static final String XONE_EMPTY_STRING = "##XONE_EMPTY_STRING##";
	public static final String XONE_METHOD_DEFAULT = "##xoneMethodDefault##";

	public static String ReadFromBytes(byte[] Source) {
		return ReadFromBytes(Source, -1);
	}

	/**
	 * Decodes with the platform default charset up to the first zero byte. A Count of zero or less
	 * means the whole array; a larger Count than the array length indexes past its end. Example:
	 * {65,66,0,67} gives "AB".
	 */
	private static String ReadFromBytes(byte[] Source, int Count) {
		int nCount = Count <= 0 ? Source.length : Count;

		// Encuentro caracter nulo
		int len = 0;
		for (int i = 0; i < nCount; i++)
			if (Source[i] != 0)
				len++;
			else
				break;

		return new String(Source, 0, len);
	}

	/**
	 * Each byte is cast straight to a char here, with no charset decoding. The bounds test in the
	 * scan stops at the array end, so Offset 2 with Count 10 on a 5-byte array reads at most 3
	 * bytes.
	 */
	public static String ReadFromBytes(byte[] Source, int Offset, int Count) {
		String str = "";

		int nCount = Count <= 0 ? Source.length - Offset : Count;

		// Encuentro caracter nulo
		int len = 0;
		for (int i = 0; i < nCount; i++)
			if (i + Offset < Source.length && Source[i + Offset] != 0)
				len++;
			else
				break;

		if (len == 0)
			return str;

		char[] buf = new char[len];

		for (int i = 0; i < len; i++)
			if (Source[Offset + i] != 0)
				buf[i] = (char) Source[i + Offset];
			else
				break;

		return new String(buf);
	}

	/**
	 * Appends char by char until the first zero char; an empty array or a leading zero gives "".
	 */
	public static String ReadFromChars(char[] Source) {
		String result = "";

		for (int i = 0; i < Source.length; i++) {
			if (Source[i] == 0)
				break;

			result = result + Source[i];
		}

		return result;
	}

	public static boolean IsEmptyString(String StrValue) {
		return TextUtils.isEmpty(StrValue);
	}

	public static String getString(String strValue, String strDefault) {
		return TextUtils.isEmpty(strValue) ? strDefault : strValue;
	}

	/**
	 * Writes one narrowed byte per char and stops at the buffer end; no terminator is added.
	 * Example: "abc" into a 5-byte buffer at offset 3 writes 2 bytes and returns 2.
	 */
	public static int CopyAsBytes(String SourceString, byte[] DestBuffer, int DestOffset) {
		if (IsEmptyString(SourceString))
			return 0;

		int i;
		for (i = 0; i < SourceString.length(); i++) {
			if (DestOffset + i >= DestBuffer.length)
				break;

			DestBuffer[DestOffset + i] = (byte) SourceString.charAt(i);
		}

		return i;
	}

	/**
	 * Issues one write call per char and returns the string length; empty or null writes nothing
	 * and returns 0.
	 */
	public static int CopyAsBytes(String SourceString, OutputStream Destination) throws IOException {
		if (IsEmptyString(SourceString))
			return 0;

		int i;
		for (i = 0; i < SourceString.length(); i++)
			Destination.write((byte) SourceString.charAt(i));

		return i;
	}

	/**
	 * Unlike the other overloads this encodes through a charset (platform default when null), so
	 * the return is a byte count that can exceed the char count for multibyte text. Dates and
	 * arrays are first stringified through SafeToString.
	 */
	public static int CopyAsBytes(Object Source, OutputStream Destination, Charset charSet) throws IOException {
		if (Source == null)
			return 0;

		String val = SafeToString(Source, "");
		byte[] bytes = charSet == null ? val.getBytes() : val.getBytes(charSet);

		int i = bytes.length;
		Destination.write(bytes, 0, i);

		return i;
	}

	/**
	 * Fills exactly NumBytes slots, zero-padding past the string end; longer strings are cut with
	 * no terminator. The empty-source branch has no bounds test, so the buffer must hold
	 * DestOffset + NumBytes bytes. Returns NumBytes, or fewer if the buffer ends first.
	 */
	public static int CopyAsBytesFixed(String SourceString, byte[] DestBuffer, int DestOffset, int NumBytes) {
		int i = 0;

		if (IsEmptyString(SourceString)) {
			for (i = 0; i < NumBytes; i++) {
				DestBuffer[DestOffset + i] = 0;
			}
		} else {
			for (i = 0; i < NumBytes; i++) {
				if (DestOffset + i >= DestBuffer.length)
					break;

				if (i < SourceString.length()) {
					DestBuffer[DestOffset + i] = (byte) SourceString.charAt(i);
				} else {
					DestBuffer[DestOffset + i] = 0;
				}
			}
		}

		return i;
	}

	/**
	 * Each of the six listed chars becomes its two-digit uppercase hex code with no percent
	 * prefix, so "a b" becomes "a20b" and "x=1" becomes "x3D1". A null Source throws inside the
	 * try and is returned as is.
	 */
	public static String EscapeString(String Source) {
		String s;
		char[] cEscapeChars = { '+', '%', '&', '?', '=', ' ' };

		try {
			s = "";
			for (int i = 0; i < Source.length(); i++) {
				boolean bEscaped = false;
				char c = Source.charAt(i);

				for (int j = 0; j < cEscapeChars.length; j++) {
					if (c == cEscapeChars[j]) {
						String strTmp = String.format("%02X", Integer.valueOf(c));
						s += strTmp;
						bEscaped = true;
						break;
					}
				}

				if (!bEscaped)
					s += c;
			}
		} catch (Exception e) {
			s = Source;
		}

		return s;
	}

	/**
	 * True when non-empty, not wrapped in single quotes, and containing any of + - / *. Strings of
	 * two chars or fewer never count as wrapped. Example: "a+b" is true, "'a+b'" is false.
	 */
	public static boolean IsFormula(String Source) {
		return !IsEmptyString(Source) && (Source.length() <= 2 || Source.charAt(0) != '\'' || Source.charAt(Source.length() - 1) != '\'') && (Source.indexOf("+") != -1 || Source.indexOf("-") != -1
				|| Source.indexOf("/") != -1 || Source.indexOf("*") != -1);
	}

	public static String GetCurrentDateString() {
		// Uses the default locale and time zone.
		SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		Date dt = new Date();
		return fmt.format(dt);
	}

	public static String Replace(String Source, String FindString, String Target) {
		// Empty Source or FindString returns Source untouched; otherwise every literal occurrence
		// is replaced, not a regex match.
		if (TextUtils.isEmpty(Source) || TextUtils.isEmpty(FindString))
			return Source;

		return Source.replace(FindString, Target);
	}

	public static String Repeat(char c, int n) {
		// A negative n throws NegativeArraySizeException.
		char[] chars = new char[n];
		Arrays.fill(chars, c);
		return new String(chars);
	}

	public static int SafeToColor(String sColor) {
		return SafeToColor(sColor, Color.BLACK);
	}

	public static int SafeToColor(String sColor, String sDefault) {
		int nColor;

		try {
			nColor = Color.parseColor(sColor);
		} catch (Exception e) {
			// The default is parsed outside the try, so an invalid sDefault propagates the parse
			// exception.
			nColor = Color.parseColor(sDefault);
		}
		
		return nColor;
	}
	
	/**
	 * Empty or unparseable input yields nDefault; this overload never throws.
	 */
	public static int SafeToColor(String sColor, int nDefault) {

		int nColor;

		try {
			if(!TextUtils.isEmpty(sColor))
				nColor = Color.parseColor(sColor);
			else
				nColor = nDefault;
		} catch (Exception e) {
			nColor = nDefault;
		}

		return nColor;
	}
	
	public static String SafeToString(Object Source) {
		return SafeToString(Source, "");
	}

	/**
	 * Calendars and Dates format as yyyy-MM-dd HH:mm:ss in the default zone. Object arrays are
	 * joined with CRLF and null elements print as "null". Anything else goes through
	 * String.valueOf, and an empty result gives sDefault. An empty array returns "" rather than
	 * sDefault.
	 */
	public static String SafeToString(Object Source, String sDefault) {
		if (Source == null)
			return sDefault;

		try {
			if (Source instanceof Calendar) {
				SimpleDateFormat dateformat;
				dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return dateformat.format(((Calendar) Source).getTime().getTime());
			} else if (Source instanceof Date) {
				SimpleDateFormat dateformat;
				dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				return dateformat.format(((Date) Source).getTime());
			} else if (Source instanceof Object[]) {
				StringBuilder bld = new StringBuilder();

				try {
					Object[] ar = (Object[]) Source;
					for (int i = 0; i < ar.length; i++) {
						// The separator test looks at builder length, so leading empty elements
						// add no CRLF: {"", "b"} gives "b".
						if (bld.length() > 0)
							bld.append("\r\n");

						bld.append(ar[i]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return bld.toString();
			} else {
				String value = String.valueOf(Source);
				if(!TextUtils.isEmpty(value))
					return value;
				else
					return sDefault;
			}
		} catch (Exception e) {
			return sDefault;
		}
	}

	/**
	 * Recognised tokens are true/yes/1/-1 and false/no/0, the words case-insensitive. Anything
	 * else, including empty, gives bDefault, so "YES" is true and "2" is bDefault.
	 */
	public static boolean ParseBoolValue(String sValue, boolean bDefault) {
		boolean result;

		if (!IsEmptyString(sValue)) {
			if (sValue.equalsIgnoreCase("true") || sValue.equalsIgnoreCase("yes") || sValue.equals("1") || sValue.equals("-1"))
				result = true;
			else if (sValue.equalsIgnoreCase("false") || sValue.equalsIgnoreCase("no") || sValue.equals("0"))
				result = false;
			else
				result = bDefault;
		} else
			result = bDefault;

		return result;
	}

	/**
	 * A null value becomes "" through SafeToString and so throws below.
	 */
	public static boolean UnsafeParseBoolValue(Object value) {
		return UnsafeParseBoolValue(SafeToString(value));
	}

	/**
	 * Same tokens as ParseBoolValue, but empty or unrecognised input throws
	 * IllegalArgumentException instead of falling back.
	 */
	public static boolean UnsafeParseBoolValue(String sValue) {
		boolean bResult;

		if(TextUtils.isEmpty(sValue)) {
			throw new IllegalArgumentException("sValue == null");
		}
		
		if (sValue.equalsIgnoreCase("true") || sValue.equalsIgnoreCase("yes") || sValue.equals("1") || sValue.equals("-1"))
			bResult = true;
		else if (sValue.equalsIgnoreCase("false") || sValue.equalsIgnoreCase("no") || sValue.equals("0"))
			bResult = false;
		else {
			throw new IllegalArgumentException("Invalid value: " + sValue);
		}
		
		return bResult;
	}

	public static boolean IsDigit(char Character) {
		// Only ASCII 0-9 match, unlike Character.isDigit.
		return "0123456789".indexOf(Character) != -1;
	}

	/**
	 * Splits on every separator and keeps empty fields: "a,,b" gives {"a","","b"} and "" gives
	 * {""}. On failure, such as a null Value, returns a single element holding the exception text
	 * instead of throwing.
	 */
	public static String[] Split(String Value, char Separator) {
		String[] ar = null;

		try {
			Vector<String> vec = new Vector<String>();
			int indexA = 0;
			int indexB = Value.indexOf(Separator);

			while (indexB != -1) {
				vec.addElement(Value.substring(indexA, indexB));
				indexA = indexB + 1;
				indexB = Value.indexOf(Separator, indexA);
			}

			vec.addElement(Value.substring(indexA, Value.length()));

			ar = new String[vec.size()];
			vec.copyInto(ar);
		} catch (Exception e) {
			ar = new String[1];
			ar[0] = e.toString();
		}

		return ar;
	}

	// Realiza el parseo de la fecha según el setting regional
	public static Calendar ParseDateString(Context context, String DateString) throws Exception {
		return ParseDateString(context, DateString, FMT_DATE);
	}

	public static Calendar ParseDateString(Context context, String Source, int Format) throws Exception {
		Calendar calendar = null;

		if (Source == null)
			return null;

		String s = Source.trim();

		// Separator defaults to '/', is replaced by '-' when one appears after position 0, then by
		// '.' the same way, so '.' wins when both occur.
		String sep = "/";

		int nSep = s.indexOf("-");
		if (nSep > 0)
			sep = "-";

		int nPoint = s.indexOf(".");
		if (nPoint > 0)
			sep = ".";

		int sepIndex = s.indexOf(sep);
		int spaceIndex = s.indexOf(' ');

		int colonIndex = s.indexOf(':');
		// With exactly one colon past position 0, seconds are appended, so "HH:mm" becomes
		// "HH:mm:00" and matches the fixed pattern below.
		if (s.indexOf(':', colonIndex + 1) == -1 && colonIndex > 0) {
			s = s + ":00";
		}

		// A separator at index 4 means a year-first form parsed with a fixed pattern, with the
		// time part chosen by any space; a failed parse throws ParseException. Other layouts go to
		// Utils.getCalendarFromLocale.
		if (sepIndex == 4) {
			SimpleDateFormat fr;
			if (spaceIndex > 0) {
				fr = new SimpleDateFormat("yyyy" + sep + "MM" + sep + "dd HH:mm:ss");
			} else {
				fr = new SimpleDateFormat("yyyy" + sep + "MM" + sep + "dd");
			}

			calendar = Calendar.getInstance();
			calendar.setTime(fr.parse(s));
		} else {
			calendar = Utils.getCalendarFromLocale(context, s);
		}

		return calendar;
	}

	/**
	 * A null Value throws.
	 */
	public static int CountChars(String Value, char FindChar) {
		int n = 0;

		for (int index = 0; index < Value.length(); index++) {
			if (Value.charAt(index) == FindChar)
				n++;
		}

		return n;
	}

	public static final int FMT_DATE_TIME = 4;
	public static final int FMT_DATE = 5;
	public static final int FMT_TIME = 6;

	/**
	 * Lowercases, strips slashes and spaces, and collapses each field to one letter, so
	 * "DD/MM/YYYY" gives "dmy". "yyyy" is replaced before "yy" so a four-letter year still ends as
	 * a single "y".
	 */
	public static String NormalizeDateMask(String Datemask) {
		String str = Datemask.toLowerCase();

		if (str.indexOf("/") != -1)
			str = StringUtils.Replace(str, "/", "");

		str = StringUtils.Replace(str, "dd", "d");
		str = StringUtils.Replace(str, "mm", "m");
		str = StringUtils.Replace(str, "yyyy", "y");
		str = StringUtils.Replace(str, "yy", "y");
		str = StringUtils.Replace(str, " ", "");

		return str.trim();
	}

	/**
	 * Writes an int count (tallied as 4 bytes), one low byte per char, then a zero byte, and
	 * returns the total. Example: "ab" gives 4 + 2 + 1 = 7; null or empty writes count 0 plus the
	 * terminator, 5 bytes.
	 */
	public static int SerializeString(String Source, LittleEndianDataOutputStream Destination) throws IOException {
		// variable to count bytes written
		int nOutput = 0;

		int n = 0;

		if (IsEmptyString(Source) == false)
			n = Source.length();

		Destination.writeInt(n);
		nOutput += 4;

		if (n > 0) {
			char[] cnts = Source.toCharArray();

			for (int i = 0; i < cnts.length; i++) {
				Destination.writeByte((byte) cnts[i]);
				nOutput++;
			}
		}

		// Write null termination char
		Destination.writeByte(0);
		nOutput++;

		return nOutput;
	}

	/**
	 * Digit table for getHexStringFromByteArray, indexed by nibble value.
	 */
	static final String HEXES = "0123456789ABCDEF";

	public static boolean USE_UTF8_DATABASE = false;

	/**
	 * Treats Host as a comma list and appends Token only if no item equals it exactly. ("a,b","b")
	 * returns "a,b"; ("a,b","c") returns "a,b,c"; an empty Host returns Token.
	 */
	public static String SafeAddToken(String Host, String Token) {
		boolean bFound = false;

		if (StringUtils.IsEmptyString(Host))
			return Token;

		String[] strItems = StringUtils.Split(Host, ',');

		for (int i = 0; i < strItems.length; i++) {
			String s = strItems[i];

			if (s.equals(Token)) {
				bFound = true;
				break;
			}
		}

		if (bFound)
			return Host;

		return String.format("%s,%s", Host, Token);
	}

	public static boolean StringsAreEqual(String s1, String s2) {

		// Null and empty are treated as equal.
		s1 = IsEmptyString(s1) ? "" : s1;
		s2 = IsEmptyString(s2) ? "" : s2;
		return s1.equals(s2);
	}

	public static String removeChars(String Host, String Remove) {
		String strResult = Host;

		// Acts only when Host contains Remove as a whole substring; then every occurrence of each
		// char of Remove is removed separately. ("x-_y-z","-_") gives "xyz", while ("a-b","-_") is
		// returned unchanged.
		if (!IsEmptyString(Host) && !IsEmptyString(Remove) && Host.contains(Remove)) {
			strResult = Host;
			char[] removeTheseCharacters = Remove.toCharArray();

			for (char currentCharacter : removeTheseCharacters) {
				String strAux = String.valueOf(currentCharacter).intern();
				strResult = strResult.replace(strAux, "");
			}
		}

		return strResult;
	}

	public static String TrimFirstString(String source, String pattern) {
		String result = source;

		// Drops one leading char per step while the result starts with pattern, so ("000123","0")
		// gives "123". An empty pattern always matches and strips the whole string.
		while (result.startsWith(pattern) && result.length() > 0) {
			result = result.substring(1, result.length());
		}

		return result;
	}

	public static String getHexStringFromByteArray(byte[] raw) {
		String s;

		if (raw == null)
			s = null;
		else {
			StringBuilder hex = new StringBuilder(2 * raw.length);
			for (byte b : raw) {
				// Masking keeps negative bytes in range, so byte -1 becomes "FF"; the high nibble
				// comes first.
				hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
			}

			s = hex.toString();
		}

		return s;
	}

	public static String encodeHash(byte[] buff, String encode) {

		if (buff == null || buff.length == 0)
			return "";

		// Only exact "hex" and "HEX" select lowercase or uppercase hex. Any other value, including
		// "Hex", null, empty or "base64", falls through to Base64.encodeBytes.
		if(!TextUtils.isEmpty(encode) && !"BASE64".equalsIgnoreCase(encode)) {
			if("hex".equals(encode)) {
				return getHexStringFromByteArray(buff).toLowerCase();
			} else if("HEX".equals(encode)) {
				return getHexStringFromByteArray(buff).toUpperCase();
			}			
		}

		return Base64.encodeBytes(buff);
	}

	/**
	 * Tries a long, then a double, so "12", "1.5e3" and "NaN" all count as numeric. A null Source
	 * makes Double.parseDouble throw NullPointerException, which the outer catch turns into false.
	 */
	public static boolean IsNumericLiteral(String Source) {
		try {
			// Check for integer
			try {
				Long.parseLong(Source);
			}
			// Check for float
			catch (NumberFormatException e) {
				try {
					Double.parseDouble(Source);
				}
				// not any numeric
				catch (NumberFormatException ex) {
					return false;
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getSafeStringFromBundle(Bundle data, String key) {
		return getSafeStringFromBundle(data, key, null);
	}

	public static String getSafeStringFromBundle(Bundle data, String key, String sDefault) {
		// The default applies when the bundle is null, the key is empty, or the key is absent; a
		// present key mapped to null or to a non-string yields null, not the default.
		return (data != null && !TextUtils.isEmpty(key) && data.containsKey(key)) ? data.getString(key) : sDefault;
	}

	public static boolean StartsWithIgnoreCase(String str, String sPrefix) {
		// Lowercasing with Locale.US keeps results the same whatever the device locale.
		return str.toLowerCase(Locale.US).startsWith(sPrefix.toLowerCase(Locale.US));
	}

	public static int IndexOfIgnoreCase(String str, String sSearch) {
		return str.toLowerCase(Locale.US).indexOf(sSearch.toLowerCase(Locale.US));
	}

	public static String ReplaceFirstIgnoreCase(String str, String sExpression, String sReplacement) {
		// Only the first match is replaced. The position found in the lowercased copy is used to
		// cut the original, and the match length comes from sExpression.
		int nStart = IndexOfIgnoreCase(str, sExpression);

		if (nStart != -1) {
			int nEnd = nStart + sExpression.length();
			String sFirstPart = str.substring(0, nStart);
			String sLastPart = str.substring(nEnd);

			str = sFirstPart + sReplacement + sLastPart;
		}

		return str;
	}
}
