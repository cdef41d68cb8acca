package xone.runtime.core;
import android.os.Parcelable;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Calendar;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataObject implements  IRuntimeObject, IXoneObject, Parcelable {

    protected boolean m_bIsCreating;
    protected boolean m_bIsRestoring;

    protected long m_lObjectId;
    protected XoneDataCollection  m_owner;

    protected boolean m_bXlatExist;

    protected XoneMessageHolder m_messages;

    /**
     * Builds two check digits for a 20-digit account code after dropping '#' and '-'. Returns null
     * for any other length. Characters 8 and 9 are never read.
     */
    private String GenerateAccDigits( String Source)
    {
        String strDC=null;

        int sum1=0;

        int sum2=0;

        int nMult1[] =  {4,8,5,10,9,7,3,6 };

        int nMult2[] = {1,2,4,8,5,10,9,7,3,6 };

        if(Source.indexOf('#')!=-1)
            Source=StringUtils.removeChars(Source,"#");

        if(Source.indexOf("-")!=-1)
            Source=StringUtils.removeChars(Source,"-");


        if(Source.length()==20)
        {
            for( int i=0;i<10;i++)
            {
                if(i<8)
                    sum1 += NumberUtils.SafeToInt(Source.substring(i,i+1))*nMult1[i];

                sum2 += NumberUtils.SafeToInt(Source.substring((i+10), (i+11)))*nMult2[i];
            }

            // A remainder that leaves 11 maps to 0 and one that leaves 10 maps to 1. For example,
            // a sum of 23 gives 23 % 11 = 1, then 11 - 1 = 10, then 1, so a digit is always a
            // single character.
            sum1= 11 - sum1 % 11;

            if(sum1==11)
                sum1=0;

            else if(sum1==10)
                sum1=1;

            sum2=11-(sum2 % 11);
            if(sum2==11)
                sum2=0;

            else if(sum2==10)
                sum2=1;

            strDC = String.format("%d%d",sum1,sum2);
        }
        return(strDC);
    } // End of method

    /**
     * The '#' test reads characters 8 and 11 before any length check, so Value needs at least 12
     * characters. That branch needs 22. Both branches split the code 4-4-2-10, e.g.
     * "12345678#90#1234567890" becomes "1234-5678-90-1234567890".
     */
    private String FormatCCC( String Value)
    {

        String strType = Value;

        if( Value.substring(8,9).equals("#") && Value.substring(11,12).equals("#") )
            strType = (Value.substring(0,4) + "-" + Value.substring(4,8) + "-" + Value.substring(9,11)+ "-" + Value.substring(12,22));

        else if( Value.length() == 20 && Value.indexOf("#") == -1 && Value.indexOf("-") == -1 )
            strType = (Value.substring(0,4) + "-" + Value.substring(4,8) + "-" + Value.substring(8,10)+ "-" + Value.substring(10,20));

        return(strType);
    } // End of method
    
    /**
     * Pads the part after the first '.' with zeros up to the account length. For example, "43.1"
     * with length 8 gives "43" + "00000" + "1" = "43000001". When the parts are already longer, no
     * zeros are added and the dot is simply dropped. Text without '.' comes back trimmed.
     */
    private String FormatAcc(String Value) throws Exception
    {
        int nAccLen = 8;
        String strAccForm;
        String strAcc;

        strAccForm = Value.trim();
        strAcc = strAccForm;

        XoneDataObject ent;
        ent = getOwnerApp().getCompany();

        if( ent != null)
        {
            // The company's MAP_N5 down to MAP_N1 are checked in that order, and the first
            // positive value wins. Without a company the length stays 8.
            for( int i = 5; i > 0; i--)
            {
                String str = "MAP_N" + i;
                Object vl = ent.GetPropertyValue(str);
                int x = vl == null ? 0 : NumberUtils.SafeToInt(vl);

                if(x > 0)
                {
                    nAccLen = x;
                    break;
                }
            }
        }

        int nLen = strAccForm.length();
        int nPos = strAccForm.indexOf('.');
        if( nPos != -1)
        {
            String str1 = strAccForm.substring(0, nPos);
            String str2 = strAccForm.substring(nPos + 1, nLen);

            strAcc = str1;

            nAccLen -= (str1.length() + str2.length());
            for( int i = 0; i < nAccLen; i++)
                strAcc+= "0";

            strAcc+=str2;
        }
        return(strAcc);
    } // End of method

    /**
     * "MMYY" uses a pivot of 50, so "0349" becomes "03/2049" and "0350" becomes "03/1950".
     * "MMYYYY" becomes "MM/YYYY", and "MM" takes the current year. Other lengths are returned
     * unchanged.
     */
    private String AdjustMonthYear(String Value )
    {
        String s;
        if (StringUtils.IsEmptyString(Value))
            s = Value;

        else if (Value.length() == 4)
        {
            int n;
            n = NumberUtils.SafeToInt(Value.substring(2, 4));
            if( n < 50)
                n += 2000;
            else if( n < 100)
                n += 1900;
            
            s = Value.substring(0, 2) + "/" + n;
            }

        else if (Value.length() == 6)
            s = Value.substring(0, 2) + "/" + Value.substring(2, 6);

        else if (Value.length() == 2)
        {
            Calendar dt = Calendar.getInstance();
            s = Value + "/" + dt.get(Calendar.YEAR);
        } 
        else
            s = Value;

        return s;
    }

    /**
     * Turns "d/m/y" with exactly two slashes into "yyyymmdd". For example, "5/3/24" becomes
     * "20240305". Years of 100 or more are kept as given, and any other text is returned
     * unchanged.
     */
    private String AdjustDate(String Value)
    {
        if (!StringUtils.IsEmptyString(Value))
        {
            int k;
            int l = Value.length();
            int x = StringUtils.CountChars(Value, '/');
            if (2 == x)
            {
                x = Value.indexOf("/");
                k = Value.indexOf("/", x + 1);
                int y = NumberUtils.SafeToInt(Value.substring(k + 1, l));
                if( y < 50)
                    y += 2000;
                else if( y < 100)
                    y += 1900;

                // Reassign Day with Month

                String str;
                str = String.format("%04d%02d%02d", y, NumberUtils.SafeToInt(Value.substring(x + 1, k)), NumberUtils.SafeToInt(Value.substring(0, x)));
                Value = str;
            }
        }
        return Value;
    }

    /**
     * Refreshes the props linked to FieldName from the record its value points to. It then
     * refreshes the translation target named by "xlat". Missing collections or target fields throw
     * instead of returning false.
     */
    private boolean RestoreMappedFields( String FieldName) throws Exception
    {
        long n;
        String str;
        XoneDataCollection coll = null;
        Object vl = null;
        XoneDataObject nullObj= null;
        String strtmp;
        String FunctionName = "CXoneDataObject::RestoreMappedFields";
        XmlNodeList nodeList = m_owner.GetNodeList("prop", "linkedto", FieldName);

        boolean bRetain = StringUtils.ParseBoolValue(FieldPropertyValue(FieldName, "retain"), true);
        boolean bClearColl = false;
        XoneDataObject obj;
        if (nodeList.count() > 0)
        {

            String str1 = FieldPropertyValue(FieldName, "mapcol");
            if (!StringUtils.IsEmptyString(str1))
            {
                // "##OWNERCOLL##" maps to the collection that holds this collection's owner
                // object. Without an owner object, "default-mapcol" is used instead.
                if (str1.equals("##OWNERCOLL##"))
                {
                    if (m_owner.getOwnerObject() != null)
                        coll = m_owner.getOwnerObject().getOwnerCollection();
                    else
                    {
                        str1 = FieldPropertyValue(FieldName, "default-mapcol");
                        if (!StringUtils.IsEmptyString(str1))
                            coll = getOwnerApp().GetCollection(str1);
                    }
                }
                else
                    coll = getOwnerApp().GetCollection(str1);

                if (coll == null)
                {
                    String sb = m_messages.GetMessage("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_01", "{0} failed. Cannot get collection '{1}' to restore linked fields for field '{2}'.");

                    sb = sb.replace("{0}", FunctionName);
                    sb = sb.replace("{1}", str1);
                    sb = sb.replace("{2}", FieldName);

                    throw new XoneGenericException( -3200, sb);
                }

                Object vl2 = GetPropertyValue(FieldName);
                // A null value, a numeric key of 0 or less, or an empty text key clears every
                // linked prop instead of looking up a record.
                if (vl2 == null)
                    return DoRestoreMapValues( coll, FieldName, nullObj);

                str1 = FieldPropertyValue(FieldName, "mapfld");
                String strType = coll.FieldPropertyValue(str1, "type");
                // An id field with no declared type is treated as text or numeric according to the
                // collection's key kind.
                if (StringUtils.IsEmptyString(strType) && str1.equals(coll.getIdFieldName()))
                {
                    if (coll.getStringKey())
                        strType = "T";
                    else
                        strType = "N";
                }

                if (strType.startsWith("N"))
                {
                    n = NumberUtils.SafeToLong(vl2);
                    if (n <= 0)
                        return DoRestoreMapValues( coll, FieldName, nullObj);
                }
                else
                {
                    n = -1;
                    strtmp = StringUtils.SafeToString(vl2);
                    if ( StringUtils.IsEmptyString(strtmp) )
                        return DoRestoreMapValues( coll, FieldName, nullObj);
                }

                XoneDataObject obj1 = m_owner.getOwnerObject();
                if( obj1 != null)
                {
                    XoneDataCollection ownercoll = obj1.getOwnerCollection();
                    if( ownercoll != null)
                    {
                        // The owner object is reused as the source only when it sits in the mapped
                        // collection and its key matches. Numeric keys are compared as longs, and
                        // text keys with equals.
                        if (coll.getName().equals(ownercoll.getName()))
                        {
                            vl = obj1.GetPropertyValue(str1);

                            if (n != -1)
                            {
                                long l;
                                l = NumberUtils.SafeToLong(vl);
                                if( l != n)
                                    obj1 = null;
                            }
                            else
                            {
                                if (!vl.equals(vl2))
                                    obj1 = null;
                            }
                        }
                        else
                            obj1 = null;
                    }
                    else
                        obj1 = null;
                }

                if (obj1 == null)
                {
                    boolean b;
                    b = false;
                    if (coll.getUseObjectsInRestore())
                        b = true;

                    obj1 = coll.GetObject(str1, vl2, b, b);

                    // With retain off, the mapped collection is emptied once the values are
                    // copied. This happens only when the record came from this lookup.
                    if (!bRetain)
                        bClearColl = true;
                    else
                        bClearColl = false;
                }

                if (obj1 != null)
                {
                    if (!DoRestoreMapValues(coll, FieldName, obj1))
                        return false;
                }
                else
                {
                    // When no object is found and object mode is off, the values are read from a
                    // result set instead.
                    if (!coll.getUseObjectsInRestore())
                    {
                        ResultSet rs = coll.GetResultSet(str1, vl2);
                        if( rs == null)
                            return false;

                        if (!DoRestoreMapValues(coll, FieldName, rs))
                            return false;
                    }
                }

                // Every ancestor collection gets the same linked values; a null source clears them
                // there too.
                XoneDataCollection parent =  m_owner.getParentCollection();
                while( parent != null)
                {
                    if (!DoRestoreMapValues(parent, FieldName, obj1))
                        return false;

                    parent = parent.getParentCollection();
                }
            }

            obj = m_owner.getOwnerObject();
            if (obj == null)
            {
                if (bClearColl)
                    coll.Clear();
            }
            else
            {
                // Translated values are not pushed back to the owner while this object is still
                // being created.
                if (!m_bIsCreating)
                {
                    str = m_owner.getName();
                    obj.RestoreTranslatedValues( this, str, FieldName);
                }

                if (bClearColl)
                    coll.Clear();
            }
        } // Are there linked props?

        str = FieldPropertyValue(FieldName, "xlat");
        if (!StringUtils.IsEmptyString(str))
        {
            coll = Contents(str);
            if (coll != null)
            {
                boolean bXlatExist = coll.getXlatExist();
                String strFieldFrom = FieldPropertyValue(FieldName, "cmpfield");
                String strSrch = FieldPropertyValue(FieldName, "cmpvalue");

                if (!StringUtils.IsEmptyString(strFieldFrom) && !StringUtils.IsEmptyString(strSrch))
                {
                    if (strFieldFrom.equals("self") && strSrch.equals("self"))
                    {
                        // With "self"/"self", the first item of the contents is the target. The
                        // contents are fully loaded first only for a stored object, one with an id
                        // above 0.
                        if (!coll.getFull() && m_lObjectId > 0)
                            coll.LoadAll();

                        obj = coll.get(0);
                    }
                    else
                    {
                        String strType = coll.FieldPropertyValue(strFieldFrom, "type");
                        vl = GetValueFromString(strSrch, strType);

                        // Get Source Value to Translate from...
                        if (vl instanceof String)
                        {
                            strSrch = vl.toString();
                            // For text fields, a value wrapped in single quotes is matched without
                            // them.
                            if (strType.equals("T") && strSrch.startsWith("'") && strSrch.endsWith("'"))
                                strSrch = strSrch.substring(1,strSrch.length() - 1);

                            vl = strSrch;
                        }

                        if (bXlatExist && !m_bXlatExist)
                        {
                        }

                        boolean bSearchDB;
                        // The database is searched unless this object has the xlat flag set and
                        // has no stored id yet.
                        if (!m_bXlatExist)
                            bSearchDB = true;
                        else
                            bSearchDB = false;
                        if (!bSearchDB)
                        {
                            if (m_lObjectId > 0)
                                bSearchDB = true;
                        }

                        obj = coll.GetObject(strFieldFrom, vl, true, bSearchDB);
                    }

                    String strFieldTo;
                    if (obj == null)
                    {
                        str = FieldPropertyValue(FieldName, "create");
                        if (StringUtils.ParseBoolValue(str, false))
                        {
                            obj = coll.CreateObject();
                            if (obj == null)
                            {
                                strFieldFrom = FieldName;

                                Object vl1 = get(strFieldFrom);
                                strFieldTo = DevelopObjectValue(vl1);

                                String sb = m_messages.GetMessage("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_02", "{0} failed. Field '{1}' Value: {2}");
                                sb = sb.replace("{0}", FunctionName);
                                sb = sb.replace("{1}", strFieldFrom);
                                sb = sb.replace("{2}", strFieldTo);

                                throw new XoneGenericException(-9000, sb);
                            }

                            // While this flag is set, RestoreTranslatedValues on this object does
                            // nothing.
                            m_bIsRestoring = true;
                            if (!strFieldFrom.equals("self"))
                                obj.SetPropertyValue(strFieldFrom, vl);

                            m_bIsRestoring = false;

                            coll.AddItem( obj);
                        }
                    }

                    if (obj != null)
                    {
                        str = FieldName;
                        strFieldTo = FieldPropertyValue(str, "targetfield");

                        if (StringUtils.IsEmptyString(strFieldTo))
                        {
                            String sb = m_messages.GetMessage("SYS_MSG_OBJ_NOXLATTARGET", "{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.");
                            sb = sb.replace("{0}", FunctionName);
                            sb = sb.replace("{1}", strFieldTo);

                            throw new XoneGenericException(-8888, sb);
                        }

                        if (!obj.FieldExists(strFieldTo))
                        {
                            String sb = m_messages.GetMessage("SYS_MSG_OBJ_XLATMISSINGFLD", "{0} failed. Field '{1}' is missing in derived object.");
                            sb = sb.replace("{0}", FunctionName);
                            sb = sb.replace("{1}", strFieldTo);

                            throw new XoneGenericException(-8889, sb);
                        }

                        Object vl1 = get(str);
                        obj.put( strFieldTo, vl1);

                        // When the target is the comparison field itself, the object's translated
                        // values are refreshed again.
                        if (strFieldTo.equals(FieldPropertyValue(str, "cmpfield")))
                        {
                            str = FieldPropertyValue(str, "xlat");
                            RestoreTranslatedValues( obj, str, strFieldTo);
                        }
                    }
                }
            }
        } // Is Xlatted?

        return true;
    }

    /**
     * Copies "sourcefld" from Source into "targetfld" for each xlatrefresh action on TargetField.
     * Actions belong to contents whose src is Collection. It always returns true and does nothing
     * while restoring.
     */
    private boolean RestoreTranslatedValues( XoneDataObject Source, String Collection, String TargetField) throws Exception
    {
        if (Source != null)
        {
            if (!m_bIsRestoring)
            {
                XmlNode xlrNode = m_owner.GetNode("xlatrefresh");
                if (xlrNode != null)
                {
                    XmlNodeList contList = m_owner.GetNodeList("contents", "src", Collection);
                    for( int i = 0; i< contList.count();i++)
                    {
                        XmlNode node = contList.get(i);
                        String strCnt = XmlUtils.GetNodeAttr(node, "name");
                        XmlNodeList nodeList = xlrNode.SelectNodes("action", "coll", strCnt);
                        for( int j = 0; j < nodeList.count(); j++)
                        {
                            XmlNode xrnode = nodeList.get(j);
                            String str = XmlUtils.GetNodeAttr(xrnode,"changefld");
                            if( str.equals(TargetField))
                            {
                                boolean bUseThis;
                                bUseThis = true;

                                String strFieldTo = XmlUtils.GetNodeAttr(xrnode, "targetfld");

                                XmlNode propNode = m_owner.GetNode("prop", "name", strFieldTo );
                                XmlUtils.GetNodeAttr(propNode, "type");

                                String strFieldFrom = XmlUtils.GetNodeAttr(propNode, "cmpfield");
                                // Only target props with a "cmpfield" are refreshed. Any field
                                // other than "self" also needs its "cmpvalue" to equal Source's
                                // value.
                                if (!StringUtils.IsEmptyString(strFieldFrom))
                                {
                                    if (!strFieldFrom.equals("self"))
                                    {
                                        str = XmlUtils.GetNodeAttr(propNode, "cmpvalue");

                                        String strCmpType = Source.FieldPropertyValue(strFieldFrom, "type");

                                        Object vl = GetValueFromString(str, strCmpType);
                                        if (vl instanceof String)
                                        {
                                            str = vl.toString();
                                            // A bare "''" becomes the empty string.
                                            if (str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'')
                                            {
                                                if (str.length() > 2)
                                                    str = str.substring(1, str.length() - 1);
                                                else
                                                    str = "";
                                            }
                                            vl = str;
                                        }

                                        Object vl1 = Source.GetPropertyValue(strFieldFrom);
                                        str = vl1.getClass().getName().toLowerCase();
                                        if (str.equals("int") || str.equals("byte"))
                                            vl1 = NumberUtils.SafeToLong(vl1);
                                        else if (str.equals("single") || str.equals("decimal"))
                                            vl1 = NumberUtils.SafeToDouble(vl1);

                                        bUseThis = vl.equals(vl1);
                                    }

                                    if (bUseThis)
                                    {
                                        strFieldFrom = XmlUtils.GetNodeAttr(xrnode, "sourcefld");
                                        put(strFieldTo, Source != null ? Source.get(strFieldFrom) : null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Bit props are skipped here because they are written through PutBitmappedProperty.
     */
    private boolean DoRestoreMapValues( XoneDataCollection Collection, String FieldName, ResultSet Data) throws Exception
    {

        boolean bUpdate = true;

        XmlNodeList nodeList = m_owner.GetNodeList("prop","linkedto", FieldName);
        for( int i = 0; i < nodeList.count(); i++ )
        {
            XmlNode node = nodeList.get(i);
            if( StringUtils.IsEmptyString( XmlUtils.GetNodeAttr(node,"bit") ) )
            {
                String strFieldTo = XmlUtils.GetNodeAttr(node,"name");

                String strFieldFrom = XmlUtils.GetNodeAttr(node,"linkedfield");

                Object value=null;
                if( Data!=null )
                {
                    try
                    {
                        value = Data.getValue( strFieldFrom, m_owner.getTypeFromXml(m_owner.PropType( strFieldFrom)) );
                    }
                    catch( Exception e )
                    {
                        // Retry the restore using objects instead of a result set
                        Collection.setUseObjectsInRestore(true);
                        Data.close();
                        // This retry only ends because the flag stays set: the second pass finds
                        // the collection in object mode and never builds a result set again.
                        return RestoreMappedFields( FieldName );
                    }
                }

                if(bUpdate)
                    put(strFieldTo, value);
            }
        }
        Data.close();
        return true;
    }

    private boolean DoRestoreMapValues( XoneDataCollection Collection, String FieldName, XoneDataObject Source) throws Exception
    {

        boolean bUpdate = true;

        final String FunctionName = "CXoneDataObject::DoRestoreMapValues";

        XmlNodeList nodeList = m_owner.GetNodeList("prop", "linkedto", FieldName);
        for( int i = 0; i < nodeList.count(); i++ )
        {
            XmlNode node = nodeList.get(i);
            if (StringUtils.IsEmptyString(XmlUtils.GetNodeAttr(node, "bit")))
            {
                String strFieldTo = XmlUtils.GetNodeAttr(node, "name");
                String strFieldFrom = XmlUtils.GetNodeAttr(node, "linkedfield");

                Object o;
                // A null Source clears each linked prop. A linked field missing from Source throws
                // -2444.
                if (Source != null)
                {
                    if (!Source.FieldExists(strFieldFrom))
                    {
                        String sb = m_messages.GetMessage("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_03", "{0} failed. Cannot find linked field '{1}' to restore field '{2}' in object {3}");
                        sb = sb.replace("{0}", FunctionName).replace("{1}", strFieldFrom).replace("{2}", strFieldTo);
                        sb = sb.replace("{3}", Source.getName());

                        throw new XoneGenericException(-2444, sb);
                    }
                    o = Source.get(strFieldFrom);
                }
                else
                    o = null;

                if (bUpdate)
                    put( strFieldTo, o);
            }
        }
        return true;
    }

    private String ProtectString(String Text, long Flags)
    {
        throw new UnsupportedOperationException("No soportado en esta versi\u00ef\u00bf\u00bdn.");
    }// End of method

    /**
     * A value that fails validation is dropped with no change. Validation may also replace the
     * value before it is written.
     */
    private void PutBitmappedProperty( String FieldName, Object Value) throws Exception
    {

        boolean bUpdate = true;

        String str = FieldPropertyValue(FieldName, "validate");
        if (StringUtils.ParseBoolValue(str, false))
        {
            boolean bAllow = false;
            final XoneValidateData vd = new XoneValidateData(Value);
            if (!ValidateFieldValue(FieldName, vd))
            {
                if (!bAllow)
                    return;
                else
                    bUpdate = false;
            }

            Value = vd.getValue();
        }

        if (bUpdate)
        {
            String strFld = FieldPropertyValue(FieldName, "linkedto");
            if (!StringUtils.IsEmptyString(strFld))
            {
                String strVal = FieldPropertyValue(FieldName, "bit");
                if (!StringUtils.IsEmptyString(strVal))
                {
                    int n;
                    int nBit = NumberUtils.SafeToInt(strVal);

                    Object vl = GetPropertyValue( strFld);
                    if (vl instanceof String)
                    {
                        str = vl.toString();
                        n = str.length();
                        // A text that is too short gets nBit + 1 zeros on the left, which always
                        // leaves the target index in range.
                        if (nBit > n - 1 || n == 0)
                        {
                            strVal = "";
                            for(int i = 0; i < nBit + 1; i++)
                                strVal +="0";

                            str = strVal + str;
                            n = str.length();
                        }
                        final int i = NumberUtils.SafeToInt(Value);
                        final char[] tmp = str.toCharArray();
                        // Bit 0 is the rightmost character. For example, "101" with bit 4 is first
                        // padded to "00000101" (n = 8), and index 8 - 4 - 1 = 3 is set.
                        tmp[n - nBit - 1] = i==0 ? '0' : '1';
                        str = new String(tmp);
                        vl = str;
                    }
                    else
                    {
                        final long lVal = NumberUtils.SafeToLong(vl);
                        final int i = NumberUtils.SafeToInt(Value);

                        // Java uses only the low 6 bits of the shift count on a long, so bit 64
                        // acts as bit 0. For example, value 5 with bit 1 and a nonzero Value gives
                        // 7; any nonzero Value sets the bit.
                        final long lMask = 1L << nBit;
                        long l2;
                        l2 = lVal;
                        l2 &= ~lMask;      //mask it off
                        if(0 != i )
                            l2 |= lMask;
                        vl = l2;
                    }
                    // The bit is written into the host field named by "linkedto", and then change
                    // handling runs for the bit prop itself.
                    SetPropertyValue(strFld, vl);
                    OnChange(FieldName);
                }
            }
        }
    } // End of method

    /**
     * Field macros are expanded first. The value is inserted last, so any "##" text inside the
     * value is never expanded as a macro.
     */
    private String ProcessMask( String Mask, Object Value) throws Exception
    {
        if( Mask.indexOf("##FLD_")!=-1)
        {
            Mask = ReplaceFieldValueMacros(Mask, "##FLD_");
        }

        int k = Mask.indexOf("##NONULL_");
        while( k!=-1 )
        {
            int x = Mask.indexOf("##",k+1);
            // An unterminated macro stops the scan and is left in the mask.
            if( -1==x)
                break;
            // 9 is the length of "##NONULL_". The name runs up to the next "##", and a nonzero
            // numeric field becomes "1", otherwise "0".
            String strTmp = Mask.substring(k + 9, x);
            if (0L != NumberUtils.SafeToLong(GetPropertyValue(strTmp)))
                strTmp = "1";
            else
                strTmp = "0";
            Mask = StringUtils.Replace( Mask, Mask.substring(k,x+2), strTmp );
            k = Mask.indexOf("##NONULL_");
        }

        if( m_owner.getOwnerObject() != null && ( Mask.indexOf("##OWN_") != -1))
        {
            Mask = ReplaceFieldValueMacros(Mask, "##OWN_");
        }

        String strTmp = DevelopObjectValue( Value);

        // A quoted value is inserted without its quotes. For example, "##NONULL_QTY##-##VAL##"
        // with QTY 3 and value 'A' gives "1-A".
        if( strTmp.startsWith("'"))
            strTmp = strTmp.substring( 1, strTmp.length() - 1);

        strTmp = StringUtils.Replace(Mask, "##VAL##", strTmp);

        return strTmp;
    }

}
