/*
 * Holds a script variable that is either a single value or an array, where the array is a tree of
 * nested Vectors with one level per dimension. A non-null dimension array marks the variable as an
 * array, and AssignValue switches between the two forms depending on the value it is given.
 * Indexed reads and writes go through GetDataRow, which walks the nested rows and creates missing
 * ones, and then check the last subscript themselves. GetEvaluator hands out an element handle
 * that calls back into the indexed getValue and AssignValue.
 */
package xone.runtime.scripting;

import com.pelvera.interfaces.IArrayEvaluator;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.scripting.vbscript.XoneVBSItem;

public class XoneVBSVariable
	extends XoneVBSItem
	implements IVariable
{	
	/**
	 * Top-level row of the array. Each entry of a non-last dimension holds a Vector for the next
	 * dimension, or null until it is first touched. The field stays null until an indexed access
	 * or an array assignment.
	 */
	protected Vector<Object> m_array;
	/**
	 * Size of each dimension, or null when the variable holds a scalar in m_value. For example, a
	 * List of three items gives {3}.
	 */
	protected int[] m_dimensions;
	protected Object m_value;
	protected XoneVBSTypeInfoHolder m_typeinfo;
	
	/**
	 * Dimensions is copied, so later changes to the caller's array do not resize this variable,
	 * and null gives a scalar. The storage itself is allocated on the first indexed access.
	 */
	public XoneVBSVariable(String VarName, int[] Dimensions, IScriptRuntime Executor)
	{
		super(VarName, null, Executor);		
		if(Dimensions != null)
		{
			m_dimensions = new int[Dimensions.length];
			for(int i=0;i<Dimensions.length;i++)
			{
				m_dimensions[i] = Dimensions[i];
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvera.interfaces.IVariable#getValue()
	 */
	@Override
	public Object getValue() throws Exception 
	{
		// An array returns itself so callers can index it or read its dimensions; a scalar returns
		// the stored value.
		return m_dimensions == null?m_value:this;
	}

	/* (non-Javadoc)
	 * @see com.pelvera.interfaces.IVariable#AssignValue(java.lang.Object)
	 */
	@Override
	public void AssignValue(Object Value) throws Exception 
	{
		boolean bAssigned = false;
		
		// Another array variable lends its dimensions and contents as its getters return them,
		// with no copy made here. For a source of this class, writes through either variable
		// therefore show in both. A non-array IVariable is not unwrapped and is stored as the
		// scalar value below.
		if(Value instanceof IVariable)
		{
			IVariable ivr = (IVariable)Value;
			if(ivr.IsArray())
			{
				m_dimensions = ivr.GetDimensions();
				m_array = ivr.GetContents();
				bAssigned = true;
			}
		}
		else if(Value instanceof List<?> || Value instanceof Object[])
		{
			List<?> list = Value instanceof Object[] ? java.util.Arrays.asList((Object[])Value) : (List<?>)Value;
			// A List, or an Object[] as the Array function gives, becomes a one-dimensional array
			// sized to its length. Its elements are copied into a new Vector, so later changes to
			// the list are not reflected.
			m_dimensions = new int[]{ list.size() };
			
			m_array = new Vector<Object>();
			for(int i=0;i<list.size();i++)
			{
				m_array.add(list.get(i));
			}			
			bAssigned = true;
		}
		else if(Value instanceof Calendar)
		{
			// Calendar is mutable, so a clone is stored and later changes to the caller's Calendar
			// do not reach the variable.
			m_value = ((Calendar)Value).clone();
			m_dimensions = null;
			bAssigned = true;
		}		
				
		// Everything else, including null and non-array variables, becomes a scalar.
		if(!bAssigned)
		{
			m_value = Value;
			m_dimensions = null;
		}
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
	 * @see xone.interfaces.IRuntimeObject#GetTypeInfo(java.lang.String)
	 */
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) 
	{
		// The type info is created on first request and then reused.
		if(this.m_typeinfo==null)
		{
			// ElementName is ignored, so every request gets the same property-type info named
			// after the variable.
			this.m_typeinfo = new XoneVBSTypeInfoHolder(getName(), RuntimeTypeInfoType.RTTI_PROPERTY);
		}
		return this.m_typeinfo;
	}

	/* (non-Javadoc)
	 * @see xone.interfaces.IRuntimeObject#GetPropertyManager(java.lang.String, java.lang.Object[])
	 */
	@Override
	public Object GetPropertyManager(String PropertyName,
			Object[] PropertyParams) throws XoneScriptException 
	{
		// Variables expose no properties, so any property access is a script error at the current
		// code line.
		throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_VARNOPROPERTIES", "VBS Runtime Error. Variables have no properties."), -1, m_runtime.getCurrentCodeLine());
	}

	/* (non-Javadoc)
	 * @see xone.interfaces.IRuntimeObject#Invoke(java.lang.String, int, java.lang.Object[])
	 */
	@Override
	public Object Invoke(String FunctionName, int FunctionType,
			Object[] FunctionParams) throws Exception 
	{	
		// The member name and parameters are ignored, and the result is always the stored scalar
		// value, also for an array variable.
		return m_value;
	}

	/* (non-Javadoc)
	 * @see com.pelvera.interfaces.IVariable#getValue(int[])
	 */
	@Override
	public Object getValue(int[] IndexList) throws Exception 
	{
		// Precondition: the variable is an array. The subscript count must then match the number
		// of dimensions.
		if(IndexList.length!=m_dimensions.length)
		{
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'");
			sb = sb.replace("{0}", m_strName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());				
		}
		// GetDataRow checks every subscript but the last and returns the row holding the element;
		// the last subscript is checked against the last dimension here. Example: dimensions {3,4}
		// and index {2,1} walk into row 2, of size 4, and return its element 1, or null if it was
		// never assigned.
		Vector<Object> row = GetDataRow(IndexList);
		int idx = IndexList[IndexList.length-1];
		if(idx<0 || idx>=m_dimensions[m_dimensions.length-1])
		{
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'");
			sb = sb.replace("{0}", m_strName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());
		}
		return row.elementAt(idx);
	}

	/* (non-Javadoc)
	 * @see com.pelvera.interfaces.IVariable#AssignValue(java.lang.Object, int[])
	 */
	@Override
	public void AssignValue(Object Value, int[] IndexList) throws Exception 
	{		
		if(IndexList.length!=m_dimensions.length)
		{
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'");
			sb = sb.replace("{0}", m_strName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());				
		}
		// This is the same lookup as the indexed getValue, so an out-of-range last subscript is
		// reported only after GetDataRow has allocated the rows leading to it.
		Vector<Object> row = GetDataRow(IndexList);
		int idx = IndexList[IndexList.length-1];
		if(idx<0 || idx>=m_dimensions[m_dimensions.length-1])
		{
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'");
			sb = sb.replace("{0}", m_strName);
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());				
		}
		row.set(idx, Value);
	}

	/**
	 * Walks all subscripts except the last and returns the row that the last subscript indexes
	 * into. Along the way it creates the top-level row and each missing sub-row as a null-filled
	 * Vector of the matching dimension size. Intermediate entries must be Vectors or null, as the
	 * cast below requires.
	 */
	@SuppressWarnings("unchecked")	
	private Vector<Object> GetDataRow(int[] IndexList) throws Exception
	{
		if(m_array==null)
		{
			// setSize fills the Vector with nulls, so elementAt and set work on every index before
			// any value is stored; the capacity alone would leave the Vector empty.
			m_array = new Vector<Object>(m_dimensions[0]);
			m_array.setSize(m_dimensions[0]);
		}
		Vector<Object> row = m_array;
		for(int i=0;i<IndexList.length-1;i++)
		{
			int idx = IndexList[i];
			if(idx<0 || idx>=m_dimensions[i])
			{
				String sb = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'");
				sb = sb.replace("{0}", m_strName);
				throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());					
			}
			Object o = row.elementAt(idx);
			Vector<Object> r = (Vector<Object>)o;
			if(r==null)
			{
				// The sub-row is indexed by the next subscript, so it takes the next dimension's size
				r = new Vector<Object>(m_dimensions[i+1]);
				r.setSize(m_dimensions[i+1]);
				row.set(idx, r);
			}
			row = r;
		}
		return row;
	}
	
	@Override
	public int[] GetDimensions() throws Exception 
	{
		return m_dimensions;
	}

	@Override
	public boolean IsArray() 
	{
		return m_dimensions!=null;
	}

	@Override
	public IArrayEvaluator GetEvaluator(int[] IndexList) throws Exception 
	{
		// Only arrays give element handles; a scalar raises a not-an-array error.
		if(!IsArray())
		{
			String sb = m_runtime.GetMessage("SYS_MSG_VBS_VARNOTARRAY_01", "VBS Runtime Error. Symbol '{0}' is not an array.");
			sb = sb.replace("{0}", m_strName);				
			throw new XoneScriptException(sb, -1, m_runtime.getCurrentCodeLine());	
		}
		// Each call creates a new handle with its own copy of the indexes.
		return new XoneVbsArrayEvaluator(this, IndexList);
	}

	@Override
	public Vector<Object> GetContents() 
	{
		// Returns the live top-level row, not a copy. It is null until the array is first indexed
		// or assigned.
		return m_array;
	}
}
