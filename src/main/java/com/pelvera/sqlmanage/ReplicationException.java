package com.pelvera.sqlmanage;

/**
 * Carries a numeric code and a separate replication message alongside the standard message.
 */
class ReplicationException extends Exception {
	private static final long serialVersionUID = 1L;

	protected int m_nCode;
	protected String m_strRplMessage;
		
	ReplicationException(int Code, String Message, String RplMessage) {
		super(Message);
		m_nCode = Code;
		m_strRplMessage = RplMessage;
	}
	
	public int getCode() {
		return m_nCode;
	}
	
	public String getRplMessage() {
		return m_strRplMessage;
	} 
}
