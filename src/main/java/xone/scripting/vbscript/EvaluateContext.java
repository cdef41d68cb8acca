/*
 * Wraps a VbsArrayFunctionMethod so its arguments can be supplied one at a time before it is
 * evaluated or bound to a host object.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

public class EvaluateContext 
{
	private VbsArrayFunctionMethod m_owner;
	
	public EvaluateContext(VbsArrayFunctionMethod Owner)
	{
		m_owner = Owner;
	}
	
	int GetRequiredParams()
	{
		return m_owner==null?0:m_owner.GetParamsCount();
	}
	
	void AddParam(Object Param)
	{
		// Arguments are prepended, so they must be added last to first to end up in call order,
		// and each must be an ExpressionItem.
		m_owner.InsertEvalParams(Param);
	}

	public Object Evaluate(IScriptRuntime Runtime, int Purpose) throws Exception
	{
		return m_owner.Evaluate(Runtime, Purpose);
	}

	public void SetObject(ExpressionItem HostObject) 
	{
		if(m_owner instanceof VbsMethodExp)
		{
			((VbsMethodExp)m_owner).SetObject(HostObject);
		}
	}
}
