/*
 * Serialises the properties of a script scope into a byte stream as alternating name and value
 * strings, each ended by a zero byte. It then descends one level into each value. Names and values
 * come from the given dim, and values that cannot be read are written as "undefined".
 */
package com.pelvera.android.javascript.debugguer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Comparator;

import xone.utils.StringUtils;

public class VariablesProxy {
    public static void getLocalVariables(ByteArrayOutputStream bw, Dim dim, Object scope, int level)
    {
        Object[] ids = dim.getObjectIds(scope);

        // Level 0 is the scope itself and level 1 holds the members of its values. A call at level
        // 2 returns at once, so nesting stops there.
        if ((ids == null) || (ids.length==0) || (level > 1)){
            return;
        }

        // String names come first in case-insensitive order, then numeric indexes in ascending
        // order.
        Arrays.sort(
                ids,
                new Comparator() {
                    @Override
                    public int compare(Object l, Object r) {
                        int i;

                        if (l instanceof String)
                            i = r instanceof Integer
                                    ? -1
                                    : ((String) l).compareToIgnoreCase((String) r);
                        else if (r instanceof String)
                            i = 1;
                        else
                            i = (int)l - (int)r;

                        return i;
                    }
                });

        int i=0;

        try {
            for (; i != ids.length; i++) {
                Object value = getValue(dim, scope, ids[i]);

                // Names starting with "__" are hidden only at the top level.
                if (!(StringUtils.SafeToString(ids[i]).startsWith("__") && (level == 0))) {
                    // Nested names carry a dash-and-arrow prefix that marks their depth.
                    if (level > 0)
                        StringUtils.CopyAsBytes(StringUtils.Repeat('-', level) + ">", bw, null);

                    StringUtils.CopyAsBytes(ids[i], bw, null);
                    bw.write(0);

                    if (value == null)
                        StringUtils.CopyAsBytes("undefined", bw, null);
                    else
                        StringUtils.CopyAsBytes(value, bw, null);
                    bw.write(0);

                    // A value with no ids of its own adds nothing here.
                    getLocalVariables(bw, dim, value, level + 1);
                }
            }
        } catch (Exception e) {
            // A failure stops the listing at the current entry, and whatever was already written
            // stays in the stream.
            e.printStackTrace();
        }
    }

    private static Object getValue(Dim dim, VariableObject var)
    {
        Object o = "undefined";

        try{
            o = dim.getObjectProperty(var.object, var.id);
        }
        catch (Exception e){
        }

        return o;
    }

    /**
     * Returns the text "undefined" instead of throwing when the property read fails.
     */
    private static Object getValue(Dim dim, Object object, Object id)
    {
        Object o = "undefined";

        try{
            o = dim.getObjectProperty(object, id);
        }
        catch (Exception e){
        }

        return o;
    }

    private static class VariableObject
    {
        private Object object;
        private Object id;
        private VariableObject[] children;

        public VariableObject(Object object, Object id)
        {
            this.object = object;
            this.id = id;
        }

        @Override
        public String toString()
        {
            return (id instanceof String) ? (String)id
                    : ("[" + ((Integer)id).intValue() + "]");
        }
    }
}
