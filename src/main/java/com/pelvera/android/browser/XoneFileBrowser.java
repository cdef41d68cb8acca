/*
 * Activity that lets the user browse folders, filtered by an extension list, and returns the
 * chosen file as a file Uri with RESULT_OK. createListFromFile fills _files in sorted order with
 * folders first, and XoneFileAdapter draws that list as a grid or a single column. Image files get
 * icon 0, which makes the adapter queue their paths on ImageThread. That background thread decodes
 * thumbnails into _thumbnails, marks paths in _filesdraw and posts a refresh through handler.
 * StartList stops the old thread, clears the shared collections and starts a new thread, and it
 * must run before the list is rebuilt.
 */
package com.pelvera.android.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.utils.PicturesUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XoneFileBrowser extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private CopyOnWriteArrayList<FileItem> _files;
	private CopyOnWriteArrayList<String>	_filesdraw;
	private XoneFileAdapter	_adapter;
	private ConcurrentHashMap<String,BitmapDrawable> _thumbnails;
	private GridView 	_grid;
	private boolean		_islist;
	private final String PHONE_ROOT_FOLDER = "/";
	private String _currentPath;
	private ImageThread	_thread;
	private int 		_gridColumnWidth;
	private String		_extensions;
	final Handler handler = new Handler();
	
	/**
	 * Returns 0 for images. The adapter uses this as a sentinel meaning "load a thumbnail" instead
	 * of a drawable id.
	 */
	private int getIconFromMimeType(String mimetype) {
		if (mimetype.indexOf("image")>=0)
			return 0;
		
		if (mimetype.indexOf("video")>=0)
			return R.drawable.isvideo;
		
		return R.drawable.isfile;
	}
	
	/**
	 * Finds the insertion point that keeps _files sorted case-insensitively, with folders before
	 * files. For example, with [b/, x.txt], folder "a" goes to 0, folder "c" goes to 1 (before the
	 * first file) and file "y.txt" goes to 2 (the end).
	 */
	private int getIndexFromName(String fileName,boolean isFolder) {
		if (_files.size()==0)
			return 0;
		
		if (isFolder) {
			for (int i=0;i<_files.size();i++) {
				FileItem item = _files.get(i);
				if (!item.isFolder)
					return i;
				
				if (fileName.compareToIgnoreCase(item.fileName.toLowerCase())<0)
					return i;
			}
		} else {
			int _posfiles = _files.size();
			// Get position of files in array
			for (int i=0;i<_files.size();i++) {
				FileItem item = _files.get(i);
				if (!item.isFolder) {
					_posfiles = i;
					break;
				}
			}
			
			// Get position of file 
			for (int i=_posfiles;i<_files.size();i++) {
				FileItem item = _files.get(i);
				if (fileName.compareToIgnoreCase(item.fileName.toLowerCase())<0)
					return i;
			}
		}
		
		return _files.size();
	}
		
	/**
	 * Used when MimeTypeMap knows no type. The "*" is stripped from each pattern and the suffix is
	 * compared case-insensitively, so "IMG.JPG" is "image" and "clip.mp4" is "video".
	 */
	private String getInternalMimetype(String sFilePath) {
		try {
			String [] aExtensions = "*.jpg;*.png;*.bmp;*.gif".split(";");

			if (TextUtils.isEmpty(sFilePath))
				return "file";
			
			for(String extension : aExtensions) {
				if (sFilePath.toLowerCase().endsWith(extension.replace("*","").toLowerCase()))
					return "image";
			}
			
			aExtensions = "*.3gp;*.mp4".split(";");
			
			for(String extension : aExtensions) {
				if (sFilePath.toLowerCase().endsWith(extension.replace("*","").toLowerCase()))
					return "video";
			}
			
			return "file";
		} catch (Exception ex) {
			return "file";   
		}
	}

    /**
     * A null path returns without clearing, so the old list stays. Otherwise the list is cleared
     * first, so an unreadable folder (listFiles returns null) shows as empty.
     */
    private void createListFromFile(File path) {
        if (path==null)
            return;
        
        _files.clear();
        
        if (path.exists()) {
	        FilenameFilter filter = new FilenameFilter() {
	            public boolean accept(File dir, String filename) {
	                File sel = new File(dir, filename);
	                // Keeps directories and files that pass checkExtension, and drops hidden
	                // entries of either kind.
	                return ((sel.isDirectory() || (sel.isFile() && checkExtension(sel))) && !sel.isHidden()); 
	                
	            }
	        };
	        
	        File[] fList = path.listFiles(filter);
	        
	        if (fList == null)
	        	return;
	        
	        for(int i=0;i<fList.length;i++) {
	        	MimeTypeMap mime = MimeTypeMap.getSingleton();
	        	int icon = R.drawable.isfolder;
	        	boolean isImage = false;
	        	
	        	if (fList[i].isFile()) {
	        		String mimetype = null;
	        		
	        		try {
	        			mimetype = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fList[i].toURL().toString()));
	        		} catch (MalformedURLException e) {
	        			e.printStackTrace();
	        		}
	        		
	        		if (TextUtils.isEmpty(mimetype)) { 
		        		mimetype = getInternalMimetype(fList[i].getName());
	        		}
	        		
		        	isImage = mimetype.indexOf("image")>=0;	        		
	        		icon = getIconFromMimeType(mimetype);
	        	}
	        	
	        	boolean isFolder = fList[i].isDirectory();
	        	
	    		// Each entry is inserted at its sorted position, so the order that listFiles
	    		// returns does not matter.
	    		_files.add(getIndexFromName(fList[i].getName(),isFolder),new FileItem(fList[i],Integer.valueOf(icon),isImage,isFolder));
	        }
        }
    }
    
	private void goToCurrentPath() {
		this.StartList();
        File file = new File(_currentPath);
		
        if (file.exists() ) {
            this.createListFromFile(file);
            _adapter.notifyDataSetChanged();
       	}
	}
	
	private void goBackFolder() {
		try {
			this.StartList();
            // StartList already ran above and runs again in goToCurrentPath, so the thread is
            // restarted twice per step up.
            _currentPath = new File(_currentPath).getParent();
			goToCurrentPath();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override 
 	public void onBackPressed() {
    	// At the root the activity closes. Anywhere else, back moves up one folder.
    	if (PHONE_ROOT_FOLDER.equals(_currentPath)) {
    		this.cleanAndStop();
    		super.onBackPressed();
    	} else {
    		this.goBackFolder();
    	}
    }

	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		if (_files==null)
			return;
		
		FileItem item = _files.get(position);
		
		// Entering a folder rebuilds the list without StartList, so the thread and any thumbnails
		// already cached are kept.
		if (item!=null && item.isFolder) {
			_currentPath = item.filePath;
            createListFromFile(new File(_currentPath));
            _adapter.notifyDataSetChanged();
		} else {
			this.cleanAndStop();
			
			File file = new File(item.filePath);
			
			Intent data = new Intent();
			data.setData(Uri.fromFile(file));
			
			setResult(RESULT_OK,data);
			finish();
		}
    }

	private void cleanAndStop() {
		// Clearing the flag makes run exit at its next check. The interrupt cuts a sleep short,
		// and the resulting InterruptedException ends run through its catch.
		if (_thread!=null) {
			_thread.cancelThread();
			try {
				if (_thread.isAlive()) {
					_thread.interrupt();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Collections are created on demand, so this also serves as initial setup. onCreate relies
		// on it for _filesdraw and _thumbnails.
		if (_files==null)
			_files = new CopyOnWriteArrayList<FileItem>();
		
		_files.clear();
		
		if (_filesdraw==null)
			_filesdraw = new CopyOnWriteArrayList<String>();
		
		_filesdraw.clear();
		
		if (_thumbnails==null)
			_thumbnails = new ConcurrentHashMap<String,BitmapDrawable>();
		
		_thumbnails.clear();
	}
	
	@Override
	protected void onDestroy() {
		if (_thread!=null) {
			_thread.cancelThread();
			_thread.interrupt();
		}
		super.onDestroy();
	}
	
	private void StartList() {
		this.cleanAndStop();
		try {
			_thread = new ImageThread();
			_thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	 public void onClick(View v) {
          if (v.getId() == R.id.filebrowserupbt) {
              if (!PHONE_ROOT_FOLDER.equals(_currentPath))
            	  this.goBackFolder();
          } else if (v.getId() == R.id.filebrowserlistbt) {
        	  // _islist also decides which row layout getView inflates: one column uses the list
        	  // layout, three columns use the multi-column layout.
        	  _islist = !_islist;
        	  if (_islist) {
        		  v.setBackgroundResource(R.drawable.foldericon);
        		  _grid.setNumColumns(1);
        	  } else {
        		  v.setBackgroundResource(R.drawable.folderlist);
        		  _grid.setNumColumns(3);
        	  }
          }
	 }


	private class FileItem {
		public String 	filePath;
		public String 	fileName;
		
		public int				icon;
		public boolean			isImage;
		public boolean			isFolder;
		
		public FileItem( File file,Integer icon,boolean isImage,boolean isFolder) {
			this.filePath = file.getAbsolutePath();
			this.fileName = file.getName();

			this.icon = icon; 
			this.isImage = isImage;
			this.isFolder = isFolder;
		}
		
		public String toString() {
            return this.filePath;
		}
	}

  @Override
  public void onCreate(Bundle savedInstanceState) {
	  super.requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(savedInstanceState);
      setContentView(R.layout.filebrowser);
      
      _islist = false;
      _files = new CopyOnWriteArrayList<FileItem>();
      
     /* activate the GridView, set the adapter and add onItemClickListener */
      _grid = (GridView) findViewById(R.id.filebrowsergrid);
      _adapter = new XoneFileAdapter(this);
      _grid.setAdapter(_adapter);
      _grid.setOnItemClickListener(this);
      _grid.setNumColumns(4);
      
      // Thumbnails are requested at a quarter of the screen width, which matches the initial four
      // columns.
      _gridColumnWidth = getResources().getDisplayMetrics().widthPixels / 4;
     	      
      _currentPath = ""+Environment.getExternalStorageDirectory();
      
      // The extra is a semicolon-separated list such as "*.jpg;*.png". The default "*.*" accepts
      // every file.
      if (getIntent().hasExtra("extensions"))
    	  _extensions = getIntent().getStringExtra("extensions");
      else
    	  _extensions = "*.*";
      
      if (getIntent().hasExtra("pictureonly")) {
    	  if (getIntent().getBooleanExtra("pictureonly", false)) {
    		  // Buscar camara por defecto...
    		  File cameraPath = new File(Environment.getExternalStorageDirectory()+"/DCIM/Camera");
    		  
    		  if (cameraPath.exists())
    			  _currentPath = cameraPath.getAbsolutePath();
    	  }
      }
      
      // Applied after pictureonly, so a valid path overrides the camera folder. It is used only if
      // it exists and is a directory.
      if (getIntent().hasExtra("path")) {
    	  File aux = new File(getIntent().getStringExtra("path"));
    	  
    	  if (aux.exists() && aux.isDirectory())
    		  _currentPath = getIntent().getStringExtra("path");
      }
  	
      // StartList must run first because it creates _filesdraw and _thumbnails, which the adapter
      // reads when drawing.
      StartList();
      this.createListFromFile(new File(_currentPath));
      
      ImageButton upBtn = (ImageButton)findViewById(R.id.filebrowserupbt);
      upBtn.setOnClickListener(this);
      
      ImageButton listBtn = (ImageButton)findViewById(R.id.filebrowserlistbt);
      listBtn.setOnClickListener(this);
      
  }
  
  public class ImageThread extends Thread {
	  /**
	   * Volatile because the UI thread clears it while run reads it.
	   */
	  private volatile boolean	_doProcess = true;
	  private CopyOnWriteArrayList<String> _procFile;
	
	  	public ImageThread() {
	  		_procFile = new CopyOnWriteArrayList<String>();
	  	}
	  	
	    public void cancelThread() {
	        this._doProcess = false;
	    }
	    
	    public void startThread() {
	        this._doProcess = true;
	        if (_procFile == null)
	        	_procFile = new CopyOnWriteArrayList<String>();
	        _procFile.clear();
	    }

	    private BitmapDrawable getImagenFromPath(String sPath) {
	    	BitmapDrawable result = null;
	    	
	    	File file = new File(sPath);
	    	if (file.exists()) {
		    	// Drops the drawable if the thread was cancelled during decoding, so a stale
		    	// folder's image is not returned.
		    	Bitmap bmp = PicturesUtils.getPicture(new File(sPath),_gridColumnWidth,_gridColumnWidth, false);
		    	if (bmp!=null && _doProcess)
		    		result = new BitmapDrawable(bmp);
	    	}
	    	
	    	return result;
	    }
	    
	    private void setImageToView(final String filePath) {	    		
    		BitmapDrawable thumb = getImagenFromPath(filePath);
    		
    		// A failed decode removes any old entry, so the adapter falls back to the generic file
    		// icon. The refresh is posted through handler so notifyDataSetChanged runs on the UI
    		// thread.
    		if (_doProcess) {
    			if (thumb!=null)
    				_thumbnails.put(filePath,thumb);
    			else
    				if (_thumbnails.containsKey(filePath))
    					_thumbnails.remove(filePath);

    			handler.post(new Runnable() {
                    public void run() {
                        _adapter.notifyDataSetChanged();
                    }
                });
    		}
	    }
	    
	    /**
	     * Called from getView on the UI thread while run removes entries, so a path already
	     * waiting is not queued twice.
	     */
	    public void addFile(String filePath) {
	    	if (!_procFile.contains(filePath))
	    		_procFile.add(filePath);
	    }
	    
	    public void run() {
	    	try {
	    		while(_doProcess) {
		    		// i is decremented after each removal, so every pass handles index 0 until the
		    		// queue is empty. For example, with [a, b], a is handled, i becomes -1 then 0,
		    		// and b is handled next.
		    		for(int i=0;_procFile.size()>0;i++) {
		    			// The path is marked in _filesdraw before decoding, so the adapter stops
		    			// queueing it even if decoding fails.
		    			if (!_filesdraw.contains(_procFile.get(i))) {
		    				_filesdraw.add(_procFile.get(i));
		    				this.setImageToView(_procFile.get(i));
			    		}
		    			
		    			if (!_doProcess)
		    				break;
		    			
		    			_procFile.remove(i);
		    			i--;
		    			Thread.sleep(50);
		    		}
		    		
		    		Thread.sleep(50);
	    		}
	    		
	    		_procFile.clear();
	    	} catch(Exception ex) {
	    		ex.printStackTrace();
	    	}
	    }
  }

  public class XoneFileAdapter extends BaseAdapter {
      private Context _context;

      // Constructor
      public XoneFileAdapter(Context context){
          _context = context;
      }
      
      public int getCount() {
          return _files.size();
      }

      public Object getItem(int position) {
          return null;
      }

      public long getItemId(int position) {
          return 0;
      }

      private void showImagen(FileItem file,ImageView img) {
  		// Icon 0 marks an image. It shows the placeholder until the path is in _filesdraw, then
  		// shows the cached thumbnail or the placeholder if decoding failed.
  		if (file.icon==0) {
			if (img!=null)
				img.setBackgroundResource(R.drawable.isfile);

    		if (!_filesdraw.contains(file.filePath)) { 
    			_thread.addFile(file.filePath);
    		} else {
    			if (img!=null) {
	    			if (_thumbnails.containsKey(file.filePath))
						img.setBackgroundDrawable(_thumbnails.get(file.filePath));
					else
						img.setBackgroundResource(R.drawable.isfile);
    			}
    		}
		} else {
			if (img!=null)
				img.setBackgroundResource(file.icon);
		}
    }
      
    private View createOneColumnView(int position, View convertView, ViewGroup parent) {
          if (convertView == null){
              //inflar el layout
              convertView = ViewGroup.inflate(_context, R.layout.onecolumn, null);
            
          }
          
          try {
	          ImageView img = (ImageView)convertView.findViewById(R.id.onecolumnimg);
	          TextView txt = (TextView)convertView.findViewById(R.id.onecolumntxt);
	          
	          FileItem file = _files.get(position);

	          // Any exception while binding is printed, and the reused or newly inflated view is
	          // returned as it is.
	          if (file==null) 
	        	 return new LinearLayout(this._context); 
	          
	    	  showImagen(file,img);
	    	    	         
	          if (txt!=null)
	        	  txt.setText(file.fileName);
          } catch(Exception ex) {
        	  ex.printStackTrace();
          }
          
          return convertView;
    }
      
    private View createMultiColumnView(int position, View convertView, ViewGroup parent) {
          if (convertView == null)
              convertView = ViewGroup.inflate(_context, R.layout.multicolumn, null);

          try {
	          ImageView img = (ImageView)convertView.findViewById(R.id.multicolumnimg);
	          TextView txt = (TextView)convertView.findViewById(R.id.multicolumntxt);
	          
	        
	          FileItem file = _files.get(position);
	          
	          if (file==null) 
	        	 return new LinearLayout(this._context); 
	          
	    	  showImagen(file,img);
	    	    	         
	          if (txt!=null)
	        	  txt.setText(file.fileName);
          } catch(Exception ex) {
        	  ex.printStackTrace();
          }
          
          return convertView;
    }
    
      // Creamos nuestro View
      public View getView(int position, View convertView, ViewGroup parent) {
		return (_islist ? createOneColumnView(position,convertView,parent) : createMultiColumnView(position,convertView,parent));
      }
  }

    /**
     * Applies the same test as the FilenameFilter in createListFromFile.
     */
    public boolean accept(File sel) {
        return ((sel.isDirectory() || (sel.isFile() && checkExtension(sel))) && !sel.isHidden()); 
        
    }
    
    /**
     * An empty _extensions accepts everything, and so does any "*.*" entry. Otherwise "*" is
     * stripped and the suffix is matched case-insensitively, so "*.JPG" matches "photo.jpg".
     */
    private boolean checkExtension(File sel) {
    	boolean allowed = true;
    	
    	if (!TextUtils.isEmpty(_extensions)) {
    		allowed = false;
    		String [] aExtensions = _extensions.split(";");
    		
    		for(String extension : aExtensions) {
    			if (extension.equals("*.*") || sel.getName().toLowerCase().endsWith(extension.replace("*","").toLowerCase())) { 
    				allowed = true;
    				break;
    			}
    		}
    	}
    	
    	return allowed;
    }
}
