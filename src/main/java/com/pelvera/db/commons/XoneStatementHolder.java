/*
 * Keeps statements in a list whose add, remove and clear hold a private lock. cancelAll, under
 * that lock, asks each held statement to cancel the given process, then empties the list and
 * returns 0.
 */
package com.pelvera.db.commons;

import java.util.ArrayList;

public class XoneStatementHolder extends ArrayList<Statement> {

	private final Object m_locker = new Object();

	public int cancelAll(int process) {
		synchronized (m_locker) {
			for(Statement st : this)
				st.cancelProcess(process);

			this.clear();
		}
		return 0;
	}

	@Override
	public boolean add(Statement object) {
		synchronized (m_locker) {
			return super.add(object);
		}
	}

	@Override
	public boolean remove(Object object) {
		synchronized (m_locker) {
			return super.remove(object);
		}
	}

	@Override
	public void clear() {
		synchronized (m_locker) {
			super.clear();
		}
	}
}
