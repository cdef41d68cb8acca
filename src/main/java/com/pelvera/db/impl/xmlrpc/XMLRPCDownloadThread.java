/*
 * Performs one HTTP request on its own thread and leaves the response body for a polling caller,
 * which starts the thread, waits for isFinish and then reads getBuffer. A non-null request body is
 * sent as form-encoded data. The body is kept only on a 200 response, so getBuffer stays null for
 * other statuses and errors. Both shared fields are volatile so the poller sees the worker's
 * writes.
 */
package com.pelvera.db.impl.xmlrpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import xone.utils.ByteArrayBuffer;

public class XMLRPCDownloadThread extends Thread {
		volatile ByteArrayBuffer _db = null;
		public volatile boolean finish=false;
		String _url,_request_body,_method;

		public XMLRPCDownloadThread(String url,String method, String request_body){
			_url=url;
			_request_body=request_body;
			_method=method;
		}
		public ByteArrayBuffer getBuffer(){
			return(_db);
		}
		public boolean isFinish(){
			return(finish);
		}
		public void run(){
			System.out.println(_url);
			HttpURLConnection httpConn=null;
			InputStream input=null;
			try {
				URL url;
				url = new URL(_url);
				httpConn= (HttpURLConnection) url.openConnection();
				if (httpConn==null){
					finish=true;
					return;
				}
				httpConn.setDoOutput(true);
				
				
				httpConn.setRequestMethod(_method);
				httpConn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
				httpConn.setRequestProperty("Content-Language", "en-US");
				httpConn.setConnectTimeout(60000);
				OutputStreamWriter wr;
				if (_request_body!=null){
					// The length and the writer both use the platform default charset, so the
					// header matches the bytes written.
					httpConn.setRequestProperty ("content-length", String.valueOf(_request_body.getBytes().length));
					httpConn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				    wr = new OutputStreamWriter(httpConn.getOutputStream());
					wr.write(_request_body);
					wr.flush();
					wr.close();
				}
				else
				{
					if (_method.toUpperCase().equals("POST")){
						httpConn.setRequestProperty("content-type", "text/plain");
					}
				}
				if (httpConn.getResponseCode() ==HttpURLConnection.HTTP_OK){
				input =httpConn.getInputStream();
				ByteArrayBuffer db=new ByteArrayBuffer(0);
				// The body is copied in chunks of up to 255 bytes into a buffer that grows from
				// zero.
				byte[] buffer=new byte[255];
				int j;
				while (true){
					j=input.read(buffer);
					if (-1 == j)
					break;
					db.append(buffer , 0, j);
				}
				// The buffer is published only after the whole body is read, so a poller never
				// sees a partial result.
				_db=db;
				input.close();
				}
				httpConn.disconnect();
			
				
			} 
			catch (IOException err) {
				err.printStackTrace();
			}
			catch (Exception err){
				err.printStackTrace();
			}
			finally{
				if (input!=null){
					try { input.close(); } catch (IOException e) { }
				}
				if (httpConn!=null){
					httpConn.disconnect();
				}
				// Set in finally so the flag rises after success, a non-200 status or any
				// exception, which lets downloadData's poll loop end.
				finish=true;
			}
			finish=true;
			
		}
	}
