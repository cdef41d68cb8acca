package xone.runtime.scripting;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.IRuntimeParameterInfo;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;

/**
 * The description of one member of a runtime object: its name, its kind and its parameters, filled
 * in with AddParam in declaration order.
 */
public class XoneVBSTypeInfoHolder implements IRuntimeTypeInfo {
	protected String m_strName;
	protected RuntimeTypeInfoType m_type;
	protected ParameterList m_lstParams;
	protected int m_nRequiredParams;

	public XoneVBSTypeInfoHolder(String Name, RuntimeTypeInfoType Type) {
		m_strName = Name;
		m_type = Type;
		m_lstParams = new ParameterList();
	}

	/**
	 * Adds a parameter. Type is the value type code (1 text, 2 and 3 integer, 4 date, 5 decimal...),
	 * Optional tells whether a call may leave it out. A repeated name replaces the earlier entry.
	 */
	public void AddParam(String Name, int Type, boolean Optional) {
		String strKey = Name == null ? "" : Name;
		IRuntimeParameterInfo old = m_lstParams.get(strKey);
		if (old != null && !old.isOptional())
			m_nRequiredParams--;
		m_lstParams.put(strKey, new ParameterInfo(strKey, Type, Optional));
		if (!Optional)
			m_nRequiredParams++;
	}

	@Override
	public String getName() {
		return m_strName;
	}

	@Override
	public RuntimeTypeInfoType getType() {
		return m_type;
	}

	@Override
	public int getParamCount() {
		return m_lstParams.size();
	}

	@Override
	public Hashtable<String, IRuntimeParameterInfo> getParameters() {
		return m_lstParams;
	}

	@Override
	public boolean SupportsParamCount(int ParamCount) {
		return ParamCount >= m_nRequiredParams && ParamCount <= m_lstParams.size();
	}

	/**
	 * The parameters by name. keys() and elements() give them in the order they were added, so a
	 * caller matching arguments by position walks them in declaration order.
	 */
	@SuppressWarnings("serial")
	public static class ParameterList extends Hashtable<String, IRuntimeParameterInfo> {
		private final Vector<String> m_lstOrder = new Vector<String>();

		@Override
		public synchronized IRuntimeParameterInfo put(String key, IRuntimeParameterInfo value) {
			IRuntimeParameterInfo old = super.put(key, value);
			if (old == null)
				m_lstOrder.addElement(key);
			return old;
		}

		@Override
		public synchronized IRuntimeParameterInfo remove(Object key) {
			IRuntimeParameterInfo old = super.remove(key);
			if (old != null)
				m_lstOrder.removeElement(key);
			return old;
		}

		@Override
		public synchronized void clear() {
			super.clear();
			m_lstOrder.removeAllElements();
		}

		@Override
		public synchronized Enumeration<String> keys() {
			return new Vector<String>(m_lstOrder).elements();
		}

		@Override
		public synchronized Enumeration<IRuntimeParameterInfo> elements() {
			Vector<IRuntimeParameterInfo> list = new Vector<IRuntimeParameterInfo>(m_lstOrder.size());
			for (String key : m_lstOrder)
				list.addElement(get(key));
			return list.elements();
		}
	}

	/**
	 * One formal parameter: name, type code and whether it may be left out.
	 */
	public static class ParameterInfo implements IRuntimeParameterInfo {
		protected String m_strName;
		protected int m_nType;
		protected boolean m_bOptional;

		public ParameterInfo(String Name, int Type, boolean Optional) {
			m_strName = Name;
			m_nType = Type;
			m_bOptional = Optional;
		}

		@Override
		public int getType() {
			return m_nType;
		}

		@Override
		public boolean isOptional() {
			return m_bOptional;
		}
	}
}
