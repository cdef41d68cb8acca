/*
 * Bridges data-object fields and Android views. It formats a field for a text view, resolves
 * resource paths and URLs, and writes edited view values back into an IXoneObject with type
 * conversion. Field type strings drive both directions: a leading N means numeric, D means date, Z
 * is skipped on write, and PH, AT or IMG mark documents. setDataObjectValue waits for the owner
 * app's running script to finish, raises its busy flag while writing, and clears it in a finally
 * block. Path helpers pass URLs through and send everything else to Utils.getAbsolutePath.
 */
package com.pelvera.ui.format;

import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import xone.utils.StringUtils;

public class FrameworkUtils {
	

	
	/**
	 * Type N returns the raw field text with signed integer input. N followed by a digit count,
	 * e.g. N2, formats the value with exactly that many fraction digits in the default locale, so
	 * 3.14159 shows as 3.14 where the separator is a dot. Numeric types are right-aligned; all
	 * others get the raw text, left-aligned.
	 */
	public static Utils.TextViewFormatValues formatTextViewValue(IXoneObject objItem,String sType,String sProp){
		Utils.TextViewFormatValues tvFormat=new Utils.TextViewFormatValues(null, InputType.TYPE_CLASS_TEXT, Gravity.LEFT);
		tvFormat.value=null;
		if(sType.startsWith("N"))
		{
			//Por defecto se supone que se desea la máscara por defecto definida en el localize.
			if(!"N".equals(sType))
			{
				try
				{
					// A non-numeric suffix, as in NC, makes valueOf throw, which falls back to the
					// raw text while still setting decimal input.
					String sDecimal=sType.substring(1);
					Integer nDecimal=Integer.valueOf(sDecimal);
					DecimalFormat frt=(DecimalFormat)DecimalFormat.getInstance();
					frt.setMinimumFractionDigits(nDecimal);
					frt.setMaximumFractionDigits(nDecimal);
					tvFormat.value=frt.format(objItem.get(sProp));
				}
				catch(Exception eex)
				{
					try {
						tvFormat.value=objItem.GetRawStringField(sProp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}								
				tvFormat.inputType=InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
			}
			else
			{
				try {
					tvFormat.value=objItem.GetRawStringField(sProp);
				} catch (Exception e) {
					e.printStackTrace();
				}
				tvFormat.inputType=InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			}
			tvFormat.gravity=Gravity.RIGHT;
		}
		else
		{
			//TODO: Otros tipos de formatos.
			try {
				tvFormat.value=objItem.GetRawStringField(sProp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			tvFormat.gravity=Gravity.LEFT;
		}
		return tvFormat;
	}

	public static String getAuthority(String url){
		try
		{
			if(!TextUtils.isEmpty(url))
			{
				//Parse server.
				java.net.URI uri=new java.net.URI(url);
				if (uri.getAuthority() != null)
					return uri.getAuthority();
			}
		}
		catch(Exception ex)
		{
			//Dejar la URL viva.
		}		
		return null;
	}
	
	/**
	 * Uses the same test as getAuthority, but returns the whole string as an Android Uri when it
	 * has an authority, and null otherwise.
	 */
	public static Uri checkisOnlineResource(String url){
		try
		{
			if(!TextUtils.isEmpty(url))
			{
				//Parse server.
				java.net.URI uri=new java.net.URI(url);
				if (uri.getAuthority() != null)
					return Uri.parse(url);
			}
		}
		catch(Exception ex)
		{
			//Dejar la URL viva.
		}		
		return null;
	}
	
	/**
	 * ctx is ignored; the call simply delegates.
	 */
	public static String getAbsolutePath(Context ctx,String appName,String basePath,IXoneObject objItem,String sProp,String sResPath) throws Exception
	{
		return getAbsolutePath(appName,basePath,objItem,sProp,sResPath);
	}
	
	/**
	 * Returns null unless both objItem and sProp are non-null. A non-empty sResPath wins over the
	 * field's raw value. http, https and rtsp values are returned as given through Uri; anything
	 * else, including a URL that Uri fails on, goes through Utils.getAbsolutePath.
	 */
	public static String getAbsolutePath(String appName,String basePath,IXoneObject objItem,String sProp,String sResPath) throws Exception
	{
		String sValue=null;
		if((objItem!=null) && (sProp!=null))
		{
			sValue=sResPath;
			if(StringUtils.IsEmptyString(sValue))
				sValue=objItem.GetRawStringField(sProp);				
			if(!TextUtils.isEmpty(sValue) && (sValue.startsWith("http://") || sValue.startsWith("https://") ||sValue.startsWith("rtsp://")))
			{
				try
				{
					Uri uri=Uri.parse(sValue);
					return uri.toString();
				}
				catch(Exception ex)
				{
					//Dejar la URL viva.
				}
			}
			return Utils.getAbsolutePath(appName,basePath, sValue,false);
		}
		return null;
	}
	
	/**
	 * Unlike the object-based overload, only http and rtsp are passed through; https values go to
	 * Utils.getAbsolutePath.
	 */
	public static String getAbsolutePath(String appName,String basePath,String sValue) throws Exception
	{
		if(!TextUtils.isEmpty(sValue) && (sValue.startsWith("http://") || sValue.startsWith("rtsp://")))
		{
			try
			{
				Uri uri=Uri.parse(sValue);
				return uri.toString();
			}
			catch(Exception ex)
			{
				//Dejar la URL viva.
			}
		}
		return Utils.getAbsolutePath(appName,basePath, sValue,false);
	}
	
	/**
	 * Exact, case-sensitive match, so PH2 or img give false.
	 */
	public static boolean isDocumentProp(String sType)
	{
		String[] oTypes=new String[]{"PH","AT","IMG"};
		return Arrays.asList(oTypes).contains(sType);
	}
	
	/**
	 * A null value becomes a one-element array holding null, which takes the clear-to-null branch.
	 */
	public static Boolean setDataObjectValue(Context ctx,IXoneObject objItem,String sProp,String value) throws Exception
	{
		return setDataObjectValue(ctx,objItem,sProp, new String[]{value});
	}
	
	/**
	 * Returns false when objItem is null or the field already holds the value, and true otherwise,
	 * including Z types, which are never written. Failures such as unparseable numbers propagate
	 * as exceptions.
	 */
	public static Boolean setDataObjectValue(Context ctx,IXoneObject objItem,String sProp,Object[] value) throws Exception
	{
		try
		{
			if(objItem==null)
				return false;
			
			//esperar si está ejecutando el script
			while(objItem.getOwnerApp().IsScriptExecute())
			{	
				try
				{
					Thread.sleep(50);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				Thread.yield();
			}
			
			// Busy is raised only after the wait, and the finally block lowers it on every exit,
			// including the early returns.
			objItem.getOwnerApp().setisbusy(true);
			
			String sType=objItem.FieldPropertyValue(sProp, "type");
			if(TextUtils.isEmpty(sType))
				sType="T";//Lo dejamos por defecto . Lo supondremos alfabétio.

			if(value==null)
			{
				if(objItem.GetPropertyValue(sProp)==null)
				{
					//El valor es igual.
					return false;
				}
				objItem.SetPropertyValue(sProp,null);//null a las  tripas
			}
			else if(value.length>0)
			{
				if(value[0]==null)
				{
					if(objItem.GetPropertyValue(sProp)==null)
					{
						//El valor es igual.
						return false;
					}
					objItem.SetPropertyValue(sProp,null);//null a las  tripas
				}
				else if(sType.startsWith("Z"))
				{
					return true;
				}
				else if(TextUtils.equals(objItem.GetRawStringField(sProp), value[0].toString()))
				{
					return false;
				}
				else 
				{
					if(sType.startsWith("D"))//Tipo D - fecha
					{
						Calendar dt=Calendar.getInstance();
						// Only String and Date are converted; a value of any other class stores
						// the current time from Calendar.getInstance.
						if(String.class.equals(value[0].getClass()))
						{
							StringBuilder sFecha=new StringBuilder((String)value[0]);
							sFecha.append(" ");
							// Only type DT uses a second element as the time. A short time like
							// 09:30 (five characters) gets :00 appended, and a missing or blank
							// time becomes 00:00:00.
							if((value.length>1) && sType.equals("DT"))
							{
								String sFinal=String.valueOf(value[1]).trim();
								if(!TextUtils.isEmpty(sFinal))
								{
									if(sFinal.length() < 6)
									{
										sFecha.append(sFinal);
										sFecha.append(":00");	
									}
									else
									{
										sFecha.append(sFinal);
									}
								}
								else
								{
									sFecha.append("00:00:00");
								}
							}
							else {
								sFecha.append("00:00:00");
							}
							String sFechaEnd=sFecha.toString();
							dt=Utils.getCalendarFromLocale(ctx,sFechaEnd);
						}
						else if(Date.class.equals(value[0].getClass()))
						{
							dt.setTime((Date)value[0]);
						}
						
						objItem.SetPropertyValue(sProp,dt);
					}
					else if(sType.equals("NC"))//Tipo NC - int
					{
						// Boolean.valueOf accepts only true, in any case, so 1 or yes store 0.
						if(Boolean.valueOf(String.valueOf(value[0])))
							objItem.SetPropertyValue(sProp,Integer.valueOf(1));
						else
							objItem.SetPropertyValue(sProp,Integer.valueOf(0));
					}
					else if(sType.startsWith("N"))//Tipo N - numérico
					{
						String sVal=String.valueOf(value[0]);
						if(TextUtils.isEmpty(sVal))
						{
							objItem.SetPropertyValue(sProp,Integer.valueOf(0));
						}
						else
						{
							// Normalizes the text to the locale's decimal separator. With a comma
							// locale, 1.234,5 drops the dot to give 1234,5, while 1234.5 becomes
							// 1234,5; with a dot locale, 1,234.5 becomes 1234.5 and 12,5 becomes
							// 12.5. indexOf returns -1 for a missing character, which decides the
							// single-separator cases.
							String sSep=".";//por defecto.
							//Búscar el separador correcto.
							NumberFormat nf=NumberFormat.getInstance();
							if(nf instanceof DecimalFormat)
							{
								sSep=String.valueOf(((DecimalFormat)nf).getDecimalFormatSymbols().getDecimalSeparator());
							}
							if(TextUtils.equals(sSep, ","))
							{
								if(sVal.indexOf(",")>sVal.indexOf("."))
								{
									sVal=sVal.replace(".","");
								}
								else
								{
									sVal=sVal.replace(".",sSep);
								}
							}
							else
							{
								if(sVal.indexOf(".")>sVal.indexOf(","))
								{
									sVal=sVal.replace(",","");
								}
								else
								{
									sVal=sVal.replace(",",sSep);
								}
							}
							Number nr = nf.parse(sVal);
							// Plain N stores an int, truncating 12.5 to 12; N with a suffix stores
							// a double.
							if(sType.length()==1)
							{
								objItem.SetPropertyValue(sProp,nr.intValue());
							}
							else
							{
								objItem.SetPropertyValue(sProp,nr.doubleValue());
							}
						}
					}
					else if(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "embed"),false) && isDocumentProp(sType))
					{
						objItem.SetPropertyValue(sProp,value[0]);
					}
					else //Resto de tipos: se guarda como texto.
					{
						objItem.SetPropertyValue(sProp,String.valueOf(value[0]));
					}
				}
			}
			else
			{
				objItem.SetPropertyValue(sProp,null);//null a las  tripas
			}
			
		}
		finally
		{
			// Guarded because the finally block also runs after the early null return.
			if((objItem!=null) && (objItem.getOwnerApp()!=null) && objItem.getOwnerApp().isbusy())
				objItem.getOwnerApp().setisbusy(false);
		}
		return true;
	}
}
