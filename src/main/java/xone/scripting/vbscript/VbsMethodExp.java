/*
 * Evaluates a member access on a host object, such as x.Name or x.Method(a, b). Evaluate gets the
 * host from the host expression, or looks up m_name as a named runtime item when there is no host
 * expression. It then picks the member, using the host's default method when the name is empty or
 * the default marker. Type information decides whether the parameter count fits. A parameterless
 * member called with parameters is invoked first, and the default member of its result receives
 * the parameters. m_bIsEvaluating stays set for the whole call and is cleared on every exit.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.ItemPurpose;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

public class VbsMethodExp extends VbsArrayFunctionMethod {

	protected ExpressionItem m_host;
	protected boolean m_bOwnsMethod;
	
	public VbsMethodExp(String Name,int ParamsCount, ExpressionItem HostObject, int CodeLine){
		super(Name,ParamsCount,CodeLine);
		m_host = HostObject;
		m_bOwnsMethod = false; 
	}
	
	/**
	 * Turns a parsed function call into a method call on HostObject, keeping its name, parameter
	 * count, code line and parameter expressions.
	 */
	public VbsMethodExp(VbsArrayFunctionMethod Function, ExpressionItem HostObject)
	{
		super(Function.GetName(),Function.GetParamsCount(),Function.getCodeLine());
		CopyExpParams(Function.GetExpParams());
		m_host = HostObject;
		m_bOwnsMethod = false; 
	}
	
	public void SetObject(ExpressionItem pObj) {
		m_host = pObj;
	}
	
	public ExpressionItem GetObject(){
		return m_host;
	}

	public void SetOwnsMethod(boolean newVal)
	{
		m_bOwnsMethod = newVal;
	}
	
	/**
	 * Clears the current parameters, then adds the same item references from Source in order, so
	 * the items are shared with Source.
	 */
	public void CopyExpParams(Vector <ExpressionItem> Source)
	{
		m_expParams.removeAllElements();
		for ( int i=0;i < Source.size();i++ )
		{
			m_expParams.addElement(Source.elementAt(i));
		}
	}
	
	public EvaluateContext CreateEvalContext()
	{
		// The new item keeps only the name, parameter count and code line. It has no host and no
		// parameter expressions.
		return new EvaluateContext(new VbsMethodExp(m_name, m_nParams, null, codeLine));
	}
	
	public Object Evaluate(IScriptRuntime Runtime,int Purpose) throws Exception
	{
		m_bIsEvaluating = true;
		IRuntimeObject host;
		//evaluate host
		try {

			// With no host expression, m_name itself is resolved as a named runtime item and
			// becomes the host.
			if ( m_host != null )
			{
				//get host container
				Object item = m_host.Evaluate(Runtime,ItemPurpose.ITEM_PURPOSE_EVAL);
				if ( item==null )
				{
					// A host expression that yields null cannot be dereferenced, so the error is
					// registered with the runtime and also thrown.
					String sb = Runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD","VBS Runtime Error. Object expected.");
					Runtime.RegisterError(-1, sb);
					throw new XoneScriptException(sb, -1, Runtime.getCurrentCodeLine());
				}
				
				// A host that is both an object and a property manager is replaced by the value it
				// holds, so the member is looked up on that value.
				if ( item instanceof IRuntimeObject && item instanceof IRuntimePropertyManager )
				{
					IRuntimePropertyManager pm = (IRuntimePropertyManager)item;
					item = pm.getValue();
				}
				if ( !(item instanceof IRuntimeObject) )
				{
					m_bIsEvaluating = false;
					throw new XoneScriptException("VBS Runtime Error. Object expected.", -1,getCodeLine());
				}
				host = (IRuntimeObject)item;
			}
			else
				host = Runtime.GetNamedItem(m_name, ItemPurpose.ITEM_PURPOSE_EVAL);
			
			//find method
			
			String strName = m_name;
			boolean bDefault = false;
			if ( StringUtils.IsEmptyString(strName) )
				bDefault = true;
			else
			if ( strName.equals(VbsMethodExpDefault.DEFAULT_METHOD) )
				bDefault = true;
				
			// An empty name or VbsMethodExpDefault.DEFAULT_METHOD selects the host's default
			// method. A host without a default method gives an error.
			if ( bDefault == true )
			{
				strName = host.getDefaultMethod();
				if ( StringUtils.IsEmptyString(strName) )
				{
					m_bIsEvaluating = false;
					throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEEXPR","VBS Runtime Error. Expression cannot be evaluated."), -1,getCodeLine());
				}
			}
			
			//check for property
			IRuntimeTypeInfo rti = host.GetTypeInfo(strName);
			if ( rti == null )
			{
				String sb =	Runtime.GetMessage("SYS_MSG_VBS_UNKNOWNSYMBOL","VBS Runtime Error. Unknown symbol '{0}'");
				sb = sb.replace("{0}", strName);
				m_bIsEvaluating = false;
				throw new XoneScriptException(sb, -1,getCodeLine());
			}
			// When the member does not accept m_nParams parameters, a member that takes parameters
			// is an error. A parameterless member is called first so that the parameters go to the
			// default member of its result.
			if ( rti.SupportsParamCount(m_nParams) == false )
			{
				if ( rti.getParamCount() != 0 )
				{
					//x.Dini "Test"
					if (m_nParams > 0 )
					{
						String sb =	Runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'");
						sb = sb.replace("{0}", GetName());
						m_bIsEvaluating = false;
						throw new XoneScriptException(sb, -1,getCodeLine());
					}

					// Only reached with zero parameters. The default method called with the wrong
					// count reports a bad count, and any other name ends with code -179001 and an
					// empty message.
					if ( strName.compareToIgnoreCase(host.getDefaultMethod()) == 0 )
					{
						m_bIsEvaluating = false;
						String sb =	Runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'");
						sb = sb.replace("{0}", GetName());
						throw new XoneScriptException(sb, -1,getCodeLine());
					}
					m_bIsEvaluating = false;
					throw new XoneScriptException("", -179001,getCodeLine());
				}
				//x.Item
				Object tmp = host.Invoke(strName, 2, null);
				
				// The intermediate result must be a non-null object, because the parameters are
				// applied to its default member.
				if ( tmp == null )
				{
					m_bIsEvaluating = false;
					String sb =	Runtime.GetMessage("SYS_MSG_VBS_NOTHINGLVALUE","VBS Runtime Error. The method {0}.{1} returned NOTHING. It cannot be used as lvalue.");
					sb = sb.replace("{0}", host.getName());
					sb = sb.replace("{1}", strName);
					throw new XoneScriptException(sb, -1,getCodeLine());
				}
				
				if ( !(tmp instanceof IRuntimeObject) )
				{
					m_bIsEvaluating = false;
					throw new XoneScriptException(Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEEXPR","VBS Runtime Error. Expression cannot be evaluated."), -1,getCodeLine());
				}

				//x.Item(a,b,c).
				IRuntimeObject tmpHost = (IRuntimeObject)tmp;
				strName = tmpHost.getDefaultMethod();
				if ( StringUtils.IsEmptyString(strName) )
				{
					m_bIsEvaluating = false;
					String sb =	Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEFUNC","VBS Runtime Error. Call to function '{0}' cannot be evaluated.");
					sb = sb.replace("{0}", GetName());
					throw new XoneScriptException(sb, -1,getCodeLine());
				}

				//x.Item(a,b,c).Property
				rti = tmpHost.GetTypeInfo(strName);
				if ( rti == null )
				{
					m_bIsEvaluating = false;
					String sb =	Runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEFUNC_01","VBS Runtime Error. Call to function '{0}' cannot be evaluated because it has no type information.");
					sb = sb.replace("{0}", strName);
					throw new XoneScriptException(sb, -1,getCodeLine());
				}
				//x.Item(a,b,c).Property(1,2)
				if ( rti.SupportsParamCount(m_nParams) == false )
				{
					m_bIsEvaluating = false;
					String sb =	Runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT_01","VBS Runtime Error. Incorrect number of parameters for {0}.{1}. Expected: {2}");
					
					sb = sb.replace("{0}", GetName());
					sb = sb.replace("{1}", strName);
					sb = sb.replace("{2}", StringUtils.SafeToString(rti.getParameters().size()));
					throw new XoneScriptException(sb, -1,getCodeLine());
				}
				host = tmpHost;
			}
				
			Object[] p = null;
			// Parameters are evaluated in order on every call. m_evalParams is used instead of
			// m_expParams only when it holds exactly m_nParams items.
			if ( m_nParams > 0 )
			{
				p = new Object[m_nParams];
				for ( int i=0; i < m_nParams; i++ )
				{
					Object tmpVal;
					//check runtime object
					if ( m_evalParams.size() == m_nParams )
						tmpVal = ((ExpressionItem)m_evalParams.elementAt(i)).Evaluate(Runtime,ItemPurpose.ITEM_PURPOSE_EVAL);
					else
						tmpVal = m_expParams.elementAt(i).Evaluate(Runtime,ItemPurpose.ITEM_PURPOSE_EVAL);
					
					// As with the host, a parameter that is a property manager object is replaced
					// by the value it holds before being passed.
					if ( tmpVal instanceof IRuntimeObject && tmpVal instanceof IRuntimePropertyManager )
					{
						tmpVal = ((IRuntimePropertyManager)tmpVal).getValue();
					}
					p[i] = tmpVal;
				}
			}

			Object result;
			// Functions are invoked and their result is returned. Any other member kind returns
			// the host's property manager for that name and those parameters.
			if ( rti.getType() == RuntimeTypeInfoType.RTTI_FUNCTION )
			{
				result = host.Invoke(strName, 0, p);
			}
			else
			{
				result = host.GetPropertyManager(strName, p);
			}
			m_bIsEvaluating = false;
			return result;
		}catch(Exception e) {
			// Clears the flag on any failure, including failures from host evaluation or
			// invocation, and then rethrows the exception unchanged.
			m_bIsEvaluating = false;
			throw e;
		}
		
	}
}
