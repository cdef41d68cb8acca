/*
 * Company data object whose put reacts to the current-user field. Once MAP_IDCURRENTUSER is stored
 * with a positive numeric id, it has the owning application build the user id string and copies
 * the user's level and rights fields into MAP_SYS_ properties. It also derives an admin flag, and
 * it notifies the application of logon whenever that field is put.
 */
package xone.runtime.core;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;

public class XoneCompany extends XoneDataObject {

    public XoneCompany(XoneDataCollection OwnerCollection) {
        super(OwnerCollection);        
    }

    @Override
    public void put(String FieldName, long value) throws Exception {
        // Boxing to Long routes long values through the object overload, so the current-user
        // handling below runs for both.
        put(FieldName, new Long(value));
        return;
    }    
    
    @Override
    public void put(String FieldName, Object value) throws Exception {
        super.put(FieldName, value);
        
        if (FieldName.equals("MAP_IDCURRENTUSER")) {       // Se actualiz贸 el usuario actual
            if (ObjUtils.IsNumeric(value)) {
                long nId = NumberUtils.SafeToLong(value);
                // Zero, negative or non-numeric ids skip the user refresh but still reach OnLogon
                // below.
                if (nId > 0) {

                    getOwnerApp().GenerateUserIdString(nId);
                    
                    if (getOwnerApp().getUser() != null) {
                        XoneDataObject user = getOwnerApp().getUser();

                        SetPropertyValue("MAP_SYS_USERLEVEL1", user.get("%LEVEL1"));
                        SetPropertyValue("MAP_SYS_USERLEVEL2", user.get("%LEVEL2"));
                        
                        boolean bIsAdmin = false;
                        Object fieldValue = user.get("%LEVEL3");
                        
                        SetPropertyValue("MAP_SYS_USERLEVEL3", fieldValue);
                        
                        if (ObjUtils.IsNumeric(fieldValue) && NumberUtils.SafeToLong(fieldValue) != 0) {
                            bIsAdmin = true;
                        }
                        
                        fieldValue = user.get("DERECHOS");
                        long rights = NumberUtils.SafeToLong(fieldValue);
                        // For example, rights 0x1FF has all eight low bits set and makes the user
                        // admin, while 0xFE does not; a non-zero numeric %LEVEL3 above also makes
                        // the user admin.
                        if ((rights & 0x000000FF) == 0x000000FF) {  // Los 8 bits bajos de rights son 1 
                            bIsAdmin = true;
                        }
                        SetPropertyValue("MAP_SYS_DERECHOS", fieldValue);
                        
                        if (bIsAdmin) rights = 1; else rights = 0;
                        SetPropertyValue("MAP_SYS_USERISADMIN", new Long(rights));
                    }
                }
            }
            getOwnerApp().OnLogon();
        }
        return;
    }
}
