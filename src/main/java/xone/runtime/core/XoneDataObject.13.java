package xone.runtime.core;
import android.os.Parcelable;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Calendar;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Rule evaluators here follow two conventions. The boolean ones return true when the rule failed,
 * while a XoneRuleResult holds true when it passed. A "-not-" inside the rule name inverts most of
 * them.
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {

    /**
     * Supplies the connection, macro expansion and debug flags used by the rule evaluators.
     */
    protected XoneDataCollection m_owner = null;
    protected XoneObjectList m_lstVariables;
    /**
     * Localized message lookups. Each call passes an English fallback text.
     */
    protected XoneMessageHolder m_messages = null;

    private boolean EvaluateEofRule(XmlNode Rule, String RuleName) throws Exception {
        boolean bFail = false;
        ResultSet rs = null;
        String sql = XmlUtils.GetNodeAttr(Rule, "sql");
        sql = PrepareSqlString(sql);
        String FunctionName = "CXoneDataObject::EvaluateEofRule";
        // Macros are expanded only when the text holds the ## marker, and only after
        // PrepareSqlString.
        if (sql.contains("##")){
            sql = m_owner.EvaluateAllMacros(sql);
        }

        try{
            if ((m_owner.getIsDebugging()) || (m_owner.getOwnerApp().isDebugMode()))
                Utils.DebugLog("XoneDatabase.log", "EvaluateEofRule: " + sql);

            rs = m_owner.getConnection().CreateRecordset(sql);
            if (rs == null){
                String message = m_messages.GetMessage("SYS_MSG_OBJ_EOFRULEFAIL", "{0} failed. Cannot execute rule SQL sentence.");
                message = message.replace("{0}", FunctionName);
                throw new XoneGenericException(-1999, message);
            } else {
                // An "eof" rule fails when the query returns any row. Every other name fails when
                // it returns none.
                if (RuleName.equals("eof")){
                    if (rs.next()){
                        bFail = true;
                    }
                } else {
                    if (!rs.next()){
                        bFail = true;
                    }
                }
                rs.close();
            }
        } catch (Exception ex){
            if (rs != null){
                try{ rs.close(); } catch(SQLException ex1){}
            }
            String message = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
            message = message.replace("{0}", FunctionName);
            message = message.concat(ex.getMessage());
            throw new XoneGenericException(-1919, message);
        }

        return bFail;
    }

    private boolean EvaluateNumberComparison(String FieldName, Object Value, XmlNode Rule, String RuleName, XoneDataObject Target) throws Exception {
        // Names holding "greater-than" pass only when the value is strictly greater than the
        // target, or with "not" only when it is not greater. Other names pass only when it is
        // strictly less, or with "not" when it is not less. "not" is matched without dashes here.
        boolean bEq = RuleName.indexOf("greater-than") != -1;
        boolean bNeg = RuleName.indexOf("not") != -1;
        boolean bFail = false;
        Object vl;

        // The target comes from the target object's field, or else from the literal "value"
        // attribute parsed as "type", which is N2 when absent.
        String strDstField = XmlUtils.GetNodeAttr(Rule, "field");
        if (StringUtils.IsEmptyString(strDstField)){
            strDstField = XmlUtils.GetNodeAttr(Rule, "value");
            String typeName = XmlUtils.GetNodeAttr(Rule, "type");
            if (StringUtils.IsEmptyString(typeName))
                typeName = "N2";
            vl = Target.GetValueFromString(strDstField, typeName);
        } else {
            vl = Target.GetPropertyValue(strDstField);
        }

        String strSrcField = XmlUtils.GetNodeAttr(Rule, "srcfield");
        if (!StringUtils.IsEmptyString(strSrcField)){
            Value = GetPropertyValue(strSrcField);
        }

        // The branch below is chosen by the class of Value after CoerceValue. A class matching no
        // branch leaves the rule passing.
        Value = CoerceValue(Value, vl);
        String strType = Value.getClass().getSimpleName().toLowerCase();
        if ((strType.equals("long")) || (strType.equals("integer"))){
            long l1, l2;
            l1 = NumberUtils.SafeToLong(Value);
            l2 = NumberUtils.SafeToLong(vl);
            if (bEq){
                if (bNeg){
                    if (l1 > l2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                } else {
                    if (l1 <= l2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                }
            } else {
                if (bNeg){
                    if (l1 < l2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                } else {
                    if (l1 >= l2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                }
            }
        } else if (((strType.equals("double")) || (strType.equals("single")))){
            double d1, d2;
            d1 = NumberUtils.SafeToDouble(Value);
            d2 = NumberUtils.SafeToDouble(vl);
            if (bEq){
                if (bNeg){
                    if (d1 > d2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                } else {
                    if (d1 <= d2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                }
            } else {
                if (bNeg){
                    if (d1 < d2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                } else {
                    if (d1 >= d2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                }
            }
        } else if (((strType.equals("datetime")) || (strType.equals("date")) || (strType.equals("time")) || (strType.equals("calendar")))){
            Calendar dt1, dt2;
            dt1 = ObjUtils.SafeToDate(Value);
            dt2 = ObjUtils.SafeToDate(vl);

            if (bEq){
                if (bNeg){
                    // Dates compare by epoch milliseconds.
                    if (dt1.getTime().getTime() > dt2.getTime().getTime()){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                } else {
                    if (dt1.getTime().getTime() <= dt2.getTime().getTime()){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                }
            } else {
                if (bNeg){
                    if (dt1.getTime().getTime() < dt2.getTime().getTime()){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                } else {
                    if (dt1.getTime().getTime() >= dt2.getTime().getTime()){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                }
            }
        }

        return bFail;
    }

    private boolean EvaluateIsNull(XmlNode Rule, String RuleName) throws Exception {

        boolean bNeg = false;
        String strType;
        if (RuleName.indexOf("-not-") != -1)
            bNeg = true;

        String strDstField = XmlUtils.GetNodeAttr(Rule, "field");
        Object vl = GetPropertyValue(strDstField);
        
        // A null value fails a "-not-" rule and passes the plain one.
        boolean bFail = bNeg;
        if (vl != null){
            strType = vl.getClass().getSimpleName().toLowerCase();
            // An empty string counts as null.
            if (strType.equals("string")){
                String strVal = vl.toString();
                if (bNeg){
                    bFail = StringUtils.IsEmptyString(strVal);
                } else {
                    bFail = !StringUtils.IsEmptyString(strVal);
                }
            } else if ((strType.equals("integer")) || (strType.equals("long")) || (strType.equals("short"))){
                // Integers within 0.000001 of zero count as null. If conversion throws, the rule
                // fails either way.
                bFail = true;
                try{
                    double d = NumberUtils.SafeToDouble(vl);
                    if (bNeg){
                        bFail = Math.abs(d) < 0.000001;
                    } else {
                        bFail = Math.abs(d) > 0.000001;
                    }
                } catch(Exception ex){ }
            } else if ((strType.equals("double")) || (strType.equals("single"))){
                bFail = true;
                try{
                    double d = NumberUtils.SafeToDouble(vl);
                    if (bNeg){
                        if (Math.abs(d) < 0.000001){
                            bFail = true;
                        } else {
                            bFail = false;
                        }
                    } else {
                        if (Math.abs(d) > 0.000001){
                            bFail = true;
                        } else {
                            bFail = false;
                        }
                    }
                } catch(Exception ex){ }
            } else if (((strType.equals("datetime")) || (strType.equals("date")) || (strType.equals("time")) || (strType.equals("calendar")))){
                // For dates a conversion failure leaves the rule failed. On success the result is
                // returned directly.
                bFail = true;
                try{
                    double d = NumberUtils.SafeToDouble(vl);
                    if (bNeg){
                        return Math.abs(d) < 0.000001;
                    } else {
                        return Math.abs(d) > 0.000001;
                    }
                }catch(Exception ex){ }
            } else {
                // Other types return bNeg unchanged: a "-not-" rule fails and the plain one
                // passes.
                return bFail;
            }
        }

        return bFail;
    }

    private boolean EvaluateIsEqualTo(String FieldName, Object Value, XmlNode Rule, String RuleName, XoneDataObject Target) throws Exception {

        boolean bNeg = false;
        if (RuleName.indexOf("-not-") != -1)
            bNeg = true;

        boolean bFail = true;
        String strSrcField = XmlUtils.GetNodeAttr(Rule, "srcfield");
        Object vl;
        // A srcfield attribute replaces the incoming value. Without it, FieldName still supplies
        // the field type used to parse a literal below.
        if (!StringUtils.IsEmptyString(strSrcField)){
            Value = GetPropertyValue(strSrcField);
        } else {
            strSrcField = FieldName;
        }

        String strDstField = XmlUtils.GetNodeAttr(Rule, "field");
        if (StringUtils.IsEmptyString(strDstField)){
            strDstField = XmlUtils.GetNodeAttr(Rule, "value");
            String typeName = XmlUtils.GetNodeAttr(Rule, "type");

            // The literal's type falls back to the source field's declared type, then to N.
            if ((StringUtils.IsEmptyString(typeName)) && (!StringUtils.IsEmptyString(strSrcField))){
                typeName = FieldPropertyValue(strSrcField, "type");
            }

            if (StringUtils.IsEmptyString(typeName)) { typeName = "N"; }

            vl = Target.GetValueFromString(strDstField, typeName);
        } else {
            vl = Target.GetPropertyValue(strDstField);
        }

        // A null value is replaced by the zero or empty value matching the target's class, so a
        // null field equals 0 or "".
        if (Value == null){
            String strType = vl.getClass().getSimpleName().toLowerCase();
            if ((strType.equals("integer")) || (strType.equals("long")) ||  (strType.equals("short"))){
                Value = (long)0;
            } else if ((strType.equals("double")) || (strType.equals("single"))){
                Value = 0.0;
            } else if (strType.equals("string")){
                Value = "";
            } else {
                Value = (long)0;
            }
        }
        
        // Object.equals needs matching classes, so a Long 5 is not equal to an Integer 5. If
        // equals throws, the rule stays failed.
        try {
            if (bNeg){
                bFail = Value.equals(vl);
            } else {
                if (!Value.equals(vl))
                    bFail = true;
                else 
                    bFail = false;
            }
        } catch(Exception ex){}

        return bFail;
    }
    
    private XoneRuleResult EvaluateIsValidNif(Object Value, String RuleName) {
        boolean ok = true;
        boolean bNeg = false;
        boolean bFail = false;
        XoneRuleResult result = new XoneRuleResult();
        
        if (RuleName.indexOf("-not-") != -1) { bNeg = true; }
        // Null or empty strings pass. A non-string fails unless the name holds "-not-".
        if (Value != null){
            if (Value instanceof String){
                String strVal = Value.toString();
                if (!StringUtils.IsEmptyString(strVal)){
                    String strSrcField = ValidateNif(strVal, true);
                    // The rule fails when correction changed the text, and with "-not-" it never
                    // fails. The corrected text is stored even when the rule passes.
                    if (!strVal.equals(strSrcField)){
                        if (!bNeg){ bFail = true; } else { bFail = false; }
                    }
                    result.setCorrectValue(strSrcField);
                }
            } else {
                if (!bNeg){ bFail = true; } else { bFail = false; }
            }
        }
        
        result.setRuleResult(bFail ? false : ok);
        return result;
    }
    
    private String ValidateNif(String Value, boolean Validate){
        String strNif, strLetras, strLetra, strOut = Value;
        
        strLetras = "ABCDEFGHKLMPQS";
        // Null or empty input is returned unchanged.
        if (!StringUtils.IsEmptyString(Value)){
            strNif = Value;
            // With a leading 'X' the final character is cut off first. The 'X' itself then sends
            // the value to the letter-prefixed branch.
            if (strNif.charAt(0) == 'X') { strNif = strNif.substring(0, strNif.length() - 1); }
            
            if (!StringUtils.IsEmptyString(strNif)){
                if (StringUtils.IsDigit(strNif.charAt(0))){
                    strLetra = CalculateNif(strNif);
                    // A value ending in a digit has no control letter yet, so the computed one is
                    // appended. Otherwise a wrong last letter is replaced only when Validate is
                    // set.
                    if (StringUtils.IsDigit(strNif.charAt(strNif.length() - 1))){
                        strOut = Value + strLetra;
                    } else {
                        if ((Value.charAt(Value.length() -1) != strLetra.charAt(0)) && (Validate)){
                            strOut = Value.substring(0, Value.length() - 1) + strLetra;
                        }
                    }
                } else {
                    // Letter-prefixed values must be exactly nine characters and start with a
                    // letter from strLetras. Anything else yields an empty string, which the
                    // caller sees as a mismatch.
                    if (Value.length() == 9){
                        strLetra = Value.substring(0, 1);
                        if (strLetras.indexOf(strLetra) != -1){
                            // Check digit: digits in even places plus the digit sums of the doubled odd-place digits
                            long numC;
                            String strNif1 = Value.substring(1, 8);
                            numC = NumberUtils.SafeToLong(strNif1.substring(1, 2)) + NumberUtils.SafeToLong(strNif1.substring(3, 4)) +  NumberUtils.SafeToLong(strNif1.substring(5, 6));
                            long numB = 0;
                            String temp;
                            for(long i = 1; i <= 4; i++){
                                int j = (int)(i-1) * 2;
                                temp = String.format("%02d", NumberUtils.SafeToLong(strNif1.substring(j, j + 1)) * 2);
                                numB = numB + NumberUtils.SafeToLong(temp.substring(0, 1)) + NumberUtils.SafeToLong(temp.substring(1, 2));
                            }
                            
                            // For a middle part of 1234567 the even places give 2+4+6=12. The
                            // doubled odd places give 2, 6, 1+0 and 1+4, so 14. The total 26 ends
                            // in 6, and 10-6 gives check digit 4.
                            numC = numC + numB;
                            temp = String.format("%d", numC);
                            numC = NumberUtils.SafeToLong(temp.substring(temp.length()-1, temp.length()));
                            numC = 10 - numC;
                            // A last digit of 0 gives 10, which folds back to 0, so the check
                            // character is always a single digit.
                            if (numC >= 10) { numC = 0; }
                            strOut = strLetra + strNif1 + numC;
                        } else {
                            strOut = "";
                        }
                    } else {
                        strOut = "";
                    }
                }
            }
        }        
        return strOut;
    }
    
    private String CalculateNif(String Value){
        String strNif, strNifNumero, strLetras, strNumeros, strOut = Value;
        
        strLetras = "TRWAGMYFPDXBNJZSQVHLCKE";
        strNumeros = "0123456789";
        strNif = Value.trim().toUpperCase();
        if (!StringUtils.IsEmptyString(strNif)){
            strNifNumero = "";
            if (strNif.charAt(0) == 'X'){
                // An 'X' prefix is dropped together with the last character, so only the
                // characters between them count.
                strNif = strNif.substring(1, strNif.length() - 1);
            }
            // Anything other than 0-9 is skipped, so separators or a trailing letter do not change
            // the number.
            for(int i = 0; i < strNif.length(); i++){
                if (strNumeros.indexOf(strNif.substring(i, i + 1)) != -1)
                    strNifNumero = strNifNumero + strNif.substring(i, i + 1);
            }
            strOut = strNifNumero;
            
            // Adds up the base-24 digits; since 24 leaves 1 modulo 23, the sum keeps the number's remainder modulo 23
            double x = NumberUtils.SafeToDouble(strOut);
            double y;
            double rem;
            double n = 0;
            
            do{
                y = (int) (x / 24);
                rem = x - 24 * y;
                n = n + rem;
                x = y;
            }while(Math.abs(y) > 0.00001);

            // For 12345678 the remainder is 14, which picks 'Z' from the letter table.
            y = (int) (n / 23);
            rem = n - 23 * y;

            strOut = strLetras.substring((int)rem, (int)(rem+1));
        }
        
        return strOut;
    }
    
    private XoneRuleResult EvaluateIsValidCcc(Object Value, String RuleName) {
        boolean ok = true;
        boolean bNeg = false;
        boolean bFail = false;
        XoneRuleResult result = new XoneRuleResult();        
        
        if (RuleName.indexOf("-not-") != -1) { bNeg = true; }
        if (Value != null){
            if (Value instanceof String){
                String strVal = Value.toString();
                if (!StringUtils.IsEmptyString(strVal)){
                    String strSrcField = AdjustAccNumber(strVal, true);
                    strVal = strVal.toLowerCase();
                    String strCorrect = FormatCCC(strSrcField);
                    // Text containing "xx" in any case is a placeholder: the rule passes and the
                    // corrected number is offered as the value.
                    if (strVal.indexOf("xx") != -1){
                        result.setCorrectValue(strCorrect);
                    } else {
                        // Both sides go through FormatCCC, so formatting differences alone do not
                        // fail the rule.
                        if (!FormatCCC(strVal).equals(FormatCCC(strSrcField))){
                            if (!bNeg){ bFail = true; } else { bFail = false; }
                        }
                    }
                }
            } else {
                if (!bNeg){ bFail = true; } else { bFail = false; }
            }
        }
        result.setRuleResult(bFail ? false : ok);
        return result;
    }
    
    private boolean EvaluateIsDateTime(Object Value, String RuleName) {
        boolean bNeg = false;
        boolean bFail;

        if (RuleName.indexOf("-not-") != -1) { bNeg = true; }
        // The rule passes when the value converts to a Calendar. Null counts as not a date.
        if (Value != null){
            try {
                ObjUtils.ChangeType(Value, Calendar.getInstance().getClass());
                bFail = bNeg;
            } catch(Exception ex){
                if (!bNeg){
                    bFail = true;
                } else {
                    bFail = false;
                }
            }
        } else {
            if (!bNeg){
                bFail = true;
            } else {
                bFail = false;
            }
        }

        return bFail;
    }

    private boolean EvaluateIsZeroContents(XmlNode Rule, String RuleName) throws Exception {

        boolean bNeg = false;
        if (RuleName.indexOf("-not-") != -1)
            bNeg = true;

        boolean bFail = false;

        String strContentsName = XmlUtils.GetNodeAttr(Rule, "contents");
        XoneDataCollection coll = Contents(strContentsName);
        String strFieldName;
        // A contents name that resolves to no collection lets the rule pass.
        if (coll == null) return bFail;

        strFieldName = XmlUtils.GetNodeAttr(Rule, "field");
        double d = 0;
        // A fully loaded collection is indexed directly. Otherwise it is walked with a browse
        // cursor, which EndBrowse closes after the walk.
        if (coll.getFull()){
            int count = (int)coll.getCount();
            for(int i=0;i<count;i++){
                XoneDataObject obj = coll.get(i);
                d = d * obj.GetDblVal(strFieldName);
            }
        } else {
            coll.StartBrowse();
            while (coll.getCurrentItem() != null){
                d = d * coll.getCurrentItem().GetDblVal(strFieldName);
                coll.MoveNext();
            }

            coll.EndBrowse();
        }
        
        if (bNeg){
            if (Math.abs(d) < 0.00001){
                bFail = true;
            } else {
                bFail = false;
            }
        } else {
            if (Math.abs(d) > 0.00001){
                bFail = true;
            } else {
                bFail = false;
            }
        }

        return bFail;
    }

    private XoneRuleResult EvaluateCombinedRule(String FieldName, Object Value, XmlNode Rule, XoneDataObject Target) throws Exception{
        String strRuleName;
        boolean bNeg = false;
        
        strRuleName = XmlUtils.GetNodeAttr(Rule, "name");

        XoneRuleResult result = new XoneRuleResult();

        // Negation here is a "not-" prefix, not the "-not-" infix the other rules look for.
        if (strRuleName.startsWith("not-")){
            bNeg = true;
        }

        String oper = XmlUtils.GetNodeAttr(Rule, "oper");

        // "or" starts failed until a child passes, and "and" starts passed until a child fails.
        // The first child that decides ends the loop, and its correct value is copied. An empty
        // "or" fails and an empty "and" passes. Any other oper evaluates every child and passes.
        boolean bFail;
        if (oper.equals("or")) {
            bFail = true;
        } else {
            bFail = false;
        }

        XmlNodeList children = Rule.getChildNodes();
        for (int i=0;i<children.count();i++){
            XmlNode child = children.get(i);
            XoneRuleResult ruleResult = EvaluateRule(FieldName, Value, child, Target);
            if (!ruleResult.getRuleResult()){
                if (oper.equals("and")){
                    if (!bNeg){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                    result.setCorrectValue(ruleResult.getCorrectValue());
                    break;
                }
            } else {
                if (oper.equals("or")){
                    if (!bNeg){
                        bFail = false;
                    } else {
                        bFail = true;
                    }
                    result.setCorrectValue(ruleResult.getCorrectValue());
                    break;
                }
            }
        }

        result.setRuleResult(!bFail);
        
        return result;
    }

    private XoneRuleResult EvaluateFailIfNotValid(XmlNode Rule, String RuleName) throws Exception{
        boolean bFail;
        // Without "-not-", any child rule that passes makes this rule fail. With it, any child
        // that fails does.
        if (RuleName.indexOf("-not-") != -1){
            bFail = true;
        } else {
            bFail = false;
        }

        String strFieldName = XmlUtils.GetNodeAttr(Rule, "field");
        boolean bEval;
        int nError;
        Object vl = GetPropertyValue(strFieldName);
        XmlNodeList rules;
        XoneRuleResult result = new XoneRuleResult();
        
        // raise defaults to true. When false, the failure is returned instead of thrown.
        boolean bRaise = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(Rule, "raise"), true);

        rules = Rule.SelectNodes("rule");

        for (int i=0;i<rules.count();i++){
            XmlNode rule = rules.get(i);
            nError = 0;
            bEval = false;
            try{
                // Children run against this object's own field value with no target object.
                XoneRuleResult ruleResult = EvaluateRule(strFieldName, vl, rule, null);
                bEval = ruleResult.getRuleResult();
            } catch(XoneValidationException ex){
                bEval = false;
                nError = ex.getCode();
            }

            // A child that failed without an error code reports -7500.
            if (nError == 0) { nError = -7500; }

            if (!bEval){
                if (bFail){
                    if (bRaise){
                        String message = GetRuleErrorMessage(Rule);
                        throw new XoneValidationException(nError, message);
                    } else {
                        result.setRuleResult(false);
                        return result;
                    }
                }
            } else {
                if (!bFail){
                    if (!bRaise){
                        result.setRuleResult(false);
                        return result;
                    } else {
                        String message = GetRuleErrorMessage(Rule);
                        if (StringUtils.IsEmptyString(message)){
                            message = m_messages.GetMessage("SYS_MSG_OBJ_RULEFAIL_02", "Validation rule failed.");
                        }
                        throw new XoneValidationException(nError, message);
                    }
                }
            }
        }

        result.setRuleResult(true);
        return result;
    }

    private XoneRuleResult EvaluateFailIfNull(XmlNode Rule, String RuleName) throws Exception {

        boolean bFail = false;

        // An empty field attribute makes the rule pass without reading anything.
        String strFld = XmlUtils.GetNodeAttr(Rule, "field");

        if (!StringUtils.IsEmptyString(strFld)){
            Object vl = GetPropertyValue(strFld);
            if (vl == null){
                bFail = true;
            }

            // For names holding "zero", any value IsDate accepts fails.
            if ((!bFail) && (RuleName.indexOf("zero") != -1)){
                if (ObjUtils.IsDate(vl)){
                    bFail = true;
                }
            }

            if ((!bFail) && (RuleName.indexOf("empty") != -1)){
                if (vl instanceof String){
                    String strVal = vl.toString();
                    if (StringUtils.IsEmptyString(strVal)){
                        bFail = true;
                    }
                }
            }

            // Values within 0.000001 of zero fail, and so does any value that cannot convert, such
            // as non-numeric text.
            if ((!bFail) && (RuleName.indexOf("zero") != -1)) {
                try {
                    double d = NumberUtils.SafeToDouble(vl);
                    if (Math.abs(d) < 0.000001){
                        bFail = true;
                    }
                } catch(Exception ex){
                    bFail = true;
                }
            }

            // Failure always throws -7000, using the msg attribute when present, so a failed
            // result is never returned.
            if (bFail){
                String strMsg = XmlUtils.GetNodeAttr(Rule, "msg");
                if (StringUtils.IsEmptyString(strMsg)){
                    String functionName = "CXoneDataObject::EvaluateFailIfNull";
                    String message = m_messages.GetMessage("SYS_MSG_OBJ_FAILIFNULLFAIL", "{0} failed. Rule '{1}' has failed.");
                    message = message.replace("{0}", functionName);
                    strMsg = message.replace("{1}", RuleName);
                }
                throw new XoneValidationException(-7000, strMsg);
            }
        }
        XoneRuleResult result = new XoneRuleResult();
        result.setRuleResult(!bFail);
        return result;
    }

    /**
     * Raises -92119 naming the function when the parameter count differs.
     */
    private void CheckIncorrectParamCount(String FunctionName, Object [] FunctionParams, int ExpectedCount) throws XoneGenericException{
        if (FunctionParams.length != ExpectedCount){
            String message = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
            throw new XoneGenericException(-92119, message.replace("{0}", FunctionName));
        }
    }

    /**
     * Raises -92113 naming the function when no parameter array was given.
     */
    private void CheckNullParameters(String FunctionName, Object [] FunctionParams) throws XoneGenericException{
        if (FunctionParams == null){
            String message = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'");
            throw new XoneGenericException(-92113, message.replace("{0}", FunctionName));
        }
    }

    @Override
    @ScriptAllowed
    public void setVariables(String variableName, Object value){
        m_lstVariables.put(variableName, value);
    }

}
