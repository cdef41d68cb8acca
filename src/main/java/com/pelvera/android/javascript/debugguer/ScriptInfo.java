/*
 * Holds a script's name and text. On construction it splits the name into collection, node and
 * field parts, and it serves single lines of the text on request. parse runs once from the
 * constructor, so the getters only return the stored parts.
 */
package com.pelvera.android.javascript.debugguer;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class ScriptInfo {
    public static final String ONCHANGE = "onchange";

    private String sCollectionName;
    private String sNodeName;
    private String sFieldName;
    private String sScriptName;
    private String sScriptText;

    public ScriptInfo(String sScriptName, String sScriptText)
    {
        this.sScriptName = sScriptName;
        this.sScriptText = sScriptText;
        parse();
    }

    private void parse()
    {
        String sAux;
        String sDoubleSlash = "//";
        String sSlash = "/";
        int nSlashIndex;
        int nPipeIndex;

        // A name without '@' is kept whole as the node name, with empty collection and field
        // names, so "Init" gives node "Init".
        int nArroba = sScriptName.indexOf('@');

        if (nArroba < 0){
            sCollectionName = "";
            sNodeName = sScriptName;
            sFieldName = "";
        }
        else{
            nPipeIndex = sScriptName.indexOf("|");
            // The collection name lies between the '@' and the first '|', and the two characters
            // after the pipe are skipped. Thus "a@Coll|xyNode/rest" gives collection "Coll", then
            // sAux "Node/rest", then node "Node".
            sCollectionName = sScriptName.substring(nArroba + 1, nPipeIndex);
            sAux = sScriptName.substring(nPipeIndex + 3);

            // Names containing onchange take the node up to "//", then skip 13 further characters
            // and read the field name up to the next single quote.
            if (sScriptName.contains(ONCHANGE)){
                nSlashIndex = sAux.indexOf(sDoubleSlash);
                sNodeName = sAux.substring(0, nSlashIndex);
                sAux = sAux.substring(nSlashIndex+2);
                sAux = sAux.substring(13);
                nSlashIndex = sAux.indexOf('\'');
                sFieldName = sAux.substring(0, nSlashIndex);
            }
            else{
                nSlashIndex = sAux.indexOf(sSlash);
                sNodeName = sAux.substring(0, nSlashIndex);
            }
        }

    }

    public String getCollectionName()
    {
        return sCollectionName;
    }

    public String getNodeName()
    {
        return sNodeName;
    }

    public String getFieldName()
    {
        return sFieldName;
    }

    public String getScriptName()
    {
        return sScriptName;
    }

    public String getScriptText()
    {
        return sScriptText;
    }

    /**
     * Returns line nLineNumber, counted from 1, trimmed. A number of zero or less, a line past the
     * end or an empty line gives null, while a line of only spaces gives an empty string.
     */
    public String getLine(int nLineNumber) throws IOException
    {
        StringReader sr = null;
        BufferedReader br = null;

        try{
            sr = new StringReader(sScriptText);
            br = new BufferedReader(sr);

            String sLine = null;
            for (int i=0;i<nLineNumber;i++){
                sLine = br.readLine();
            }

            if (TextUtils.isEmpty(sLine)){
                return null;
            }
            else{
                return sLine.trim();
            }
        }
        finally{
            Utils.closeSafely(br, sr);
        }
    }
}
