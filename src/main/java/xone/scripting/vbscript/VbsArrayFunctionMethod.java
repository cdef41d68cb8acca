/*
 * Evaluates a name followed by an argument list, which may index an array variable or call a
 * member of a named runtime object. Parsed argument expressions are kept in m_expParams. The
 * arguments actually evaluated live in m_evalParams, which Evaluate fills from the parsed list or
 * which InsertEvalParams fills through an EvaluateContext. Evaluate looks the name up in the
 * runtime and resolves which member accepts the argument count by following default methods and
 * readable values. It then evaluates the arguments and either invokes the member or fetches a
 * property manager.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IArrayEvaluator;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;

import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.ItemPurpose;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class VbsArrayFunctionMethod
	extends ExpressionItem
{
	protected String m_name;
	/**
	 * Expected argument count. Evaluate does nothing and returns null unless m_evalParams holds
	 * exactly this many entries.
	 */
	protected int m_nParams;
	protected boolean m_bIsEvaluating;	
	protected Vector<ExpressionItem> m_expParams;
	/**
	 * Arguments that Evaluate actually uses. Each entry must be an ExpressionItem, since both
	 * Evaluate and Dump cast them.
	 */
	protected Vector<Object> m_evalParams;

	public VbsArrayFunctionMethod(String Name, int ParamsCount, int CodeLine)
	{
		super(CodeLine);
	    m_name = Name;
	    m_nParams = ParamsCount;
	    m_bIsEvaluating = false;
	    m_expParams = new Vector<ExpressionItem>();
	    m_evalParams = new Vector<Object>();
	}

	/**
	 * The name and argument count come from the function definition.
	 */
	public VbsArrayFunctionMethod(VbsFunctionSub Function, int CodeLine)
	{
		super(CodeLine);
	    m_name = Function.GetName();
	    m_nParams = Function.GetParamsCount();
	    m_bIsEvaluating = false;
	    m_expParams = new Vector<ExpressionItem>();
	    m_evalParams = new Vector<Object>();
	}
	
	public int GetParamsCount()
	{
		return m_nParams;
	}

	/**
	 * Prepends, so arguments pushed last to first end up in call order.
	 */
	public void InsertEvalParams(Object Param) 
	{
		m_evalParams.insertElementAt(Param, 0);
	}
	
	public void ClearEvalP()
	{
		m_evalParams.removeAllElements();	
	}

	public void Dump(int TabCount) 
	{
		String strLeader = GenerateLeader(TabCount);
		// The argument count is printed after the line break.
		String strLog = strLeader + "CVbsArrayFunctionMethod<"+hashCode()+"> Name:"+m_name+" Params: \r\n"+ m_nParams;
		System.out.print(strLog);
		
		if(m_expParams.size()>0)
		{
			String str = strLeader + "\texpParams:\r\n";
			System.out.print(str);
			
	        for (int i = 0; i < m_expParams.size(); i++)
	        {
	        	ExpressionItem item = m_expParams.elementAt(i);
	            item.Dump(TabCount + 2);
	        }
		}
		
		if (m_evalParams.size() > 0)
        {
            String str = strLeader + "\tevalParams:\r\n";
            System.out.print(str);
            
            for (int i = 0; i < m_evalParams.size(); i++)
            {
            	ExpressionItem item = (ExpressionItem)m_evalParams.elementAt(i);
                item.Dump(TabCount + 2);
            }
        }	
	}
	
	public Object Evaluate(IScriptRuntime Runtime, int Purpose) throws Exception 
	{
		Object result = null;
		String strName = m_name;
		m_bIsEvaluating = true;

    	Object tmpVal;
        // Once copied, the parsed expressions stay in m_evalParams, so later calls reuse them
        // without copying again. When there are no parsed expressions, the arguments must come
        // from InsertEvalParams.
        if(m_nParams>0 && m_expParams.size()==m_nParams && m_evalParams.size() != m_nParams)
        {
            // Use the parsed parameter expressions as the parameters to evaluate
        	m_evalParams.clear();
            for(int i = 0; i < m_expParams.size(); i ++)
            {
            	ExpressionItem ti = m_expParams.elementAt(i);
            	m_evalParams.add(ti);
            }
        }
		
		// With the wrong number of arguments nothing is looked up and the result is null.
		if (m_evalParams.size() == m_nParams)
		{
			IRuntimeObject item =  Runtime.GetNamedItem(m_name, ItemPurpose.ITEM_PURPOSE_EVAL);
		    if (item == null)
		    {
		    	m_bIsEvaluating = false;
				String sb = Runtime.GetMessage("SYS_MSG_VBS_UNKNOWNSYMBOL", "VBS Runtime Error. Unknown symbol '{0}'");
				sb = sb.replace("{0}", strName);
				throw new XoneScriptException(sb, -1, getCodeLine());
		    }
		    
		    if(item instanceof IVariable)
		    {
		    	IVariable var = (IVariable)item;
		    	if(var.IsArray())
		    	{
		    		// An array needs exactly one subscript per dimension, for example two for a
		    		// variable with two dimensions.
		    		if (var.GetDimensions().length != m_nParams)
		    		{
		    			m_bIsEvaluating = false;
		    			String sb = Runtime.GetMessage("SYS_MSG_VBS_INDEXNUMBER", "VBS Runtime Error. Invalid number of subscripts for symbol '{0}'");
		    			sb = sb.replace("{0}", strName);
		    			throw new XoneScriptException(sb, -1, getCodeLine());
					}
		    		
		    		int[] idx = new int[m_nParams];
		    		for(int i=0;i<m_evalParams.size();i++)
		    		{
		                tmpVal = ((ExpressionItem)m_evalParams.elementAt(i)).Evaluate(Runtime, Purpose);
		                // A readable runtime object, such as another variable, is unwrapped to its
		                // value, and a null value makes the whole expression null instead of an
		                // index. The value is then converted with NumberUtils.SafeToInt.
		                if(tmpVal instanceof IRuntimeObject && tmpVal instanceof IReadable)
		                {
		                	tmpVal = ((IReadable)tmpVal).getValue();
		                	if(tmpVal == null)
		                	{
		                		m_bIsEvaluating = false;
		                		return null;
		                	}
		                }
		    			idx[i] = NumberUtils.SafeToInt(tmpVal);
		    		}
		    		IArrayEvaluator evaluator = var.GetEvaluator(idx);		    		
	                // ITEM_PURPOSE_ASSIGN returns the element handle so the caller can assign through
	                // it. ITEM_PURPOSE_EVAL reads the element. Any other purpose falls through to the
	                // member lookup below.
	                if (Purpose == ItemPurpose.ITEM_PURPOSE_ASSIGN)
	                {
	                	return evaluator;
	                }
	                else if (Purpose == ItemPurpose.ITEM_PURPOSE_EVAL)
	                {
	    	            return evaluator.getValue();
	                }
		    	}	
		    }					
			// A non-array item, or an array with a purpose other than assign or eval, continues
			// here with the named item as host. In the array case the arguments are evaluated
			// again below.
			String strTmpName = strName;
			IRuntimeObject tmpHost = item;
			boolean bIsProperty = false;
			// Follow default methods and readable values until a member accepting the parameters is found
			for(;;)
			{
				// The type info of the current name on the current host decides the next step. No
				// info means the host's default method is tried; info that accepts the argument
				// count ends the search; info that does not makes the loop look through the host's
				// value.
				IRuntimeTypeInfo ti = tmpHost.GetTypeInfo(strName);
				if(ti==null)
				{
					String str = tmpHost.getDefaultMethod();
					if(!StringUtils.IsEmptyString(str))
					{
						// When the default method is the name already being tried, the loop would
						// repeat forever, so the previous name is restored and the search stops.
						// Example: for name A on a host whose default is Item and which knows
						// neither name, A is tried, then Item, and the search stops with A.
						if(!strName.equals(str))
						{
							strTmpName = strName;
							strName = str;						
						}
						else
						{
							strName = strTmpName;
							break;
						}
					}
					else
					{
						break;
					}
				}
				else
				{					
					if(ti.getType()==RuntimeTypeInfoType.RTTI_PROPERTY)
					{
						bIsProperty=true;
					}
					else
					{
						bIsProperty=false;
					}
					// The member does not accept this many arguments, so a readable host is
					// replaced by its value. A null value ends in null, a runtime object becomes
					// the new host under its default method, and a plain value is itself the
					// result.
					if(!ti.SupportsParamCount(m_nParams))
					{
						if(tmpHost instanceof IReadable)
						{
							Object tmp = ((IReadable)tmpHost).getValue();
							if(tmp==null)
							{
								m_bIsEvaluating = false;
								return null;
							}
							else if(tmp instanceof IRuntimeObject)
							{
								tmpHost = (IRuntimeObject)tmp;
								strName = tmpHost.getDefaultMethod();
								if(StringUtils.IsEmptyString(strName))
								{
									String sb = Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATE", "VBS Runtime Error. Cannot evaluate symbol '{0}'");
									sb = sb.replace("{0}", strName);
									m_bIsEvaluating = false;
									throw new XoneScriptException(sb, -1, getCodeLine());					
								}
							}
							else
							{
								result = tmp;
								break;
							}
						}
						else
						{
							m_bIsEvaluating = false;
							String sb = Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATE", "VBS Runtime Error. Cannot evaluate symbol '{0}'");
							sb = sb.replace("{0}", strName);
							throw new XoneScriptException(sb, -1, getCodeLine());					
						}
					}
					else
					{
						// The name that is invoked becomes the host's default method, not the name
						// that was matched.
						item = tmpHost;
						strName = item.getDefaultMethod();
						break;
					}
				}
			}

			// A plain value found by unwrapping is returned as it is, without evaluating the
			// arguments.
			if (result != null)
			{
				m_bIsEvaluating = false;
				return result;
			}
						
			// fp stays null when there are no arguments.
			Object[] fp = null;
			if (m_evalParams.size() > 0)
			{
				fp = new Object[m_evalParams.size()];
				for(int i=0;i<m_evalParams.size();i++)
				{
	                tmpVal = ((ExpressionItem)m_evalParams.elementAt(i)).Evaluate(Runtime, Purpose);
	                if(tmpVal instanceof IRuntimeObject && tmpVal instanceof IReadable)
	                {
	                	tmpVal = ((IReadable)tmpVal).getValue();
	                	if(tmpVal==null)
	                	{
	                		m_bIsEvaluating = false;
	                		return null;
	                	}
	                }
					fp[i] = tmpVal; 
				}
			}

			// ITEM_PURPOSE_EVAL invokes the member with function type 2. Other purposes ask for a
			// property manager only when the member is a property; otherwise the result stays null.
			if(Purpose == ItemPurpose.ITEM_PURPOSE_EVAL)
			{
				result = item.Invoke(strName, 2, fp);
			}
			else
			{
				if(bIsProperty)
				{
					result = item.GetPropertyManager(strName, fp);
				}
			}

			// For a read, a readable runtime result is unwrapped to its value, and an unwrapped
			// null returns null. An array variable is kept as it is so it can still be indexed.
			if (result != null && result instanceof IRuntimeObject && Purpose == ItemPurpose.ITEM_PURPOSE_EVAL && result instanceof IReadable)
			{
				boolean bIsArray = false;
				if(result instanceof IVariable)
				{
					bIsArray = ((IVariable)result).IsArray();
				}
				
				if(!bIsArray)
				{
					result = ((IReadable)result).getValue();
					if(result==null)
					{
						m_bIsEvaluating = false;
						return null;
					}
				}
			}
		}
		
		m_bIsEvaluating = false;
		return result;
	}

	public EvaluateContext CreateEvalContext() 
	{
		// The new method copies only the name, argument count and code line, so it starts with no
		// parsed or evaluated arguments and takes them from the context.
		return new EvaluateContext(new VbsArrayFunctionMethod(GetName(), GetParamsCount(), getCodeLine()));
	}
	
	public String GetName() 
	{
		return m_name;
	}

	public void SetName(String value) 
	{
		m_name = value;
	}
    
    public void Add(Vector<ExpressionItem> Source) 
    {
        // Appends in Source order after any expressions already held.
        for(int i = 0; i < Source.size(); i ++)
        {
        	ExpressionItem item = Source.elementAt(i);
            m_expParams.addElement(item);
        }
    }

    public void Add(ExpressionItem Item)
    {
    	m_expParams.addElement(Item);
    }


    public Vector<ExpressionItem> GetExpParams()
    {
        // Returns the internal vector, so changes made by the caller affect later evaluations.
        return m_expParams;
    }


    public Vector<Object> GetEvalParams()
    {
        return m_evalParams;
    }

	public boolean IsEvaluating() 
	{
	    return m_bIsEvaluating;
	}
}
