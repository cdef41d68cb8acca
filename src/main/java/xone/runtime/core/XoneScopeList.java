package xone.runtime.core;

import java.util.ArrayList;

/**
 * The named scopes a rule evaluation may look objects up in.
 */
public class XoneScopeList extends ArrayList<EvalScope> {

	private static final long serialVersionUID = -2903874567193302215L;

	public int count() {
		return size();
	}
}
