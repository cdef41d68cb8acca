/*
 * Converts values among a small set of kinds, each named by an integer tag: long, int, boolean,
 * double, float, String, Date, Calendar and null. GetTypeTag(Object) classifies the source.
 * ChangeNativeType then branches on the source tag and then on the target tag: it parses text for
 * string and unrecognised sources, and otherwise casts or reads epoch milliseconds. Pairs it does
 * not handle yield null. ChangeType reaches the same converter from a Class through the private
 * GetTypeTag(Class). Alongside sit date parsing and formatting helpers, a cross-type equality
 * check and a helper that clears a Calendar's time of day.
 */
package xone.utils;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

// Useful generic object methods
public class ObjUtils 
{
	/**
	 * The low tags name boxed primitives and the 100 range names object kinds; NOT_NATIVE_TYPE
	 * marks anything else, which ChangeNativeType handles like text.
	 */
	public static final int NOT_NATIVE_TYPE		= -1;
	public static final int NATIVE_TYPE_LONG	= 1;
	public static final int NATIVE_TYPE_INT		= 2;
	public static final int NATIVE_TYPE_BOOL	= 3;
	public static final int NATIVE_TYPE_DOUBLE	= 4;	
	public static final int NATIVE_TYPE_FLOAT	= 5;
	public static final int OBJ_TYPE_STRING		= 100;
	public static final int OBJ_TYPE_DATE		= 101;
	public static final int OBJ_TYPE_CALENDAR	= 102;
	public static final int OBJ_TYPE_NULL		= 103;
	
	// Valores numéricos
	public static boolean IsNumeric(Object Value) {
		// Byte is not numeric here, although IsLong accepts it; Short counts in neither method.
		return (
				(Value instanceof Integer) ||
				(Value instanceof Long) ||
				(Value instanceof Double) ||
				(Value instanceof Float)
			);
	}
	
	public static boolean IsLong(Object Value) {
		return		(
						(Value != null) &&
						(
							(Value instanceof Integer) ||
							(Value instanceof Long) ||
							(Value instanceof Byte)
						)	
					);
	}
	
	public static Calendar SafeToDate(Object Source) 
	{
		Calendar dt			= null;
		
		try {
			// Conversion failures become null. Unparseable text, however, returns the current
			// time, because the Calendar branch of ChangeNativeType swallows its own parse errors.
			// Numbers are read as epoch milliseconds, and a Boolean gives null.
			dt						= (Calendar) ObjUtils.ChangeNativeType(Source, ObjUtils.OBJ_TYPE_CALENDAR);
		} catch (Exception e) 
		{
		}
			
		return dt;
	}
    
    public static String SafeDateToString(Object value, String format) 
	{
    	String strRet			= "";
    	
		// Strings are returned as they are, without reformatting; values that are neither Calendar
		// nor Date give "".
		if (value instanceof String) {
			strRet =  (String) value;
		
		} else {
	    	Date dt = null;
	    	
	    	if (value instanceof Calendar)
				dt = ((Calendar) value).getTime();
				
			if (value instanceof Date) 
				dt =  (Date) value;
	
			if (dt != null) {
				if (TextUtils.isEmpty(format))
					format = "yyyy-MM-dd HH:mm:ss";
				
				// The pattern is applied in the default locale and time zone.
				SimpleDateFormat fmFormat = new SimpleDateFormat(format);
				strRet = fmFormat.format(dt); 
			}
		}	
    	
		return strRet;
	}    
    
    public static Calendar SafeToDateFromInstance(Object Source) throws Exception
    {
    	Calendar ret = null;
    	try {
	    	// A null Source, or one of any other type (a Date included), yields null; only
	    	// Calendar and String are handled.
	    	if (Source != null) {
	    		
	    		if (Source instanceof Calendar) {
	    			ret = (Calendar) Source;
	    		} else if (Source instanceof String) {
	    		
		    		String strDate = (String) Source;
		    		strDate = strDate.trim();
		    		
		    		ret = Calendar.getInstance();
		    		
		    		// A dash at index 4 marks year-first text, and more than ten characters
		    		// selects the pattern with time, otherwise date only. Any other text goes to
		    		// the locale's default short date-and-time format. Parse errors propagate to
		    		// the caller.
		    		if (strDate.indexOf("-") == 4) {
		    			SimpleDateFormat formatter;
		    			
		    			if (strDate.length() > 10) {
		    				formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    					    				
		    			} else {
		    				formatter = new SimpleDateFormat("yyyy-MM-dd");
		    			}
		    			
		    			ret.setTime( formatter.parse(strDate) );
		    		} else {
		    			DateFormat formatter = SimpleDateFormat.getInstance();
		    			ret.setTime( formatter.parse(strDate) );
		    		}
	    		}
		    		
	    	}
    	} catch (Exception ex) {
			throw ex;
		}
		
		return ret;
	}
    
    public static Calendar SafeToDateFromInstance(Object Source, String format) throws Exception
    {
    	Calendar ret = null;
    	
    	try {
	    	if (Source != null) {
	    		
	    		if (Source instanceof Calendar) {
	    			ret = (Calendar) Source;
	    		} else if (Source instanceof String) {
	    		
		    		String strDate = (String) Source;
		    		strDate = strDate.trim();
		    		
		    		ret = Calendar.getInstance();
		    		
		    		if (strDate.indexOf("-") == 4) {
		    			SimpleDateFormat formatter;
		    			
		    			if (strDate.length() > 10) {
		    				// Year-first text longer than ten characters, and all other text, use
		    				// the given format; short year-first text still uses yyyy-MM-dd.
		    				formatter = new SimpleDateFormat(format);
		    				
		    			} else {
		    				formatter = new SimpleDateFormat("yyyy-MM-dd");
		    			}
		    			
		    			ret.setTime( formatter.parse(strDate) );
		    		} else {
		    			SimpleDateFormat formatter = new SimpleDateFormat(format);
		    			ret.setTime( formatter.parse(strDate) );
		    		}
	    		}
		    		
	    	}
    	} catch (Exception ex) {
			throw ex;
		}
		
		return ret;
	}
    
	public static Object ChangeType(Object Source, Class ClassType) 
	{
		if (Source != null) {
			// A class outside the recognised names maps to NOT_NATIVE_TYPE. The result is then the
			// Source itself when its tag is also NOT_NATIVE_TYPE, and null otherwise. A null
			// Source is returned unchanged.
			int nTypeTag				= GetTypeTag(ClassType);
			
			Source						= ChangeNativeType(Source, nTypeTag);
		}
		
		return Source;
	}
	
	public static boolean IsDate(Object Value) {
		
		return
			(Value instanceof Date) ||
			(Value instanceof Calendar);
	}
	public static Object ChangeNativeType(Object Source, int TypeTag) 
	{
		int nTypeTag								= GetTypeTag(Source);
		
		Object oRet								= null;
		
		// Matching tags return the same object, and a string target takes toString of any other
		// source.
		if (nTypeTag == TypeTag) {
			oRet		= Source;
		
		} else if (TypeTag == OBJ_TYPE_STRING) {
			oRet		= Source.toString();
			
		} else {
			switch (nTypeTag) {
			
				case OBJ_TYPE_STRING:
				// Unrecognised types, Short and Byte among them, are converted through their text,
				// so a Byte 5 is parsed from "5".
				case NOT_NATIVE_TYPE:
					
					String strSource								= Source.toString();
					
					switch (TypeTag) {
					
						case NATIVE_TYPE_BOOL:
							
							oRet				= StringUtils.ParseBoolValue(strSource, false);
							
							break;
							
						case NATIVE_TYPE_DOUBLE:
							
							try {
								// parseDouble trims surrounding whitespace and accepts forms such
								// as "1e3" and "NaN", unlike parseInt and parseLong.
								oRet			=  Double.parseDouble(strSource);
							} catch (NumberFormatException nEx) {
								throw new RuntimeException("Type Mismatch");
							}
							
							break;
							
						case NATIVE_TYPE_FLOAT:
							
							// Tratar de convertir el objeto a Float
							try {
								oRet 			= Float.parseFloat(strSource);
							} catch (NumberFormatException ex) {
								throw new RuntimeException("Type Mismatch");
							}
							
							break;		
							
						case NATIVE_TYPE_INT:
							
							try {
								// When integer parsing fails, the text is retried as a double and
								// truncated toward zero: "7.9" gives 7, and " 5" gives 5 because
								// parseDouble ignores the spaces. Values beyond the int range
								// saturate at the int limits.
								oRet			=  Integer.parseInt(strSource);	
							} catch (NumberFormatException nEx) {
							
								try {
									Double dbValue		= Double.parseDouble(strSource);
									oRet				= dbValue.intValue();
									
								} catch (NumberFormatException nEx1) {
									throw new RuntimeException("Type Mismatch");
								}
							}
							
							break;		
						
						case NATIVE_TYPE_LONG:

							try {
								// The long case uses the same fallback: "12.7" gives 12 and "1e3"
								// gives 1000.
								oRet			=  Long.parseLong(strSource);
							} catch (NumberFormatException nEx) {
							
								try {
									Double dbValue		= Double.parseDouble(strSource);
									oRet				= dbValue.longValue();
									
								} catch (NumberFormatException nEx1) {
									throw new RuntimeException("Type Mismatch");
								}							
							}
							
							break;			
					
						case OBJ_TYPE_CALENDAR:
							
							// The result starts at the current time and keeps it when the text is
							// empty or every parse fails, because the catch below only prints the
							// error.
							oRet = Calendar.getInstance();
							
							try {
							
								if (!TextUtils.isEmpty(strSource)) {
									
									if (strSource.indexOf("-") == 4) {
										SimpleDateFormat formatter;
										
										try {
											// The date-and-time pattern is tried first; a
											// date-only string makes it throw ParseException, and
											// the code falls back to yyyy-MM-dd. DateFormat.parse
											// reads a leading match, so trailing text is ignored.
											formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											((Calendar) oRet).setTime( formatter.parse(strSource) );
										} catch (ParseException pe) {
											formatter = new SimpleDateFormat("yyyy-MM-dd");
											((Calendar) oRet).setTime( formatter.parse(strSource) );
										}
										
									} else {
										DateFormat formatter = SimpleDateFormat.getInstance();
										((Calendar) oRet).setTime( formatter.parse(strSource) );
									}
								}
								
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							
							break;
						
						// Other targets, a Date among them, leave the result null.
						default:
							
							break;
					}
					
					break;

					// Convertir los tipos Long
					
				case NATIVE_TYPE_LONG:

					switch (TypeTag) {
					
						case NATIVE_TYPE_INT:
							// Narrowing keeps the low 32 bits, so 4294967297L becomes 1.
							oRet			=  (int) (long)((Long) Source);
					    	break;
					    	
						case NATIVE_TYPE_BOOL:
							oRet			=  ((Long) Source != 0);
							break;					    	
						
						case NATIVE_TYPE_DOUBLE:
							oRet			=  (double) ((Long) Source);
							break;				
							
						case NATIVE_TYPE_FLOAT:
							// A float target still produces a Double, after passing through float
							// precision, so 16777217L becomes 16777216.0.
							oRet			=  (double) ((Long) Source).floatValue();
							break;	
							
						// Numeric sources given a Calendar target are read as epoch milliseconds.
						case OBJ_TYPE_CALENDAR:
							oRet 			= Calendar.getInstance();
				
							((Calendar)oRet).setTime( new Date(((Long) Source)) );
							break;								
							
					}
					
					break;
			
				
				case NATIVE_TYPE_INT:
					
					switch (TypeTag) {
					
						case NATIVE_TYPE_LONG:
							oRet			=  Long.valueOf(((Integer) Source));
							break;
					    	
						case NATIVE_TYPE_BOOL:
							oRet			=  ((Integer) Source != 0);
							break;					    	
						
						case NATIVE_TYPE_DOUBLE:
							oRet			=  Long.valueOf(((Integer) Source)).doubleValue();
							break;				
							
						case NATIVE_TYPE_FLOAT:
							oRet			= (double) Long.valueOf(((Integer) Source)).floatValue();
							break;	
							
						case OBJ_TYPE_CALENDAR:
							oRet 			= Calendar.getInstance();
				
							((Calendar)oRet).setTime( new Date(((Integer) Source).longValue()) );
							break;								
					}
					
					break;
					
					
				case NATIVE_TYPE_BOOL:

					switch (TypeTag) {
					
						case NATIVE_TYPE_INT:
							// true maps to 1 and false to 0 in every numeric kind; a Calendar
							// target gives null.
							oRet			=  ((Boolean) Source) ? 1 : 0;
							break;
							
						case NATIVE_TYPE_LONG:
							oRet			=  ((Boolean) Source) ? 1L : 0L;
							break;
							
						case NATIVE_TYPE_DOUBLE:
							oRet			=  ((Boolean) Source) ? 1D : 0D;
							break;	
							
						case NATIVE_TYPE_FLOAT:
							oRet 			= ((Boolean) Source) ? 1F : 0F;
							break;		
							
						case OBJ_TYPE_CALENDAR:
							oRet 			= null;
							
							break;							
					}
					
					break;
					
				case NATIVE_TYPE_DOUBLE:
					
					switch (TypeTag) {
						
						case NATIVE_TYPE_INT:
							// intValue and longValue truncate toward zero, so 2.9 gives 2 and -2.9
							// gives -2. They saturate at the type limits, and NaN becomes 0.
							oRet			=  ((Double) Source).intValue();
					    	break;
					    	
						case NATIVE_TYPE_BOOL:
							oRet			=  ((Double) Source != 0D);
							break;					    	
							
						case NATIVE_TYPE_LONG:
							oRet			=  ((Double) Source).longValue();
							break;				
							
						case NATIVE_TYPE_FLOAT:
							oRet 			= (double) ((Double) Source).floatValue();
							break;	
							
						case OBJ_TYPE_CALENDAR:
							oRet 			= Calendar.getInstance();
				
							((Calendar)oRet).setTime( new Date(((Double) Source).longValue()) );
							break;								
							
					}				

					break;

				case OBJ_TYPE_CALENDAR:
					
					switch (TypeTag) {
					
						case NATIVE_TYPE_INT:
							// The int conversion keeps only the low 32 bits of the epoch
							// milliseconds; Boolean and Date targets give null.
							oRet			=  ((int) (((Calendar)Source).getTime().getTime()));
					    	break;
					    	
						case NATIVE_TYPE_BOOL:
							oRet			=  null;
							break;					    	
						
						case NATIVE_TYPE_LONG:
							oRet			=  ((Calendar)Source).getTime().getTime();
							break;				
						
						case NATIVE_TYPE_FLOAT:
							oRet 			= (double) (float) (((Calendar)Source).getTime().getTime());
							break;					
							
						case NATIVE_TYPE_DOUBLE:
							oRet 			= (double) (((Calendar)Source).getTime().getTime());
							break;	
							
					}						
					
					break;					
					
				case NATIVE_TYPE_FLOAT:
					
					switch (TypeTag) {
						
						case NATIVE_TYPE_INT:
							oRet			=  ((Float) Source).intValue();
					    	break;
					    	
						case NATIVE_TYPE_BOOL:
							oRet			=  ((Float) Source != 0F);
							break;					    	
							
						case NATIVE_TYPE_LONG:
							oRet			=  (long) ((Float) Source).floatValue();
							break;				
							
						case NATIVE_TYPE_DOUBLE:
							oRet 			= (double) ((Float) Source);
							break;	
							
						case OBJ_TYPE_CALENDAR:
							oRet 			= Calendar.getInstance();
				
							((Calendar)oRet).setTime( new Date((long)((Float) Source).floatValue()) );
							break;								
							
					}				

					break;					
					
				case OBJ_TYPE_DATE: 

					switch (TypeTag) {
						
						case NATIVE_TYPE_INT:
							oRet			=  (int) ((Date) Source).getTime();
					    	break;
					    	
						case NATIVE_TYPE_BOOL:
							oRet = null;
							break;					    	
							
						case NATIVE_TYPE_LONG:
							oRet			=  ((Date) Source).getTime();
							break;
						
						case OBJ_TYPE_CALENDAR:
							{
								// A fresh GregorianCalendar is built from the Date's time, so
								// later changes to it do not touch the source Date.
								Calendar gc = new GregorianCalendar();
								gc.setTime( (Date) Source );
								oRet 			= gc;
							}
							
							break;								
							
						case NATIVE_TYPE_DOUBLE:
							oRet 			= (double) (((Date) Source).getTime());
							break;				
							
						case NATIVE_TYPE_FLOAT:
							oRet 			= (double) (float) (((Date) Source).getTime());
							break;			
					}				
					break;					
			}
		}
		
		return oRet;
	}
	
		
	private static int GetTypeTag(Class ClassType) 
	{
		// The initial value is always overwritten. Names are compared lowercased and in full, so
		// only the listed classes match. A subclass such as java.sql.Timestamp maps to
		// NOT_NATIVE_TYPE here, although GetTypeTag(Object) tags an instance of it as
		// OBJ_TYPE_DATE.
		int nRet				= OBJ_TYPE_DATE;
		
		String strType			= ClassType.getName().toLowerCase();
		
		if (strType.equals("java.lang.long"))
			nRet				= NATIVE_TYPE_LONG;
		
		else if (strType.equals("java.lang.integer"))
			nRet				= NATIVE_TYPE_INT;	
		
		else if (strType.equals("java.lang.boolean"))
			nRet				= NATIVE_TYPE_BOOL;		
		
		else if (
					(strType.equals("java.lang.double")) ||
					(strType.equals("com.jaltemex.db.decimal"))
				)
			nRet				= NATIVE_TYPE_DOUBLE;		
		
		else if (strType.equals("java.lang.float"))
			nRet				= NATIVE_TYPE_FLOAT;
		
		else if (strType.equals("java.lang.string"))
			nRet				= OBJ_TYPE_STRING;
		else if (strType.equals("java.util.date"))
			nRet				= OBJ_TYPE_DATE;
		else if (
				(strType.equals("java.util.calendar")) ||
				(strType.equals("java.util.gregoriancalendar"))
			)
			nRet				= OBJ_TYPE_CALENDAR;
		else
			nRet				= NOT_NATIVE_TYPE;
		
		return nRet;
	}	
	
	public static int GetTypeTag(Object Source) 
	{
		int nRet				= OBJ_TYPE_CALENDAR;

		// instanceof matches subclasses, so any Date subclass tags as OBJ_TYPE_DATE, while Short,
		// Byte and other objects fall to NOT_NATIVE_TYPE. The initial value is always replaced.
		if (Source == null)
			nRet				= OBJ_TYPE_NULL;
		else if (Source instanceof Long)
			nRet				= NATIVE_TYPE_LONG;
		
		else if (Source instanceof Integer)
			nRet				= NATIVE_TYPE_INT;	

		else if (Source instanceof Double)
			nRet				= NATIVE_TYPE_DOUBLE;	
		
		else if (Source instanceof Float)
			nRet				= NATIVE_TYPE_FLOAT;
		
		else if (Source instanceof Boolean)
			nRet				= NATIVE_TYPE_BOOL;
		
		else if (Source instanceof String)
			nRet				= OBJ_TYPE_STRING;
		
		else if (Source instanceof Date)
			nRet				= OBJ_TYPE_DATE;
		
		else if (
					(Source instanceof Calendar) ||
					(Source instanceof GregorianCalendar)
				)
			nRet				= OBJ_TYPE_CALENDAR;
		else
			nRet				= NOT_NATIVE_TYPE;		
		
		return nRet;
	}
	
	// Equals for Objects including nulls
	public static boolean EqualObj(Object Value1, Object Value2) 
	{
		boolean bRet			= true;
		
		if (Value1 == null) {
			// Two nulls are equal; one null against a value is not.
			bRet = (Value2 == null);
		} else if (Value2 == null) {
			bRet = (Value1 == null);
		} else {
			
			// En caso de que sean Long y Integer deberían ser iguales.
			Object objVal1		 	= Value1;
			Object objVal2 			= Value2;
			
			// Integer is widened to Long, Float to Double and Date to Calendar, so Integer 5
			// equals Long 5. A Date equals a Calendar at the same instant only when
			// Calendar.equals also finds matching time zone and other settings.
			if (Value1 instanceof Integer) 
				objVal1					= Long.valueOf( (Integer) Value1 );
			else if (Value1 instanceof Float) 
				objVal1					= ((Float) Value1).doubleValue();
			else if (Value1 instanceof Date) {
				Calendar cal1					= Calendar.getInstance();
				cal1.setTime((Date) Value1);
				objVal1							= cal1;
			}
				
			if (Value2 instanceof Integer)
				objVal2					= Long.valueOf( (Integer) Value2 );	
			else if (Value2 instanceof Float) 
				objVal2					= ((Float) Value2).doubleValue();
			else if (Value2 instanceof Date) {
				Calendar cal2					= Calendar.getInstance();
				cal2.setTime((Date) Value2);
				objVal2							= cal2;
			}
			
			// En caso de que ambos sean tipos numéricos, pero el uno sea Long, convertir a Long; si uno es Double, convertir a Double
			if (
					(Value1 instanceof Number) &&
					(Value2 instanceof Number)
				) 
			{
				// This test looks at the original values. Any Long makes both sides long, so Long
				// 3 equals Double 3.7 after truncation; otherwise any Double makes both sides
				// double, so Integer 5 equals Double 5.0.
				if (ContainsLongNumber(Value1, Value2)) {
					
					objVal1					= Long.valueOf(((Number) Value1).longValue());
					objVal2					= Long.valueOf(((Number) Value2).longValue());
					
				} else if (ContainsDoubleNumber(Value1, Value2)) {
					objVal1					= ((Number) Value1).doubleValue();
					objVal2					= ((Number) Value2).doubleValue();
				}
			}
			
			bRet				= objVal1.equals(objVal2);
		}
		
		return bRet;
	} 
	
	public static boolean ContainsLongNumber(Object... FunctionParams) 
	{
		boolean bRet			= false;
		
		// Null entries are skipped, and only Long values count, so Integer arguments leave the
		// result false.
		for (Object objParameter : FunctionParams) {
			if (objParameter != null) {
				if (
						(long.class.isInstance(objParameter)) ||
						(objParameter instanceof Long)
					) 
				{
					bRet		= true;
					break;
				}
			}
		}
		
		
		return bRet;
	}
	
	public static boolean ContainsDoubleNumber(Object... FunctionParams) {
		boolean bRet			= false;
		
		// Only Double values count here; Float arguments leave the result false.
		for (Object objParameter : FunctionParams) {
			if (objParameter != null) {
				if (
						(double.class.isInstance(objParameter)) ||
						(objParameter instanceof Double)
					) 
				{
					bRet		= true;
					
					break;
				}
			}
		}	
		
		return bRet;		
	}	
	
	public static void ZeroCalendarTime(Calendar Source) {
		if (Source != null) {
			
			// This setter sets hour of day, minute and second but not milliseconds, hence the
			// separate call below. The result is midnight of the same day in the calendar's own
			// time zone.
			Source.set(	
						Source.get(Calendar.YEAR),
						Source.get(Calendar.MONTH),
						Source.get(Calendar.DAY_OF_MONTH),
						0,0,0
			);
			Source.set(Calendar.MILLISECOND, 0);
			
			// Actualizar el calendar
			Source.getTime();
		}
	}
}
