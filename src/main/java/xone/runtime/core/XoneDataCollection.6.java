package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.sqlmanage.SqlParser;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.DataUtils;
import xone.utils.StringUtils;

/**
 * This class represents an object which access a set of records in a data source (like a database).
 * We can filter and sort this records in run time, and then move into the list
 * to create a new object which will point to each record.
 */
@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable
{

	private boolean m_bHasXlatProps;   // Indicates if the collection must translate some number into the meaning

	/**
	 * When set, LoadAll skips the query for an owner whose id string is "NULL".
	 */
	private boolean m_bCheckOwner;
	private boolean m_bDebug;
	/**
	 * When set, Clear and LoadAll return true without changing the contents.
	 */
	private boolean m_bLocked;
	/**
	 * 1 after MoveFirst, raised by MoveNext, -1 after MoveLast, and never below 1 after
	 * MovePrevious.
	 */
	private long m_nBrowseOrder;
	private boolean m_bFull;
    private boolean m_bIsSpecial;
    private String m_strSort;
	private XoneApplication m_owner; // XoneApplication that contains this object
	private XoneDataObject m_pOwnerObject; // XoneDataObject that owns of the collection (if it exists)
	private ResultSet m_rs;
	/**
	 * Zero-based, and never below 0.
	 */
	private long m_nCurrentRow; // Current row explored in the collection moving directly
	/**
	 * Only positive values limit the rows. 0 or less means no limit.
	 */
	private long m_nMaxRows; // Number of maximum rows
	/**
	 * -1 when the rows were not counted.
	 */
	private long m_nBrowseLength; // Number of elements to scan if it is a special collection
	/**
	 * Set to -1 once MoveNext passes the last item.
	 */
	private long m_nCurrentIndex; // Current element from special Collection
	private XoneDataObject m_pTopRowItem; // Object to return after executing CXoneDataCollection::MoveFirst()
	private boolean m_bHasTopRow; // TRUE if a Top Row is specified

	private String m_strName; // Name of the collection
	private String m_strFilter; // Filter condition for the collection
	private String m_strLinkFilter; // Filter condition when the collection is created from a parent object
	private boolean m_bSingleObject; // TRUE if the collection reflects a single object
	private String m_strPk; // Primary key field for this element
	private boolean m_bParseSQL; // The collection may parse SQL, or can use directly the access string
	private boolean m_bUseRaw; // Use the plain SQL format if parsing of the SQL instruction fails
	private SqlParser m_parsedAccessString;

	private Vector<XoneDataObject> m_lstOrderedList;

	private Hashtable<String,String> m_lstFieldMappings; // Mapping list between internal names and their
														 // representation into the DBMS

	private boolean m_bFollowRules; // Indicates if objects created must follow validation rules

	private XoneMessageHolder m_messages;


	/**
	 * Returns a String that represents the SQL instruction used in the collection,
	 * expanded with the filtering and sorting clauses
	 *
	 * @return A string that represents the SQL instruction used in the collection,
	 * expanded with the filtering and sorting clauses
	 */
	public String getDevelopedAccessString() throws Exception
	{
		String sAccString = null;
		String sCmd = "";
		boolean bScapeFields = false;

		String strAccString = getAccessString();

		// An empty access string makes this return null.
		if (!StringUtils.IsEmptyString(strAccString))
		{
			if (m_bParseSQL)
			{
				// A single object's access string is used as a table aliased rrss. Other parsed
				// strings are wrapped as a subquery. In raw mode EmbedFilters builds the whole
				// command and replaces sCmd.
				if (m_bSingleObject)
				{
					sCmd = "SELECT * FROM " + strAccString + " rrss";
				}
				else if (!m_bUseRaw)
				{
					sCmd = "SELECT * FROM (" + strAccString + ") rrss";
				}

				if (!m_bUseRaw)
				{
					sCmd = sCmd + ApplyFilters(true);
				}
				else
				{
					sCmd = EmbedFilters(null);
				}
			}
			else
			{
				sCmd = strAccString;
			}

			String strSort = PrepareSort(m_strSort);

			if (!StringUtils.IsEmptyString(strSort))
			{
				strAccString = " ORDER BY " + strSort;
				sCmd = sCmd + strAccString;
			}

			// bScapeFields is always false here and is passed as bChkGroup.
			sCmd = PrepareSqlString(sCmd, bScapeFields, IsSqlPrefiltered());

			sCmd = EvaluateAllMacros(sCmd);

			sAccString = sCmd;
		}

		return sAccString;
	}

	@Override
	public boolean getHasXlatProperties()
	{
		return m_bHasXlatProps;
	}

	/**
	 * Replaces the following macros in the instruction:
	 *
	 <br><b>##FILTER##</b> Filter condition established by the collection over itself
	 <br><b>##LINKFILTER##</b> Replaced by filtering performed by the collection as a sub-element of another object
	 <br><b>##ACCESS_STRING##</b> Array access string
	 <br><b>##ROWID##</b> A generated row id
	 <br><b>##BIT##</b> Custom operator of the connection
	 *
	 * The remaining macros are processed by the connection and by the application.
	 *
	 * @param pSentence SQL instruction
	 *
	 * @param bChkGroup Passed to the connection when it processes its macros
	 *
	 * @param bPrefiltered A filter condition has already been applied to the SQL instruction
	 *
	 *
	 * @return The parsed SQL instruction
	 */
	public String PrepareSqlString(String pSentence, boolean bChkGroup, boolean bPrefiltered) throws Exception
	{
		if (StringUtils.IsEmptyString(pSentence))
		{
			return pSentence;
		}
		// A sentence without "##" has no macros, so the connection is never requested.
		if (pSentence.indexOf("##") == -1)
		{
			return pSentence;
		}

		XoneConnectionData cd = getConnection();
		// Without a connection the sentence is returned untouched, including the collection's own
		// macros.
		if (cd == null)
		{
			return pSentence;
		}

		String strOut = pSentence;

		if (strOut.indexOf("##FILTER##") != -1)
		{
			strOut = StringUtils.Replace(strOut, "##FILTER##", m_strFilter);
			// Each replacement returns early once no "##" is left, which skips the connection and
			// application passes.
			if (strOut.indexOf("##") == -1)
			{
				return strOut;
			}
		}
		if (strOut.indexOf("##LINKFILTER##") != -1)
		{
			strOut = StringUtils.Replace(strOut, "##LINKFILTER##", m_strLinkFilter);
			if (strOut.indexOf("##") == -1)
			{
				return strOut;
			}
		}

		if (strOut.indexOf("##ACCESS_STRING##") != -1)
		{
			strOut = StringUtils.Replace(strOut, "##ACCESS_STRING##", GetAccessString());
			if (strOut.indexOf("##") == -1)
			{
				return strOut;
			}
		}

		if (strOut.indexOf("##ROWID##") != -1)
		{
			strOut = StringUtils.Replace(strOut, "##ROWID##", GenerateRowId());
		}

		// Order matters. The collection's own macros are replaced first, then the connection's,
		// then ##BIT##, and finally whatever the application handles. Moving a step changes which
		// layer sees a given macro.
		strOut = cd.PrepareSqlString(strOut, bChkGroup, bPrefiltered);

		if (strOut.indexOf("##BIT##") != -1)
		{
			strOut = cd.ReplaceCustomOper(this, strOut, "##BIT##");
		}

		if (strOut.contains("##"))
		{
			strOut = m_owner.PrepareSqlString(strOut);
		}

		return strOut;
	}


	/**
	 * Returns the internal data source name associated to an internal field name
	 *
	 * @param pFieldName Name of the internal field
	 * @return Name of the field used in the data source
	 */
	public String MapField(String pFieldName)
	{
		return MapField(pFieldName, false);
	}


	/**
	 * Returns the internal data source name associated to an internal field name
	 * The Data Source name may contain special characters, and it will be returned
	 *
	 * @param pFieldName Name of the internal field
	 * @param bDatabaseField Indicates if the returned field is to be used into a SQL query
	 * @return Name of the field used in the data source
	 */
	public String MapField(String pFieldName, boolean bDatabaseField)
	{
		String strFldName = pFieldName;
		if (!StringUtils.IsEmptyString(strFldName))
		{
			// Lookup uses the exact name given. Unmapped names pass through unchanged, and null or
			// empty names are returned as they are.
			if (m_lstFieldMappings.containsKey(pFieldName))
			{
				strFldName = m_lstFieldMappings.get(pFieldName);
			}
			// We force the field to be enclosed between the data source specific identifiers if found
			// spaces
			if (strFldName.indexOf(32) != -1 && bDatabaseField)
			{
				strFldName = getConnection().QuoteFieldName(strFldName);
			}


			pFieldName = strFldName;
		}

		return pFieldName;
	}


	@Override
	public boolean StartBrowse() throws Exception
	{
		return StartBrowse(false);
	}

	public boolean StartBrowse(boolean bCountRecords) throws Exception
	{
		boolean res = true;
		String cmd;
		String orderby;

        if (m_bIsSpecial)
        {
            // When PrepareSpecialCollection returns false, the owner object fills the collection.
            // It is then browsed from m_lstOrderedList in memory, with no SQL.
            if (!PrepareSpecialCollection())
            {
                if (m_pOwnerObject != null)
                {
                    m_pOwnerObject.PrepareSpecialCollection(this);
                }
                m_nBrowseLength = m_lstOrderedList.size();
                m_nCurrentIndex = 0;
                return LoadCurrentItem();
            }
        }
        else
        {
            // Any previous recordset is closed and unregistered before a new one is opened.
            EndBrowse();
        }
		
		try
		{
			m_nCurrentRow = 0;
			
			ClearCurrentItem(true);
			String strAccString = getAccessString();

			if (!StringUtils.IsEmptyString(strAccString))
			{
				boolean bPrefiltered = false;

				cmd = "";
				if (m_bParseSQL)
				{
					if (m_bSingleObject)
					{
						cmd = "SELECT * FROM " + strAccString + " rrss";
					}
					else if (!m_bUseRaw)
					{
						cmd = "SELECT * FROM (" + strAccString + ") rrss";
					}

					// Prefiltering is checked only for raw access strings on more than one object.
					// Every other path passes false.
					if (m_bUseRaw && !m_bSingleObject)
					{
						bPrefiltered = IsSqlPrefiltered();
					}
					
					if (!m_bUseRaw)
					{
						cmd = cmd + ApplyFilters(true);
					}
					else
					{
						cmd = EmbedFilters(null);
					}
				}
				else
				{
					cmd = strAccString;
				}

				orderby = PrepareSort(m_strSort);
				if (!StringUtils.IsEmptyString(orderby))
				{
					orderby = " ORDER BY " + orderby;

					cmd = cmd + orderby;
				}

				cmd = PrepareSqlString(cmd, false, bPrefiltered);
				
				// Macros still left after the collection, connection and application passes are
				// handed to the owner object.
				if (m_pOwnerObject != null && cmd.indexOf("##") != -1)
				{
					cmd = m_pOwnerObject.PrepareSqlString(cmd);
				}
				
				cmd = EvaluateAllMacros(cmd, true);

				if (m_bDebug)
				{
					String strTitle = "\r\n" + cmd + "\r\n";
					m_owner.WriteConsoleString(strTitle);
				}

				if (getIsDebugging() || getOwnerApp().isDebugMode())
				{
					Utils.DebugLog("XoneDatabase.log", "StartBrowse: " + cmd);
				}

				m_rs = getConnection().CreateRecordset(cmd);
				if (m_rs == null)
				{
					String strText = m_messages.GetMessage("SYS_MSG_COLL_COLLCONNOPENERR", "Error opening connection in collection '{0}'");
					strText = strText.replace("{0}", m_strName);
					throw new XoneGenericException(-1900, strText);
				}
				
				// Rows are counted only on request and only for a non-empty result. Otherwise
				// m_nBrowseLength is -1.
				if (bCountRecords && !m_rs.EOF())
				{
					m_nBrowseLength = this.GetRowCount();
				}
				else
				{
					m_nBrowseLength = -1;
				}
								
				// On an empty result the recordset is closed here and false is returned. Only
				// collections with a loaded first row are registered with the application as open.
				if (!MoveFirst())
				{
					m_rs.close();
					m_rs = null;
					res = false;
				}
				else
				{
					m_owner.AddOpenColl(this);
				}
			}
		}
		catch (XoneGenericException we) 
		{			
			EndBrowse();
			throw we;
		}
		catch (Exception e) 
		{			
			e.printStackTrace();
			EndBrowse();
			String strText = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::StartBrowse");
			String str = e.getMessage();
			if (str != null)
			{
				strText = strText.concat(str);
			}
			throw new XoneGenericException(-1008, strText); 
		}

		return res;
	}

	@Override
	public boolean MoveFirst() throws Exception
	{
		boolean res;
		m_nBrowseOrder = 1;

		if (m_bIsSpecial)
		{
			m_nCurrentIndex = 0;
			res =  LoadCurrentItem();
		}
		else
		{
			res = MovePtr(1);
		}

		return res;
	}

	@Override
	public boolean MoveNext() throws Exception
	{
		boolean res;
		m_nBrowseOrder++;

		if (m_bIsSpecial)
		{
			m_nCurrentIndex++;
			if (m_nCurrentIndex >= m_nBrowseLength)
			{
				m_nCurrentIndex = -1;
			}
			res =  LoadCurrentItem();
		}
		else
		{
			res = MovePtr(3);
		}


		return res;
	}

	@Override
	public boolean MoveLast() throws Exception
	{
        boolean res;
        m_nBrowseOrder = -1;

		if (m_bIsSpecial)
		{
            // An empty list still gets index 0.
            m_nCurrentIndex = (m_nBrowseLength > 0) ? m_nBrowseLength - 1 : 0;
			res =  LoadCurrentItem();
		}
		else
		{
			res = MovePtr(2);
		}

		return res;
	}


	public boolean MovePrevious() throws Exception
	{
		boolean res;

		m_nBrowseOrder--;
		if (m_nBrowseOrder < 1)
		{
			m_nBrowseOrder = 1;
		}

		if (m_bIsSpecial)
		{
            // The index never goes below 0.
            m_nCurrentIndex -= (m_nCurrentIndex <= 0) ? 0 : 1;
			res = LoadCurrentItem();
		}
		else
		{
			res = MovePtr(4);
		}

		return res;
	}

	/* Moves the recordset pointer: 1 first, 2 last, 3 next, 4 previous */
	private boolean MovePtr(int nFrom) throws Exception
	{				
		boolean res = false;
		boolean bClear = false;
		try
		{
			if (m_rs != null)
			{
				switch (nFrom)
				{
					// Last only moves the row counter, to m_nMaxRows - 1, and only when a limit
					// exists. The recordset itself is not moved.
					case 2: //last
                    {
                        if (m_nMaxRows > 0)
                        {
                            m_nCurrentRow = m_nMaxRows - 1;
                        }

                        break;
                    }
                    case 1: //First
                    {
                        // The result of next() is not checked. The return value of the move comes
                        // from LoadCurrentItem.
                        m_rs.next();
                        m_nCurrentRow = 0;
                        if (m_bHasTopRow && m_pTopRowItem != null)
                        {
                            m_pTopRowItem = null;
                        }
                        break;
                    }
                    case 3: // Next
                    {
                        boolean bHasNext = false;

                        // With a positive m_nMaxRows, the recordset stops advancing once
                        // m_nCurrentRow reaches the limit.
                        if (m_nMaxRows > 0)
                        {
                            if (m_nCurrentRow < m_nMaxRows)
                            {
                                m_nCurrentRow++;
                                bHasNext = m_rs.next();
                            }
                        }
                        else
                        {
                            bHasNext = m_rs.next();
                        }
                        // At the end of the data the recordset is closed and unregistered at once.
                        // Later moves find m_rs null and only clear the current item.
                        if (!bHasNext)
                        {
                            m_rs.close();
                            m_rs = null;
                            m_owner.RemoveOpenColl(this);
                        }
                        break;
                    }
                    case 4: //Previous
						// Previous only steps the row counter back, never below 0. The recordset
						// is not moved.
						m_nCurrentRow--;
						if (m_nCurrentRow < 0)
						{
							m_nCurrentRow = 0;
						}
						break;
					default:
						break;
				}

				res = LoadCurrentItem();

			}
			else
			{
				bClear = true;
			}

			if (bClear)
			{
				ClearCurrentItem(true);
			}
		}
		catch (Exception e) 
		{					
			EndBrowse();
			String strText = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::MovePtr");   
			String sMessage = e.getMessage();
			if (TextUtils.isEmpty(sMessage))
			{
				e.printStackTrace();	
			}
			else
			{
				strText = strText.concat(sMessage);
			}
			throw new XoneGenericException(-1010, strText); 
		}	

		return res;
	}

	@Override
	public boolean MoveTo(int aIndex) throws Exception
	{
		boolean result = true;
		// The current item is cleared before moving. If the recordset cannot reach aIndex, it is
		// closed and nothing is loaded.
		this.ClearCurrentItem(true);

		if (m_rs != null)
		{
			if (!m_rs.moveTo(aIndex))
			{
				m_rs.close();
				m_rs = null;
				return result;
			}
			m_nBrowseOrder = aIndex;
		}

		// Without a recordset, the item is loaded only if an earlier browse already reached
		// aIndex.
		if (m_nBrowseOrder >= aIndex)
		{
			result = LoadCurrentItem();
		}

		return result;
	}

    /**
     * Returns the total number of records in the collection, using the same filter conditions
     * that have been specified for extracting the data.
     *
     * @return The total number of records that would be extracted when running the collection
     * @throws Exception
     * Error in the process of counting the number of items.
     */
	private long GetRowCount() throws Exception
	{
        String FunctionName = "CXoneDataCollection::GetRowCount";

		long nCount=0;
		ResultSet rs=null;
		String cmd;
		boolean bPrefiltered = false;
		
		try 
		{
			String strAccString = getAccessString();
			// A special collection with no access string counts its in-memory items instead of
			// querying.
			if (StringUtils.IsEmptyString(strAccString) && m_bIsSpecial)
			{
				return getCount();
			}

			if (m_bSingleObject)
			{
				cmd = "SELECT COUNT(" + m_strPk + ") AS N FROM " + strAccString + " rrss ";
			}
			else if (m_bUseRaw && strAccString.toLowerCase().indexOf("group by") == -1)
			{
				if (m_parsedAccessString == null)
				{
					if (!ParseAccessString())
					{
						// -1 tells the caller that the access string could not be parsed.
						return -1;
					}
				}

				// The cached parse is copied so that replacing its field list with COUNT leaves
				// m_parsedAccessString unchanged for later browses.
				SqlParser lparser = new SqlParser(m_parsedAccessString);
				lparser.CopyData(m_parsedAccessString);

				if (!lparser.getIsUnionQuery())
				{
					String strFN = "COUNT(" + QualifyField(m_strPk) + ")";
					lparser.getQueryFields().removeAllElements();
					lparser.AddField(strFN, "N");

					cmd = EmbedFilters(lparser, null);
				}
				else
				{
					SqlParser pq;
					// Each union branch gets its own COUNT column named N. The branch counts are
					// summed when the rows are read.
					for (int i=0; i<lparser.getUnionQueries().size(); i++)
					{
						pq = (SqlParser)lparser.getUnionQueries().elementAt(i);
						String strFN = "COUNT(" + QualifyField(m_strPk, pq) + ")";
						pq.getQueryFields().removeAllElements();
						pq.AddField(strFN, "N");
					}

					cmd = EmbedFilters(lparser, null);
				}
			}
			else
			{
				// Every remaining case, including non-raw access strings and raw ones with GROUP
				// BY, counts over a subquery. The collection filters become a HAVING clause on the
				// inner query, and the command is then passed to the connection as prefiltered.
				String tmpSql = strAccString + " " + (StringUtils.Replace(this.ApplyFilters(true), " WHERE ", " HAVING "));
				cmd = "SELECT COUNT(" + m_strPk + ") AS N FROM (" + tmpSql + ") rrss" ;

                bPrefiltered = true;
			}

			cmd = getConnection().PrepareSqlString(cmd, false, bPrefiltered);
			cmd = EvaluateAllMacros(cmd, true);

			// Tabs and line breaks become spaces, so the command is logged and run as one line.
			cmd = cmd.replace('\t', ' ');
			cmd = cmd.replace('\r', ' ');
			cmd = cmd.replace('\n', ' ');

			if (m_bDebug)
			{
				String strTitle = "\r\n" + cmd + "\r\n";
				m_owner.WriteConsoleString(strTitle);
			}

			if (getIsDebugging() || getOwnerApp().isDebugMode())
			{
				Utils.DebugLog("XoneDatabase.log", "GetRowCount: " + cmd);
			}

			rs = getConnection().CreateRecordset(cmd);
			if (rs == null)
			{
                String strErr = m_messages.GetMessage("SYS_MSG_COLL_GETROWCOUNTFAIL", "{0} failed. Row count query failed.");
                strErr = strErr.replace("{0}", FunctionName);
				throw new XoneGenericException(-2000, strErr);
			}

			// The N values of all rows are added up, so a union query whose branches count 10 and
			// 5 gives 15. A positive m_nMaxRows caps the total: with a limit of 100 and branches
			// of 80 and 40 the result is 100.
			while(rs.next())
			{
				nCount = nCount + DataUtils.RsReadLong(rs, "N");

                if (m_nMaxRows > 0 && nCount > m_nMaxRows)
                {
                    nCount = m_nMaxRows;
                    break;
                }
			}

			rs.close();

			return nCount;
		}
		catch (XoneGenericException we)
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (SQLException e2) {}

			throw we;
		}
		catch (Exception e)
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (SQLException e2) {}

            String strErr = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
            strErr = strErr.replace("{0}", FunctionName);
            strErr = strErr.concat(e.getMessage());
			throw new XoneGenericException(-87878,
					strErr);
		}
	}

	private void ClearCurrentItem(boolean includeList)
    {
        ClearCurrentItem(includeList, false);
    }

	@Override
	public boolean EndBrowse() throws Exception
	{
		try
		{
			// Pending connection work is cancelled before the cursor or the list is dropped.
			getConnection().cancelProcesses(0);

            // A special collection drops its whole in-memory list. Others clear the current item,
            // close the recordset and unregister from the application.
            if (m_bIsSpecial)
            {
                ClearCollection();
            }
            else
            {
                ClearCurrentItem(true);
                if (m_rs != null)
                {
                    m_rs.close();
                    m_rs = null;
                }
                m_owner.RemoveOpenColl(this);
            }
		}
		catch (Exception e)
		{
			String strRes = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::EndBrowse");
			strRes = strRes.concat(e.getMessage());

			throw new XoneGenericException(-1009, strRes);
		}

		return true;
	}

	/**
	 * Clears the loaded information in the collection
	 *
	 * @return <b>true</b> if the clear operation has been done successfully,  <b>false</b> otherwise
	 */
	@Override	
    public boolean Clear()
    {
        // A locked collection keeps its contents and reports success.
        if (m_bLocked)
        {
            return true;
        }
        return ClearCollection();
	}


	/**
	 * Loads the complete recordset of an XoneDataCollection into memory.<br>
	 * It would be the equivalent of having previously performed a select with all the fields inside the collection.
	 *
	 * @return <b>true</<b> if the collection has been fully loaded, <b>false</b> otherwise
	 *
	 * @throws Exception On error
	 */
    @Override
	public boolean LoadAll() throws Exception
    {
        ResultSet rs = null;
        long nOrder = 1;
        String FunctionName = "CXoneDataCollection::LoadAll";

        if (m_bLocked)
        {
            return true;
        }

        // For a special collection, m_bFull is set whatever PrepareSpecialCollection returns.
        if (m_bIsSpecial)
        {
            boolean bRet = PrepareSpecialCollection();
            m_bFull = true;

            return bRet;
        }

        try
        {
            // m_bFull stays false until every row has loaded. Any exception leaves it false.
            m_bFull = false;

            ClearCollection();

            if (m_bCheckOwner && m_pOwnerObject != null)
            {
                String strOID = m_pOwnerObject.GetObjectIdString(true);
                // An owner whose id string is "NULL" yields an empty collection without any query.
                if (strOID.equals("NULL"))
                {
                    return true;
                }
            }

            String strAccString = getAccessString();
            if (StringUtils.IsEmptyString(strAccString))
            {
                return true;
            }

            String cmd = "";

            if (m_bSingleObject)
            {
                cmd = "SELECT * FROM " + strAccString + " rrss";
            }
            else if (!m_bUseRaw)
            {
                cmd = "SELECT * FROM (" + strAccString + ") rrss";
            }

            if (!m_bUseRaw)
            {
                cmd = cmd + ApplyFilters(true);
            }
            else
            {
                cmd = EmbedFilters(null);
            }

            strAccString = PrepareSort(m_strSort);

            if (!StringUtils.IsEmptyString(strAccString))
            {
                strAccString = " ORDER BY " + strAccString;
                cmd = cmd + strAccString;
            }

            // The command goes to the connection's one-argument PrepareSqlString and then to the
            // owner object, not through this class's PrepareSqlString.
            cmd = getConnection().PrepareSqlString(cmd);
            if (m_pOwnerObject != null)
            {
                cmd = m_pOwnerObject.PrepareSqlString(cmd);
            }

            cmd = EvaluateAllMacros(cmd, true);

            if (m_bDebug)
            {
                strAccString = "\r\n" + cmd + "\r\n";
                m_owner.WriteConsoleString(strAccString);
            }

            if (getIsDebugging() || getOwnerApp().isDebugMode())
            {
                Utils.DebugLog("XoneDatabase.log", "LoadAll: " + cmd);
            }

            this.getConnection().cancelProcesses(0);
            
            rs = getConnection().CreateRecordset(cmd);
            if (rs == null)
            {
                strAccString = m_messages.GetMessage("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.");
                strAccString = strAccString.replace("{0}", FunctionName);
                throw new XoneGenericException(-2999, strAccString);
            }

            while (rs.next())
            {
                XoneDataObject pItem = CreateObject(false);
                if (pItem == null)
                {
                    strAccString = m_messages.GetMessage("SYS_MSG_COLL_LOADALLFAIL_02", "{0} cannot create a new object. CreateObject failed.");
                    strAccString = strAccString.replace("{0}", FunctionName);
                    throw new XoneGenericException(-1005, strAccString);
                }
                // MAP_SYS_ORDER is zero-based: the first row gets 0, the second 1.
                pItem.SetPropertyValue("MAP_SYS_ORDER", nOrder-1);

                if (!pItem.Load(rs))
                {
                    strAccString = m_messages.GetMessage("SYS_MSG_COLL_LOADALLFAIL_03", "{0} failed. Call to XoneDataObject::Load failed.");
                    strAccString = strAccString.replace("{0}", FunctionName);
                    throw new XoneGenericException(-10051, strAccString);
                }

                cmd = pItem.GetObjectIdString();

                AddItem(pItem);

                nOrder++;
            }

            rs.close();
            rs = null;
            m_bFull = true;

            return true;
        }
        catch (XoneGenericException we)
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException e2) {}
            throw we;
        }
        catch (Exception e)
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException e2) {}

            throw new XoneGenericException(-1006, e.getMessage());
        }
    }



	/**
	 * Finds the first element in the collection that matches the specified search criteria,
	 * combined with the filters of the collection.
	 *
	 * @param pszWhere SQL Where clause executed over the elements in the collection
	 *
	 * @return The first XoneDataObject in the collection that matches the where clause; null if nothing found
	 *
	 * @throws XoneGenericException If an error occurs on the process of returning the first element in
	 * the collection that matches the search condition
	 */
	public XoneDataObject FindObject(String pszWhere) throws XoneGenericException
	{
		try
		{
			XoneDataObject pObj = null;
			String strRes;
			String strCmd;

			getOwnerApp().ClearError();

			// An empty where clause returns null without touching the data source.
			if (!StringUtils.IsEmptyString(pszWhere))
			{
				strRes = ApplyFilters(false);
				if (!StringUtils.IsEmptyString(strRes))
				{
					strRes = " AND (" + strRes + ")";
				}

				// The caller's condition comes first and the collection filters follow in
				// parentheses, as "pszWhere AND (filters)". With no filters it is used alone.
				strCmd = PrepareFilter(pszWhere);
				strRes = strCmd + strRes;

				if (m_bSingleObject)
				{
					strCmd = "SELECT * FROM " + getAccessString() + " rrss WHERE " + strRes;
				}
				else if (!m_bUseRaw)
				{
					strCmd = "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + strRes;
				}
				else
				{
					strCmd = EmbedFilters(strRes);
				}

				pObj = LookupObject(strCmd, null, IsSqlPrefiltered());
			}

			return pObj;
		}
		catch (Exception ex)
		{
			String sMessage = ex.getMessage();
			if (TextUtils.isEmpty(sMessage))
			{
				ex.printStackTrace();	
				sMessage = "Error FindObject()";
			}
			// Exceptions without a message get a fixed text so the rethrown error always carries
			// one.
			throw new XoneGenericException(-1002, sMessage);
		}
	}


	/**
	 * Deletes the XoneDataObject instance named by the parameter
	 * <pre>
//Function to delete an object from the indicated collection.
//The database will be updated

(str)Function CSMaintB_arrSTRCPT__Delete(larrSTRCPT, oTable, joItem)
	set objSTRCMP = new xoneDataObject
	set arrCustomers = TableParent:GetCollection()

	ljCode	=oTable:getPropertyValue("IZIP")
	If larrSTRCPT:DeleteItem(ljCode) Then
		tprint "Removed ok from database ",ljCode
	else
		tprint "ERROR IN DELETE ",ljCode
	end if
end function
		</pre>
	 *
	 * @param pszObjKey String that represents the value of the primary key field in the object.
	 *
	 * @return <b>true</b> if the object has been deleted; <b>false</b> otherwise
	 *
	 * @throws Exception Exceptions received on call to
	 * XoneDataObject.deleteObject and XoneDataCollection.removeItem
	 */
	@Override
	public boolean DeleteItem(String pszObjKey) throws Exception
	{
		XoneDataObject pObj = this.get(pszObjKey);

		// A key with no matching object still returns true.
		if (pObj != null)
		{						
			pObj.setFollowRules(m_bFollowRules);
			// Objects in a special collection are only removed from memory. Others are deleted
			// from the data source first, and a failed delete leaves the item in place and returns
			// false.
			if(!m_bIsSpecial)
			{
			  if(!pObj.DeleteObject())		 
				  return false;
		    }
			this.RemoveItem(pszObjKey);
		}
		return true;
	}

}
