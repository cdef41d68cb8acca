/*
 * Represents one element of an array variable as a variable of its own, so an expression such as
 * a(1,2) can be read or assigned later through the handle. Reads and writes forward to the host's
 * indexed getValue and AssignValue with the stored subscripts, and dimensions, contents and name
 * also come from the host. The IndexList overloads overwrite the stored subscripts before acting,
 * so the handle stays pointed at the new element afterwards.
 */
package xone.runtime.scripting;

import com.pelvera.interfaces.IArrayEvaluator;
import com.pelvera.interfaces.IVariable;

import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;

public class XoneVbsArrayEvaluator 
	implements IArrayEvaluator, IRuntimeObject, IVariable
{
	protected int[] m_indexes;
	protected IVariable m_host;
	
	/**
	 * Indexes are copied, so the caller can reuse its array without moving this handle.
	 */
	public XoneVbsArrayEvaluator(IVariable Variable, int[] Indexes)
	{
		m_host = Variable;
		m_indexes = new int[Indexes.length];
		for(int i=0;i<m_indexes.length;i++)
		{
			m_indexes[i]=Indexes[i];		
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelvera.interfaces.IVariable#AssignValue(java.lang.Object)
	 */
	@Override
	public void AssignValue(Object Value) throws Exception 
	{
		m_host.AssignValue(Value, m_indexes);
	}

	/* (non-Javadoc)
	 * @see com.pelvera.interfaces.IVariable#getValue()
	 */
	@Override
	public Object getValue() throws Exception 
	{
		return m_host.getValue(m_indexes);
	}

	/* (non-Javadoc)
	 * @see xone.interfaces.IRuntimeObject#GetPropertyManager(java.lang.String, java.lang.Object[])
	 */
	@Override
	public Object GetPropertyManager(String PropertyName,
			Object[] PropertyParams) throws XoneScriptException 
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see xone.interfaces.IRuntimeObject#GetTypeInfo(java.lang.String)
	 */
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) 
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see xone.interfaces.IRuntimeObject#Invoke(java.lang.String, int, java.lang.Object[])
	 */
	@Override
	public Object Invoke(String FunctionName, int FunctionType,
			Object[] FunctionParams) throws Exception 
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see xone.interfaces.IRuntimeObject#getDefaultMethod()
	 */
	@Override
	public String getDefaultMethod() 
	{
		return "";
	}

	/* (non-Javadoc)
	 * @see xone.interfaces.IRuntimeObject#getName()
	 */
	@Override
	public String getName() 
	{
		return m_host.getName();
	}

	/* (non-Javadoc)
	 * @see xone.interfaces.IRuntimeObject#getScope()
	 */
	@Override
	public IRuntimeScope getScope() 
	{
		return null;
	}
	
	@Override
	public int[] GetDimensions() throws Exception 
	{
		return m_host.GetDimensions();
	}

	@Override
	public IArrayEvaluator GetEvaluator(int[] IndexList) throws Exception 
	{
		// IndexList is ignored because the handle is its own evaluator.
		return this;
	}

	@Override
	public boolean IsArray() 
	{		
		// An element is reported as a scalar even though it reads its value through the host
		// array.
		return false;
	}

	@Override
	public Object getValue(int[] IndexList) throws Exception 
	{
		// Only as many subscripts as the handle holds are copied, so IndexList must have at least
		// that many entries; any extra entries are ignored.
		for(int i=0;i<m_indexes.length;i++)
		{
			m_indexes[i]=IndexList[i];		
		}
		return getValue();
	}

	@Override
	public void AssignValue(Object Value, int[] IndexList) throws Exception 
	{
		for(int i=0;i<m_indexes.length;i++)
		{
			m_indexes[i]=IndexList[i];		
		}
		AssignValue(Value);
	}

	@Override
	public Vector<Object> GetContents() throws XoneScriptException 
	{
		return m_host.GetContents();
	}
}
