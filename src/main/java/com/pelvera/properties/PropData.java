package com.pelvera.properties;

import java.io.Serializable;

/**
 * A property as a screen lays it out: its name and title, its line and position within the line,
 * and the group and subgroup it belongs to. Props sort by line, then by position.
 */
public class PropData implements Serializable, Comparable<PropData> {
	private static final long serialVersionUID = 1L;

	protected String m_strPropName;
	protected String m_strPropTitle;
	protected int m_nRelativeLine;
	protected int m_nRelativePosition;
	protected int m_nGroup;
	protected int m_nSubgroup;
	protected boolean m_bHorizontalLayout;
	protected int m_nSortState;

	public PropData(String propName, String propTitle) {
		this(propName, propTitle, 0, 0, 0, 0);
	}

	public PropData(String propName, String propTitle, int relativeLine, int relativePosition) {
		this(propName, propTitle, relativeLine, relativePosition, 0, 0);
	}

	public PropData(String propName, String propTitle, int relativeLine, int relativePosition, int group, int subgroup) {
		m_strPropName = propName;
		m_strPropTitle = propTitle;
		m_nRelativeLine = relativeLine;
		m_nRelativePosition = relativePosition;
		m_nGroup = group;
		m_nSubgroup = subgroup;
	}

	public String getPropName() {
		return m_strPropName;
	}

	public String getPropTitle() {
		return m_strPropTitle;
	}

	public int getRelativeLine() {
		return m_nRelativeLine;
	}

	public int getGroup() {
		return m_nGroup;
	}

	public boolean isHorizontalLayout() {
		return m_bHorizontalLayout;
	}

	public void setHorizontalLayout(boolean value) {
		m_bHorizontalLayout = value;
	}

	public void setSortState(int value) {
		m_nSortState = value;
	}

	/**
	 * Orders by line, then by position within the line.
	 */
	@Override
	public int compareTo(PropData other) {
		if (m_nRelativeLine != other.m_nRelativeLine)
			return m_nRelativeLine < other.m_nRelativeLine ? -1 : 1;
		if (m_nRelativePosition != other.m_nRelativePosition)
			return m_nRelativePosition < other.m_nRelativePosition ? -1 : 1;
		return 0;
	}
}
