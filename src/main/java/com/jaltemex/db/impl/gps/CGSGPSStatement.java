/*
 * Turns a SQL query into an HTTP request. executeQuery scans the WHERE text that SqlParser
 * extracts and rebuilds each column='value' condition as a URL-encoded key=value pair, joining the
 * pairs with '&'. It then passes that string, with the connection's URL, to
 * CGSGPSConnection.downloadData. The downloaded bytes are stored in a CGSGPSResultSet as they are.
 * Every statement built on a connection shares it, and close closes it.
 */
package com.jaltemex.db.impl.gps;

import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import xone.utils.ByteArrayBuffer;

public class CGSGPSStatement implements Statement {
    CGSGPSConnection _cnn = null;

    public CGSGPSStatement(CGSGPSConnection cnn) {
        _cnn = cnn;
    }

    @Override
    public void close() throws Exception {

        // Closes the shared connection itself, not just this statement, so other statements built
        // on it lose it too.
        this._cnn.close();
    }

    @Override
    public Object execute(String sql) throws Exception {
        return true;
    }

    @Override
    public ResultSet executeQuery(String sql, int maxrec) throws Exception {
        // The scanner keeps three pieces of state. tempBuilder collects the current word or value,
        // and currKey holds the text seen before the last unquoted '='. inValue is true between
        // single quotes, so '=', spaces and parentheses inside a value are kept as text.
        int i = 0;
        boolean inValue = false;
        char ch;
        StringBuilder dataToSend = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        StringBuffer tempBuilder = new StringBuffer();
        SqlParser parser = new SqlParser("ROWID");
        parser.ParseSqlString(sql);
        // A trailing space closes the last pair, which has no delimiter after it.
        String strWhere = parser.GetWhereSentence() + " ";
        String currKey = "";
        Hashtable<String, String> fields = new Hashtable<String, String>();
        while (i < strWhere.length()) {
            ch = strWhere.charAt(i);
            i++;
            switch (ch) {
                // Outside quotes, '=' ends the key. Key and value must touch the '=': a space
                // before it is read as the end of a pair with an empty key, and that pair is
                // dropped.
                case '=':
                    if (!inValue) {
                        currKey = tempBuilder.toString();
                        tempBuilder = new StringBuffer();
                    } else
                        tempBuilder.append(ch);
                    break;
                // Quotes only toggle inValue and are never copied. A doubled quote inside a value
                // toggles twice and vanishes, so 'it''s' yields its.
                case '\'':
                    if (!inValue) { // Comienza el valor
                        inValue = true;
                    } else {
                        inValue = false;
                    }
                    break;
                // An unquoted parenthesis ends a pair the way a space does, so (ID='5') still
                // sends ID=5. With no key pending it does nothing.
                case '(':
                case ')':
                    if (!inValue) {
                        if (!"".equals(currKey)) {
                            String currValue = tempBuilder.toString();
                            tempBuilder = new StringBuffer();
                            if (!"".equals(currKey)) {
                                // Only the text after the first '.' is kept, which drops a table
                                // prefix: t.NAME becomes NAME.
                                if (currKey.indexOf('.') != -1) {
                                    currKey = currKey.substring(currKey
                                            .indexOf('.') + 1);
                                }
                                // '>' stays in the key when '=' splits ID>=5. Replacing it with a
                                // space and trimming sends that condition as ID=5.
                                currKey = currKey.replace('>', ' ');
                                currKey = currKey.replace('<', ' ');

                                if (dataToSend.length() > 0)
                                    dataToSend.append("&");
                                dataToSend.append(URLEncoder
                                        .encode(currKey.trim()));
                                dataToSend.append("=");
                                dataToSend.append(URLEncoder.encode(currValue));

                            }
                            currKey = "";
                        }
                    } else
                        tempBuilder.append(ch);
                    break;
                // Trace for NAME='abc' AND t.ID=5 plus the trailing space. The space after 'abc'
                // emits NAME=abc, and the next space discards AND. The final space emits &ID=5,
                // giving NAME=abc&ID=5.
                case ' ':
                    if (!inValue) {
                        if ("AND".equalsIgnoreCase(tempBuilder.toString())
                                || "OR".equalsIgnoreCase(tempBuilder.toString())) {
                            tempBuilder = new StringBuffer();
                            currKey = "";
                        } else {
                            String currValue = tempBuilder.toString();
                            tempBuilder = new StringBuffer();
                            fields.put(currKey, currValue);

                            if (!"".equals(currKey)) {
                                if (currKey.indexOf('.') != -1) {
                                    currKey = currKey.substring(currKey
                                            .indexOf('.') + 1);
                                }
                                currKey = currKey.replace('>', ' ');
                                currKey = currKey.replace('<', ' ');
                                if (dataToSend.length() > 0)
                                    dataToSend.append("&");
                                dataToSend.append(URLEncoder
                                        .encode(currKey.trim()));
                                dataToSend.append("=");
                                dataToSend.append(URLEncoder.encode(currValue));
                            }
                            currKey = "";
                        }
                    } else
                        tempBuilder.append(ch);

                    break;
                default:
                    tempBuilder.append(ch);
            }

        }
        // The result set keeps a reference to this statement and receives the raw downloaded
        // buffer.
        CGSGPSResultSet result = new CGSGPSResultSet(this);
        ByteArrayBuffer db = _cnn
                .downloadData(_cnn._urlAddress, dataToSend.toString());
        result.setData(db);
        return result;
    }

    @Override
    public int executeUpdate(String sql) throws Exception {
        return 0;
    }

    @Override
    public Object executeInsert(String sql) throws Exception {
        return execute(sql);
    }

    @Override
    public void setRecordListener(RecordListener listener) {
    }

    @Override
    public int cancelProcess(int processid) {
        return 0;
    }

    @Override
    public Object execute(SqlParser Sentence) throws Exception {
        return execute(Sentence.RegenerateSql());
    }
}
