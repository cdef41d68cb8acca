package xone.runtime.core;
import android.os.Parcelable;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeParameterInfo;
import xone.interfaces.IRuntimeTypeInfo;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject,
        Parcelable {
    /**
     * Coleccion que contiene este objeto.
     */
    protected XoneDataCollection m_owner;
    protected XoneMessageHolder m_messages;

    public boolean ExecuteNode(String NodeName, Object[] Arguments)
            throws Exception {
        XmlNode node = m_owner.GetNode(NodeName);
        return node == null ? true : ExecuteNode(node, Arguments);
    }

    public boolean ExecuteNode(String NodeName) throws Exception {
        ArrayList<Object> args = null;
        String strNodeName = NodeName;

        // Only names with "(" go through ParseNodeName. "Save('a', 2)" gives the name "Save" and
        // the values "a" and " 2", converted by the node's <param> types.
        if (strNodeName.contains("(")) {
            args = new ArrayList<Object>();
            strNodeName = ParseNodeName(NodeName, args);

            if (StringUtils.IsEmptyString(strNodeName))
                throw new XoneGenericException(-1, "Syntax Error '" + NodeName
                        + "'");
        }

        XmlNode node = m_owner.GetNode(strNodeName);

        // A missing node counts as success, both here and in the overload above.
        return node == null ? true : (args == null ? ExecuteNodeActions(node,
                null) : ExecuteNodeActions(node, args.toArray()));
    }

    private String ParseNodeName(String NodeName, ArrayList<Object> Args)
            throws XoneGenericException {
        // Returns null when anything but blanks stands between the name and '(', when a closing
        // quote is followed by anything but a blank, ',' or ')', or when no node has that name.
        // Values beyond the declared <param> count are typed "T".
        String strName = "";
        char c;
        String str = NodeName.trim();
        String strValue = "";
        boolean bStringValue = false;
        ArrayList<String> params = new ArrayList<String>();
        /*
         * 0=nombre del nodo, 1=posible separador de parametros, 2=posible
         * parametro string, 3=fin de parametro string
         */
        int status = 0;
        int nLen = str.length();

        for (int i = 0; i < nLen; i++) {
            c = str.charAt(i);

            switch (status) {
                case 0:
                    switch (c) {
                        case ' ':
                        case '\t':
                            status = 1; // posible separador
                            break;

                        case '(':
                            status = 2; // posible parametro string
                            break;

                        default:
                            strName += c;
                            break;
                    }

                    break;

                case 1: // posible separador
                    switch (c) {
                        case ' ':
                        case '\t':
                            break;

                        case '(':
                            status = 2;
                            break;

                        default:
                            return null;
                    }

                    break;

                case 2: // posible parametro string
                    switch (c) {
                        case '\'':
                            if (bStringValue) {
                                if (i + 1 < nLen && str.charAt(i + 1) == '\'') {
                                    i++;
                                    continue;
                                } else {
                                    status = 3; // finaliza parametro string
                                    bStringValue = false;
                                    continue;
                                }
                            } else {
                                bStringValue = true;
                                continue;
                            }

                        case ')':
                            if (!bStringValue) {
                                params.add(strValue);
                                strValue = "";
                                continue;
                            }

                            break;

                        case ',':
                            if (!bStringValue) {
                                params.add(strValue);
                                strValue = "";
                                continue;
                            }

                            break;
                    }

                    strValue += c;

                    break;

                case 3: // fin de parametro string
                    switch (c) {
                        case ')':
                            // An empty quoted last argument is dropped here, while one followed by
                            // a comma is kept.
                            if (!StringUtils.IsEmptyString(strValue))
                                params.add(strValue);

                            strValue = "";
                            status = 2;
                            break;

                        case ',':
                            params.add(strValue);
                            strValue = "";
                            status = 2;
                            break;

                        case ' ':
                        case '\t':
                            break;

                        default:
                            return null;
                    }

                    break;
            }
        }

        if (!StringUtils.IsEmptyString(strValue))
            params.add(strValue);

        strName = strName.trim();

        XmlNode node = GetNode(strName);
        if (node == null)
            strName = null;
        else {
            // Los arugmentos se pasan tal y como los definimos en el
            // XML, asi que necesitamos saber sus tipos para
            // convertirlos.
            XmlNodeList xargs = node.SelectNodes("param");

            for (int i = 0; i < params.size(); i++) {
                String strVal = params.get(i);
                String strType = "T";
                if (i < xargs.count()) {
                    XmlNode xarg = xargs.get(i);
                    strType = xarg.getAttrValue("type");
                }

                Object value = GetValueFromString(strVal, strType);
                Args.add(value);
            }
        }

        return strName;
    }

    /**
     * This method invoques GetPropertyMacro
     *
     * @param MethodName the name of the field whose method is invoked
     * @return Object value
     * @throws Exception any exception
     */
    public Object InvokeMethod(String MethodName) throws Exception {
        return GetPropertyMacro(MethodName);
    }

    /**
     * Obtiene el valor de un campo.
     *
     * @throws Exception
     */
    private Object GetPropertyMacro(String FieldName) throws Exception {
        String strMethod = FieldPropertyValue(FieldName, "method");

        // A field without a "method" attribute yields its type default instead of a call.
        return StringUtils.IsEmptyString(strMethod) ? AdjustNullValue(FieldName)
                : ExecuteMethod(strMethod, FieldName);
    }

    /**
     * Ejecuta un metodo o propiedad del objeto, con parametros opcionales
     * entre parentesis.
     *
     * @param MethodName nombre del metodo, con sus parametros si los hay
     * @param FieldName  campo que define el tipo de metodo (puede ser null)
     * @return Objeto
     * @throws Exception
     */
    public Object ExecuteMethod(String MethodName, String FieldName)
            throws Exception {
        String strMethodType;
        String strMethodName = MethodName;
        Vector<String> lstParams = null; // Parmaetros del mtodo, si los hay
        Object objReturn;
        int n = MethodName.indexOf("(");
        String strParams;

        // Aqui se trata de un llamada con parmetros
        if (-1 != n && MethodName.trim().endsWith(")")) {
            // Parameters are the text between the first '(' and the last ')', so nested calls stay
            // in one parameter string: "Sum(1,(2,3))" passes "1,(2,3)" to GetMethodParams. A name
            // with '(' that does not end in ')' is used whole as the method name.
            strParams = MethodName.substring(n + 1, MethodName.lastIndexOf(")"))
                    .trim();

            // Devuelve mtodo llamado, y parmetros (si los hay)
            lstParams = GetMethodParams(strParams);
            strMethodName = MethodName.substring(0, n);
        }

        strMethodName = strMethodName.trim();

        if (!StringUtils.IsEmptyString(FieldName)) {
            strMethodType = FieldPropertyValue(FieldName, "methodtype");
            if (StringUtils.IsEmptyString(strMethodType))
                strMethodType = "method";
        } else {
            strMethodType = "method";
        }

        // A methodtype starting with "get_" switches to property access and drops the first four
        // characters of the method name.
        if (strMethodType.startsWith("get_")) {
            strMethodType = "property";
            strMethodName = strMethodName.substring(4, strMethodName.length());
        }

        objReturn = null;

        if (strMethodType
                .equalsIgnoreCase("method")) {
            IRuntimeTypeInfo rti = GetTypeInfo(strMethodName);

            // Unknown names return null directly, without the field's type default. A methodtype
            // other than "method" or "property" invokes nothing and yields only the default.
            if (rti == null)
                return null;
            else {
                Object[] parameters = null;
                if (lstParams != null)
                    parameters = GetParams(rti, lstParams);
                objReturn = Invoke(
                        strMethodName, 0, parameters);
            }
        } else if (strMethodType
                .equalsIgnoreCase("property")) {
            IRuntimeTypeInfo rti = GetTypeInfo(strMethodName);

            if (rti == null)
                return null;
            else
                objReturn = Invoke(
                        strMethodName, 2, null);

        }

        if (objReturn == null)
            objReturn = AdjustNullValue(FieldName);

        return objReturn;
    }

    /*
     * Obtiene la definicion de los argumentos de un metodo.
     */
    private Object[] GetParams(IRuntimeTypeInfo Info, Vector<String> ParamList)
            throws Exception {
        Hashtable<String, IRuntimeParameterInfo> pi = Info.getParameters();
        String FunctionName = "CXoneDataObject::GetParams";
        Object[] mparams;

        // Evalua el nmero de parmetros. Se da la posibilidad de
        // pasar menos parmetros que los que tiene el mtodo
        if (pi.size() != ParamList.size()) {
            XmlNode xn = m_owner.GetNode("method", "name", Info.getName());

            // -77223 means no <method> node was found; -77224 below means the node has no <param>
            // children.
            if (xn == null) {
                String sb = m_messages
                        .GetMessage(
                                "SYS_MSG_OBJ_EXECUTEMETHODFAIL_01",
                                "{0} failed. Cannot invoke method '{1}': Incorrect parameter count and it cant be get from XML.")
                        .replace("{0}", FunctionName);
                sb = sb.replace("{1}", Info.getName());
                throw new XoneGenericException(-77223, sb);
            }

            XmlNodeList xparams = xn.SelectNodes("param");

            if (xparams.count() == 0) {
                String sb = m_messages
                        .GetMessage(
                                "SYS_MSG_OBJ_EXECUTEMETHODFAIL_01",
                                "{0} failed. Cannot invoke method '{1}': Incorrect parameter count and it cant be get from XML.")
                        .replace("{0}", FunctionName);
                sb = sb.replace("{1}", Info.getName());
                throw new XoneGenericException(-77224, sb);
            }

            mparams = new Object[xparams.count()];

            String strType;
            int n = 0;

            for (int i = 0; i < xparams.count(); i++) {
                strType = XmlUtils.GetNodeAttr(xparams.get(i), "type");

                if (StringUtils.IsEmptyString(strType))
                    strType = "T";

                switch (strType.charAt(0)) {
                    case 'D':
                        if (n < ParamList.size())
                            mparams[n] = ObjUtils.SafeToDate(ParamList
                                    .elementAt(n));

                        break;

                    case 'N':
                        if (strType.length() > 0) {
                            if (n < ParamList.size())
                                mparams[n] = NumberUtils.SafeToDouble(ParamList
                                        .elementAt(n));
                        } else {
                            if (n < ParamList.size())
                                mparams[n] = NumberUtils.SafeToLongObj(ParamList
                                        .elementAt(n));
                        }

                        break;

                    case 'T':
                        if (n < ParamList.size())
                            mparams[n] = ParamList.elementAt(n);

                        break;

                    default:
                        break;
                }

                n = n + 1;
            }

            if (!Info.SupportsParamCount(n))
                throw new Exception(
                        "No se puede ejecutar el m\u00ef\u00bf\u00bdtodo porque la cantidad de par\u00ef\u00bf\u00bdmetros no es correcta y no se encuentra ninguno con la definici\u00ef\u00bf\u00bdn del XML");
        } else {

            // When counts match, each value is converted by the type of the parameter at the same
            // position, taken in the order pi.keys() returns. Type 1 stays a string, 2 and 3
            // become Long, 5 becomes Double, and anything else stays a string.
            mparams = new Object[pi.size()];
            Enumeration<String> e = pi.keys();
            int i = 0;

            while (e.hasMoreElements()) {
                IRuntimeParameterInfo rtpi = pi.get(e.nextElement());

                int nType = rtpi.getType();
                switch (nType) {
                    case 1:
                        // Strings
                        mparams[i] = ParamList.elementAt(i);
                        break;

                    case 2:
                    case 3:
                        mparams[i] = NumberUtils.SafeToLongObj(ParamList
                                .elementAt(i));
                        break;
                    case 5:
                        mparams[i] = NumberUtils.SafeToDouble(ParamList
                                .elementAt(i));
                        break;
                    case 4:
                    default:
                        mparams[i] = ParamList.elementAt(i);
                        break;
                }

                i++;
            }
        }

        return mparams;
    }

    /*
     * Divide una cadena de caracteres en una serie de tokens separados por
     * comas, obviando aquellas internas entre parentesis o comillas.
     */
    private Vector<String> GetMethodParams(String ParamString)
            throws XoneFailException {
        int n = ParamString.length();
        int nOpenPar = 0;
        String strTmp = "";
        Vector<String> lstParams = new Vector<String>();
        boolean bTokenStart = false;
        boolean bAddToken = bTokenStart;

        // Tokens are not trimmed: "1, 2" yields "1" and " 2".
        for (int idx = 0; idx < n; idx++) {

            switch (ParamString.charAt(idx)) {
                // The opening quote is not stored and a doubled quote stores one quote. A closing
                // quote followed by more text ends the token and also skips the next character,
                // taken as the separator. "'a,b',3" yields "a,b" and "3", and "'',x" yields "" and
                // "x".
                case '\'': // Entrecomillado
                    if (nOpenPar == 0) {
                        if (!bTokenStart) {
                            bTokenStart = true;
                        } else {
                            // Tiene sentido solo si apareca algo a continuacion
                            if (n - 1 > idx) {
                                // Si es entrecomillado simple espermos un comilla
                                // mas, si no es asi es que estamos dentro de una
                                // cadena entrecomillada.
                                if (ParamString.charAt(idx + 1) == '\'') {
                                    idx = idx + 1;
                                    strTmp = strTmp + ParamString.substring(idx, idx + 1);
                                } else {
                                    bAddToken = true;
                                    idx = idx + 1;
                                }
                            }
                        }

                        break;
                    }

                // A quote inside parentheses falls through to here and is kept as plain text. Only
                // quotes at depth 0 open or close a quoted token.
                default:
                    strTmp = strTmp + ParamString.substring(idx, idx + 1);
                    break;

                case '(':
                    // Parentheses inside a quoted token do not change the depth.
                    if (!bTokenStart)
                        nOpenPar = nOpenPar + 1;

                    strTmp = strTmp + ParamString.substring(idx, idx + 1);
                    break;

                case ')':
                    if (!bTokenStart) {
                        nOpenPar = nOpenPar - 1;

                        // More closing than opening parentheses outside quotes is a syntax error
                        // (-79).
                        if (nOpenPar < 0)
                            throw new XoneFailException(-79, "Syntax error '"
                                    + ParamString + "'");
                    }
                    strTmp = strTmp + ParamString.substring(idx, idx + 1);
                    break;

                case ',':
                    if (nOpenPar == 0) {
                        // Es una separacin de parametros (ej. foo, 4 --> "foo", "4")
                        if (!bTokenStart) {
                            bAddToken = true;
                        } else {
                            strTmp = strTmp + ParamString.substring(idx, idx + 1);
                        }
                    } else { // Dentro de parntesis
                        strTmp = strTmp + ParamString.substring(idx, idx + 1);
                    }

                    break;
            }

            if (bAddToken) {
                lstParams.addElement(strTmp);
                bAddToken = bTokenStart = false;
                strTmp = "";
            }
        }

        // A trailing empty token is dropped, so "a," yields only "a".
        if (!StringUtils.IsEmptyString(strTmp))
            lstParams.addElement(strTmp);

        return lstParams;
    }

    /**
     * Si un campo es nulo, devuelve un valor por defecto considerando el tipo
     * del mismo
     */
    protected Object AdjustNullValue(String FieldName) throws Exception {
        Object o = null;
        String strType;

        strType = FieldPropertyValue(FieldName, "type");
        // Type lookup order: the field's own "type". Otherwise, the type of "linkedfield" in the
        // collection named by the "mapcol" of the field given in "linkedto".
        if (StringUtils.IsEmptyString(strType)) {
            strType = FieldPropertyValue(FieldName, "linkedto");
            if (!StringUtils.IsEmptyString(strType)) {
                strType = FieldPropertyValue(strType, "mapcol");
                if (!StringUtils.IsEmptyString(strType)) {
                    XoneDataCollection coll = m_owner.getOwnerApp().GetCollection(strType);
                    if (coll != null)
                        strType = coll.FieldPropertyValue(FieldPropertyValue(
                                FieldName, "linkedfield"), "type");
                }
            }
        }

        // An untyped id field gets "" or 0L depending on the collection's string key. The row id
        // field gets "", and because that check runs second it wins when both names match. Other
        // untyped fields stay null.
        if (StringUtils.IsEmptyString(strType)) {
            if (FieldName.equals(getIdFieldName()))
                o = m_owner.getStringKey() ? "" : 0L; // Puede ser String o Long
            if (FieldName.equals(m_owner.getConnection().getRowIdFieldName()))
                o = "";
        } else {
            switch (strType.charAt(0)) {
                case 'I':
                    if (strType.equalsIgnoreCase("img"))
                        o = "";
                    break;

                case 'N':
                    // The cast to Object keeps 0L a Long. Without it the conditional would promote
                    // the long to a double and "NC" would yield 0.0. Plain "N" gives 0L, "NC"
                    // gives 0L, and any longer N type such as "N2" gives 0.0.
                    o = strType.length() == 1 ? 0L
                            : strType.equals("NC") ? (Object) 0L : 0.0;
                    break;

                case 'T':
                case 'X':
                    o = "";
                    break;
            }
        }

        return o;
    }

    /**
     * Obtiene una propiedad que es una acomulacin de flags.
     *
     * @param FieldName
     * @return
     * @throws Exception
     */
    private Object GetBitmappedProperty(String FieldName) throws Exception {
        Long l = 0L;
        String strVal = FieldPropertyValue(FieldName, "bit");

        // Without a "bit" or "linkedto" attribute the result is 0L.
        if (!StringUtils.IsEmptyString(strVal)) {
            int nBit = NumberUtils.SafeToInt(strVal);

            strVal = FieldPropertyValue(FieldName, "linkedto");

            if (!StringUtils.IsEmptyString(strVal)) {
                Object vl = GetPropertyValue(strVal);
                long lVal;

                if (vl instanceof String) {
                    String str = vl.toString();
                    int n = str.length();

                    if (n == 0)
                        return 0L;
                    else
                        lVal = nBit > n ? 0 : NumberUtils.SafeToInt(str.substring(str.length()
                                - nBit - 1, str.length()).substring(0, 1));
                } else {
                    lVal = NumberUtils.SafeToLong(vl);

                    // Shift binds tighter than &, so this tests (1 << nBit) & lVal. For nBit 3 and
                    // lVal 10 (binary 1010) the mask is 8 and the result is 1.
                    if ((1 << nBit & lVal) == 0)
                        lVal = 0;
                    else
                        lVal = 1;
                }

                l = lVal;
            }
        }

        return l;
    }

    /**
     * Ejecuta todas las acciones de un nodo.
     *
     * @param Node
     * @throws Exception
     */
    protected boolean ExecuteNodeActions(XmlNode Node, Object[] Arguments)
            throws Exception {
        return ExecuteNodeActions(Node, "action", null, Arguments);
    }

    /**
     * Ejecuta todas las acciones de un nodo que cumplan ciertos criterios.
     *
     * @param Node
     * @param Prefix
     * @param Scopes
     * @throws Exception
     */
    protected boolean ExecuteNodeActions(XmlNode Node, String Prefix,
                                         XoneScopeList Scopes, Object[] Arguments) throws Exception {
        XmlNodeList nodeList;
        XmlNode node;
        boolean z;

        nodeList = Node.SelectNodes(StringUtils.IsEmptyString(Prefix) ? "action"
                : Prefix);

        for (int i = 0; i < nodeList.count(); i++) {
            node = nodeList.get(i);

            // A validation failure while evaluating an action's rules skips only that action;
            // other exceptions propagate. The first action returning false stops the rest and
            // makes the result false.
            try {
                z = EvaluateNodeRules(node, Scopes);
            } catch (XoneValidationException e) {
                continue;
            }

            if (z) {
                if (!ExecuteNodeAction(node, Arguments))
                    return false;
            }
        }

        return true;
    }

    /**
     * Evalua una regla en General.
     *
     * @param Rule El nodo XML con la regla correspondiente
     * @return el resultado de aplicar la regla
     * @throws Exception any exception
     */
    public boolean EvaluateRule(XmlNode Rule) throws Exception {
        XoneRuleResult result = EvaluateRule(null, null, Rule, null);
        return result.getRuleResult();
    }

    /**
     * Evalua una regla en General.
     *
     * @param FieldName Nombre del campo al cual se aplica la regla (sola informa)
     * @param Rule      El nodo XML con la regla correspondiente
     * @return the rule result (if not AutoFailed and defined rule to Process
     * correct the value, result will contain correct value)
     * @throws Exception any Error
     */
    public XoneRuleResult EvaluateRule(String FieldName, Object Value,
                                       XmlNode Rule, XoneDataObject Target) throws Exception {
        // Otro tipo de regla.
        // Access to it's inner Field methods if needed (TARGET ITEM)
        String str = XmlUtils.GetNodeAttr(Rule, "name");
        boolean bFail = false;
        XoneRuleResult result = null;

        if (Target == null)
            Target = this;

        // Only the "value" attribute is lower-cased; "name" is compared as written.
        if (StringUtils.IsEmptyString(str))
            str = XmlUtils.GetNodeAttr(Rule, "value").toLowerCase();

        if (str.equals("false")) {
            bFail = true;
        } else if (str.equals("failifzero") || str.equals("failifnull")
                || str.equals("fail-if-zero") || str.equals("fail-if-null")
                || str.equals("fail-if-empty"))
            return EvaluateFailIfNull(Rule, str);
        else if (str.equals("fail-if-valid") || str.equals("fail-if-not-valid")) {
            return EvaluateFailIfNotValid(Rule, str);
        } else if (str.equals("combined") || str.equals("not-combined")) {
            /*
             * Comparator operation which evaluates several conditions
             * (and-or-not) (ex. "(a = b) or (c > d)" ) or (NOT (a = b)) or (c)
             */
            result = EvaluateCombinedRule(FieldName, Value, Rule, Target);
            result.negate();
        } else if (str.equals("for-each")) {
            return EvaluateCombinedRule(FieldName, Value, Rule, Target);
        } else if (str.equals("is-zero-contents")
                || str.equals("is-not-zero-contents")) {
            bFail = EvaluateIsZeroContents(Rule, str);
        } else if (str.equals("is-valid-datetime")
                || str.equals("is-not-valid-datetime")) {
            bFail = EvaluateIsDateTime(Value, str);
        } else if (str.equals("is-valid-ccc")
                || str.equals("is-not-valid-ccc")) {
            result = EvaluateIsValidCcc(Value, str);
        } else if (str.equals("is-valid-nif")
                || str.equals("is-not-valid-nif")) {
            result = EvaluateIsValidNif(Value, str);
        } else if (str.equals("is-equal-to") || str.equals("is-not-equal-to")) {
            bFail = EvaluateIsEqualTo(FieldName, Value, Rule, str, Target);
        } else if (str.equals("is-null") || str.equals("is-not-null")) {
            bFail = EvaluateIsNull(Rule, str);
        } else if (str.equals("is-greater-than")
                || str.equals("is-not-greater-than")
                || str.equals("is-lower-than")
                || str.equals("is-not-lower-than")) {
            bFail = EvaluateNumberComparison(FieldName, Value, Rule, str,
                    Target);
        } else if (str.equals("eof") || str.equals("neof")
                || str.equals("not-eof")) {
            bFail = EvaluateEofRule(Rule, str);
        } else if (str.equals("runscript")) {
            // The value is pushed on the application's value stack for the script. A nonzero
            // popped result fails the rule, and any exception leaves it failed.
            bFail = true;
            // Si existe la accion runscript es salto si no da error
            try {
                // Los errores del script se ignoran.
                getOwnerApp().PushValue(Value);
                if (!DoRunScript(Rule, null)) {
                    // Se ha producido traza de error. (lo hace la propia
                    // ProcessInScript)
                }

                // El resultado es el valor devuelto por la funccion (o sea
                // ProcessInScript)
                Object vl = getOwnerApp().PopValue();
                int n = NumberUtils.SafeToInt(vl);

                if (n != 0)
                    bFail = true;
                else
                    bFail = false;

            } catch (Exception e) {

            }
        } else if (str.equals("executemethod")) {
            str = XmlUtils.GetNodeAttr(Rule, "methodname");

            if (!StringUtils.IsEmptyString(str)) {
                // Same convention as "runscript", calling the field macro named by "methodname".
                // An empty "methodname" lets the rule pass.
                bFail = true;

                try {
                    // Los errores del metodo se ignoran.
                    getOwnerApp().PushValue(Value);
                    GetPropertyMacro(str);

                    // El resultado es el valor devuelto por el metodo
                    int n = NumberUtils.SafeToInt(getOwnerApp().PopValue());

                    if (n != 0)
                        bFail = true;
                    else
                        bFail = false;
                } catch (Exception e) {

                }
            }
        }

        // An unrecognized rule name leaves bFail false, so the rule passes.
        if (result == null) {
            result = new XoneRuleResult();
            result.setRuleResult(!bFail);
        }

        return ProcessRuleResult(FieldName, Value, Rule, result);
    }

    /**
     * Process the Rule Result (designed for combination of rules to build the
     * contained message)
     *
     * @param FieldName The field the rule applies to
     * @param Value     The value which fails
     * @param Rule      The Rule Node
     * @param Result    The Result to Evaluate
     * @return the same rule result, but this rule could alter the result (ex.
     * setting a value in another field)
     */
    private XoneRuleResult ProcessRuleResult(String FieldName, Object Value,
                                             XmlNode Rule, XoneRuleResult Result) throws Exception {
        if (!Result.getRuleResult()) {
            String str = XmlUtils.GetNodeAttr(Rule, "raise");
            // "raise" defaults to true. With raise false, a failed rule is returned failed without
            // an exception.
            boolean bRaise = StringUtils.ParseBoolValue(str, true);
            String strMsg = GetRuleErrorMessage(Rule);

            if (StringUtils.IsEmptyString(strMsg))
                // Mensaje por defecto si no se ha especificado
                strMsg = m_messages
                        .GetMessage("SYS_MSG_OBJ_RULEFAIL",
                                "Validation rule for field '{0}' failed.")
                        .replace("{0}", FieldName);

            // Placeholders: ##CRLF## becomes CR LF, ##CORRECT## becomes the result's correct
            // value, and ##VAL## becomes the tested value.
            if (strMsg.indexOf("##CRLF##") != -1)
                strMsg = StringUtils.Replace(strMsg, "##CRLF##", "\r\n");

            if (strMsg.indexOf("##CORRECT##") != -1) {
                // ahora busca las ocurrencias de ##CORRECT##, ##VAL##
                str = DevelopObjectValue(Result.getCorrectValue());
                strMsg = StringUtils.Replace(strMsg, "##CORRECT##", str);
            }

            if (strMsg.indexOf("##VAL##") != -1) {
                str = DevelopObjectValue(Value);
                strMsg = StringUtils.Replace(strMsg, "##VAL##", str);
            }

            String strCaption = XmlUtils.GetNodeAttr(Rule, "caption");

            if (StringUtils.IsEmptyString(strCaption))
                strCaption = m_messages.GetMessage(
                        "SYS_MSG_OBJ_INCORRECTVALUE", "Incorrect value.");

            str = XmlUtils.GetNodeAttr(Rule, "fail");

            // A missing or "fail" mode throws -7500 when raising. "setval" writes "msg", after
            // PrepareSqlString and macro expansion when it holds "##", into "dstfield", and turns
            // the result into a pass. Any other mode leaves the result failed without throwing.
            if (StringUtils.IsEmptyString(str) || str.equals("fail")) {
                if (bRaise)
                    throw new XoneValidationException(-7500, strMsg);
            } else if (str.equals("setval")) {
                // Sets a value, and do not fail showing any message... Used by
                // "if not empty set..."
                str = XmlUtils.GetNodeAttr(Rule, "dstfield");
                strMsg = XmlUtils.GetNodeAttr(Rule, "msg");
                strMsg = PrepareSqlString(strMsg);

                if (strMsg.contains("##"))
                    strMsg = m_owner.EvaluateAllMacros(strMsg);
                String vl = strMsg;
                SetPropertyValue(str, vl);

                Result.setRuleResult(true);
            }
        }

        return Result;
    }

    /**
     * This gets the Error Message to Show.
     *
     * @param Rule the Rule Node
     * @return Returns Correct error Message (it searches up through parent
     * rule nodes)
     */
    private String GetRuleErrorMessage(XmlNode Rule) {
        // Buscar mensaje (si no hay mensaje, continua evaluando)
        XmlNode rule = Rule;
        String strMsg;

        // Attribute precedence is "text", "msg", then "errormsg". The search climbs only through
        // parents named "rule". When nothing is found, the last "errormsg" lookup is returned.
        do {
            strMsg = XmlUtils.GetNodeAttr(rule, "text");

            if (!StringUtils.IsEmptyString(strMsg))
                return strMsg;

            strMsg = XmlUtils.GetNodeAttr(rule, "msg");

            if (!StringUtils.IsEmptyString(strMsg))
                return strMsg;

            strMsg = XmlUtils.GetNodeAttr(rule, "errormsg");

            if (!StringUtils.IsEmptyString(strMsg))
                return strMsg;

            XmlNode parent = rule.getParentNode();

            if (parent == null || !"rule".equals(parent.getName()))
                break;

            rule = parent;
        } while (rule != null);

        return strMsg;
    }

}
