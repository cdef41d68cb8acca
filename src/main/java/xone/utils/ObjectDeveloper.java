package xone.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Turns a value into the text of an SQL literal: quoted strings and dates, plain numbers, NULL.
 */
public class ObjectDeveloper {

	/** Date mask used when none is given. */
	private static final String DEFAULT_DATEMASK = "ymd";

	public ObjectDeveloper() {
	}

	public String DevelopObjectValue(Object Value) {
		return DevelopObjectValue(Value, DEFAULT_DATEMASK, true);
	}

	/**
	 * null gives NULL with ForceNulls and "" without. Strings and any other object go in single
	 * quotes with inner quotes doubled ("O'Neil" gives 'O''Neil'). Booleans give 1 or 0, numbers
	 * their plain decimal text with a '.' point. Calendar and Date are quoted in the order the
	 * date mask names ("ymd" gives '2024-03-05 10:20:30', "dmy" '05/03/2024 10:20:30', "mdy"
	 * '03/05/2024 10:20:30'); an empty or unknown mask counts as "ymd".
	 */
	public String DevelopObjectValue(Object Value, String Datemask, boolean ForceNulls) {
		if (Value == null)
			return ForceNulls ? "NULL" : "";

		if (Value instanceof Boolean)
			return ((Boolean) Value).booleanValue() ? "1" : "0";

		if (Value instanceof Integer || Value instanceof Long || Value instanceof Short || Value instanceof Byte)
			return Value.toString();

		if (Value instanceof Double || Value instanceof Float) {
			double d = ((Number) Value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return ForceNulls ? "NULL" : "";
			if (d == Math.rint(d) && Math.abs(d) < 1.0E15)
				return Long.toString((long) d);
			return new BigDecimal(Value.toString()).toPlainString();
		}

		if (Value instanceof Number)
			return new BigDecimal(Value.toString()).toPlainString();

		Date dt = null;
		if (Value instanceof Calendar)
			dt = ((Calendar) Value).getTime();
		else if (Value instanceof Date)
			dt = (Date) Value;

		if (dt != null) {
			SimpleDateFormat fmt = new SimpleDateFormat(getDatePattern(Datemask), Locale.US);
			return "'" + fmt.format(dt) + "'";
		}

		return "'" + Value.toString().replace("'", "''") + "'";
	}

	private static String getDatePattern(String Datemask) {
		String sMask = StringUtils.IsEmptyString(Datemask) ? DEFAULT_DATEMASK : StringUtils.NormalizeDateMask(Datemask);

		if (sMask.startsWith("dmy"))
			return "dd/MM/yyyy HH:mm:ss";
		if (sMask.startsWith("mdy"))
			return "MM/dd/yyyy HH:mm:ss";
		return "yyyy-MM-dd HH:mm:ss";
	}
}
