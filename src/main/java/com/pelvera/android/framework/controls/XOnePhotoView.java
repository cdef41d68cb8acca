/*
 * Shows one photo file in a child image view. It remembers the last path and size so that a
 * repeated request returns the current drawable without reloading. An empty path shows a shared
 * placeholder drawable, and the previous bitmap is recycled before each load. init, called from
 * onFinishInflate, must run before the other methods because they all use the child view. Rotation
 * writes a PNG beside the source and then reloads the view from that file.
 */
package com.pelvera.android.framework.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;

import java.io.File;
import java.io.FileOutputStream;

public class XOnePhotoView extends FrameLayout implements IDisposable {
	
	private ImageView 		img = null;
	
	private String			sPhoto = "";
	private int				nWidth = 0;
	private int				nHeight = 0;	
	private BitmapDrawable	dr = null;
	private BitmapDrawable	drNoPicture = null;	
	
	public XOnePhotoView(Context context) {
		super(context);
	}

	public XOnePhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XOnePhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public XOnePhotoView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		init();
	}

	public void init(){
		// The child view is only found after inflation, which is why init runs from
		// onFinishInflate.
		img = (ImageView)findViewById(R.id.editphotoimg);
		if( drNoPicture == null ){
			drNoPicture = (BitmapDrawable)getResources().getDrawable(R.drawable.no_picture);
		}
	}
	
	public BitmapDrawable setImageDrawable(File fPhoto,boolean bReadOnly,int nWidth,int nHeight,boolean bKeepAspectRatio ){
		return setImageDrawable(fPhoto.getAbsolutePath(), bReadOnly, nWidth, nHeight, bKeepAspectRatio);
	}
				
	public BitmapDrawable setImageDrawable(String sPhoto,boolean bReadOnly,int nWidth,int nHeight,boolean bKeepAspectRatio){
		int idNoPicture = R.drawable.no_picture;
		if( sPhoto==null )
			sPhoto = "";		
				
		// The cache key is the path plus the width and height only. A call that changes only
		// bKeepAspectRatio or bReadOnly returns the old drawable.
		if( this.sPhoto.compareTo(sPhoto)==0 && 
			(this.nWidth==nWidth) && (this.nHeight==nHeight)){
				return (BitmapDrawable)img.getDrawable();
		}
		
		dr = (BitmapDrawable)img.getDrawable();
		this.sPhoto=sPhoto;
		this.nWidth = nWidth;
		this.nHeight = nHeight;
		
		//Para estar seguro que estaba el dr reciclado...
		recycleBitmapDrawable();
		if( TextUtils.isEmpty(this.sPhoto) )
			dr = drNoPicture;
		else{			
			if( bKeepAspectRatio ){						
				// Mantiene proporcion.
				dr = xoneApp.getApplication().loadExternalFixedDrawableFile(getContext(),sPhoto,false,(bReadOnly?idNoPicture:0),nWidth,0);
			}
			else
				dr = xoneApp.getApplication().loadExternalFixedDrawableFile(getContext(),sPhoto,false,(bReadOnly?idNoPicture:0),nWidth,nHeight);
		}
		
		if( dr!=null )
			img.setImageDrawable(dr);
				
		return dr;
	}
	
	/**
	 * Permite rotar y guardar en el mismo directorio donde está la foto
	 * manteniendo el mismo nombre pero con extension .png
	 * 
	 * @return nombre del fichero donde se ha guardado la imagen rotada y diferente.
	 * */
	public String rotatePhotoAndSave(int nDegrees,boolean bReadOnly,boolean bKeepAspectRatio){
		
		if( TextUtils.isEmpty(sPhoto) )
			return null;
		
		File fPhotoSource = new File(sPhoto);
		if( !fPhotoSource.exists() || 
			!fPhotoSource.isFile() ) return null;
		
		// Solo cuenta como extension un punto dentro del nombre del fichero
		int nDot = sPhoto.lastIndexOf(".");
		// A dot before the last separator belongs to a directory name. For example, /sd/a.b/photo
		// becomes /sd/a.b/photo.png and /sd/p.jpg becomes /sd/p.png. A source that is already .png
		// is overwritten in place.
		if( nDot < sPhoto.lastIndexOf(File.separatorChar) ) nDot = -1;
		String sDestination = (nDot >= 0 ? sPhoto.substring(0, nDot) : sPhoto)+".png";
		File fPhotoDestination = new File(sDestination);
		
		Bitmap original = null;
		Bitmap rotated = null;
		FileOutputStream fos = null;		
		try{		
			
			original = BitmapFactory.decodeFile(sPhoto);			
			
			Matrix matrix = new Matrix();
			matrix.postRotate(nDegrees);
			
			// If the file cannot be decoded, original is null and getWidth throws. The catch then
			// frees what was allocated and returns null.
			rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);								
			
			fos = new FileOutputStream(fPhotoDestination);
			rotated.compress(Bitmap.CompressFormat.PNG, 100, fos);
			
			PicturesUtils.recycleBitmapsSafely(original,rotated);		
			Utils.closeSafely(fos);
			
		}catch(Exception e){
			
			e.printStackTrace();
			
			PicturesUtils.recycleBitmapsSafely(original,rotated);		
			Utils.closeSafely(fos);
			
			return null;
		}
		
		// Clearing the cached path forces the reload below to miss the cache, even when the
		// destination path equals the source path.
		sPhoto = "";
		setImageDrawable(fPhotoDestination,bReadOnly,nWidth,nHeight,bKeepAspectRatio);
		return fPhotoDestination.getName();
		
	}
	
	public void recycleBitmapDrawable(){
		BitmapDrawable dr = (BitmapDrawable)img.getDrawable();
		// The placeholder is shared across loads, so it is never recycled.
		if(  dr != null && 
			!dr.equals(drNoPicture) ){	
			// The view is detached first so that it cannot draw a recycled bitmap.
			img.setImageDrawable(null);
			PicturesUtils.removeBitmap(dr.getBitmap());
			PicturesUtils.recycleBitmapsSafely(dr.getBitmap());
		}
	}

	@Override
	public boolean dispose() {
		// Returns true only when every release step finished. After that, img is null and the
		// other methods can no longer be called.
		boolean bResult = false;
		try{					
			recycleBitmapDrawable();
			drNoPicture = null;
			img = null;
			sPhoto = null;
			
			bResult = true;
		}
		catch(Exception e){
		}			
		return bResult;
	}
}
