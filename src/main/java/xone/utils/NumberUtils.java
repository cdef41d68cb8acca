/*
 * Converts arbitrary values to long, int, double or boolean through ObjUtils.ChangeNativeType,
 * substituting a default when the input is null or the conversion fails. It also supplies decimal
 * rounding helpers and a little-endian integer encoder. The Obj variants handle null in their own
 * way and let conversion exceptions propagate.
 */
package xone.utils;

import android.text.TextUtils;

// Useful number methods
public class NumberUtils 
{
	public static long SafeToLong(Object Source) 
	{
		long nRet					= 0L;
		
		if (Source != null) {
			try {
				// Text such as "12.7" fails long parsing and is truncated to 12 through the double
				// fallback. A null result from ChangeNativeType fails the unboxing; that exception
				// is caught, giving 0.
				nRet				= (Long) ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_LONG);
			} catch (Exception e) {
				nRet				= 0L;
			}
		}
		
		return nRet;
	}
	
	public static long SafeToLong(Object Source, long ndefault) 
	{
		long nRet					= ndefault;
		
		if (Source != null) {
			try {
				nRet				= (Long) ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_LONG);
			} catch (Exception e) {
				nRet				= ndefault;
			}
		}
		
		return nRet;
	}
		
	public static Long SafeToLongObj(Object Source) 
	{
		Long oRet					= null;
		
		// There is no try block and no null check: a null Source comes back as null, and
		// unparseable text throws the RuntimeException raised in ObjUtils.
		if (Source instanceof Long)
			oRet					= (Long) Source;
		else
			oRet					= (Long) ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_LONG);
		
		return oRet;
	}	
	
	public static int SafeToInt(Object Source) {
		int nRet					= 0;
		
		try {
			if (Source != null)
				nRet				= (Integer) ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_INT);
		} catch (Exception e) 
		{
		}
			
		return nRet;
	}
	
	public static int SafeToInt(Object Source, int ndefault) 
	{
		int nRet					= ndefault;
		
		try {
			if (Source != null)
				nRet				= (Integer) ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_INT);
		} catch (Exception e) {
		}
		
		return nRet;
	}	

	public static double SafeToDouble(Object Source) {
		return SafeToDouble(Source, 0.0);
	}
	
	public static double SafeToDouble(Object Source, double ndefault) {
		double dblRet				= ndefault;
		
		try {
			if (Source != null)
				dblRet				= (Double) ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_DOUBLE);
		} catch (Exception e) {
			dblRet					= ndefault;
		}
		
		return dblRet;
	}
	
	public static Double SafeToDoubleObj(Object Source) {
		Double oRet					= 0.0;
		
		// Si es null, se devuelve el valor por defecto
		if (Source == null) {
			
			// A null Source yields 0.0 here, unlike SafeToLongObj, which returns null; text that
			// does not parse still throws.
			oRet					= Double.valueOf(0.0);
		
		}
		else if (Source instanceof Double)
			oRet					= (Double) Source;
		else
			oRet					= (Double) ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_DOUBLE);
				
		return oRet;
	}	
	
	public static double SafeRound(double Value, int Places) 
	{
		// Rounds the magnitude and then reapplies the sign, so halves go away from zero: -0.5 at 0
		// places becomes -1.0.
		double fps = Value<0.0 ? -1.0 : 1.0;
		double dblRet = Math.abs(Value) * power(10, Places) + 0.5;
		double dblRet2 = Math.floor(dblRet);
		double odd = dblRet - dblRet2;
		
		// Absorbs binary error just below a whole number: 1.005 times 100 is 100.49999999999999,
		// and adding 0.5 floors to 100 with a remainder near 1. It is bumped to 101, so
		// SafeRound(1.005, 2) gives 1.01.
		if ((Math.abs(1.0 - odd) < 0.00001)) {
		  dblRet2 += 1.0;
		}
		
		dblRet = (dblRet2 / power(10, Places)) * fps;
		return dblRet;
	}
	
	private static double power(double Base, int Exponent) 
	{
		double Result						= 1;
		
		// A negative exponent leaves the loop unrun and returns 1, so negative Places round as if
		// they were zero.
		for (int i = 0; i < Exponent; i++) {
			Result							*= Base;
		}
		
		return Result;
	}
	
	public static boolean SafeToBool(Object Source) {
		boolean bRet				= false;
		
		try {
			if (Source != null)
				bRet				= (Boolean) ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_BOOL);
		} catch (Exception e) {
		}
		
		return bRet;
	}
	
	
	
	/**
	 * Non-empty text takes its value from the string conversion in ObjUtils, whose own fallback is
	 * false. bDefault therefore survives only empty text or a thrown exception.
	 */
	public static boolean SafeToBool(String sSource, boolean bDefault)
	{
		try {
			if (!TextUtils.isEmpty(sSource))
				bDefault			= (Boolean) ObjUtils.ChangeNativeType(sSource, ObjUtils.NATIVE_TYPE_BOOL);
		} catch (Exception ex) {}
		
		return bDefault;
	}
	
	
	public static boolean SafeToBool(Object Source, boolean bDefault) {
		
		if (Source != null)
		{
		
			try {
				
				Object obj		= ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_BOOL);
				// Calendar and Date sources convert to null, so the unboxing fails, the exception
				// is swallowed and bDefault is returned.
				bDefault		= (Boolean) obj;
				
			} catch (Exception e) {
			}
		
		}
		
		return bDefault;		
	}
	
	public static Integer SafeToIntObj(Object Source) {
		Integer oRet					= 0;
		
		// Si es null, se devuelve el valor por defecto
		if (Source == null) {
			
			oRet					= Integer.valueOf(0);
		
		}
		else if (Source instanceof Integer)
			oRet					= (Integer) Source;
		else
			oRet					= (Integer) ObjUtils.ChangeNativeType(Source, ObjUtils.NATIVE_TYPE_INT);
				
		return oRet;
	}	
	
	// Little-endian 32-bit representation
	public static byte[] RenderAsUint32(int value)
	{
	    // Writes the low byte first, so 0x01020304 becomes the bytes 04 03 02 01; each byte cast
	    // keeps only the low eight bits of the shifted value.
	    ByteArrayBuffer buffer = new ByteArrayBuffer(0);
	    buffer.append((byte) value);
	    buffer.append((byte) (value >>> 8));
	    buffer.append((byte) (value >>> 16));
	    buffer.append((byte) (value >>> 24));
	 
	    
	    return buffer.toByteArray();
	}	

	public static double uround(double value, double nPlaces)
	{
	    double dup;
	    long dec;
	    if (value < 0)
	        return -uround(-value, nPlaces);
	 
	    // Only the fraction is scaled and rounded, and the whole part dec is added back at the
	    // end. For example, uround(1.96, 1) scales 0.96 to 9.6, rounds that to 10 and returns 1 +
	    // 1.0 = 2.0.
	    double[] modf = modf(value);
	    
	    dec = (long) modf[0];
	    dup = modf[1];
	    
	    modf = modf(dup * power(10, (int) nPlaces));
	    double uval = modf[0];
	    dup = modf[1];
	
	    // Ties within 0.000001 round up only when the last kept digit is odd. uround(2.5, 0) gives
	    // 2.0 and uround(3.5, 0) gives 4.0; negatives are mirrored.
	    if (Math.abs(dup - 0.5) < 0.000001)
	    {
	        if (0 != ((((int) nPlaces > 0) ? (long) uval : dec) & 1))
	            uval++;
	    }
	    else if (dup > 0.5)
	    {
	        uval++;
	    }
	    
	    return dec + (uval / power(10, (int) nPlaces));
	}

	/**
	 * Truncates toward zero, so modf(-2.75) gives {-2.0, -0.75}.
	 */
	public static double[] modf(double fullDouble)
	{
		double intVal = (fullDouble < 0) ? Math.ceil(fullDouble) : Math.floor(fullDouble);
		double f = fullDouble - intVal;
		
		double[] retVal = new double[2];
		retVal[0] = intVal;
		retVal[1] = f;
		
		return retVal;
	}
	
	/**
	 * Only Integer, Long and Byte count; Short, Double and other Number types give false.
	 */
	public static boolean IsInteger(Object Value) {
		return (
					(Value instanceof Integer) ||
					(Value instanceof Long) ||
					(Value instanceof Byte)
				);
	}
	
}
