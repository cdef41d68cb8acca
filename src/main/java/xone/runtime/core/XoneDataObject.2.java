package xone.runtime.core;
import android.os.Parcelable;

import com.jaltemex.security.BcryptMessageDigest;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.Base64;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
	protected boolean m_bChangesMade = false;
	protected boolean m_bDirty = false;
	protected boolean m_bIsCloning;
	protected boolean m_bIsLoading;
	protected boolean m_bUseTimestamp;
	protected Calendar m_dtTimeStamp;
	protected long m_lObjectId = 0;
	protected ConcurrentHashMap<String, Object> m_lstNormalProperties;
	protected XoneObjectList m_lstOldValues;
	
	protected int m_nSetValDepth = 0;
	
	protected Vector<String> m_lstDirtyProperties;
	protected Vector<String> m_lstXlatProperties;
	protected XoneDataCollection m_owner;
	protected boolean m_bPropagateDirty;

	protected XoneMessageHolder m_messages;
	
	protected Object m_formulaLocker;
	protected Hashtable<String, XoneEvalData> m_formulas;
	
	protected void PutItem(String FieldName, Object Value) throws XoneGenericException
	{
		XoneEvalData eval;
		boolean bMask = true;
		boolean bUpdate = true;
		boolean bForce = false;
		boolean bUpdated = false;
		
		String FunctionName = "CXoneDataObject::PutItem";
		
		boolean bAllow = false;		
		
		m_bChangesMade = false;
		
		try
		{
			m_nSetValDepth++;
		
			String text = FieldName;
		
			if (StringUtils.IsEmptyString(text))
				return;
			
			if (text.startsWith("#") || text.startsWith("@"))
			{
			}
			else if (text.startsWith("%"))
			{
				PutBitmappedProperty(FieldName, Value);
			}
			else if (!StringUtils.IsEmptyString(FieldPropertyValue(text, "bit")))
			{
				PutBitmappedProperty(FieldName, Value);
			}
			else if (!StringUtils.IsEmptyString(FieldPropertyValue(text, "method")))
			{
			}
			else
			{
				String typeAttr = FieldPropertyValue(text, "volatile");
				
				if(StringUtils.ParseBoolValue(typeAttr, false))
					bForce = true;
				
				if (text.startsWith("MAP_"))
					bMask = false;
			
				Object oldValue;
				
				if (m_lstNormalProperties.containsKey(text))
				{
					oldValue = m_lstNormalProperties.get(text);
				}
				else
				{
					oldValue = null;
					
					if(!StringUtils.IsEmptyString(FieldPropertyValue(text, "xlat")))
					{
						m_lstXlatProperties.addElement(text);
					}
				}

				String oldKey = text;
				m_lstOldValues.remove(oldKey);
				if (oldValue != null)
					m_lstOldValues.put(oldKey, oldValue);

				Object stored;
				
				if (Value instanceof String) 
				{
					text = Value.toString();;
					
                    boolean bVal = StringUtils.ParseBoolValue(FieldPropertyValue(FieldName, "validate"), false);
                    if(bVal & !m_bIsCloning)
                    {
                    	String testVal = text;
                        XoneValidateData vd = new XoneValidateData(testVal);

	                    if(!ValidateFieldValue(FieldName, vd))
	                    {
	                    	if (!vd.getAllow())
	                    	{
	                    		return;
	                    	}
	                    	else
	                    		bUpdate = false;
	                    }
	                    else 
	                        bUpdate = true; 
	                    
	                    // Take the new value, if it was changed during validation. 
	                    text = vd.getValue().toString();
                    }

                    String fieldType = FieldPropertyValue(FieldName, "type");

					if(StringUtils.IsEmptyString(fieldType))
						fieldType = "T";

					if (fieldType.equals("X")) 
					{
						if (!StringUtils.IsEmptyString(text)) 
						{
							byte buf[] = new byte[text.length()];			
							
							StringUtils.CopyAsBytes(text, buf, 0);
							
							String hashType = FieldPropertyValue(FieldName, "hash-type");
							String encode = FieldPropertyValue(FieldName, "encode");
							if(!StringUtils.IsEmptyString(hashType))
							{
								text = CalculatePasswordHash(text, hashType, encode);
							}
							else
								text = Base64.encodeBytes(buf);
							
							Value = text;
						}
					} 
					else if (fieldType.equals("TD")) 
					{
						text = AdjustDate(text);
						Value = text;
					} 
					else if (fieldType.equals("TM")) 
					{
						text = AdjustMonthYear(text);
						Value = text;
					} 
					else if (fieldType.equals("TB")) 
					{
						text = FormatAcc(text);
						Value = text;
					} 
					else if (fieldType.equals("TN")) 
					{
						text = text.toUpperCase();
						Value = text;
					} 
					else if (fieldType.equals("TC")) 
					{
						text = FormatCCC(text);
						text = AdjustAccNumber(text);
						Value = text;
					}
					else if(fieldType.equals("D"))
					{
						if(StringUtils.IsEmptyString(text))
						{
							Value = null;
						}
						else
						{
							Calendar c = StringUtils.ParseDateString(getOwnerApp().currentContext(), text);
							Value = c;
						}
					}
					else if(fieldType.startsWith("N"))
					{
						if ( fieldType.length() == 1 )
							Value = NumberUtils.SafeToLong(text);
						else
							Value = NumberUtils.SafeToDouble(text);
					}
					
					if(Value instanceof String)
					{
						String strProtect = FieldPropertyValue(FieldName, "protect");
						
						if(StringUtils.ParseBoolValue(strProtect, false))
						{
                                  String sizeAttr = FieldPropertyValue(FieldName, "size");
                                  if(!StringUtils.IsEmptyString(sizeAttr))
                                  {
                                     ProtectString(text,  NumberUtils.SafeToInt(sizeAttr));
                                  }
						}

                      if (bUpdate )
                      {
              			m_lstOldValues.put(FieldName, oldValue);

                      	if ( FieldName.startsWith("MAP_") || ( m_bIsLoading && !m_bIsCloning ) )
                      		bMask = false;
                      	
                    	m_lstNormalProperties.put(FieldName, Value);
                    	bUpdated = true;
                      }

                     stored = Value;
					}
					else
                    	stored = Value;
				} 
				else
					stored = Value;

				if(!(stored instanceof String) && !bUpdated)
				{
					if(FieldName.startsWith("ID") && ObjUtils.IsNumeric(stored))
					{
						if(NumberUtils.SafeToLong(stored) == 0)
							stored = null;
					}

					String strProtect = FieldPropertyValue(FieldName, "validate");
					
					if(StringUtils.ParseBoolValue(strProtect, false) && !m_bIsCloning)
					{
						bAllow = false;
						XoneValidateData vd = new XoneValidateData(stored);

	                    if(!ValidateFieldValue(FieldName, vd))
	                    {
	                    	if (!bAllow)
	                            return;
	                    	else
	                            bUpdate = false;
	                    }
	                    
	                    stored = vd.getValue();
					}
					
					if (bUpdate || bForce)
					{
	                    if (oldValue != null)
	                        m_lstOldValues.put(FieldName, oldValue);
	                    else
	                    	m_lstOldValues.remove (FieldName);

	                    if (stored == null)
	                    	m_lstNormalProperties.remove(FieldName);
	                    else 
	                    	m_lstNormalProperties.put(FieldName, stored);
					}					
				}

				boolean bCheck;
				
				if (ObjUtils.EqualObj (oldValue, stored) && !bForce || m_bIsLoading && !m_bIsCloning || !bUpdate)
					bCheck = false;
				else
					bCheck = true;
				
	        	if (bCheck)
	        	{
	                if (bMask)
	                {
	                	SetDirty(true);
	                    
	                    if (!m_lstDirtyProperties.contains (FieldName))
	                    	m_lstDirtyProperties.addElement(FieldName);

	                }

	                m_bChangesMade = true;

	                if (m_bUseTimestamp)
	                {
	                    Date d = new Date();

	                    if (m_dtTimeStamp == null)
	                    	m_dtTimeStamp = Calendar.getInstance();
	                    else 
	                    	m_dtTimeStamp.setTime(d);                                        
	                }

	                synchronized(m_formulaLocker)
	                {
		                if (m_formulas != null)
		                {
			                Enumeration<String> enm1;
			                
		                	for (enm1 = m_formulas.keys(); enm1.hasMoreElements();)
		                	{
		                		String key = enm1.nextElement();
		                		
		                		XoneEvalData val = m_formulas.get(key);
		                		
		                		if (val.getFormula().IsTrigger(FieldName))
		                		{
		                			val.Invalidate();
		                		}
		                	}
		                }
	                }
	        	}

            	if (m_bDirty && m_bPropagateDirty && ( m_owner.getOwnerObject() != null ))
            	{
            		m_owner.getOwnerObject().SetDirty(m_bDirty);
            	}

	        	if(m_bChangesMade)
	        	{
	        		// If the current property is the Absolute ID.
	        		// The internal Numeric key must be set as well.
	        		if(FieldName.equals(getIdFieldName()) && !m_owner.getStringKey())
	        		{
	        			m_lObjectId = NumberUtils.SafeToLong(stored);
	        		}
	        		
	        		String updatesField = FieldPropertyValue(FieldName, "updates");
	        		
	        		if(!StringUtils.IsEmptyString(updatesField))
	        		{
	        			Object processed = PreprocessValue(FieldName, updatesField, stored);
	        			
	        			SetPropertyValue(updatesField, processed);
	        		}
	        		
	        		if(!m_bIsLoading && m_owner != null)
	        		{
			                if(!RestoreMappedFields(FieldName))
			                {
				          	  String sb = m_messages.GetMessage("SYS_MSG_OBJ_PUTITEMFAIL", "{0} failed. Cannot update mapped fields.");
				          	  
				          	  sb = sb.replace("{0}", FunctionName);
				          	  throw new XoneGenericException(-23231, sb);
			                }             

			          OnChange(FieldName);
	        		}
	        		
	        		if(m_bUseTimestamp && !FieldName.equals("OBJTIMESTAMP")
	        				&& !FieldName.startsWith("MAP_"))
	        		{
	        			// Only stamp when not loading, or when cloning.
	        			if(!m_bIsLoading || m_bIsCloning)
	        				PutItem("OBJTIMESTAMP", m_dtTimeStamp);
	        		}
	        		
	        		m_bChangesMade = true;
	        	}
			}
		} catch(XoneGenericException e)
		{
			throw e;
		} catch(Exception e)
		{
      	  String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
      	  sb = sb.replace("{0}", FunctionName);	      	  
    	  sb = sb.concat(e.getMessage());
    	  
    	  throw new XoneGenericException (-10101, sb);
		}
		finally
		{
			m_nSetValDepth--;
			if (m_nSetValDepth <= 0)
			{
				synchronized (m_formulaLocker)
				{
					m_nSetValDepth = 0;
					if (m_formulas != null)
					{
						for (Enumeration<String> enm = m_formulas.keys(); enm.hasMoreElements();)
						{
							String key = enm.nextElement();
							eval = m_formulas.get(key);
							if (eval.getDirty())
							{
								try
								{
									eval.Evaluate();
								}
								catch (Exception e)
								{
							      	  String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
							      	  sb = sb.replace("{0}", FunctionName);	      	  
							    	  sb = sb.concat(e.getMessage());
							    	  
							    	  throw new XoneGenericException (-10108, sb);
								}
							}
						}
					}
				}
			}
		}
	}	
	
	private String CalculatePasswordHash(String Source, String HashType, String encode)
	{
  		MessageDigest md = null;
  		
  		if(HashType.equals("MD5"))
  		{
		  	try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
			}
  		}
  		else if(HashType.equals("SHA1"))
  		{
		  	try {
				md = MessageDigest.getInstance("SHA1");
			} catch (NoSuchAlgorithmException e) {
			}
  		}
		else if(HashType.equals("BCRYPT"))
		{
			String sDigest = BcryptMessageDigest.hashpw(Source, BcryptMessageDigest.gensalt());
			return StringUtils.encodeHash(sDigest.getBytes(), encode);
		}

		byte[] buf = new byte[Source.length()];
  		
  		StringUtils.CopyAsBytes(Source, buf, 0);
  		
  		if(md != null)
  		{
  			md.update(buf);
  			byte btmp[]=md.digest();
  			buf = btmp;
  		}
  		return StringUtils.encodeHash(buf, encode);
	}

	private String AdjustAccNumber(String Value)
    { 
	    return AdjustAccNumber(Value, false);
    }
    
	private String AdjustAccNumber(String Value, boolean Force)
    { 
        if(Value.length() != 22 || Value.indexOf("xx") != -1 || Value.indexOf("XX") != -1)
        {
            String strTmp = Value;

            if(strTmp.length() == 23 && strTmp.charAt(4) == '-' && strTmp.charAt(9) == '-' && strTmp.charAt(12) == '-')
            {
                strTmp = Value.substring(0,4)+Value.substring(5, 9)+"#"+Value.substring(10, 12)+"#"+Value.substring(13, 23);
            }
            else if (strTmp.length() == 20 && strTmp.indexOf("-") == -1)
                strTmp = Value.substring(0,8)+"#"+Value.substring(8, 10)+"#"+Value.substring(10, 20);
    
            if(strTmp.length() == 22 && (strTmp.substring(9, 11).equals("XX") || strTmp.substring(9, 11).equals("xx") || Force))
            {
                strTmp = strTmp.substring(0,9)+GenerateAccDigits(strTmp)+strTmp.substring(10, 21);
            }

            Value = strTmp;
        }
        
        return Value;
    }
}
