/*
 * Carries one SQL command through the replication batch. An SqlParser owns the statement itself:
 * row-id field, table name, fields, SQL type, normalization and regeneration. Plain fields hold
 * the command's identifiers, flags, mappings and its result code and text. The SQL accessors
 * delegate straight to the parser, so the row-id name and table name live only there. SetErrorData
 * and setCmdResult/setCmdResultDsc write the same two result fields. setRcvTimestamp also drives
 * the has-timestamp flag.
 */
package com.pelvera.replicator.batch;

import com.pelvera.replicator.RplUtils;
import com.pelvera.sqlmanage.SqlParser;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Set;

public class SqlData
{
    private SqlParser   m_parser;
    
    private int m_nDmId;
    private boolean m_bBackground;
    private Calendar m_dtTimestamp;
    /**
     * Set by setRcvTimestamp once a timestamp after RplUtils.FIRST_DATE is given; nothing in this
     * class clears it.
     */
    private boolean m_bHasTimestamp;
    private boolean m_bBrokenLinks;
    private String m_strExcludedFields;
    private boolean m_bConditionalMid;
    
    private String m_strTimestamp;
    private String m_strOperId;
    private boolean m_bSendHst;
    private boolean m_bIsDmid;
    private int m_nLastDmId;
    private int m_nMidFrom;
    private int m_nBatch;
    
    private Hashtable<String, String> m_lstMappings;
    private int m_nDmidPr;
    private int m_nLastId;
    private int m_nRecordId;
    private int m_nPriorityMap;
    private int m_nCmdResult;
    private String m_strCmdResult;

    public SqlData(String RowIdFieldName)
    {
    	m_parser = new SqlParser(RowIdFieldName);
    	// The mappings start empty rather than null, so getStringMappings yields an empty string
    	// until entries are added. The command result starts at 0.
    	m_lstMappings = new Hashtable<String, String>();
    	m_nCmdResult = 0;
    }
    public SqlParser getParser()
    {
    	return m_parser;
    }
    public boolean getHasTimestamp()
    {
    	return m_bHasTimestamp;
    }
    public Calendar getRcvTimestamp()
    {
    	return m_dtTimestamp;
    }
    public void setRcvTimestamp( Calendar value )
    {
    	m_dtTimestamp = value;
    	// value must not be null, since getTime is called on it. The flag only turns on. A later
    	// call with a date at or before FIRST_DATE stores that date but leaves m_bHasTimestamp
    	// true.
    	if (m_dtTimestamp.getTime().compareTo(RplUtils.FIRST_DATE) > 0)
    		m_bHasTimestamp = true;
    }
    
    public String getRowIdFieldName()
    {
        // The row-id name is kept only in the parser, so this getter and setRowIdFieldName read
        // and write it there.
        return m_parser.GetRowIdFieldName();
    }
    public void setRowIdFieldName(String value)
    {
        m_parser.SetRowIdFieldName(value);
    }
    public int getLastId()
    {
        return m_nLastId;
    }
    public void setLastId(int value)
    {
        m_nLastId = value;
    }
    public int getLastDmId()
    {
        return m_nLastDmId;
    }
    public void setLastDmId(int value)
    {
        m_nLastDmId = value;
    }
    public int getCmdResult()
    {
        return m_nCmdResult;
    }
    public void setCmdResult(int value)
    {
        m_nCmdResult = value;
    }
    public String getCmdResultDsc()
    {
        return m_strCmdResult;
    }
    public void setCmdResultDsc(String value)
    {
        m_strCmdResult = value;
    }
    public String getOperId()
    {
        return m_strOperId;
    }
    public void setOperId(String value)
    {
        m_strOperId = value;
    }
    public String getTimestamp()
    {
        return m_strTimestamp;
    }
    public void setTimestamp(String value)
    {
        m_strTimestamp = value;
    }
    public int getRecordId()
    {
        return m_nRecordId;
    }
    public void setRecordId(int value)
    {
        m_nRecordId = value;
    }
    public int getPriorityMap()
    {
        return m_nPriorityMap;
    }
    public void setPriorityMap(int value)
    {
        m_nPriorityMap = value;
    }
    public boolean getIsDmId()
    {
        return m_bIsDmid;
    }
    public void setIsDmId(boolean value)
    {
        m_bIsDmid = value;
    }
    public int getDmIdPr()
    {
        return m_nDmidPr;
    }
    public void setDmIdPr(int value)
    {
        m_nDmidPr = value;
    }
    public Hashtable<String, String> getMappings()
    {
        return m_lstMappings;
    }
    public void setMappings(Hashtable<String, String> mappings)
    {
    	// Stores the caller's table itself, not a copy, so later changes to it show in
    	// getStringMappings. Passing null makes getStringMappings return an empty string.
    	m_lstMappings = mappings;
    }
    public String getStringMappings()
    {
    	try
    	{
    		if (m_lstMappings == null)
    			return "";
    		else
    		{
		    	// Entries are joined as key=value, separated by semicolons, in Hashtable iteration
		    	// order, which is not insertion order; {a=1, b=2} may give a=1;b=2 or b=2;a=1.
		    	Set<String> keys = m_lstMappings.keySet();
		    	StringBuilder bld = new StringBuilder();
		        for (String key: keys)
		        {
		        	if (bld.length() > 0) bld.append(";");
		        	bld.append(key);
		        	bld.append("=");
		        	bld.append(m_lstMappings.get(key));
		        }
		        return bld.toString();
    		}
    	}
    	catch(Exception e)
    	{
    		// Any failure while building the string is printed and turned into an empty string, so
    		// callers never get an exception from this method.
    		e.printStackTrace();
    		try
    		{
    			return "";
    		} catch(Exception e2)
    		{
    		}
    	}
    	return "";
    }
    public int getBatch()
    {
        return m_nBatch;
    }
    public void setBatch(int value)
    {
        m_nBatch = value;
    }
    public String getRowId()
    {
        return m_parser.GetRowId();
    }
    public boolean getSendHistory()
    {
        return m_bSendHst;
    }
    public void setSendHistory(boolean value)
    {
        m_bSendHst = value;
    }
    public boolean getHasFields()
    {
        // True when the parser's field collection holds at least one entry.
        return m_parser.GetFields().size() > 0;
    }
    public int getSqlType()
    {
        return m_parser.GetSqlType();
    }
    public int getMidFrom()
    {
        return m_nMidFrom;
    }
    public void setMidFrom(int value)
    {
        m_nMidFrom = value;
    }
    public String getTableName()
    {
        return m_parser.GetTableName();

    }

    public boolean getBackground()
    {
        return m_bBackground;
    }
    public void setBackground(boolean value)
    {
        m_bBackground = value;
    }
    public int getDmId()
    {
        return m_nDmId;
    }
    public void setDmId(int value)
    {
        m_nDmId = value;
    }
    public boolean getBrokenLinks()
    {
        return m_bBrokenLinks;
    }
    public void setBrokenLinks(boolean value)
    {
        m_bBrokenLinks = value;
    } 
    public String getExcludedFields()
    {
        return m_strExcludedFields;
    }
    public void setExcludedFields(String value)
    {
        m_strExcludedFields = value;
    } 
    public boolean getConditionalMid()
    {
        return m_bConditionalMid;
    }
    public void setConditionalMid(boolean value)
    {
        m_bConditionalMid = value;
    } 
    
    /**
     * Writes the same fields as setCmdResult and setCmdResultDsc, so an error replaces any earlier
     * result code and description.
     */
    public void SetErrorData(int Code, String Description)
    {
        m_nCmdResult = Code;
        m_strCmdResult = Description;
    }

    public boolean NormalizeSqlSentence()
    {
        // Defaults to regenerating; the flag is passed unchanged to the parser's Normalize.
        return NormalizeSqlSentence(true);
    }
    public boolean NormalizeSqlSentence(boolean bRegenerate)
    {
        return m_parser.Normalize(bRegenerate);
    }

    public String RegenerateSql()
    {
        return m_parser.RegenerateSql();
    }

    public int ParseSqlString(String sField) throws Exception
    {
        return m_parser.ParseSqlString(sField);
    }

    public boolean FieldExists(String sSearchField)
    {
        return m_parser.FieldExists(sSearchField);
    }

    public String GetFieldValue(String sSearchField)
    {
        return m_parser.GetFieldValue(sSearchField);
    }
    /**
     * Delegates to this command's parser, with sourceParser and iStripFields passed through as
     * given. The returned count and any exception come from the parser.
     */
    public int StripSqlFields(SqlParser sourceParser, int iStripFields) throws Exception
    {
        return m_parser.StripSqlFields(sourceParser, iStripFields);
    }
}
