package com.jaltemex.db.impl.rss;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import xone.utils.ByteArrayBuffer;

/**
 * Performs one HTTP request on its own thread. The caller polls isFinish() and then reads
 * getBuffer().
 */
public class CGSRSSDownloadThread extends Thread{
	
	public volatile boolean finish;
	ByteArrayBuffer _db = null;
	String _url = null;
	String _request_body;
	String _method;
	
	/**
	 * Objeto para acceso a datos a través de HTTP.
	 * @param url Direccion de donde descargar el DataSet
	 * @param method Metodo HTTP
	 * @param request_body Cuerpo de la peticion
	 */
	public CGSRSSDownloadThread(String url,String method,String request_body){
		finish = false;
		_url = url;
		_request_body = request_body;
		_method = method;
	}
	
	/**
	 * Obtiene el buffer descargado.
	 * @return DataSet en memoria
	 */
	public ByteArrayBuffer getBuffer(){
		return _db;
	}
	
	/**
	 * Devuelve si el hilo terminó de ejecutar las acciones planificadas.
	 * @return boolean FALSE indica que todavía está ejecutando algún proceso.
	 */
	public boolean isFinish(){
		return finish;
	}
	
	/**
	 * Método que se ejecuta al iniciar el hilo.
	 */
	@Override
	public void run(){
		System.out.println(_url);

		try{
		   URL url = new URL(_url);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            if (httpConn == null) {
                finish = true;
                return;
            }
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod(_method);
            httpConn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            httpConn.setRequestProperty("Content-Language", "en-US");
            // The 60 s connect timeout is longer than the roughly 20 s that downloadData waits, so
            // that caller can give up first.
            httpConn.setConnectTimeout(60000);
            // With a body, the request is written form-encoded. Without one, a POST only gets a
            // text/plain content type.
            if (_request_body != null) {
                httpConn.setRequestProperty("content-length", String.valueOf(_request_body.getBytes().length));
                httpConn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                OutputStreamWriter wr = new OutputStreamWriter(httpConn.getOutputStream());
                wr.write(_request_body);
                wr.flush();
                wr.close();
            } else if (_method.toUpperCase().equals("POST")) {
                httpConn.setRequestProperty("content-type", "text/plain");
            }
					
            // The buffer stays null for any status other than 200, so callers must treat null as a
            // failed download.
            try {
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input = httpConn.getInputStream();
                try {
                _db = new ByteArrayBuffer(0);
                byte[] data = new byte[255];
                int chunk;
                while (-1 != (chunk = input.read(data))) {
                    _db.append(data, 0, chunk);
                }
                } finally {
                    input.close();
                }
            }
            } finally {
                httpConn.disconnect();
            }
		}
		catch(IOException e){
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			
			// finish is set on every path, including exceptions, so a polling caller always sees
			// the end.
			finish = true;
		}
		
        finish = true;
	}
}
