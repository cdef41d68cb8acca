/*
 * Fetches raw bytes from a socket server on a background thread. run resolves the address,
 * connects with retries, sends a fixed two-line request and reads the reply until end of stream
 * into a buffer. The finish flag is volatile and is set in the finally block, so a polling caller
 * sees completion on every exit path, whether the download succeeded, failed or was interrupted.
 */
package com.jaltemex.db.impl.gps;

import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import xone.utils.ByteArrayBuffer;

public class CGSGPSDownloadThread extends Thread {
    public volatile boolean finish = false;
    String _method;
    String _url;
    int _port;
    ByteArrayBuffer _db = null;
    String _request_body;
	/**
	 * Up to five connect attempts of 30 seconds each are made, 100 ms apart, but only on
	 * ConnectException. Other I/O errors end the run at once.
	 */
	private static final int MAX_RETRY = 5;

	
    public ByteArrayBuffer getBuffer(){
    	return _db;
    }
    
    public boolean isFinish(){
    	return finish;
    }
    
    
    public CGSGPSDownloadThread(String url,int port, String request_body){
    	_url=url;  
    	_request_body = request_body;
    	_port = port;
    }
	public void run(){
    	InputStream  input = null;
    	OutputStream output = null;
		OutputStreamWriter owriter = null;
		BufferedWriter buff = null;
		Socket so = null;
    	Utils.DebugLog("XoneAndroidFramework", _url);
    	try{
			so = new Socket();

			InetSocketAddress sa = getSocketAddress();
			int tries = 0;
			while (tries < MAX_RETRY){
				try{
					so.connect(sa, 30000);
					break;
				}catch(ConnectException e)
				{
					tries++;
					Utils.closeSocketSafely(so);
					// A new Socket is made for each attempt after the failed one is closed.
					so = new Socket();
					Thread.sleep(100);
				}
			}
			
			// All attempts failed: returning here leaves _db null, which the caller receives as no
			// data.
			if (tries == MAX_RETRY){
				return;
			}

			input = so.getInputStream(); 
			output = so.getOutputStream();
			owriter = new OutputStreamWriter(output);
			buff=new BufferedWriter(owriter);
			PrintWriter pr = new PrintWriter(buff);

    		
			pr.println("xonegpssocket");
			pr.println("get");
			pr.flush();
			
			// The buffer is created only after connecting, so a non-null buffer means a reply was
			// at least started.
			_db = new ByteArrayBuffer(0);
            byte[] chunk = new byte[255];
            int byteRead;
            
            while(-1 != (byteRead = input.read(chunk))){
                    _db.append(chunk,0,byteRead);
            }
         
    	} catch (InterruptedException e) {
			interrupt();
    	} catch (Exception e) {
			e.printStackTrace();
    	} finally {
			Utils.closeSocketSafely(so);
			Utils.closeSafely(input, output, owriter, buff);
            finish=true;
    	}
    }
	
	private InetSocketAddress getSocketAddress() throws UnknownHostException {
		InetSocketAddress mSocketAddress;
		
		if(TextUtils.equals(_url,"localhost") || TextUtils.equals(_url,"127.0.0.1")){
			String platformManufacturer = Build.MANUFACTURER;
			String platformDevice = Build.DEVICE;
			
			// The literal loopback address is used only when both the manufacturer and the device
			// match the named model. Every other device resolves localhost through
			// InetAddress.getLocalHost().
			if(platformManufacturer.compareTo("Zebra Technologies") == 0 && platformDevice.compareTo("TC55")== 0){
				mSocketAddress = new InetSocketAddress("127.0.0.1", _port);
			} else {
				mSocketAddress = new InetSocketAddress(InetAddress.getLocalHost(), _port);
			}
		} else {
			mSocketAddress = new InetSocketAddress(_url, _port);
		}
		
		return mSocketAddress;
	}
}
