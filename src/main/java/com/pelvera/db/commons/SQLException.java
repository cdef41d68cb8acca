/*
 * Carries a SQL failure message plus a state string and offers static factories. createException
 * builds checked SQLExceptions from a return code or a wrapped Throwable, while createError builds
 * unchecked Errors whose message begins with a numeric code.
 */
package com.pelvera.db.commons;

public class SQLException extends java.lang.Exception
{

private static final long serialVersionUID = 1L;
public Throwable cause;
public String sqlState;
public SQLException(String msg,String SQLState)
{
        super(msg);
        sqlState = SQLState;
}

public String getSQLState()
{
        return sqlState;
}

public static Error createError(int err, String fn)
{
        return new Error((new StringBuilder(String.valueOf(err))).append(" ").append(fn).toString());
}

public static Error createError(int err)
{
        return new Error(Integer.toString(err));
}

public static Error createError(Throwable e)
{
        // The message starts with the fixed code 10, then the class name and message, e.g. "10
        // java.io.IOException/closed".
        return new Error((new StringBuilder("10 ")).append(e.getClass().getName()).append("/").append(e.getMessage()).toString());
}

public static SQLException createException(int rc)
{
        String s = String.valueOf(rc);
        // Message and SQL state are both the decimal code, e.g. rc -1 gives "-1" for each.
        return new SQLException(s, s);
}

public static SQLException createException(Throwable e, String sql) {
	 String s = e.getMessage();
	 SQLException se = new SQLException(s, "");  
	 // The wrapped throwable goes into the public cause field rather than to super, which is why
	 // printStackTrace below prints it as a second trace.
	 se.cause = e; 
	 return se;
}

public static Error createError()
{
        return createError(4);
}

public void printStackTrace()
{
        super.printStackTrace();
        if(cause != null)
                cause.printStackTrace();
}
}
