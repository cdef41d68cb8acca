/*
 * Runs one file-replication cycle over the rows of the master_replica_files table that belong to
 * the current license and are not yet at STATUS 201. Rows marked outgoing are uploaded to the
 * replica server over raw sockets: a CMD_FILE_START command comes first, then one CMD_FILE_BLOCK
 * command per block. The other rows are fetched over HTTP GET from the app's download URL. After
 * each file, its row's STATUS, BLOCK and BLOCKS/BLOCKSIZE are updated so the next cycle can skip
 * it or resume it. The SQLite helper is opened at the start of run and closed at its end, and
 * every database method relies on that.
 */
package com.pelvera.replicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.jaltemex.db.impl.sqlite.SqliteResultSet;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.replicator.protocol.RplCRC;
import com.pelvera.replicator.protocol.RplCommand;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.utils.DataUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;

import xone.utils.ByteArrayBuffer;

/**
 * Holds no thread of its own: a caller drives it through run(), and the app descriptor's
 * isFileReplicating flag keeps two cycles from overlapping.
 */
@SuppressLint("NewApi")
public class ReplicaFilesSendThread {
	/**
	 * TCP port used for every host in _REPLICA_URL; the constructor overwrites this default with
	 * the app's replica port.
	 */
	private int _REPLICA_PORT = XOneApplicationDescriptor.DEFAULT_PORT;
	private Context _context;
	private XOneApplicationDescriptor _xoneapp;
	/**
	 * Candidate replica hosts, tried in array order starting from the app's last good index until
	 * one connects and replies.
	 */
	private String _REPLICA_URL[];

	/**
	 * Created in run and closed in its finally block, so MarkFileWithStatus, SetBlocksData,
	 * SetBlocksTransferred and getFileList only work while run is in progress.
	 */
	DatabaseFilesHelper _db;

    public ReplicaFilesSendThread(Context context, XOneApplicationDescriptor app, byte[] sid) {
    	super();
    	_context = context;
		_xoneapp = app;
    	_REPLICA_URL = app.getReplicaAddress(); 
		_REPLICA_PORT = app.getReplicaPort();
	}

    private boolean AlterTableStruct(String sFieldName) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("ALTER TABLE master_replica_files");
			sb.append(" ADD COLUMN "+sFieldName+" varchar(150) NULL");
			
			_db.getWritableDatabase().execSQL(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
    }

	private boolean CorrectTableStruct() {
		String sTblFields = "ID,FILENAME,MID,STATUS,BLOCK,TMPFILE,TIMESTAMP,BLOCKS,MAXRETRY,BLOCKSIZE,MIDF,FILENAMEF,DELAY,IDSERVER,HASH,COMPRESS,CPX,REPLICATYPE,LICENSE,APPNAME";
		String sTblCols[] = sTblFields.split(",");
		List<String> colsList = Arrays.asList(sTblCols);

		SqliteConnection dbC = null;

		try {
			dbC = new SqliteConnection(_db.getDatabaseName(), false);
			dbC.createConnection(_db.getReadableDatabase());

			StringBuilder sOptSql = new StringBuilder();
			sOptSql.append("pragma table_info(").append("master_replica_files");
			sOptSql.append(")");
			
			ResultSet rs = dbC.executeQuery(sOptSql.toString());
			if (rs == null) {
				return false;
			}
			
			while(rs.next()) {
				String sColName = null;
				if (rs instanceof SqliteResultSet) {
					sColName = ((SqliteResultSet)rs).getString("name");
				} else {
					sColName = rs.getString(2);
				}

				if (TextUtils.isEmpty(sColName)) {
					continue;
				}
				
				if (! colsList.contains(sColName)) {
					// Column not in the known list: add it and check again.
					rs.close();
					dbC.close();

			        return (AlterTableStruct(sColName) ? CorrectTableStruct() : false);
				}
			}
			
			rs.close();
			dbC.close();
		} catch (Exception e) {
			try {
				if (dbC != null && (! dbC.isClosed())) {
					dbC.close();
				}
			} catch (Exception e1) {} 
			e.printStackTrace();
			return false;
		}
	    return false;
	}

    /**
     * Returns null if the query yields no result set or any step throws, and an empty list when no
     * rows match; run treats null as "end the cycle".
     */
    private ArrayList<FileData> getFileList() {
		SqliteConnection dbC = null;
		ArrayList<FileData> lstFiles = null;
		try {
			dbC = new SqliteConnection(_db.getDatabaseName(), false);
			dbC.createConnection(_db.getReadableDatabase());
			// STATUS 201 is what sendOneFile and downloadOneFile write on success, so finished
			// files drop out here and everything else, including earlier failures, is tried again.
			ResultSet rs = dbC.executeQuery("Select ID,FILENAME,MID,STATUS,BLOCK,TMPFILE,TIMESTAMP,BLOCKS,MAXRETRY,BLOCKSIZE,MIDF,FILENAMEF,DELAY,IDSERVER,HASH,COMPRESS,CPX,REPLICATYPE,LICENSE,APPNAME from master_replica_files WHERE LICENSE='" + sqlEscape(_xoneapp.getReplicaLicense()) + "' AND STATUS<>201");
			if (rs != null) {
				lstFiles = new ArrayList<FileData>(); 
				
				while(rs.next()) {
					FileData newData = new FileData( DataUtils.RsReadString(rs, "FILENAME"), 
												 	 DataUtils.RsReadInt(rs, "STATUS"), 
												 	 DataUtils.RsReadInt(rs, "REPLICATYPE"));
					lstFiles.add( newData );
				}
				
				rs.close();
			}
			dbC.close();
		} catch (Exception e) {
			try {
				if (dbC != null && (! dbC.isClosed())) {
					dbC.close();
				}
			} catch (Exception e1) {} 
			e.printStackTrace();
		}
		
		return lstFiles;
    }
    
    private ArrayList<FileData> getTestFileList() {
		ArrayList<FileData> lstTestFiles= new ArrayList<FileData>();
		
		String sFile1 = _xoneapp.getFilesPath() + "/test.mp3";
		String sFile2 = _xoneapp.getFilesPath() + "/test.jpg";
		
		lstTestFiles.add(new FileData(sFile1, 0, RplUtils.REPLICA_OUT));
		lstTestFiles.add(new FileData(sFile2, 0, RplUtils.REPLICA_OUT));

		return lstTestFiles;
    }

    /**
     * Uploads stop the cycle only when sendOneFile reports that no session could be had; downloads
     * never stop it.
     */
    public void run() {
    	// A null descriptor or a cycle already in progress makes this call a no-op, and the flag
    	// is cleared again on every exit path below.
    	if (_xoneapp == null || _xoneapp.getisFileReplicating()) {
    		return;
    	}

    	_xoneapp.setisFileReplicating(true);
		
		if (_xoneapp.getLogLevel() > 0 ) {
			RplLogger.LogFine(_context, _xoneapp.getAppName(), " *** RPLFIlE: Starting Cycle.", false );
		}

		try {
	        _db = new DatabaseFilesHelper(_context);
		
			// getFileList has already logged the failure; the flag must be reset here because this
			// early return skips the reset at the end.
			ArrayList<FileData> fileList = getFileList();
			if (fileList == null) {
				_xoneapp.setisFileReplicating(false);
				return;
			}
			
			for (int i = 0; i < fileList.size(); i++) {
				if (fileList.get(i).getReplicaType() == RplUtils.REPLICA_OUT) {
					// A false result means logon failed, so the remaining uploads in this cycle
					// would fail the same way.
					if (! sendOneFile(_xoneapp.getAppName(), fileList.get(i).getFileName() )) {
						break;
					}
				} else {
					// Only rows whose type is REPLICA_OUT are uploaded; every other type is
					// treated as a download.
					downloadOneFile(_xoneapp.getAppName(), fileList.get(i).getFileName(), _xoneapp.getFileDownloadUrl());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Each database method opens its own SqliteConnection on top of this helper, so the
			// helper is closed only once all files are done.
			if (_db != null) {
				_db.close();
			}
		}
		
		if (_xoneapp.getLogLevel() > 0 ) {
			RplLogger.LogFine(_context, _xoneapp.getAppName(), " *** RPLFIlE: End Cycle.", false );
		}
       	_xoneapp.setisFileReplicating(false);
    }
    
    /**
     * Formats the current time with the default locale's date-time style; the result is sent as
     * the "ts" parameter of both file commands.
     */
    private String getTS() {
    	return SimpleDateFormat.getDateTimeInstance().format(GregorianCalendar.getInstance().getTime());
    }

    /**
     * Sends one block with its CRC. Returns the server's status, STATUS_NO_SESSION when no valid
     * session is available, or STATUS_NO_REPLY when no reply was received or an exception was
     * thrown.
     */
    private int sendBufferData(String sAppName, byte[] arrData, String sFileId, String sBlocks, String sBlockSize, String sBlock) {
 		// Stays STATUS_NO_REPLY if an exception is thrown before the reply is parsed, because the
 		// catch below only prints it.
 		int nStatus = RplCommand.STATUS_NO_REPLY;

		try {
	        // isOnline may log on again; if the session still is not valid, the block is not sent
	        // at all.
	        if (! isOnline()) {
	    		return RplCommand.STATUS_NO_SESSION;
	        }

			if (_xoneapp.getLogLevel() > 4) {
				RplLogger.LogInfo(" *** RPLFILE SEND: Current SID: " + RplUtils.getByteArrayRepresentation(_xoneapp.get_sid()) + " appname: " + sAppName);
			}

 			RplCommand cmd = new RplCommand();
 			cmd.setCommand(RplCommand.CMD_FILE_BLOCK);
 			cmd.setSID(_xoneapp.get_sid());
 			cmd.setParam("id", sFileId);
 			cmd.setParam("ts", getTS());
 			cmd.setParam("blocks", sBlocks);
 			cmd.setParam("blocksize", sBlockSize);
			cmd.setParam("block", sBlock);

 			RplCRC crc = new RplCRC();
 			// The CRC is computed over exactly the bytes sent as the "data" binary parameter.
 			String sCrC = crc.getHexCRC(arrData);
 	 		cmd.setParam("crc", sCrC);
 	 		cmd.setBinParam("data", arrData);
 			byte[] bufferData = cmd.prepareBuffer( _xoneapp );
 			
 			RplCommand receivedCmd = transferData(sAppName, _REPLICA_URL, bufferData);
 			if (receivedCmd == null) {
 				return RplCommand.STATUS_NO_REPLY;
 			}
 			nStatus = receivedCmd.getRetStatus();
		} catch (Exception ex) {
 			System.out.println("*** RPLFIlE ERROR: " + ex.getMessage());
		}

 		return nStatus;
     }
    
    /**
     * Returns the first socket that connects, starting at nLastIndex, or null when every remaining
     * host fails or the index is already past the end of the array.
     */
    private Socket OpenSocket(String sAppName,  String arrUrls[], int nLastIndex) {
    	Socket sck = null;
    	if (nLastIndex >= arrUrls.length ) {
    		return sck;
    	}

    	for (int i=nLastIndex; i < arrUrls.length; i++) {
    		try {
    	    	sck = new Socket();
    	    	SocketAddress sockAddr = new InetSocketAddress(arrUrls[i], _REPLICA_PORT);
    	    	// Waits up to 30000 ms per host before moving to the next; each failure is logged
    	    	// and the half-open socket is closed.
    	    	sck.connect(sockAddr, 30000);
 				RplLogger.LogInfo(_context, sAppName, " *** RPLFILE: Host Name:" + arrUrls[i] + " Connected.", true);
    	    	return sck;
    		} catch (IOException ie) {
  				RplLogger.WidgetInfo(_context, "Error Replicando", "Error: Host Name: " + arrUrls[i] + " " + ie.getMessage(), RplUtils.SHARED_STATUS_REPLICAERROR);
  				RplLogger.LogError(_context, sAppName, "Error: Host Name: " + arrUrls[i] + " " + ie.getMessage(), true);
  				if (sck != null) {
    				try {
    					sck.close();
    				} catch (Exception e) {}
    				sck = null;
    			}
     		} catch (Exception ex) {
 				RplLogger.WidgetInfo(_context, "Error Replicando", "Error: Host Name: " + arrUrls[i] + " " + ex.getMessage(), RplUtils.SHARED_STATUS_REPLICAERROR);
 				RplLogger.LogError(_context, sAppName, "Error: Host Name: " + arrUrls[i] + " " + ex.getMessage(), true);
    			if (sck != null) {
    				try {
    					sck.close();
    				} catch (Exception e) {}
    				sck = null;
    			}
    		}
    	}
    	
    	return sck;
    }

    /**
     * Sends one prepared command buffer and parses the reply into an RplCommand. If a host sends
     * nothing back or the read fails, the same buffer is sent to the next host. Returns null when
     * no host connects, when the reply cannot be parsed, or when an exception is thrown.
     */
    private RplCommand transferData(String sAppName, String[] arrUrls, byte[] bufferData) {
		RplCommand receivedCmd = null;
		
		OutputStream os = null;
		InputStream is = null;
		Socket sck = null;

		// Starts from the host that last answered, so a working host is tried before the ones
		// earlier in the list.
		int nLastIndex =  _xoneapp.getLastURLIndex();
		
		try {
    		if (_xoneapp.getLogLevel() > 0) {
				RplLogger.LogInfo(" *** RPLFIlE: Init transfer Command Data Buffer.");
			}

			boolean bEnd;
			// bEnd is set to false only when the read failed or returned no bytes, so only that
			// case repeats the loop with nLastIndex + 1.
			do {
				bEnd = true;
				sck = OpenSocket(sAppName, arrUrls, nLastIndex);
				if (sck == null) {
					return null;
				}

				os = sck.getOutputStream();
				is = sck.getInputStream();

				// The whole command is written before any read; the reply is collected into memory
				// in 2048-byte chunks.
				os.write(bufferData, 0, bufferData.length);

				ByteArrayOutputStream inputBuffer = new ByteArrayOutputStream();
				byte[] tmp = new byte[2048];
				
				boolean bReadOk = true;
	            try {
					// Without BES support this loop ends only at end of stream, so it relies on
					// the server closing the connection after replying.
					for (int n; (n = is.read(tmp)) != -1;) {
		                inputBuffer.write(tmp, 0, n);

		                // With BES support the loop stops after a short read or when nothing more
		                // is buffered, so it does not wait for the server to close.
		                if (_xoneapp.getisBESSupport() && (n < 2048 || is.available() == 0)) {
			           		break;
			           	}
		            }
				} catch (Exception ex) {
					// Read failure: try the next host.
					bReadOk = false;
				}
		            
	            if (bReadOk && inputBuffer.size() > 0)	{
	            	try {
		            	// The index is stored before parsing, so the next request starts from this
		            	// index even if parsing then fails.
		            	_xoneapp.setLastURLIndex(nLastIndex);	// Guardo el posible comienzo para una solicitud.
						receivedCmd = new RplCommand();
						receivedCmd.readReturnCmd(inputBuffer, true, _xoneapp);
					} catch (Exception ex) {
			            // A reply that cannot be parsed is not retried: bEnd stays true and the
			            // method returns null.
			            nLastIndex = nLastIndex + 1;
						RplLogger.WidgetInfo(_context, "Error Replica Files", ex.getMessage(), RplUtils.SHARED_STATUS_REPLICAERROR);
			  			RplLogger.LogError(_context, sAppName, ex.getMessage(), true);
			  			receivedCmd = null;
					}
				} else {
					nLastIndex = nLastIndex + 1;
					bEnd = false;
				}
				inputBuffer.close();
				inputBuffer = null;
				
				is.close();
				is = null;
				
				os.close();
				os = null;
				
				sck.close();
				sck = null;
			} while (!bEnd);

    		if (_xoneapp.getLogLevel() > 0) {
				RplLogger.LogInfo(" *** RPLFIlE: Transfer Command Data Buffer completed.");
			}
		} catch (IOException e) {
			RplLogger.WidgetInfo(_context, "Error Replicando", e.getMessage(), RplUtils.SHARED_STATUS_REPLICAERROR);
  			RplLogger.LogError(_context, sAppName, e.getMessage(), true);
			return null;
		} catch (Exception ex) {
			RplLogger.WidgetInfo(_context, "Error Replicando", ex.getMessage(), RplUtils.SHARED_STATUS_REPLICAERROR);
  			RplLogger.LogError(_context, sAppName, ex.getMessage(), true);
			return null;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {}
			}
			
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {}
			}
			
			if (sck != null) {
				try {
					sck.close();
				} catch (Exception e) {}
			}
		}

		return receivedCmd;
    }

    /**
     * Sends one file with CMD_FILE_START, then sends its blocks one by one with CMD_FILE_BLOCK.
     * Returns false only when no valid session can be obtained; every other outcome returns true so
     * run continues.
     */
    private boolean sendOneFile(String sAppName, String sFileName) {
 		File fSrc = null;
		
		FileInputStream fis = null;
		BufferedInputStream bis = null;

    	try {
    		try {
    			fSrc = new File(sFileName);
    			
       			if (_xoneapp.getLogLevel() > 0 ) {
    				RplLogger.LogFine(_context, sAppName, " *** RPLFIlE: Start Sending File: " + fSrc.getName(), false);
    			}

    			if (! fSrc.exists()) {
   					RplLogger.LogError(_context, sAppName, "*** RPLFIlE ERROR: File not exist: " + fSrc.getAbsolutePath(), true);
   					return true;
   				}
   
    			if (! fSrc.isFile()) {
    				RplLogger.LogError(_context, sAppName, "*** RPLFIlE ERROR: Something weird happened, the specified path exists but it is not a file: " + fSrc.getAbsolutePath(), true);
   					return true;
   				}

    		} catch (Exception e) {
    			e.printStackTrace();
    		}

   			// Every block is this size except possibly the last one.
   			int nPackageSize = 65536;	// Default.
   			
			XoneTelephonyManager tm = new XoneTelephonyManager(_context);
      		// The switch only logs the network type; nPackageSize stays 65536 whatever the
      		// network.
      		switch (tm.getNetType()) {
      			case XoneTelephonyManager.NETWORK_TYPE_WIFI:
      				RplLogger.LogFine(_context, sAppName, " *** RPLFIlE: WIFI Package", false);
      				break;
      			case XoneTelephonyManager.NETWORK_TYPE_GPRS:
      				RplLogger.LogFine(_context, sAppName, " *** RPLFIlE: GPRS Package", false);
      				break;
      			case XoneTelephonyManager.NETWORK_TYPE_3G:
      				RplLogger.LogFine(_context, sAppName, " *** RPLFIlE: 3G Package", false);
      				break;
      			case XoneTelephonyManager.NETWORK_TYPE_HSPA:
      				RplLogger.LogFine(_context, sAppName, " *** RPLFIlE: HSPA Package", false);
      				break;
      			default:
      				RplLogger.LogFine(_context, sAppName, " *** RPLFIlE: Default Package", false);
      				break;
      		}

      		long nTotalFileSize = fSrc.length();
			RplLogger.LogFine(_context, sAppName, " *** RPLFIlE: Total file size: " + String.valueOf(nTotalFileSize), false);

			// Ceiling division, e.g. 150000 bytes gives 150000/65536 = 2 with remainder 18928 > 0,
			// so 3 blocks; an empty file gives 0.
			int nBlocks = (int) nTotalFileSize/nPackageSize + ((nTotalFileSize % nPackageSize > 0)? 1 : 0);
			RplLogger.LogFine(_context, sAppName, " *** RPLFIlE: Number of blocks: " + String.valueOf(nBlocks), false);

			// Returning true lets run go on to the next file; the row is not updated, so it is
			// picked up again next cycle.
			if (nBlocks == 0) {
				// it could be open for another process or the file is not ready. Wait for the next cycle
				RplLogger.LogFine(_context, sAppName, " *** RPLFIlE: Ooops, number of blocks is 0. Is the file already open? Skipping and retrying in next replica cycle.", false);
				return true;
			}
			
	        // The only false return in this method, which makes run abandon the rest of the cycle.
	        if (! isOnline()) {
	   			RplLogger.LogError(_context, sAppName, "*** RPLFIlE ERROR: Logon Error.", false);
	   			return false;
	        }

			RplCommand cmd = new RplCommand();
			cmd.setCommand(RplCommand.CMD_FILE_START);
			cmd.setParam("file", fSrc.getName());
			cmd.setParam("blocksize", String.valueOf(nPackageSize));
			if (_xoneapp.getLogLevel() > 0 ) {
	    		RplLogger.LogFine(_context, sAppName, " *** RPLFIlE: Package Size: " + String.valueOf(nPackageSize), false );
	    	}

	    	cmd.setParam("blocks", String.valueOf(nBlocks));
			cmd.setParam("ts", getTS());
			cmd.setParam("cpx", "0");
			cmd.setSID(_xoneapp.get_sid());

			if (_xoneapp.getLogLevel() > 4) {
				RplLogger.LogInfo(" *** RPLFILE SEND: Current SID: " + RplUtils.getByteArrayRepresentation(_xoneapp.get_sid()) + " appname: " + sAppName);
			}

			if (_xoneapp.getLogLevel() > 0 ) {
	    		RplLogger.LogFine(_context, sAppName, " *** RPLFIlE: Prepare Buffer.", false );
	    	}

			byte[] bufferData = cmd.prepareBuffer( _xoneapp );
			RplCommand receivedCmd = transferData(sAppName, _REPLICA_URL, bufferData);

			if (receivedCmd == null) {
				RplLogger.LogFine(_context, sAppName, " *** RPLFIlE: RplCommand is null.", false );
			}
			
			if (receivedCmd != null) {
	   			// Any non-OK start status is logged and the file is left as it was for the next
	   			// cycle.
	   			if (receivedCmd.getRetStatus() == RplCommand.STATUS_OK) {
	   				int nBlock, nByteReaded;
	    			int nBlock2Read;
	    			
					// Record the block layout.
   	    			SetBlocksData(fSrc.getAbsolutePath(), nBlocks, nPackageSize);
					// "lb" is the block the server wants next; if it is missing or not numeric,
					// valueOf throws and the generic catch below returns true.
					Integer nLB = Integer.valueOf(receivedCmd.getParam("lb"));
					String sId = receivedCmd.getParam("id");

					// Byte offset at which to resume, e.g. lb = 2 gives 2 * 65536 = 131072, so
					// blocks 0 and 1 are not sent again.
					long nSeek = (nLB * nPackageSize);				// Block to continue from.

					fis = new FileInputStream(fSrc);			// Open up a file input stream.
					bis = new BufferedInputStream(fis);			// Wrap Buffered IS around file input stream.
		    		bis.skip(nSeek);							// Skip bytes to continue.
					
					nBlock2Read = nPackageSize;
					
					int nStatus = RplCommand.STATUS_OK;
					// Send blocks until the end of the file.
					for (nBlock = nLB; ; nBlock++) {
			    		ByteArrayBuffer abuf = new ByteArrayBuffer(nBlock2Read);

						// A single read fills at most nPackageSize bytes; -1 means the file is
						// exhausted and ends the loop.
						nByteReaded = bis.read(abuf.buffer());
						if (nByteReaded == -1) {
							// End of file.
							break;
						} else {
							abuf.setLength(nByteReaded);
						}

						// The "blocksize" parameter carries the bytes actually read, which for a
						// final partial block is smaller than the size announced in
						// CMD_FILE_START.
						nStatus = sendBufferData(sAppName, abuf.toByteArray(), sId, String.valueOf(nBlocks), String.valueOf(nByteReaded), String.valueOf(nBlock));
						if (nStatus != RplCommand.STATUS_OK) {
			   				RplLogger.LogError(_context, sAppName, " *** RPLFIlE: Error sending file. Reason Code: " + String.valueOf(nStatus), true );
			   				break;
			   			} else {
			   				// BLOCK stores the count of blocks sent so far, i.e. the index of the
			   				// next block to send.
			   				SetBlocksTransferred(fSrc.getAbsolutePath(), nBlock+1);
			   			}
					}

		    		bis.close();
		    		bis = null;
		    		
					fis.close();
					fis = null;

					// 201 removes the row from future cycles; any other status keeps it pending,
					// and the next attempt resumes from the server's "lb".
					if (nStatus == RplCommand.STATUS_OK) {
		   				MarkFileWithStatus(fSrc.getAbsolutePath(), 201);
			   		} else {
		   				MarkFileWithStatus(fSrc.getAbsolutePath(), nStatus);
			   		}
	   			} else {
   	 				RplLogger.LogError(_context, sAppName, "*** RPLFIlE ERROR: " + receivedCmd.getStringResult(), true);
	   				return true;
	   			}
 			} else {
 				RplLogger.LogError(_context, sAppName, "*** RPLFIlE ERROR: Comunication Error.", true);
 				return true;
 			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			RplLogger.LogError(_context, sAppName, "*** RPLFIlE ERROR: " + e.getMessage(), true);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			RplLogger.LogError(_context, sAppName, "*** RPLFIlE ERROR: " + e.getMessage(), true);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			RplLogger.LogError(_context, sAppName, "*** RPLFIlE ERROR: " + e.getMessage(), true);
			return true;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	
    	return true;
    }

	private String getUrlFromString(String sValue) {
		String sNewValue = null;
		
		try {
			StringBuilder sTmp;
			if (! sValue.toLowerCase().trim().startsWith("http://") && ! sValue.toLowerCase().trim().startsWith("https://")) {
				int nPos = sValue.toLowerCase().indexOf("http://");
				sTmp = new StringBuilder("http://");
				sTmp.append(sValue.trim());
			} else {
				sTmp = new StringBuilder(sValue);
			}
		
			if (! sTmp.toString().endsWith("/")) {
				sTmp.append("/");
			}

			sNewValue = sTmp.toString();

		} catch (Exception e) {
			sNewValue = null;
			e.printStackTrace();
		}
		
		return sNewValue;
	}
	
	/**
	 * Fetches the remote base URL plus the local file's name and stores it at sFileName, then
	 * records the outcome in the file's row. An empty name or URL returns at once without updating
	 * the row; on any exception, a partly written local file is deleted and the row is left
	 * unchanged.
	 */
	private void downloadOneFile(String sAppName, String sFileName, String sRemoteFile) {
		File fDst = null;
		DefaultHttpClient client = null;
		try {
			if (TextUtils.isEmpty(sFileName) || TextUtils.isEmpty(sRemoteFile)) {
				return;
			}
			
			fDst = new File(sFileName);
			// An existing local copy is removed before the request, so a failed download leaves no
			// stale file behind.
			if (fDst.exists())  {
				fDst.delete();
			}

			// URLEncoder turns spaces into "+", which a URL path does not read as a space, so they
			// become %20, e.g. "my file.jpg" becomes "my%20file.jpg".
			String sRepFileName = URLEncoder.encode(fDst.getName()).replace("+", "%20");
			StringBuilder sbUrl = new StringBuilder(getUrlFromString(sRemoteFile));
			sbUrl.append(sRepFileName);

			client = new DefaultHttpClient(); 
			HttpGet request = new HttpGet(new URI(sbUrl.toString()));
			
			HttpResponse response = client.execute(request);
			// 201 marks the row finished, 202 marks an empty download, and any other non-200 HTTP
			// code is stored as the status itself.
			int nStatus = 201;
            
			int nResponse = response.getStatusLine().getStatusCode();
			if (nResponse == HttpStatus.SC_OK){
				InputStream in = response.getEntity().getContent();

				FileOutputStream fstream = null;

				long nTotalLen = 0;
				try {
					fstream = new FileOutputStream(fDst);
					byte[] buffer = new byte[1024];
					for (int len = 0; (len = in.read(buffer)) > 0; ) {
					    fstream.write(buffer, 0, len);
					    nTotalLen += len;
					}
				} finally {
					Utils.closeSafely(in);
					if (fstream != null) {
						fstream.close();
					}
				}

				// A 200 reply with no body counts as failure: the empty file is deleted and status
				// 202 is recorded.
				if (fDst != null && fDst.exists()) {
					if (nTotalLen == 0) {
						// Empty download.
						Thread.sleep(50);
						Thread.yield();

						fDst.delete();
						nStatus = 202;
					}
				}

				Thread.sleep(100);
				Thread.yield();

				MarkFileWithStatus(fDst.getAbsolutePath(), nStatus);
				return;
			} else if (nResponse == HttpStatus.SC_CREATED) {
				nStatus = 0;
			} else {
				nStatus = nResponse;
			}
			
			MarkFileWithStatus(fDst.getAbsolutePath(), nStatus);

			Thread.sleep(50);
			Thread.yield();
		} catch (HttpHostConnectException ex) {
			RplLogger.LogError(_context, sAppName, "*** RPLFIlE ERROR: " + ex.getMessage(), true);
			if (fDst != null && fDst.exists()) {
				fDst.delete();
			}
		} catch (UnknownHostException ex) {
			RplLogger.LogError(_context, sAppName, "*** RPLFIlE ERROR: " + ex.getMessage(), true);
			if (fDst != null && fDst.exists()) {
				fDst.delete();
			}
		} catch (Exception ex) {
			RplLogger.LogError(_context, sAppName, "*** RPLFIlE ERROR: " + ex.getMessage(), true);
			if (fDst != null && fDst.exists()) {
				fDst.delete();
			}
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Rows are matched by FILENAME equal to the given path, so every row with that name is
	 * updated; failures are logged but not thrown.
	 */
	private void MarkFileWithStatus(String sFileName, int nStatus) {
		SqliteConnection dbC= null;
		
		try {
			dbC = new SqliteConnection(_db.getDatabaseName(), false);
			dbC.createConnection(_db.getWritableDatabase());
			
			dbC.execute("Update master_replica_files set STATUS=" + nStatus + " Where FILENAME='" + sqlEscape(sFileName) + "'");
			dbC.close();
		} catch (Exception e) {
   			RplLogger.LogError(_context, _xoneapp.getAppName(), "*** RPLFIlE ERROR: " + e.getMessage(), true);
			try {
				if (dbC != null && (! dbC.isClosed())) {
					dbC.close();
				}
			} catch (Exception e2) {} 
		}
	}

	/**
	 * Records the block count and size announced in CMD_FILE_START; errors are swallowed without
	 * logging.
	 */
	private void SetBlocksData(String sFileName, int nBlocks, int nBlockSize) {
		SqliteConnection dbC = null;
		
		try {
			dbC = new SqliteConnection(_db.getDatabaseName(), false);
			dbC.createConnection(_db.getWritableDatabase());
			
			dbC.execute("Update master_replica_files set BLOCKS=" + nBlocks + ",BLOCKSIZE=" + nBlockSize + 
						" Where FILENAME='" + sqlEscape(sFileName) + "'");
			dbC.close();
		} catch (Exception e) {
			try {
				if (dbC != null && (! dbC.isClosed())) {
					dbC.close();
				}
			} catch (Exception e2) {} 
		}
	}

	/**
	 * nBlock is the number of blocks confirmed so far, written after each successful block; errors
	 * are swallowed.
	 */
	private void SetBlocksTransferred(String sFileName, int nBlock) {
		SqliteConnection dbC = null;
		
		try {
			dbC = new SqliteConnection(_db.getDatabaseName(), false);
			dbC.createConnection(_db.getWritableDatabase());
			
			dbC.execute("Update master_replica_files set BLOCK=" + nBlock + " Where FILENAME='" + sqlEscape(sFileName) + "'");
			dbC.close();
		} catch (Exception e) {
			try {
				if (dbC != null && (! dbC.isClosed())) {
					dbC.close();
				}
			} catch (Exception e2) {} 
		}
	}

	// Escapes a value for use inside a single-quoted SQL literal.
	private static String sqlEscape(String sValue) {
		// For example a'b becomes a''b; null stays null and is concatenated into the SQL as the
		// text "null".
		return sValue == null ? null : sValue.replace("'", "''");
	}

    /**
     * Logs on again only when the session is invalid and the app is not set to keep its session,
     * then returns the session's validity at that point; exceptions from the logon reach the
     * caller.
     */
    private boolean isOnline() throws Exception {
    	if (! _xoneapp.isValidSid()) {
    		if (! _xoneapp.isKeepSession()) {
    			_xoneapp.doLogon();
    		}
    	}
		return _xoneapp.isValidSid();
    }

    /**
     * One row read by getFileList: run uses only the file name and replica type, and the status is
     * kept but not consulted.
     */
    public class FileData {
    	private String _fileName;
        private int _status;
        private int _replicaType;
        
        public FileData(String sFileName, int nStatus, int nReplicaType) {
			_fileName = sFileName;
			_status = nStatus;
			_replicaType = nReplicaType;
		}
        
    	public String getFileName() {
			return _fileName;
		}
		public void setFileName(String fileName) {
			this._fileName = fileName;
		}
		public int getStatus() {
			return _status;
		}
		public void setStatus(int status) {
			this._status = status;
		}
		public void setReplicaType(int nReplicaType) {
			_replicaType = nReplicaType;
		}
		public int getReplicaType() {
			return _replicaType;
		}
    }

}
