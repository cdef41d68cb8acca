/*
 * Turns an application error record or an exception into Android Handler messages for the UI
 * thread. The exception-based ErrorMessage reads and clears the app's current error, then picks
 * the description, title and criticality. It hands off to the five-argument ErrorMessage, which
 * strips inline markers and posts a Bundle under HANDLE_ERRORS. A ##STARTREPLICA## marker also
 * posts a START_REPLICATOR message. NotifyErrorMessage posts the same Bundle layout, minus the
 * critical flag, under SHOW_INFO_MESSAGE. The Boolean methods return false instead of posting when
 * handler is null.
 */
package com.pelvera.ui.errors;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

public class ErrorsJobs {

	/**
	 * Codes in this table are posted as non-critical and without the failed SQL appended;
	 * checkifExist(int) searches it.
	 */
	private static int[] _errorInternalMessageCode = { -11888, -8100, -666, 100 };

	public static Boolean checkifExist(int source) {
		return checkifExist(_errorInternalMessageCode, source);
	}

	/**
	 * Linear scan that stops at the first equal element; an empty array gives false, e.g. -8100
	 * matches the default table while 0 does not.
	 */
	public static Boolean checkifExist(int[] source, int compareWith) {
		Boolean retVal = false;
		for (int i = 0; i < source.length; i++) {
			if (source[i] == compareWith) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Returns true when a message was posted or deliberately suppressed, and false when handler is
	 * null or something throws. An error code of 0 in appData skips the error record and falls
	 * through to the exception/title path.
	 */
	public static Boolean ErrorMessage(Handler handler, String title,
			Exception e, IXoneApp appData) {
		try {
			Boolean bLog = true;

			String sExceptionMessage = null;
			if (e != null) {
				sExceptionMessage = e.getMessage();
				if (TextUtils.isEmpty(sExceptionMessage))
					e.printStackTrace();
			}

			// Checked after the exception message is captured, so an exception with an empty
			// message still has its stack trace printed.
			if (handler == null) {
				return false;
			}
			if (appData != null && appData.getError() != null) {
				int errorCode = appData.getError().getNumber();
				// These cases return without posting and without calling Clear on the error
				// record.
				if (errorCode == -666
						|| (errorCode == -8100 && TextUtils
								.isEmpty(appData.getError()
										.getDescription()))) {
					// Cuando se muestra un aviso de error (-666) y el
					// error sea
					// simplemente el estándar de mostrar un aviso. Si no
					// hay código de error pero sí una descripción entonces
					// lo mostramos normal.
					return true;
				}

				if (errorCode != 0) {
					String sDesc = null;
					StringBuilder sbDesc = null;

					sDesc = appData.getError().getDescription();
					// Fallback order for the text: a fixed note for NullPointerException, then the
					// exception message, then a single space; with no exception the text stays
					// empty.
					if (TextUtils.isEmpty(sDesc)) {
						// Hay código de error pero no hay descripción. Tal vez
						// hay alguna excepcion.

						if (e != null) {
							if (e instanceof NullPointerException) {
								sbDesc = new StringBuilder(
										"Null pointer exception. Check logcat output for details.");
							} else if (!TextUtils
									.isEmpty(sExceptionMessage)) {
								sbDesc = new StringBuilder(
										sExceptionMessage);
							} else {
								sbDesc = new StringBuilder(" ");
							}
						} else {
							// Ni descripción ni excepcion. Se deja la
							// descripción vacía.
							sbDesc = new StringBuilder();
						}
					} else {
						sbDesc = new StringBuilder(sDesc);
					}

					// The failed SQL is read before Clear so it can still be appended in the
					// critical branch below.
					String ssSQL = appData.getError().getFailedSql();
					appData.getError().Clear();
					if (checkifExist(_errorInternalMessageCode, errorCode)) {
						// Los mensajes internos no se marcan como críticos.
						return ErrorMessage(handler, errorCode, title,
								sbDesc.toString(), false);
					}

					if (errorCode != 0) {
						if (!TextUtils.isEmpty(ssSQL)) {
							// Se añade la sentencia SQL fallida a la
							// descripción.
							sbDesc.append("\r\n");
							sbDesc.append(ssSQL);
						}
						return ErrorMessage(handler, errorCode, title,
								sbDesc.toString(), true);
					}
				}
			}
			// Reached with no error record, with code 0, or with no appData. An exception is
			// posted as code -1 titled Error. Otherwise a non-empty title becomes the message text
			// with an empty title, and with neither the method returns true without posting.
			if (e != null) {
				if (sExceptionMessage == null)
					sExceptionMessage = "No extra message";
				return ErrorMessage(handler, -1, "Error",
						sExceptionMessage, bLog);
			} else {
				if (!TextUtils.isEmpty(title)) {
					return ErrorMessage(handler, -1, "", title, bLog);
				} else {
					return true;
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		return false;
	}

	/**
	 * Non-critical shortcut; the catch is a second guard, since the callee already catches.
	 */
	public static Boolean ErrorMessage(Handler handler, int errorCode,
			String title, String descripcion) {
		try {
			return ErrorMessage(handler, errorCode, title, descripcion, false);
		} catch (Exception e2) {
			return false;
		}
	}

	/**
	 * No catch here: a null handler throws, and callers inside a try turn that into false.
	 */
	public static void StartReplicator(Handler handler) {
		Message message = handler.obtainMessage();
		message.what = Utils.START_REPLICATOR;
		handler.sendMessage(message);
	}

	/**
	 * Blank descriptions become a single space. Each marker is removed wherever it occurs, and
	 * only ##STARTREPLICA## triggers an action, queuing the replicator message ahead of the error
	 * message.
	 */
	public static Boolean ErrorMessage(Handler handler, int errorCode,
			String title, String descripcion, boolean bCritical) {
		try {
			if (TextUtils.isEmpty(descripcion))
				descripcion = " ";
			if (descripcion.contains("##STARTREPLICA##")) {
				descripcion = descripcion.replace("##STARTREPLICA##", "");
				StartReplicator(handler);
			}
			if (descripcion.contains("##SOUND##"))
				descripcion = descripcion.replace("##SOUND##", "");
			if (descripcion.contains("##WIFION##"))
				descripcion = descripcion.replace("##WIFION##", "");
			if (descripcion.contains("##WIFIOFF##"))
				descripcion = descripcion.replace("##WIFIOFF##", "");

			Message message = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("code", errorCode);
			b.putString("title", title);
			b.putString("message", descripcion);
			b.putBoolean("critical", bCritical);
			message.setData(b);
			message.what = Utils.HANDLE_ERRORS;
			// The result of sendMessage is ignored, so true means only that no exception was
			// thrown.
			handler.sendMessage(message);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Posts the description as given, with no blank substitution, no marker stripping and no
	 * critical flag, under SHOW_INFO_MESSAGE.
	 */
	public static Boolean NotifyErrorMessage(Handler handler, int errorCode,
			String title, String descripcion) {
		try {
			Message message = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("code", errorCode);
			b.putString("title", title);
			b.putString("message", descripcion);
			message.setData(b);
			message.what = Utils.SHOW_INFO_MESSAGE;
			handler.sendMessage(message);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
