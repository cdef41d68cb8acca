package com.pelvera.android.framework;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import com.pelvera.android.asynctask.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.print.interfaces.IXonePrint;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import xone.interfaces.IRuntimeObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Script-facing global operations: sound, speech, audio recording and printing. Printing goes
 * through a remote service in a separate package. A job is startPrint, then any print commands,
 * then endPrint.
 */
@ScriptAllowed
public class XoneGlobalUI implements
		IRuntimeObject,
		IDisposable {

	private MediaRecorder mRecorder;
	private ArrayList<SoundManager> lstSoundManagers;
	private TextToSpeech tts;
	private String sCallbackNode;
	private Boolean _isExecuting;
	private IXonePrint remotePrintService;

	private RemoteServiceConnection connPrinter;
	private String sPrinterType;
	private int printerType;
	private boolean wasStartPrintInvoked;

	private class RemoteServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName className, IBinder boundService ) {
			// Connection callbacks set the field that bindPrinterServer polls while it waits.
			remotePrintService = IXonePrint.Stub.asInterface((IBinder) boundService);
			Log.d(getClass().getSimpleName(), "onServiceConnected()");
		}

		public void onServiceDisconnected(ComponentName className) {
			remotePrintService = null;
			Log.d(getClass().getSimpleName(), "onServiceDisconnected()");
		}
	}

	/**
	 * Limpia el motor TextToSpeech
	 */
	private void clearTextToSpeech() {
		// Stops speech before shutting the engine down. The field is nulled so repeated calls do
		// nothing.
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	/**
	 * Termina de grabar audio y libera los recursos correspondientes
	 */
	private int stopAndRecycleMediaRecorder() {
		// Returns -1 when nothing is recording or stopping fails; the callback below runs only on
		// 0.
		int nResult = -1;

		try {
			if (mRecorder != null) {
				mRecorder.stop();
				mRecorder.reset();
				mRecorder.release();

				mRecorder = null;

				nResult = 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nResult;
	}

	@SuppressLint("NewApi")
	protected void finishRecordingAndExecuteCallback(XoneBaseActivity mCurrentXOneActivity) {
		// Stop recording audio
		int nResult = stopAndRecycleMediaRecorder();

		// Invoke callback function
		if (nResult == 0) {
			ExecuteNodeAsyncTask mCallbackNodeTask = new ExecuteNodeAsyncTask(
					new WeakReference<XoneBaseActivity>(mCurrentXOneActivity),
					mCurrentXOneActivity._objItem,
					mCurrentXOneActivity.getHandler(),
					sCallbackNode,
					mCurrentXOneActivity.vLoadingScreen);

			// Cleared once captured in the task, so a later stop does not run the same callback
			// again.
			sCallbackNode = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {					//	Solo en Honeycomb o superior
				// Runs the callback on the serial executor, so callback nodes run one after
				// another.
				mCallbackNodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[] {});
			} else {
				mCallbackNodeTask.execute(new Boolean[] { true });
			}
		}
	}

	/**
	 * Detiene las reproducciones de audio y vibración en curso
	 * @return Retorna cierto si la operación se pudo completar con éxito o falso en caso contrario
	 */
	@ScriptAllowed
	public boolean stopPlaySoundAndVibrate() {
		boolean bReturn = false;

		try {
			// Disposes every manager and then empties the list. It returns true even when there
			// was nothing to stop.
			if (lstSoundManagers != null && lstSoundManagers.size() != 0) {
				for (SoundManager mSoundManager : lstSoundManagers)
					mSoundManager.dispose();

				lstSoundManagers.clear();

				//	Esperar un poco
				Thread.sleep(50);
				Thread.yield();
			}

			bReturn = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bReturn;
	}

	/**
	 * Notifica que el comando se esta ejecutando
	 */
	public void setIsExecuting(Boolean _isExecuting) {
		this._isExecuting = _isExecuting;
	}

	/**
	 * Notifica si el comando se esta ejecutando
	 */
	public Boolean getIsExecuting() {
		return _isExecuting;
	}

	/**
	 * Makes a cheap remote call as a probe. Only DeadObjectException counts as dead. Any other
	 * RemoteException propagates to the caller.
	 */
	private boolean isPrintServiceDead(IXonePrint remotePrintService) throws RemoteException {
		boolean bIsDead = false;

		try {
			remotePrintService.getLastErrorMessage();
		} catch (DeadObjectException ex) {
			ex.printStackTrace();

			bIsDead = true;
		}

		return bIsDead;
	}

	/**
	 * Bindea el servicio de impresión
	 */
	private void bindPrinterServer(String aux) {

		try {
			// An existing connection is reused only when its service is also present; otherwise a
			// new connection object replaces it.
			if (connPrinter == null || remotePrintService == null) {
				remotePrintService = null;
				connPrinter = new RemoteServiceConnection();
			}

			//	Wait for a second
			Thread.sleep(1000);
			// Known names map to a library code. Any other name gets 999, the default library.
			if (aux.compareTo("zebra")==0)
				printerType = 1;
			else
				if (aux.compareTo("datecs")==0)
					printerType = 2;
				else
					if (aux.compareTo("brother")==0)
						printerType = 3;
					else
						printerType = 999;

			boolean bBind = false;

			Intent intent = new Intent();
			// Explicit component in the same package that isPrinterServerInstalled checks for.
			intent.setClassName("com.pelvera.print.server", "com.pelvera.print.server.XonePrintServerService");
			//	Select the printer library to initialize
			switch(printerType){
			case 1:
				intent.putExtra("library", "com.pelvera.print.zebra.XonePrintInitializer");
				break;
			case 2:
				intent.putExtra("library", "com.pelvera.print.datecs.XonePrintInitializer");
				break;
			case 3:
				intent.putExtra("library", "com.pelvera.print.brother.XonePrintInitializer");
				break;
			case 999:
				//	No method selected, use default
				intent.putExtra("library", "com.pelvera.print.dpp.XoneDPPInitializer");
				break;
			case 99:
				intent.putExtra("library", sPrinterType);
				break;
			default:
				Utils.DebugLog("XoneAndroidFramework", "Error printer server, printerType vale " + Integer.toString(printerType));
			};
			// Binds through the application context. releaseService unbinds through the same
			// context, as unbinding requires.
			bBind = xoneApp.getContext().bindService(intent, connPrinter, Context.BIND_AUTO_CREATE);

			if (bBind) {
				Utils.DebugLog("XoneAndroidFramework", "XOnePrinterServer binded to global application context");

				//	Wait until Print Service responds or a maximum of twenty seconds has passed
				for (int i = 0; i < 200 && remotePrintService == null; ++i) {
					try { Thread.sleep(100); } catch (Exception ex) { ex.printStackTrace(); }
				}

				if (remotePrintService == null)
					Utils.DebugLog("XoneAndroidFramework", "remotePrintService es null!");
			} else { 
				Utils.DebugLog("XoneAndroidFramework", "Failed to bind XOnePrinterServer!");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Libera el servicio
	 */
	private void releaseService() {
		if (connPrinter != null) {
			xoneApp.getContext().unbindService(connPrinter);
			Utils.DebugLog("XoneAndroidFramework", "releaseService()");
		} else {
			Utils.DebugLog("XoneAndroidFramework", "Cannot unbind - service not bound");
		}
	}

	/**
	 * Devuelve el tipo de impresora.
	 * @param FunctionParams Valor entero que representa el indice de la impresora, cuyo tipo esta almacenado en el fichero de configuracion (printer.xml, del directorio de aplicacion), como valor del atributo type.
	 * @return El tipo de impresora en minusculas, o null si no se encuentra
	 */
	private static String getPrinterType(Object[] FunctionParams){

		String sPrinter = null;

		if (FunctionParams != null && FunctionParams.length !=0){

			// If the first parameter parses as an integer, it is an index into the children of the
			// root of printer.xml. "2" yields the lowercased type attribute of the third child.
			// Otherwise the parse throws and the parameter text is returned unchanged.
			sPrinter = StringUtils.SafeToString(FunctionParams[0]);
			try {
				int index = Integer.parseInt(sPrinter);
				String sPath = xoneApp.get().appData().getAppPath() + "/printer.xml";

				File file = new File(sPath);
				if (file.exists()) {
					XmlDocument doc = new XmlDocument();
					FileInputStream fis = new FileInputStream(sPath);
					try {
						doc.Deserialize(
								xoneApp.get(),
								xoneApp.get().appData().getAppPath(),
								fis, false);
					} finally {
						Utils.closeSafely(fis);
					}

					XmlNode root = doc.getRootNode();
					if (root == null)
						sPrinter = null;
					else {
						XmlNodeList list = root.getChildNodes();
						// An index past the end of the list, or a missing file, root or type,
						// gives null.
						if (index >= list.count())
							sPrinter = null;
						else {
							String stype = list.get(index).getAttrValue("type");
							if (TextUtils.isEmpty(stype))
								sPrinter = null;
							else
								sPrinter = stype.toLowerCase(Locale.US);
						}
					}
				} else
					sPrinter = null;
			} catch(Exception ex) {
				//	El parametro no es un indice: se usa tal cual como tipo de impresora
			}
		}
		return sPrinter;
	}

	/**
	 * A missing print server package is reported with the localized "module not installed"
	 * message.
	 */
	private static void isPrinterServerInstalled() throws Exception {
		try {
			//	Comprobamos que el servidor de impresión está instalado
			xoneApp.getContext()
			.getPackageManager()
			.getPackageInfo("com.pelvera.print.server", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new Exception(xoneApp.getContext().getString(R.string.printermodulenotinstalled));
		}
	}

	/**
	 * Precondition of every print command: startPrint must have run and left a connected service.
	 */
	private void isPrinterServerBinded() throws Exception {
		if (!wasStartPrintInvoked)
			throw new Exception("StartPrint no ha sido invocado en primer lugar");

		if (remotePrintService == null)
			throw new Exception("StartPrint fall\u00ef\u00bf\u00bd");

	}

	//	PRINTING METHODS
	/**
	 * Selecciona el tipo de impresora
	 * @param FunctionParams
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int startPrint(Object... FunctionParams) throws Exception {
		int nReturn = 0;

		//	Require printer server
		isPrinterServerInstalled();
		// Set before binding, so later calls can tell "never started" apart from "started but the
		// service did not connect".
		wasStartPrintInvoked = true;
		sPrinterType = getPrinterType(FunctionParams);

		String aux;
		try {
			// Text after "$$" is extra data for the server. Only the part before it picks the
			// printer library ("zebra$$x" gives "zebra"), but the full string still goes to
			// StartPrintInPrinter.
			if (sPrinterType.contains("$$"))
				aux = sPrinterType.substring(0,sPrinterType.indexOf("$$"));
			else
				aux = sPrinterType;
		} catch(NullPointerException ex){
			sPrinterType = "datecs";
			aux = sPrinterType;
		}
		bindPrinterServer(aux);

		if (remotePrintService == null)
			throw new Exception("StartPrint timeout."); 

		// A binding can succeed while the process behind it has already died. Both references are
		// cleared so the recursive call builds a fresh connection and binds again. The recursion
		// repeats for as long as each new binding is also dead.
		if (isPrintServiceDead(remotePrintService)) {
			Utils.DebugLog("XoneAndroidFramework", "Printing service was killed in the background by Android. Restarting.");
			remotePrintService = null;
			connPrinter = null;
			nReturn = startPrint(FunctionParams);
		} else {

			if (!TextUtils.isEmpty(sPrinterType))
				remotePrintService.StartPrintInPrinter(sPrinterType);
			else
				remotePrintService.StartPrint();
		}

		return nReturn;
	}

	/**
	 *  Compila y envía el buffer de impresión de todos los comandos previamente especificados. 
	 * @return 0 si no hay error, (-1) si no hay servicio, (-2) si no se completó la impresión o (-3) si la impresión terminó con error
	 */
	@ScriptAllowed
	public int endPrint(Object... FunctionParams) throws Exception {

		// Stays -1 when there is no service to send the job to.
		int nReturn = -1;

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		// Cleared before waiting, so the next job must call startPrint again even if this one
		// times out or throws.
		wasStartPrintInvoked = false;

		int nMaxTime = 0;
		try {
			nMaxTime = Integer.parseInt(StringUtils.SafeToString(FunctionParams[0]));
			// The timeout argument counts seconds, while the wait loop below ticks every 100 ms,
			// so it is scaled by ten: 5 becomes 50 ticks, about 5 s. The value -1 is kept unscaled
			// as the "no timeout" marker. A missing or non-numeric argument leaves 0.
			if (nMaxTime != -1)
				nMaxTime = nMaxTime * 10 ;
		} catch(Exception ex) {
		}

		try {
			int nWaitedTime = 0;
			// A timeout of 0 becomes 1000 ticks of 100 ms, about 100 s. For -1 the counter starts
			// at -2, below the limit, and is never advanced, so time alone never ends the wait.
			if (nMaxTime == 0)
				nMaxTime = 1000;	//	100 segundos
			else
				/*El usuario ha inhabilitado el time out de impresion*/
				if (nMaxTime == -1)
					nWaitedTime = -2;

			if (remotePrintService != null) {
				remotePrintService.EndPrint();

				/*
				 *  Una vez enviada la orden de impresion vamos a esperar
				 *  hasta que se complete la impresion o se supere un TimeOut.
				 */

				while (nWaitedTime < nMaxTime) {

					/* Si la impresion termino correctamente, salir del bucle*/
					if (remotePrintService.hasPrintingAll())
						break;

					/*Si el usuario esta seleccionando la impresora, reiniciar el time out*/
					if (remotePrintService.isSelectingPrinter())
						nWaitedTime = 0;

					/* Comprobar si la impresion ha terminado con error */
					String sLastError = remotePrintService.getLastErrorMessage();
					// An error message ends the wait at once with -3. The service is cleared so
					// the message is not reported again.
					if (!TextUtils.isEmpty(sLastError)) {
						nReturn = -3;
						remotePrintService.clear();
						Utils.DebugLog("XoneAndroidFramework", "XoneGlobalUI.java EndPrint(): " + sLastError);
						break;
					}

					Thread.sleep(100);
					Thread.yield();

					if (nMaxTime != -1)
						nWaitedTime++;
				}

				/*Comprobar si la impresion ha sido exitosa*/
				if (nReturn != -3) {
					// Unless an error was seen, the result is 0 if everything printed and -2 if
					// the wait ran out first.
					if (remotePrintService.hasPrintingAll())
						nReturn = 0;
					else
						nReturn = -2;
				}
			}

		} finally {
			// Unbinds on every exit path, including errors and timeouts.
			releaseService();
		}

		return nReturn;
	}


	/**
	 *  Se puede volver directamente a la impresora seleccionada previamente mediante el comando StartPrint, que al usarlo saca el dialogo para elegir impresora.
	 * Util para usar una segunda vez la misma impresora evitando que aparezca el dialogo de nuevo para elegirla. Hay que colocar primero el comando UseLastPrinter indicando true y despues escribir el nuevo
	 * ticket y usar EndPrint. Si el parametro vale false no hace nada, debe escribir el nuevo ticket con StartPrint para elegir la impresora mediante el dialogo.
	 * @param FunctionParams
	 * @return cierto si se pudo enviar al servicio de impresión o falso en caso contrario
	 * @throws Exception
	 */
	@ScriptAllowed
	public boolean useLastPrinter(Object... FunctionParams) throws Exception {

		//	Args check
		final String FunctionName = "UseLastPrinter";

		// Each command takes exactly its stated number of parameters, none of them null.
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		boolean sw = Boolean.parseBoolean(StringUtils.SafeToString(FunctionParams[0]));

		boolean nReturn = false;
		if (remotePrintService != null) {
			remotePrintService.UseLastPrinter(sw);
			nReturn = true;
		}

		return nReturn;

	}

	/**
	 * Escribe en el buffer de impresión.
	 * @param FunctionParams String
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int print(Object... FunctionParams) throws Exception {

		final String FunctionName = "Print";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		String strData = StringUtils.SafeToString(FunctionParams[0]);

		int nReturn = 0;
		try {
			// Failures of the remote call become -1 instead of an exception; precondition failures
			// above still throw.
			remotePrintService.Print(strData);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	/**
	 * Escribe al final del buffer de impresión.
	 * @param FunctionParams String
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int printLine(Object... FunctionParams) throws Exception {

		final String FunctionName = "PrintLine";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		String strData = StringUtils.SafeToString(FunctionParams[0]);

		int nReturn = 0;
		try {
			remotePrintService.PrintLine(strData);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	/**
	 * Envía un comando directo al control de impresión.
	 * @param FunctionParams String
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int printCommand(Object... FunctionParams) throws Exception {

		final String FunctionName = "PrintCommand";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		String strData = StringUtils.SafeToString(FunctionParams[0]);

		int nReturn = 0;
		try {
			remotePrintService.PrintCommand(strData);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	/**
	 * Mete espacio en el buffer de impresión.
	 * @param FunctionParams Integer
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int lineFeed(Object... FunctionParams) throws Exception {

		final String FunctionName = "LineFeed";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		int nLines = NumberUtils.SafeToInt(FunctionParams[0]);

		int nReturn = 0;
		try {
			remotePrintService.LineFeed(nLines);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	/**
	 * Escribe un código de barras.
	 * @param FunctionParams String String Integer Integer
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int printBarcode(Object... FunctionParams) throws Exception {

		final String FunctionName = "PrintBarcode";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 4);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		String strTpe = StringUtils.SafeToString(FunctionParams[0]);
		String strData = StringUtils.SafeToString(FunctionParams[1]);
		// A width or height that is not numeric becomes -1.
		int nWidth = NumberUtils.SafeToInt(FunctionParams[2], -1);
		int nHeight = NumberUtils.SafeToInt(FunctionParams[3], -1);

		int nReturn = 0;
		try {
			remotePrintService.PrintBarcode(strTpe, strData, nWidth, nHeight);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	/**
	 * Imprime un fichero PDF.
	 * @param FunctionParams String
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int printPDF(Object... FunctionParams) throws Exception {

		final String FunctionName = "PrintPDF";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		int nReturn = 0;
		try {
			// A relative file name is resolved against the app's execution path.
			String sPath = Utils.getAbsolutePath(
					xoneApp.get().getAppName(),
					xoneApp.get().getExecutionPath(),
					StringUtils.SafeToString(FunctionParams[0]), false, 1);

			remotePrintService.PrintPDF(sPath);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}
	/**
	 * Sets the direction of the page feed movement.
	 */
	@ScriptAllowed
	public int setFeedMode(Object... FunctionParams) throws Exception {

		final String FunctionName = "SetFeedMode";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		String sFeedMode = StringUtils.SafeToString(FunctionParams[0]);

		int nReturn = 0;
		try {
			remotePrintService.SetFeedMode(sFeedMode);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	/**
	 * Escribe datos bidimensionales.
	 */
	@ScriptAllowed
	public int printBIDI(Object... FunctionParams) throws Exception {

		final String FunctionName = "PrintBIDI";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		int nSize = NumberUtils.SafeToInt(FunctionParams[0]);
		String sLevel = StringUtils.SafeToString(FunctionParams[1]);
		String sData = StringUtils.SafeToString(FunctionParams[2]);

		int nReturn = 0;
		try {
			remotePrintService.PrintBIDI(nSize, sLevel, sData);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	@ScriptAllowed
	public int printImage(Object... FunctionParams) throws Exception {

		final String FunctionName = "PrintImage";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 5);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		String sFileUrl = Utils.getAbsolutePath(
				xoneApp.get().getAppName(),
				xoneApp.get().getExecutionPath(),
				StringUtils.SafeToString(FunctionParams[0]), false, 1);

		if (TextUtils.isEmpty(sFileUrl))
			throw new Exception("File not found.");

		/* Si la imagen es de tipo http, la descargamos temporalmente y luego la imprimimos */
		if (sFileUrl.startsWith("http://")) {
			// Only plain http URLs are downloaded, to a randomly named temp file under the
			// execution path. If the download fails, the URL itself is passed on.
			File temp = new File(Utils.getAbsolutePath(
					xoneApp.get().getAppName(),
					xoneApp.get().getExecutionPath(),
					Integer.toString(new Random().nextInt()) + "_TEMP", false, 1));

			if (Utils.downloadFileSync(sFileUrl, temp.getAbsolutePath()) && temp.exists())
				sFileUrl = temp.getAbsolutePath();
		}

		int nWidth = 0;
		int nHeight = 0;
		String sAlign = "";
		int nDithering = 0;

		try {
			nWidth = NumberUtils.SafeToInt(FunctionParams[1]);
			nHeight = NumberUtils.SafeToInt(FunctionParams[2]);
			sAlign = StringUtils.SafeToString(FunctionParams[3]);
			nDithering = NumberUtils.SafeToInt(FunctionParams[4]);
		} catch(Exception ex) {
			// If reading the optional values throws, 300x300 centered is used, and dithering keeps
			// whatever was read before the failure.
			nWidth = 300;
			nHeight = 300;
			sAlign = "center";
		}

		int nReturn = 0;
		try {
			remotePrintService.PrintImage(
					sFileUrl, nWidth, nHeight, sAlign, nDithering);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}
}
