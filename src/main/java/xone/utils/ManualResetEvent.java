package xone.utils;

/**
 * A gate threads wait on: set() opens it and lets every waiter through until reset() closes it
 * again.
 */
public class ManualResetEvent {

	private final Object m_monitor = new Object();
	private volatile boolean m_bOpen;

	public ManualResetEvent(boolean InitialState) {
		m_bOpen = InitialState;
	}

	/**
	 * Blocks until the event is set. Returns at once when it already is.
	 */
	public void waitOne() throws InterruptedException {
		synchronized (m_monitor) {
			while (!m_bOpen)
				m_monitor.wait();
		}
	}

	/**
	 * Blocks until the event is set or Timeout milliseconds have passed.
	 */
	public void waitOne(long Timeout) throws InterruptedException {
		synchronized (m_monitor) {
			if (!m_bOpen)
				m_monitor.wait(Timeout);
		}
	}

	public void set() {
		synchronized (m_monitor) {
			m_bOpen = true;
			m_monitor.notifyAll();
		}
	}

	public void reset() {
		m_bOpen = false;
	}
}
