/*
 * Exposes Spanish identifier, network address, email and phone checks as functions that scripts
 * can call. Invoke lowercases the called name and hands the raw parameter array to a static
 * routine. Each routine checks the parameter count, and most also check for nulls, before reading
 * the first value. A routine returns 0 when the value passes and 1 when it fails, or -1 for the
 * pattern-based checks on platforms older than Froyo. The constructor fills a table of type
 * descriptors keyed by lowercased name, which GetTypeInfo reads back. The residence card check and
 * GetDNILetter reuse the NIF check in validateNIF.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.util.Patterns;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Holds no state except the runtime and the descriptor table, so one instance can serve any number
 * of calls; every validator is static and depends only on its arguments.
 */
public class XOneValidator implements IRuntimeObject {

    /**
     * Used only to answer getScope with the runtime's current scope.
     */
    private IScriptRuntime m_runtime;

    public XOneValidator(IScriptRuntime Runtime) {
        m_runtime = Runtime;
        // The table is filled here so GetTypeInfo can answer as soon as the object exists.
        crearTipos();
    }

    public String getName() {
        return "XOneValidator";
    }

    public String getDefaultMethod() {
        return "";
    }

    public IRuntimeScope getScope() {
        return m_runtime.getCurrentScope();
    }

    public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams)
            throws Exception {
        // Locale.US keeps the lowercasing independent of the device locale, so names containing
        // "I" still match the lowercase literals below.
        String lcaseFunctionName = FunctionName.toLowerCase(Locale.US);

        if (lcaseFunctionName.equals("validateipv4")) {
            return ValidateIPv4(FunctionParams);
        } else if (lcaseFunctionName.equals("validateipv6")) {
            return ValidateIPv6(FunctionParams);
        } else if (lcaseFunctionName.equals("validatebluetoothmacaddress")) {
            return ValidateBluetoothMACAddress(FunctionParams);
        } else if (lcaseFunctionName.equals("validatenif")) {
            return ValidateNIF(FunctionParams);
        } else if (lcaseFunctionName.equals("validatecif")) {
            return ValidateCIF(FunctionParams);
        } else if (lcaseFunctionName.equals("validatespanishresidencecard")) {
            return ValidateSpanishResidenceCard(FunctionParams);
        } else if (lcaseFunctionName.equals("validatespanishsocialsecuritynumber")) {
            return ValidateSpanishSocialSecurityNumber(FunctionParams);
        } else if (lcaseFunctionName.equals("validateemail")) {
            return ValidateEmail(FunctionParams);
        } else if (lcaseFunctionName.equals("validatephonenumber")) {
            return ValidatePhoneNumber(FunctionParams);
        } else if (lcaseFunctionName.equals("validatecreditcardnumber")) {
            return ValidateCreditCardNumber(FunctionParams);
        } else if (lcaseFunctionName.equals("getdniletter")) {
            return GetDNILetter(FunctionParams);
        } else {
            // An unknown function name yields null rather than an exception.
            return null;
        }
    }

    /**
     * Scratch reference reused by crearTipos; after construction it holds the last descriptor
     * built.
     */
    private XoneVBSTypeInfoHolder ti = null;
    /**
     * Keys are lowercased function names, so lookups from GetTypeInfo ignore case.
     */
    private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

    public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
        String functionName = ElementName.toLowerCase(Locale.US);
        // A name with no descriptor yields null.
        if (m_lstTypeInfoList.containsKey(functionName)) {
            return m_lstTypeInfoList.get(functionName);
        } else {
            return null;
        }
    }

    public Object GetPropertyManager(String PropertyName, Object[] PropertyParams)
            throws XoneScriptException {
        return null;
    }

    private void crearTipos() {
        ti = new XoneVBSTypeInfoHolder("ValidateIPv4", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("ipaddress", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("ValidateIPv6", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("ipv6address", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        // This name is already lowercase, so its key matches the Invoke branch either way.
        ti = new XoneVBSTypeInfoHolder("validatebluetoothmacaddress",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("macaddress", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("ValidateNIF", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("nif", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("ValidateCIF", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("cif", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("ValidateSpanishResidenceCard",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("residencecard", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("ValidateSpanishSocialSecurityNumber",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("ssnumber", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("ValidateEmail", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("email", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("ValidatePhoneNumber", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("phone", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("ValidateCreditCardNumber",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("creditcard", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("GetDNILetter", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("dni", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
    }

    /**
     * Returns 0 when the whole string matches Patterns.IP_ADDRESS and 1 otherwise; no null check
     * is made before the text conversion.
     */
    @SuppressLint("NewApi")
    private static Object ValidateIPv4(Object[] FunctionParams) throws Exception {
        //Retorna 1 si la dirección no es válida y 0 si lo es
        //Si se llama a esta función en un terminal con Android inferior a Froyo, no podrá validar la ip y retornará un -1

        Utils.CheckIncorrectParamCount("ValidateIP", FunctionParams, 1);
        String address = StringUtils.SafeToString(FunctionParams[0]);
        Integer result;
        // Gated on SDK level, so older devices get the -1 branch instead.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.FROYO) {
            // version >= 2.2
            result = Patterns.IP_ADDRESS.matcher(address).matches() ? 0 : 1;
        } else {
            Utils.DebugLog("XoneAndroidFramework",
                    "ValidateIP(): Las versiones de Android inferiores a Android 2.2 Froyo no pueden validar direcciones IPv4");
            // -1 is kept apart from 0 and 1 so callers can tell "could not check" from "invalid".
            result = -1;
        }

        return result;
    }

    private static Object ValidateIPv6(Object[] FunctionParams) throws Exception {
        //Retorna 1 si la dirección no es válida y 0 si lo es

        Utils.CheckIncorrectParamCount("ValidateIPv6", FunctionParams, 1);
        String address = StringUtils.SafeToString(FunctionParams[0]);
        // Accepts only the full form of exactly eight groups of one to four hex digits, in either
        // case. For example "fe80:0:0:0:0:0:0:1" returns 0, while "fe80::1" returns 1 because
        // matches() needs the whole string to fit.
        Matcher matcher = Pattern.compile("([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}",
                Pattern.CASE_INSENSITIVE).matcher(address);
        return matcher.matches() ? 0 : 1;
    }

    private static Object ValidateBluetoothMACAddress(Object[] FunctionParams) throws Exception {
        //Retorna 1 si la dirección no es válida y 0 si lo es

        String FunctionName = "ValidateBluetoothMACAddress";
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        // Uppercased first because BluetoothAdapter.checkBluetoothAddress accepts only uppercase
        // hex digits, so "aa:bb:cc:dd:ee:ff" is treated the same as its uppercase form.
        String address = StringUtils.SafeToString(FunctionParams[0]).toUpperCase(Locale.US);
        return BluetoothAdapter.checkBluetoothAddress(address) ? 0 : 1;
    }

    private static Object ValidateNIF(Object[] FunctionParams) throws Exception {
        //Retorna 1 si el NIF no es válido y 0 si lo es

        String FunctionName = "ValidateNIF";

        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        String nif = StringUtils.SafeToString(FunctionParams[0]);
        // The int from validateNIF is boxed and returned unchanged.
        return validateNIF(nif);
    }

    private static Object ValidateCIF(Object[] FunctionParams) throws Exception {
        //Retorna 1 si el CIF no es válido y 0 si lo es

        String FunctionName = "ValidateCIF";
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        String cif = StringUtils.SafeToString(FunctionParams[0]);

        Integer retVal;
        try {
            // Trimmed before the length test, so surrounding spaces do not count toward the nine
            // characters.
            String vCif = cif.trim();

            int suma = 0;

            // Allowed first letters; any other first character fails immediately.
            String valoresCif = "ABCDEFGHJKLMNPQRSUVW";
            // Position in this string equals the digit's value, so indexOf turns a digit control
            // character into a number, and a letter gives -1.
            String letraControlCIF = "0123456789";
            // First letters whose control character is a letter instead of a digit.
            String letraSociedadNumerica = "KLMNPQRSW";

            if (vCif.length() != 9) {
                retVal = 1;
            }
            // Si el Cif contiene caracteres no alfanuméricos
            else if (vCif.matches("[^A-Za-z0-9]")) {
                retVal = 1;
            } else {
                vCif = vCif.toUpperCase(Locale.US);

                String primeraLetra = vCif.substring(0, 1);
                // The control character is the ninth character; characters 1 to 7 are the digits
                // summed below.
                String ultimaLetra = vCif.substring(8, 9);


                // Comprobaciones de formato

                if (valoresCif.indexOf(primeraLetra) < 0) {
                    retVal = 1;
                } else {
                    // Recorrido


                    /*
                   * 1 - Sumar dígitos PARES (C[2], C[4], C[6])
                   * 2 - Para dígitos IMPARES: multiplicarlos por 2 y sumar los dígitos de estos
                   *     resultados (C[1], C[3], C[5], C[7])
                   * 3 - Sumar 1 + 2;
                   * 4 - Restar 10 - 3 si es el caso
                   * */
                    suma = suma + Integer.parseInt(vCif.substring(2, 3));
                    suma = suma + Integer.parseInt(vCif.substring(4, 5));
                    suma = suma + Integer.parseInt(vCif.substring(6, 7));

                    // The digits at positions 1, 3, 5 and 7 are doubled, and the digits of each
                    // product are added, e.g. 7 gives 14, which counts as 1 + 4 = 5.
                    for (int contador = 1; contador < 8; contador += 2) {
                        // A non-digit here throws NumberFormatException, which the catch below
                        // turns into 1.
                        int temporal = Integer.parseInt(vCif.substring(contador, contador + 1)) * 2;

                        if (temporal < 10) {
                            suma = suma + temporal;
                        } else {
                            String cadenaTemporal = String.valueOf(temporal);
                            suma = suma + Integer.parseInt(cadenaTemporal.substring(0, 1)) + //
                                    Integer.parseInt(cadenaTemporal.substring(1, 2));
                        }
                    }

                    // The outer modulo maps a sum ending in 0 to 0 instead of 10. For example, for
                    // "A12345674" the even positions give 2+4+6=12, the odd positions give
                    // 2+6+1+5=14, and the sum of 26 gives (10-6)%10=4, which matches the final
                    // digit.
                    int codigoControl = (10 - suma % 10) % 10;

                    // For the other first letters, the final character must be the digit equal to
                    // the control value; a final letter gives -1 and fails.
                    if (letraSociedadNumerica.indexOf(primeraLetra) >= 0) {
                        //Caso de CIF de sociedad con codigo de control en letra
                        byte[] ascii = new byte[1];

                        // The letter form uses 10 for a zero control, so the letters run from A to
                        // J.
                        if (codigoControl == 0) {
                            codigoControl = 10;
                        }

                        // Adding 64 maps 1..10 onto ASCII 'A'..'J'; control 4 gives 68, which is
                        // 'D', so "P1234567D" passes.
                        ascii[0] = Integer.valueOf(codigoControl + 64).byteValue();

                        retVal = ultimaLetra.equals(new String(ascii)) ? 0 : 1;
                    } else {
                        //Caso de CIF de sociedad con codigo de control en numero
                        retVal = (codigoControl == letraControlCIF.indexOf(ultimaLetra)) ? 0 : 1;
                    }
                }
            }
        } catch (Exception e) {
            // Any parsing or substring failure counts as invalid rather than reaching the caller.
            retVal = 1;
        }

        return retVal;
    }

    private static Object ValidateSpanishResidenceCard(Object[] FunctionParams) throws Exception {
        //Retorna 1 si la tarjeta de residencia no es válida y 0 si lo es

        Utils.CheckIncorrectParamCount("ValidateSpanishResidenceCard", FunctionParams, 1);
        // Unlike most of the checks, this one makes no null-parameter check before converting to
        // text.
        String tarjetaResidencia = StringUtils.SafeToString(FunctionParams[0]);

        // Stays 0 only if neither length branch below assigns it.
        Integer result = 0;
        String valoresPrimerCaracter = "KLTXYZ";
        // The second character of an 11-character card must appear in this string.
        String letras = "ABCDEFGHIJKLMN?OPQRSTUVWXYZ";

        int longitud = tarjetaResidencia.length();

        Integer retVal;
        // An empty string fails before any substring call.
        if (longitud == 0) {
            retVal = 1;
        }

        // Solo se admiten 11 o 9 caracteres
        else if ((longitud != 11) && (longitud != 9)) {
            retVal = 1;
        } else {
            String primerCaracter = tarjetaResidencia.substring(0, 1).toUpperCase(Locale.US);
            String segundoCaracter;
            String tercerCaracter;
            String nif;

            if (longitud == 11) {
                segundoCaracter = tarjetaResidencia.substring(1, 2).toUpperCase(Locale.US);
                // Characters three and four are read as a pair; "00" there is rejected.
                tercerCaracter = tarjetaResidencia.substring(2, 4).toUpperCase(Locale.US);
                // The last nine characters of the 11-character form are checked as an ordinary
                // NIF.
                nif = tarjetaResidencia.substring(2, 11).toUpperCase(Locale.US);

                // These early returns leave the method directly without passing through retVal.
                if (valoresPrimerCaracter.indexOf(primerCaracter) == -1) {
                    return 1;
                }
                if (letras.indexOf(segundoCaracter) == -1) {
                    return 1;
                }
                if (tercerCaracter.equals("00")) {
                    return 1;
                }

                result = validateNIF(nif);
            }

            if (longitud == 9) {
                // In the nine-character form, the leading X, Y or Z becomes 0, 1 or 2 before the
                // NIF check. For example, "X1234567L" becomes "01234567L"; 1234567 % 23 = 19,
                // which is 'L', so it passes.
                if (primerCaracter.equals("X")) {
                    result = validateNIF("0" + tarjetaResidencia.substring(1, 9).toUpperCase(Locale.US));
                } else if (primerCaracter.equals("Y")) {
                    result = validateNIF("1" + tarjetaResidencia.substring(1, 9).toUpperCase(Locale.US));
                } else if (primerCaracter.equals("Z")) {
                    result = validateNIF("2" + tarjetaResidencia.substring(1, 9).toUpperCase(Locale.US));
                } else {
                    // Any other first letter fails in the nine-character form.
                    return 1;
                }
            }

            retVal = result;
        }

        return retVal;
    }

    private static Object ValidateSpanishSocialSecurityNumber(Object[] FunctionParams)
            throws Exception {
        //Retorna 1 si el número no es válido y 0 si lo es

        String FunctionName = "ValidateSpanishSocialSecurityNumber";
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        try {
            String sSeguridadSocial = StringUtils.SafeToString(FunctionParams[0]);

            int len = sSeguridadSocial.length();

            // A 13-character input is cut to its first 12 characters before the split below.
            if (len == 13) {
                sSeguridadSocial = sSeguridadSocial.substring(0, 12);
                len = 12;
            }

            if ((len != 11) && (len != 12)) {
                return 1;
            }

            // Split into a two-digit province, an eight-digit insured number and a two-digit
            // control.
            String sProv = sSeguridadSocial.substring(0, 2);
            String sAsegurado = sSeguridadSocial.substring(2, 10);
            String sControl = sSeguridadSocial.substring(10, 12);

            long cControl;

            // Small insured numbers are combined as province × 10,000,000 + number, larger ones by
            // joining the strings. For example, province 28 with 01234567 gives 281234567 % 97 =
            // 42, so "280123456742" passes.
            if (Long.parseLong(sAsegurado) < 10000000) {
                cControl = (Long.parseLong(sProv) * 10000000 + Long.parseLong(sAsegurado)) % 97;
            } else {
                cControl = (Long.parseLong(sProv + sAsegurado)) % 97;
            }

            if (cControl != Long.parseLong(sControl)) {
                return 1;
            }
        } catch (Exception e) {
            // Non-digit input makes parseLong throw, and that counts as invalid.
            return 1;
        }

        return 0;
    }

    @SuppressLint("NewApi")
    private static Object ValidateEmail(Object[] FunctionParams) throws Exception {
        //Retorna 1 si la dirección no es válida y 0 si lo es
        //Si se llama a esta función en un terminal con Android inferior a Froyo, no podrá validar el email y retornará un -1

        String FunctionName = "ValidateEmail";
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        String email = StringUtils.SafeToString(FunctionParams[0]);
        Integer result;

        // As with the IPv4 check, older devices return -1 rather than a verdict.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.FROYO) {
            // version >= 2.2
            result = Patterns.EMAIL_ADDRESS.matcher(email).matches() ? 0 : 1;
        } else {
            Utils.DebugLog("XoneAndroidFramework",
                    "ValidateEmail(): Las versiones de Android inferiores a Android 2.2 Froyo no pueden validar direcciones de email");
            result = -1;
        }

        return result;
    }

    @SuppressLint("NewApi")
    private static Object ValidatePhoneNumber(Object[] FunctionParams) throws Exception {

        //Retorna 1 si el número de teléfono no es válido y 0 si lo es
        //Si se llama a esta función en un terminal con Android inferior a Froyo, no podrá validar el número y retornará un -1

        String FunctionName = "ValidatePhoneNumber";
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        String phone = StringUtils.SafeToString(FunctionParams[0]);
        Integer result;

        // Patterns.PHONE must match the entire string, so surrounding text makes the check fail.
        if (Build.VERSION.SDK_INT >= VERSION_CODES.FROYO) {
            // version >= 2.2
            result = Patterns.PHONE.matcher(phone).matches() ? 0 : 1;
        } else {
            Utils.DebugLog("XoneAndroidFramework",
                    "ValidatePhoneNumber(): Las versiones de Android inferiores a Android 2.2 Froyo no pueden validar números de teléfono");
            result = -1;
        }

        return result;
    }

    private static Object ValidateCreditCardNumber(Object[] FunctionParams) throws Exception {
        //Trabajaremos con el código cuenta cliente.
        //Este consta de 20 caracteres numéricos.
        //- entidad: 4 dígitos
        //- sucursal: 4 dígitos
        //- dígíto de control: 2 dígitos
        //- número de cuenta: 10 dígitos

        //Este algoritmo devolverá 1 si el código cuenta cliente no cumple los requisitos y 0 si lo hace

        String FunctionName = "ValidateCreditCardNumber";
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        String vCCC = StringUtils.SafeToString(FunctionParams[0]);

        Integer retVal;
        if (vCCC.length() != 20) {
            retVal = 1;
        } else {
            // The two check digits sit at positions 8 and 9; removing them leaves 18 digits, with
            // entity and branch first and the account last.
            String dc = vCCC.substring(8, 10);
            vCCC = vCCC.substring(0, 8) + vCCC.substring(10);

            // Weights applied from the rightmost digit leftward, so the last digit of each part is
            // weighted 6, the next 3, and so on.
            int valores[] = new int[10];
            valores[0] = 6;
            valores[1] = 3;
            valores[2] = 7;
            valores[3] = 9;
            valores[4] = 10;
            valores[5] = 5;
            valores[6] = 8;
            valores[7] = 4;
            valores[8] = 2;
            valores[9] = 1;

            int suma1 = 0;
            int suma2 = 0;
            int n = 0;
            int resto = 0;
            String dc1 = "";
            String dc2 = "";

            String sucursal = vCCC.substring(0, 8);
            String cuenta = vCCC.substring(8, 18);


            // Only the first eight weights are used for the eight-digit entity and branch part.
            for (n = 7; n >= 0; n--) {
                suma1 += Integer.parseInt(sucursal.substring(n, n + 1)) * valores[7 - n];
            }

            // This is suma1 modulo 11; subtracting from 11 gives the check digit, with 11 becoming
            // 0 and 10 becoming 1.
            resto = suma1 - (suma1 / 11) * 11;
            dc1 = Integer.toString(11 - resto);

            if (dc1.compareTo("11") == 0) {
                dc1 = "0";
            } else if (dc1.compareTo("10") == 0) {
                dc1 = "1";
            }

            // A non-digit makes parseInt throw out of the method, because nothing here catches it.
            for (n = 9; n >= 0; n--) {
                suma2 += Integer.parseInt(cuenta.substring(n, n + 1)) * valores[9 - n];
            }

            resto = suma2 - (suma2 / 11) * 11;
            dc2 = Integer.toString(11 - resto);

            if (dc2.compareTo("11") == 0) {
                dc2 = "0";
            } else if (dc2.compareTo("10") == 0) {
                dc2 = "1";
            }

            // Compares text, so the stored pair must equal both computed digits in order. For
            // example, "00000000050000000001" gives dc1 = "0" (sum 0) and dc2 = "5" (sum 6, so 11
            // - 6), and it passes.
            retVal = (dc.compareTo(dc1 + dc2) != 0) ? 1 : 0;
        }

        return retVal;
    }

    private static Object GetDNILetter(Object[] FunctionParams) throws Exception {

        Utils.CheckIncorrectParamCount("GetDNILetter", FunctionParams, 1);
        // The parameter is converted with NumberUtils.SafeToInt before the range test.
        int dni = NumberUtils.SafeToInt(FunctionParams[0]);

        Object retVal;
        // Numbers outside 1,000,000..99,999,999 return the integer 1 instead of a letter.
        if ((dni < 1000000) || (dni > 99999999)) {
            retVal = 1;
        } else {
            // Because of % 23, only the first 23 characters of this table are ever used.
            String letras = "TRWAGMYFPDXBNJZSQVHLCKET";
            int n = dni % 23;

            String letra = Character.toString(letras.charAt(n));
            // The letter is checked again through validateNIF. For example, 12345678 % 23 = 14, so
            // the result is "Z".
            if (validateNIF(dni + letra) != 0) {
                retVal = 1;
            } else {
                // Callers get either a one-letter String or the Integer 1, so they must check the
                // type.
                retVal = letra;
            }
        }

        return retVal;
    }

    private static int validateNIF(String nif) {
        //Algoritmo de validación de NIF
        //Devuelve 0 si el NIF es correcto

        boolean result;

        // matches() must cover the whole input: one to eight digits, then exactly one control
        // letter in either case, so spaces or separators fail.
        Pattern p = Pattern.compile(
                "(\\d{1,8})([TRWAGMYFPDXBNJZSQVHLCKEtrwagmyfpdxbnjzsqvhlcke])");
        Matcher m = p.matcher(nif);

        result = m.matches();

        if (result) {
            String letra = m.group(2);
            String letras = "TRWAGMYFPDXBNJZSQVHLCKE";
            // At most eight digits, so the parsed value fits in an int.
            int n = Integer.parseInt(m.group(1));
            n = n % 23;
            String val = letras.substring(n, n + 1);

            // Compared ignoring case, so a lowercase control letter is accepted.
            return val.equalsIgnoreCase(letra) ? 0 : 1;
        }

        return 1;
    }
}
