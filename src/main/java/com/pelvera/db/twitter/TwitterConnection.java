package com.pelvera.db.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.sqlmanage.SqlParser;

import java.lang.reflect.Method;
import java.util.Hashtable;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * @brief   Esta clase se encarga de realizar conexiones
 *          a través del servicio de Twitter
 *
 */
public class TwitterConnection implements com.pelvera.db.commons.Connection {
	
    /**
     * 	@brief Contexto de la clase padre 
     */
	private Context _context = null;

    /**
     * 	@brief Método de mostrar los mensajes de dialogo a través del
     *         contexto utilizado en este caso la actividad principal
     */
	public Method mShowMessageBox = null;

    /**
     * 	@brief Usuario actual o hashtag utilizado al realizar la consulta. 
     */
	public String theCurrentUserOrHashTag = null;

    /**
     * 	@brief Identificador actual que posicionará nuestros tweets 
     */
	public int theCurrentID = 0;

    /**
     * 	@brief Objeto con todos los métodos disponibles para la realización de
     *         llamadas a través de Twitter
     */
	public Twitter twitter = null;

    /**
     * 	@brief Número máximo de tweets a cargar por página
     */
	public int tweetsLimit = 5;

    /**
     * 	@brief Sentencia actual
     */
	private TwitterStatement _theStatement = null;

	/*
	 * Variables con el acceso a twitter de la aplicación desarrollada
	 *  y del usuario que ejecuta la aplicación
	 */
	private static String currentUser = "";							//!< Nombre o ID del usuario con quien conectar
	private String consumerKey = null;								//!< Consumer Key de la aplicación desarrollada en Twitter
	private String consumerSecret = null;							//!< Consumer Secret de la aplicación desarrollada en Twitter
    private String accessToken = null;								//!< Access Token del usuario con quien conectar
    private String accessTokenSecret = null;						//!< Access Token Secret del usuario con quien conectar

    /**
     * 	@brief Variables para tomar el acceso a twitter del usuario
     *         ( Si hubiera utilizado algún otro mecanismo )
     */
	private SharedPreferences savedAccessTokens = null;				//!< Si ya he usado esta App con anterioridad, akí her guardado los Access Tokens de los usuarios
	private SharedPreferences.Editor savedAccessTokensEditor = null;//!< Para editar el fichero de Tokens
	private String currentPIN = "";									//!< PIN que tenemos para cada usuario
	private volatile boolean isInputBoxTwitterUsernameWindowActive = false;	//!< Determina si el cuadro de diálogo está abierto o no
	private volatile boolean isInputBoxTwitterPINCodeWindowActive = false;	//!< Determina si el cuadro de diálogo está abierto o no

	// Función de creación. Inicializará variables:
	public TwitterConnection(String cnnStr, Context context, String applicationName, String executionPath) throws Exception 
	{
		this._context = context;

		// Leo las preferences para saber si hay usuarios y sus accessToken de Twitter almacenados...
		savedAccessTokens = this._context.getApplicationContext().getSharedPreferences("XOneTwitterPrivateAccessTokens", Context.MODE_PRIVATE);
		savedAccessTokensEditor = savedAccessTokens.edit();

		// Parses "key=value" entries separated by ';', for example "Twitter Consumer
		// Key=abc;Tweets per page limit=10". Keys are matched case-insensitively after trimming.
		// Unknown keys are ignored, and an entry with more than one '=' is skipped.
		String arrStrOfCnn[] = cnnStr.split(";");
		for(int i = 0; i < arrStrOfCnn.length; i++){
			try{
				String arrForEachCommand[] = arrStrOfCnn[i].split("=");
				if(arrForEachCommand.length == 2){
					String cmdToLook = arrForEachCommand[0].toLowerCase().trim();
					String value = arrForEachCommand[1];
					if(cmdToLook.equals("twitter consumer key")){
						this.consumerKey = value.trim();
					}
					else{
						if(cmdToLook.equals("twitter consumer secret")){
							this.consumerSecret = value.trim();
						}
						else{
							if(cmdToLook.equals("twitter access token")){
								this.accessToken = value.trim();
							}
							else{
								if(cmdToLook.equals("twitter access token secret")){
									this.accessTokenSecret = value.trim();
								}
								else{
									if(cmdToLook.equals("tweets per page limit")){
										// The value is not trimmed here. A bad number throws, the
										// catch below skips it, and the limit stays 5.
										this.tweetsLimit = Integer.valueOf(value);
									}	
								}
							}
						}
					}	
				}
			}
			catch(Exception ex){
				// A bad entry is logged and parsing continues with the next one.
				ex.printStackTrace();
			}
		}
		String strMsgErr = "";
		// Missing consumer credentials are only logged and replaced with placeholder strings;
		// nothing is thrown. Missing access tokens are only logged too, and they start the
		// interactive flow below.
		if(TextUtils.isEmpty(this.consumerKey)){
			strMsgErr += "\nTwitter Consumer Key vacío";
			this.consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
		}
		if(TextUtils.isEmpty(this.consumerSecret)){
			strMsgErr += "\nTwitter Consumer Secret vacío";
			this.consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";	
		}
		if(TextUtils.isEmpty(this.accessToken)){
			strMsgErr += "\nTwitter Access Token vacío";
		}
		if(TextUtils.isEmpty(this.accessTokenSecret)){
			strMsgErr += "\nTwitter Access Token Secret vacío";
		}			
		if(!TextUtils.isEmpty(strMsgErr)){
			Utils.DebugLog("XoneTwitter", strMsgErr);
		}

		//Conexión con Twitter:
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setDebugEnabled(true);
		cb.setOAuthConsumerKey(this.consumerKey);
		cb.setOAuthConsumerSecret(this.consumerSecret);
		try{
			// Tokens are applied only when both are present.
			if(!TextUtils.isEmpty(this.accessToken) && !TextUtils.isEmpty(this.accessTokenSecret)){
				cb.setOAuthAccessToken(this.accessToken);
				cb.setOAuthAccessTokenSecret(this.accessTokenSecret);
			} 
			twitter = new TwitterFactory(cb.build()).getInstance();

			if(TextUtils.isEmpty(this.accessToken) || TextUtils.isEmpty(this.accessTokenSecret)){
				// currentUser is static, so a name entered once is reused by later connections in
				// the same process, and the prompt is skipped.
				if(TextUtils.isEmpty(currentUser)){
					showInputBoxTwitterUsername();
					// Polls every 200 ms. The flag is set before the dialog is posted and cleared
					// by its dismiss listener. The main thread can't wait for it (the dialog could
					// never close), so there the name entered is taken by the next connection.
					while(this.isInputBoxTwitterUsernameWindowActive && Looper.myLooper() != Looper.getMainLooper()){
						Thread.sleep(200);		//0,2 segundos de espera
					}
				}
				// An empty name after the dialog (cancel or blank entry) reaches the exception at
				// the else branch, which propagates out of the constructor, as a failed token
				// request (a cancelled or wrong PIN) does.
				if(!TextUtils.isEmpty(currentUser)){
					// Al volver de pedir el usuario, habrá que mirar si hay token guardado para ese usuario:
					this.accessToken = this.savedAccessTokens.getString("accessTokenOfUsername" + currentUser, "");
					this.accessTokenSecret = this.savedAccessTokens.getString("accessTokenSecretOfUsername" + currentUser, "");
					if(TextUtils.isEmpty(this.accessToken) || TextUtils.isEmpty(this.accessTokenSecret)){
						// El usuario no estaba dentro de los guardados.
						// Le pido el PIN que le hayan dado desde la página que le abro desde la aplicación:
						showInputBoxTwitterPINCode();
						RequestToken requestToken = twitter.getOAuthRequestToken();
						AccessToken accessToken = null;
						String authURL = requestToken.getAuthorizationURL();
						Utils.DebugLog("XoneTwitter", "URL: " + authURL);
						// Abro la página de autorización en el navegador
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Required because the activity is started from the application context,
						// not from an Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse(authURL));
						this._context.getApplicationContext().startActivity(intent);

						while(this.isInputBoxTwitterPINCodeWindowActive){
							Thread.sleep(200);		//0,2 segundos de espera
						}

						// La variable "currentPIN" sí que tieen que tener el PIN una vez que vuelvo al programa
						accessToken = twitter.getOAuthAccessToken(requestToken, currentPIN);
						this.accessToken = accessToken.getToken();
						this.accessTokenSecret = accessToken.getTokenSecret();

						// Ahora voy a guardar el Token de acceso:
						this.savedAccessTokensEditor.putString("accessTokenOfUsername" + currentUser, this.accessToken);
						this.savedAccessTokensEditor.putString("accessTokenSecretOfUsername" + currentUser, this.accessTokenSecret);
						// Persists the pair, so the next connection for this user loads it and
						// skips the PIN flow.
						this.savedAccessTokensEditor.commit();
						// Aquí asigno el Access Token
						twitter.setOAuthAccessToken(accessToken);

					}
					else{
						// Tengo el access Token de ese usuario. Lo cargo:
						AccessToken accessToken = new AccessToken(this.accessToken,this.accessTokenSecret);
						twitter.setOAuthAccessToken(accessToken);
					}
				}
				else{
					throw new Exception("Twitter username not set");
				}

			}
		}
		catch(TwitterException ex){
			// En el caso de que no haya podido establecer la conexión con Twitter
			Utils.DebugLog("XoneTwitter", "Error al conectar a Twitter. Compruebe conectividad de red");
			ex.printStackTrace();
			throw ex;
		}

		// getDeclaredMethod finds only a method declared on the context's own class with exactly
		// this signature, not an inherited one. A failed lookup leaves the field null without any
		// message.
		if(this.mShowMessageBox == null){
			// Inicializo el método para poder utilizar la función:
			try{
				Class<?> cls = this._context.getClass();
				Class<?>[] parameterTypes = new Class<?>[] { int.class, String.class ,String.class ,String.class, String.class, int.class };
				this.mShowMessageBox = cls.getDeclaredMethod("ShowMessageBox", parameterTypes);  
			}
			catch(Exception ex){

			}
		}
	}

	@Override
	public Statement createStatement() throws Exception {
        return new TwitterStatement(this);
	}

	@Override
	public boolean isClosed() throws Exception {
		// Reports closed only when no Twitter instance exists; a failed sign-in leaves no connection.
		return(twitter == null);
	}

	@Override
	public Object commit() throws Exception {
		return true;
	}

	@Override
	public void beginTrans() throws Exception {
		// The statement is created once and reused by later calls.
		if(this._theStatement == null){
			this._theStatement = new TwitterStatement(this);
		}
	}

	@Override
	public void rollback() throws Exception {

	}

	@Override
	public void close() throws Exception {
	}

	@Override
	public Object execute(String sqlStm) throws Exception {
		return null;
	}

	@Override
	public ResultSet executeQuery(String sql) throws Exception {
		return new TwitterResultSet();
	}

	@Override
	public int executeUpdate(String sql) throws Exception {
        return 0;
	}

	@Override
	public String getDBMS() {
		return null;
	}

	@Override
	public boolean outerJoinsSupported() {
		return(false);
	}

	@Override
	public boolean acceptsParsedSentences() {
		return true;
	}

	@Override
	public Object execute(SqlParser Sentence) throws Exception {
		Hashtable<String, String> theFields = Sentence.GetFields();

		// Utilizo las propiedades 	TWEETTEXT y TWEETDESTINATION. (todo el tiempo con mayúsculas)
		String userToTweet = theFields.get("TWEETDESTINATION");
		String textToTweet = theFields.get("TWEETTEXT");

		try{
			if(userToTweet == null){
				userToTweet = "";
			}
			else{
				if(userToTweet.compareTo("NULL") == 0){
					userToTweet = "";
				}
			}
			if(textToTweet == null){
				textToTweet = "";
			}
			else{
				if(textToTweet.compareTo("NULL") == 0){
					textToTweet = "";
				}
			}
			// Eliminar, como siempre, comillas simples:
			userToTweet = userToTweet.replace("'", "");
			textToTweet = textToTweet.replace("'", "");
			
			if(!TextUtils.isEmpty(userToTweet)){
				textToTweet = "@" + userToTweet + " " + textToTweet;
			}
			if(!TextUtils.isEmpty(textToTweet)){
				this.twitter.updateStatus(textToTweet);
			}	
		}
		catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}

		return null;
	}

	@Override
	public ResultSet executeQuery(SqlParser Sentence) throws Exception {
		return null;
	}

	@Override
	public int executeUpdate(SqlParser Sentence) throws Exception {
		return 0;
	}

	/**
	 * Función que se encargará de mostrar el cuadro de entrada de datos
	 *  del nombre de usuario
	 */
	private void showInputBoxTwitterUsername(){
		// The context must implement IXoneAndroidApp. Its last edit view hosts the dialog.
		final Activity currentEditView = ((IXoneAndroidApp) this._context).getLastEditView();
		// Set on the calling thread before posting, so the constructor's wait loop sees it at
		// once.
		this.isInputBoxTwitterUsernameWindowActive = true;
		currentEditView.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TwitterConnection.currentUser = "";
				AlertDialog.Builder alert = new AlertDialog.Builder(currentEditView);
				alert.setTitle("XOneTwitter");
				alert.setMessage("Introduzca usuario de Twitter");
				// Set an EditText view to get user input
				final EditText input = new EditText(currentEditView);
				input.setMaxLines(1);
				input.setOnKeyListener(new View.OnKeyListener()
				{
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						// Consumes Enter, so the entry stays on one line.
						return keyCode == KeyEvent.KEYCODE_ENTER;
					}
				});

				alert.setView(input);


				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TwitterConnection.currentUser = input.getText().toString();
						if(TextUtils.isEmpty(TwitterConnection.currentUser)){
							TwitterConnection.currentUser = "";
						}
						dialog.dismiss();
					}
				});

				alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// NO COMPRUEBO NADA... SIMPLEMENTE LE CIERRO EL DIÁLOGO:
						TwitterConnection.currentUser = "";
						dialog.dismiss();
					}
				});

				AlertDialog theInputBox = alert.create();
				// Dismiss fires for OK, Cancel and a back press alike, so the flag is always
				// cleared.
				theInputBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Actualización de la variable de detección de dialogo cerrado:
						TwitterConnection.this.isInputBoxTwitterUsernameWindowActive = false;
					}
				});
				theInputBox.show();
			}
		});
	}

	/**
	 * Función que se encargará de mostrar el cuadro de entrada de datos
	 *  del PIN de Twitter
	 */
	private void showInputBoxTwitterPINCode(){
		final Activity currentEditView = ((IXoneAndroidApp) this._context).getLastEditView();
		// Set before posting for the same reason as the username dialog.
		this.isInputBoxTwitterPINCodeWindowActive = true;
		currentEditView.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TwitterConnection.this.currentPIN = "";
				AlertDialog.Builder alert = new AlertDialog.Builder(currentEditView);
				alert.setTitle("XOneTwitter");
				alert.setMessage("Introduzca el PIN de autorización");
				
				// Set an EditText view to get user input
				final EditText input = new EditText(currentEditView);
				input.setMaxLines(1);
				input.setOnKeyListener(new View.OnKeyListener()
				{
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						return keyCode == KeyEvent.KEYCODE_ENTER;
					}
				});

				alert.setView(input);

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TwitterConnection.this.currentPIN = input.getText().toString();
						if(TextUtils.isEmpty(TwitterConnection.this.currentPIN)){
							TwitterConnection.this.currentPIN = "";
						}
						dialog.dismiss();
					}
				});

				alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// NO COMPRUEBO NADA... SIMPLEMENTE LE CIERRO EL DIÁLOGO:
						TwitterConnection.this.currentPIN = "";
						dialog.dismiss();
					}
				});

				AlertDialog theInputBox = alert.create();
				theInputBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Actualización de la variable de detección de dialogo cerrado:
						TwitterConnection.this.isInputBoxTwitterPINCodeWindowActive = false;
					}
				});
				theInputBox.show();
			}
		});
	}
	
	@Override
	public int executeOperation (int OperType, String theTable, ContentValues cvPairs, String whereCondition) throws Exception {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.pelvera.db.commons.Connection#LastRowsAffected()
	 */
	@Override
	public long LastRowsAffected() {
		// No count is tracked, so -1 is always returned.
		return(-1);
	}

	/* (non-Javadoc)
	 * @see com.pelvera.db.commons.Connection#LastInsertedRowId()
	 */
	@Override
	public long LastInsertedRowId() {
		return(-1);
	}

	@Override
	public Object execute(CallParameter Parameter, int MaxRows)
			throws Exception {
		return null;
	}

    @Override
    public int cancelProcesses(int Level){
        return 0;
    }
}
