package com.pelvera.android.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The screens that the program has started under Robolectric, kept as Android keeps them: a stack
 * of activity controllers, each with the intent that started it. The top one pauses when another
 * starts; a finished one is destroyed, hands its result to the one below and resumes it.
 *
 * <p>The start command and the screen tests drive the program through it, each saying how it
 * lets the program run between rounds and how it starts a screen ({@link #started}), and may
 * watch the screens that close.
 */
abstract class ScreenStack<E extends Exception> {

	private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Intent> m_intents = new ArrayList<Intent>();

	/**
	 * Lets the program run before each round of {@link #follow}.
	 */
	protected abstract void beforeRound() throws E;

	/**
	 * The program started a screen with the intent.
	 */
	protected abstract void started(Intent intent) throws E;

	/**
	 * A finished screen has left the stack and is about to be destroyed.
	 */
	protected void closing(Activity act) {
	}

	/**
	 * Destroying a finished screen failed.
	 */
	protected void closeFailed(RuntimeException ex) {
		throw ex;
	}

	Activity top() {
		return m_stack.isEmpty() ? null : m_stack.get(m_stack.size() - 1).get();
	}

	/**
	 * Builds the screen over the others (which pause) and brings it up.
	 */
	<T extends Activity> T push(Class<T> cls, Intent intent) {
		if (!m_stack.isEmpty())
			m_stack.get(m_stack.size() - 1).pause();
		ActivityController<T> ctl = Robolectric.buildActivity(cls, intent);
		m_stack.add(ctl);
		m_intents.add(intent);
		ctl.setup();
		return ctl.get();
	}

	/**
	 * Recreates the top screen, as Android does on a rotation, and returns the new one.
	 */
	Activity recreateTop() {
		ActivityController<? extends Activity> ctl = m_stack.get(m_stack.size() - 1);
		ctl.recreate();
		return ctl.get();
	}

	/**
	 * Starts the screens that the program started and closes the finished ones until nothing
	 * changes, for at most nRounds rounds. Returns the intents of the screens started.
	 */
	List<Intent> follow(int nRounds) throws E {
		List<Intent> lstStarted = new ArrayList<Intent>();
		for (int nRound = 0; nRound < nRounds; nRound++) {
			beforeRound();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				started(next);
				lstStarted.add(next);
				continue;
			}
			if (!closeFinished())
				break;
		}
		return lstStarted;
	}

	/**
	 * Destroys the finished screens, handing each one's result to the screen below it.
	 */
	private boolean closeFinished() {
		boolean bChanged = false;
		for (int i = m_stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> ctl = m_stack.get(i);
			Activity act = ctl.get();
			if (!act.isFinishing() && !act.isDestroyed())
				continue;
			boolean bWasTop = i == m_stack.size() - 1;
			Intent request = m_intents.get(i);
			m_stack.remove(i);
			m_intents.remove(i);
			closing(act);
			try {
				if (!act.isDestroyed())
					ctl.pause().stop().destroy();
			} catch (RuntimeException ex) {
				closeFailed(ex);
			}
			if (i > 0) {
				Activity below = m_stack.get(i - 1).get();
				try {
					shadowOf(below).receiveResult(request, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
				} catch (RuntimeException ex) {
					// started without asking for a result
				}
				if (bWasTop && !below.isFinishing())
					m_stack.get(i - 1).resume();
			}
			bChanged = true;
		}
		return bChanged;
	}
}
