/*
 * Loads images from files, streams and URLs into Android Bitmaps that are stretched to a fixed
 * size, fitted proportionally or kept at natural size, and rewrites image files so they fit a byte
 * budget or a target size. The cached getPicture overloads share one static map of soft references
 * keyed by source and requested size. A live hit is returned, a recycled hit is dropped, and a
 * miss is decoded, scaled and stored. removeBitmap and clearBitmapCache recycle bitmaps from that
 * map, so a bitmap a caller still holds becomes unusable once removed. The copy methods either
 * copy the file unchanged, resize it with a power-of-two sample factor and a proportional size, or
 * re-encode it as JPEG, lowering quality by 10 per pass until it fits.
 */
package com.pelvera.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PicturesUtils {
	
	/**
	 * Static, so every call of getPicture(File) and getPictureNoCache assigns and closes this same
	 * field; it carries nothing from one call to the next.
	 */
	private static FileInputStream fileInputStream = null;
	/**
	 * Soft references let the garbage collector clear a cached bitmap under memory pressure. get()
	 * then returns null and the lookup falls through to a fresh decode, which overwrites the stale
	 * entry for that key.
	 */
	private static HashMap<String,SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	
	
	/**
	 * Wraps the path in a File and delegates, so the cache key is the same absolute path the File
	 * overload builds.
	 */
	@SuppressLint("NewApi")
	public static Bitmap getPicture(String sPath, int nRequestWidth,int nRequestHeight, boolean bOriginalSize) {
		// Call master routine
		File fPath = new File(sPath); 
		return (getPicture(fPath, nRequestWidth, nRequestHeight, bOriginalSize));
	}
	
	
	public static Bitmap getPicture(File file, int requestWidth, int requestHeight, boolean originalSize) {
		Bitmap bmpaux = null; 
		Bitmap scaledBitmap = null;
		
		// The key is the absolute path plus the requested size, such as /x/a.jpg_200X100, so the
		// same file at another size gets its own entry. originalSize is not part of the key, so
		// calls at the same size with and without it share one entry.
		try {
			//Make String key for row cache in soft references
			String keyString = file.getAbsolutePath()+"_"+requestWidth+"X"+requestHeight;
			
			// If cached this picture size, then return this bitmap
			if (bitmapCache.get(keyString) != null) {
				bmpaux = bitmapCache.get(keyString).get();
			}
			
			// If exist picture and are not recycled
			if (bmpaux != null) {
				if (!bmpaux.isRecycled()) {
					return bmpaux;
				} else {
					// A recycled bitmap can't be drawn, so its entry is dropped and the file is
					// decoded again.
					bitmapCache.remove(keyString);
					bmpaux = null;
				}
			}
			
			// Only both sides negative sets originalSize. A single negative side ends in the
			// proportional branch, where non-positive results fall back to the file's own
			// dimensions.
			if (requestWidth < 0 && requestHeight < 0) {
				originalSize = true;
			}
			
			// Fixed size
			if (requestWidth > 0 && requestHeight > 0 && !originalSize) {
				// Both sides positive and not originalSize: a full-resolution decode, then a
				// stretch to exactly requestWidth x requestHeight with no regard to aspect ratio.
				// An unreadable file decodes to null, so nothing is cached and null is returned.
				bmpaux = BitmapFactory.decodeFile(file.getAbsolutePath());	
				
				if (bmpaux != null ) {
					scaledBitmap = Bitmap.createScaledBitmap(bmpaux,requestWidth,requestHeight,true);
					
					// createScaledBitmap can return its input when the sizes already match. The
					// source is recycled only when the result differs from it, checked with sameAs
					// on API 12 and later and with equals on older releases.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
						if (!scaledBitmap.sameAs(bmpaux)) {
							bmpaux.recycle();
						}
					} else {
						if(!scaledBitmap.equals(bmpaux)) {
							bmpaux.recycle();
						}
					}
					
					bitmapCache.put(keyString, new SoftReference<Bitmap>(scaledBitmap));
				}
				
			// Proportional or original size
			} else { 
				
				// Bounds-only decode: inJustDecodeBounds fills outWidth and outHeight without
				// allocating pixels. The stream is closed before the full decode reopens the file
				// by path.
				fileInputStream = new FileInputStream(file);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(fileInputStream,null,options);
				fileInputStream.close();
				
				int orgWidth = requestWidth;
				int orgHeight = requestHeight;
				
				float factorWidth = 1;
				float factorHeight = 1;
				
				// For an 800x600 file, a 0x300 request takes this branch (factorHeight 0.5, width
				// 400), and a 400x0 request takes the next one (factorWidth 0.5, height 300); both
				// give 400x300. A 0x0 request takes the width branch with factor 0, and the
				// fallbacks below restore 800x600.
				if ((requestWidth == 0 && requestHeight > 0) || requestHeight > requestWidth) {
					factorHeight = (float)requestHeight/(float)options.outHeight;
					orgWidth =  (int)((float)options.outWidth * factorHeight);
				} else if  ((requestWidth > 0 && requestHeight == 0) || requestWidth >= requestHeight)  {
					factorWidth  = (float)requestWidth/(float)options.outWidth;
					orgHeight = (int)((float)options.outHeight * factorWidth);	
				} 
				
				// A side still at 0 or below is first derived from the other side's factor. If
				// that is still not positive, it is taken from the file itself.
				if (orgWidth <= 0) {
					orgWidth =  (int)((float)options.outWidth * factorHeight);
				}
				
				if (orgHeight <= 0) {
					orgHeight =  (int)((float)options.outHeight * factorWidth);
				}
				
				if (orgWidth <= 0) {
					orgWidth = options.outWidth;
				}
				
				if (orgHeight <= 0) {
					orgHeight = options.outHeight;
				}
				
				bmpaux = BitmapFactory.decodeFile(file.getAbsolutePath());
				
				// With originalSize the decoded bitmap is returned unscaled. A null decode is
				// stored too, but its soft reference yields null, so the next call decodes again.
				if (originalSize || (bmpaux == null)) {
					bitmapCache.put(keyString, new SoftReference<Bitmap>(bmpaux));
					scaledBitmap = bmpaux;
				} else {

					scaledBitmap = Bitmap.createScaledBitmap(bmpaux,orgWidth,orgHeight,true);
					
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
						if (!scaledBitmap.sameAs(bmpaux)) {
							bmpaux.recycle();
						}
					} else {
						if(!scaledBitmap.equals(bmpaux)) {
							bmpaux.recycle();
						}
					}
					
					bitmapCache.put(keyString, new SoftReference<Bitmap>(scaledBitmap));
				}
			}
		} catch (Exception ex) {
			// On any exception, a bitmap that is still live is recycled and null is returned.
			if (bmpaux != null) {
				if (!bmpaux.isRecycled()) {
					bmpaux.recycle();
				}
			}
			ex.printStackTrace();
			scaledBitmap = null;
		}
		
		return (scaledBitmap);
	}
	
	/**
	 * Sizes images like the File getPicture, but never reads or writes the cache, reads both
	 * decodes through FileInputStream and does not turn negative sizes into originalSize. A -1x-1
	 * request reaches the fallbacks and comes out at the file's own dimensions. The result is not
	 * in the map, so removeBitmap and clearBitmapCache never recycle it.
	 */
	@SuppressLint("NewApi")
	public static Bitmap getPictureNoCache(File file, int requestWidth, int requestHeight, boolean originalSize) {
		Bitmap bmpaux = null; 
		Bitmap scaledBitmap = null;
		
		try {
			
			// Fixed size
			if (requestWidth > 0 && requestHeight > 0 && !originalSize) {
				fileInputStream = new FileInputStream(file);
				bmpaux = BitmapFactory.decodeStream(fileInputStream, null, null);	
				fileInputStream.close();
				if (bmpaux != null ) {
					scaledBitmap = Bitmap.createScaledBitmap(bmpaux,requestWidth,requestHeight,true);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
						if (!scaledBitmap.sameAs(bmpaux)) {
							bmpaux.recycle();
						}
					} else {
						if(!scaledBitmap.equals(bmpaux)) {
							bmpaux.recycle();
						}
					}
				}
			// Proportional or original size
			} else { 
				
				fileInputStream = new FileInputStream(file);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(fileInputStream,null,options);
				fileInputStream.close();
				
				int orgWidth = requestWidth;
				int orgHeight = requestHeight;
				
				float factorWidth = 1;
				float factorHeight = 1;
				
				if ((requestWidth == 0 && requestHeight > 0) || requestHeight > requestWidth) {
					factorHeight = (float)requestHeight/(float)options.outHeight;
					orgWidth =  (int)((float)options.outWidth * factorHeight);
				} else if  ((requestWidth > 0 && requestHeight == 0) || requestWidth >= requestHeight)  {
					factorWidth  = (float)requestWidth/(float)options.outWidth;
					orgHeight = (int)((float)options.outHeight * factorWidth);	
				} 
				
				if (orgWidth <= 0) {
					orgWidth =  (int)((float)options.outWidth * factorHeight);
				}
				
				if (orgHeight <= 0) {
					orgHeight =  (int)((float)options.outHeight * factorWidth);
				}
				
				if (orgWidth <= 0) {
					orgWidth = options.outWidth;
				}
				
				if (orgHeight <= 0) {
					orgHeight = options.outHeight;
				}
				
				// The stream was closed after the bounds pass, so a new one is opened for the
				// pixel decode.
				fileInputStream = new FileInputStream(file);
				bmpaux = BitmapFactory.decodeStream(fileInputStream, null, null);
				
				fileInputStream.close();
				if (originalSize || (bmpaux == null)) {
					scaledBitmap = bmpaux;
				} else {
					scaledBitmap = Bitmap.createScaledBitmap(bmpaux,orgWidth,orgHeight,true);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
						if (!scaledBitmap.sameAs(bmpaux)) {
							bmpaux.recycle();
						}
					} else {
						if(!scaledBitmap.equals(bmpaux)) {
							bmpaux.recycle();
						}
					}
				}
			}
		} catch (Exception ex) {
			if (bmpaux != null) {
				if (!bmpaux.isRecycled()) {
					bmpaux.recycle();
				}
			}
			ex.printStackTrace();
			scaledBitmap = null;
		}
		
		return (scaledBitmap);
	}

	

	
	// Get Bitmap object from an InputStream
	public static Bitmap getPicture(InputStream is, int requestWidth, int requestHeight) {
		Bitmap bmpaux = null;  
		// The key is the stream's hashCode followed by width and height with no separator; hash
		// 123 at 10x5 gives "123105". A hit needs a stream with the same hashCode and the same
		// request.
		try {
			
			//Make String key for row cache in soft references
			String keyString = Integer.toString(is.hashCode())+requestWidth+requestHeight;
			
			//If cached this picture size, then return this bitmap
			if (bitmapCache.get(keyString) != null) {
				bmpaux = bitmapCache.get(keyString).get();
			}
			
			// If exist picture and are not recycled
			if (bmpaux != null) {
				if (!bmpaux.isRecycled()) {
					return bmpaux;
				} else {
					bitmapCache.remove(keyString);
					bmpaux = null;
				}
			}
			
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The whole stream is buffered in memory and wrapped in a ByteArrayInputStream so it
			// can be read twice. reset() goes back to position 0 because no mark was set. The
			// caller's stream is read to its end and is not closed here.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int read;
			while ((read = is.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
			is = new ByteArrayInputStream(buffer.toByteArray());
			BitmapFactory.decodeStream(is,null,options);
			is.reset();
			
			int orgWidth = requestWidth;
			int orgHeight = requestHeight;
			
			// This uses integer arithmetic and overwrites requestWidth or requestHeight, so the
			// fallbacks below see the derived values. An 800x600 image with a 0x300 request gives
			// requestWidth 300*800/600 = 400, then orgWidth 400 and orgHeight 300. A zero outWidth
			// or outHeight makes the division throw ArithmeticException, which the catch turns
			// into null.
			if ((requestWidth == 0 && requestHeight > 0) || requestHeight > requestWidth) {
				requestWidth =  requestHeight * options.outWidth /options.outHeight; 
			} else if  ((requestWidth > 0 && requestHeight == 0) || requestWidth >= requestHeight)  {
				requestHeight = requestWidth * options.outHeight /options.outWidth; 			
			} 
				
			if (orgWidth <= 0) {
				orgWidth = requestHeight * options.outWidth /options.outHeight;
			}
				
			if (orgHeight <= 0) {
				orgHeight = requestWidth * options.outHeight / options.outWidth;
			}
				
			if (orgWidth <= 0) {
				orgWidth = options.outWidth;
			}
				
			if (orgHeight <= 0) {
				orgHeight = options.outHeight;
			}
		
			bmpaux = BitmapFactory.decodeStream(is, null, null);
			if (bmpaux != null) {
				Bitmap scaled = Bitmap.createScaledBitmap(bmpaux, orgWidth, orgHeight, true);
				// Identity check: the source is recycled only when createScaledBitmap built a new
				// bitmap, and the scaled one replaces it.
				if (scaled != bmpaux) {
					bmpaux.recycle();
					bmpaux = scaled;
				}
			}
			
			bitmapCache.put(keyString, new SoftReference<Bitmap>(bmpaux));
			
		} catch(Exception ex) {
			
			if (bmpaux != null) {
				if (!bmpaux.isRecycled()) {
					bmpaux.recycle();
				}
			}
			
			ex.printStackTrace();
			bmpaux = null;
		}
		
		return(bmpaux);
	}
	
	// Get Bitmap Object from an URL
	public static Bitmap getPicture(URL url , int requestWidth, int requestHeight)
	{
		InputStream inputStream = null;
		Bitmap bmpaux = null;
		// Keyed by the URL's external form plus the size, in the same format as the File overload.
		// The connection is opened only on a cache miss.
		try {
			
			//Make String key for row cache in soft references
			String keyString = url.toExternalForm()+"_"+requestWidth+"X"+requestHeight;
			
			//If cached this picture size, then return this bitmap
			if (bitmapCache.get(keyString)!= null) {
				bmpaux = bitmapCache.get(keyString).get();
			}
			
			// If exist picture and are not recycled
			if (bmpaux != null) {
				if (!bmpaux.isRecycled()) {
					return bmpaux;
				} else {
					bitmapCache.remove(keyString);
					bmpaux = null;
				}
			}
			
			inputStream = url.openConnection().getInputStream();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.outWidth = requestWidth;
			options.outHeight = requestHeight;
			
			bmpaux = BitmapFactory.decodeStream(inputStream, null, options);
			// Scaling happens only when both sides are positive; otherwise the image keeps its
			// decoded size and is still cached under the requested key.
			if (bmpaux != null && requestWidth > 0 && requestHeight > 0) {
				Bitmap scaled = Bitmap.createScaledBitmap(bmpaux, requestWidth, requestHeight, true);
				if (scaled != bmpaux) {
					bmpaux.recycle();
					bmpaux = scaled;
				}
			}
			
			bitmapCache.put(keyString, new SoftReference<Bitmap>(bmpaux));
			
		} catch(Exception ex) {
			
			if (bmpaux != null ) {
				if (!bmpaux.isRecycled()) {
					bmpaux.recycle();
				}
			}
			
			ex.printStackTrace();
			bmpaux = null;
		} finally {
			// If closing throws, the return in this finally block replaces bmpaux with null, even
			// though that bitmap is already in the cache.
			try { 
				Utils.closeSafely(inputStream);
			} catch (Exception ex) {
				return null;
			}
		}
			
		return (bmpaux);
	}
	
	// Remove Bitmap from the row cache
	public static boolean removeBitmap(String key) {
		
		try {
			// A key with no entry makes get(key) null, so .get() throws NullPointerException and
			// false is returned. An entry whose referent was cleared stays in the map, and true is
			// returned.
			Bitmap bmptmp = bitmapCache.get(key).get();
			if (bmptmp != null) {
				if (!bmptmp.isRecycled()) {
					bmptmp.recycle();
				}
				bitmapCache.remove(key);
				
			}
			
			return (true);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return (false);
	}
	
	// Remove Bitmap specific
	public static void removeBitmap(Bitmap bitmap) {

		String sKey = null;
		
		// Matches by equals, then recycles and records only the first hit. Removal waits until
		// after the loop because removing from the HashMap during for-each iteration would throw
		// ConcurrentModificationException.
		for (Map.Entry<String,SoftReference<Bitmap>> entry : bitmapCache.entrySet()) {
			Bitmap mBmp = entry.getValue().get();
			if (mBmp != null) {
				if (mBmp.equals(bitmap)) {
					sKey = entry.getKey();
					recycleBitmapsSafely(bitmap);
					break;
				}	
			}
		}
		
		if (sKey != null) {
			bitmapCache.remove(sKey);
		}
	}
	
	
	// Clear the row cache, recycling all its pictures
	public static boolean clearBitmapCache() {
		
		try {
			
			// Each entry is deleted through the iterator, the one way to remove during iteration
			// without ConcurrentModificationException. After a full pass, clear() has nothing left
			// to remove.
			Iterator<Map.Entry<String, SoftReference<Bitmap>>> it = bitmapCache.entrySet().iterator();
				    
			while (it.hasNext()) {
				Map.Entry<String, SoftReference<Bitmap>> pairs = it.next();   
		        SoftReference<Bitmap> softBmp = pairs.getValue();
		        
		        if (softBmp != null) {
		        	Bitmap mBmp = softBmp.get();
		        	if (mBmp != null) {
		        		if (!mBmp.isRecycled()) {
		        			mBmp.recycle();
		        		}
		        	}
		        }
		        it.remove();
			}
			
			bitmapCache.clear();
			
			return (true);
		} catch (Exception ex) {
			ex.printStackTrace();
			return (false);
		}
		
	}
	
	
	// Determine whether the estimated decoded image size fits in the given size
	public static boolean isSizeCorrect(FileInputStream source, long size) {
		
		boolean bCorrect = false;
		
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options(); 
			opts.inJustDecodeBounds = true; 
			BitmapFactory.decodeStream(source, null, opts);
			source.getChannel().position(0);
			// The estimate uses 2 bytes per pixel. A 1000x800 image gives 1,600,000 bytes and
			// passes only if size is at least that. The source is rewound to its start here, so the
			// caller can read it again, and on any failure the result is false.
			int nPixels = opts.outWidth * opts.outHeight;
			//Approximate estimated size in # bytes
			bCorrect = ((nPixels * 2) > size) ? false : true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return (bCorrect);
	}
	
	
	
	// Is set the image in size specific 
	@SuppressLint("NewApi")
	public static void CopyFixedPictureInSize(Context context, 
			File source , File dest , long size, int width,  int height) throws Exception {
		
		// Either copies source unchanged, re-encodes it to fit size bytes, or resizes it
		// proportionally toward width x height. With size above 0, a source already within size is
		// copied and a larger one goes to the quality-lowering overload starting at 60. With size
		// 0 or below, the fixed-size path runs.
		FileOutputStream fout = null;
		FileInputStream fin = null;
		Bitmap bmp = null;
		Bitmap copyBmp = null;
		
		// Returns without writing anything when either file is null.
		if ((source == null) || (dest == null) ) {
			return; // Quit from method
		}
		
		boolean bySize = (size > 0);
		
		try {
			if (size <= 0 && bySize) {
				Utils.copyFile(source, dest);	
			} else {					
				// On the fixed-size path, getOriginalSize reads and closes this stream, hence the
				// reopen below. On the other paths it stays open until the finally block.
				fin = new FileInputStream(source);
				if((source.length()<= size) && bySize) {
					Utils.copyFile(source, dest);
				} else {
				   
					// Compress in size 
					if (bySize) {
						// Default param
						PicturesUtils.CopyFixedPictureInSize(context, source, dest, size, 60);
					
					// Fixed size 
					} else {
						
						// Take original width n height
						Point orgpt = PicturesUtils.getOriginalSize(fin,width,height);
						
						// Proporcional the destination width & height
						Point pt = PicturesUtils.getProporcionalSize(orgpt.x, orgpt.y, width, height);
						
						// The sample factor comes from the original-to-requested ratio along the
						// larger requested side. A 4000x3000 source into 1000x500 gives ratio 4.0
						// and factor 4, so the decode is 1000x750, and pt is also 1000x750.
						int nFactor = 1;
						if (width > height) {
							nFactor = PicturesUtils.getPowerRatio((double) orgpt.x / (double)width);
						} else {
							nFactor = PicturesUtils.getPowerRatio((double) orgpt.y / (double)height);
						}
						
						BitmapFactory.Options opts = new BitmapFactory.Options();
			            
			            opts.inJustDecodeBounds = false;
			            opts.inSampleSize = nFactor;
			            opts.inPurgeable = true;
			            opts.inInputShareable = true;
			            
			            fin = new FileInputStream(source);
			            Utils.DebugLog("XoneAndroidFramework", "CopyFixedPictureInSize(), target width: " + pt.x + ", target height: " + pt.y + ", nFactor: " + nFactor);
			            bmp = BitmapFactory.decodeStream(fin, null, opts);
			            
			            fin.close();	
			            
			            fout = new FileOutputStream(dest);
			            
			            // If decoding failed, bmp is null and createScaledBitmap throws; the catch
			            // recycles what exists and rethrows. The output is always JPEG at quality
			            // 90, whatever the source format.
			            copyBmp = Bitmap.createScaledBitmap(bmp, pt.x, pt.y, true);
			            copyBmp.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			            
			            PicturesUtils.recycleBitmapsSafely(bmp, copyBmp);
			            copyBmp = null;
			            fout.close();
					
					}
				}
			}
		} catch (Exception ex) {
			PicturesUtils.recycleBitmapsSafely(bmp, copyBmp);
			throw ex;
		} finally {
			Utils.closeSafely(fin, fout);
		}
	}
	
	// Copy Fixed Picture in to Size specific
	public static void CopyFixedPictureInSize(Context context, 
			File source , File dest , long size, int compress) throws Exception {
		
		FileOutputStream fout = null;
		FileInputStream fin = null;
		Bitmap bmp = null;
		
		try {		
			if ((source == null) || (dest == null) ) {
				return; // Quit from method
			}
			
			// A size of 0 or below means no limit, so the file is copied as is; a source already
			// within size is copied as well.
			if (size <= 0) {
				Utils.copyFile(source, dest);	
			} else {					
				fin = new FileInputStream(source);
				if (source.length() <= size) {
					Utils.copyFile(source, dest);
				} else {
					BitmapFactory.Options opts = new BitmapFactory.Options();
		            opts.inJustDecodeBounds = false;
		            opts.inSampleSize = 1;
		            opts.inPurgeable = true;
		            opts.inInputShareable = true;
		            
		            // Full-resolution decode, since the sample size is 1. A source that can't be
		            // decoded leaves bmp null, and compress throws NullPointerException to the
		            // caller.
		            bmp = BitmapFactory.decodeStream(fin, null, opts);
		            // Recompress the source into dest and retry with lower quality
		            fout = new FileOutputStream(dest);
		            bmp.compress(Bitmap.CompressFormat.JPEG, compress, fout);
		            PicturesUtils.recycleBitmapsSafely(bmp);
		            bmp = null;
		            // Both streams go to Utils.closeSafely before the recursive pass. That pass
		            // reopens source and rewrites dest, because a new FileOutputStream truncates
		            // it. Each pass re-encodes the original source, not the previous output.
		            Utils.closeSafely(fin, fout);
		            // Quality drops by 10 on each pass (60, 50, 40 and so on) until the written
		            // dest fits. A pass below 0 makes Bitmap.compress throw
		            // IllegalArgumentException, which ends the recursion.
		            if (dest.length() > size) {
		            	PicturesUtils.CopyFixedPictureInSize(context, source, dest, size, compress-10);
		            }
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// After a successful pass bmp is already null, so this recycles only a bitmap left
			// behind by an exception.
			PicturesUtils.recycleBitmapsSafely(bmp);
			Utils.closeSafely(fin, fout);
		}
	}
	
	// Copy Fixed Picture in to Size specific
	public static void CopyFixedPictureInSize(Context context, 
			FileInputStream source , File dest , long size, int compress) throws Exception {
		// Same quality loop as the File overload, but the fit test is isSizeCorrect's estimate of
		// 2 bytes per pixel, not the file length. The same stream is rewound and reused on every
		// pass.
		Bitmap bmp = null;
		
		if ((source == null) || (dest == null) ) {
			return; // Quit from method
		}
		
		try {
			if (size <= 0) {
				Utils.copyMediaFile(source, dest);	
			} else {
				FileInputStream fin = source;
				// The estimate depends only on the source pixels, so once it fails every recursive
				// pass re-encodes. The loop ends when dest fits or quality drops below 0.
				if (PicturesUtils.isSizeCorrect(fin, size)) {
					Utils.copyMediaFile(source, dest);
				} else {
					BitmapFactory.Options opts = new BitmapFactory.Options();
		            opts.inJustDecodeBounds = false;
		            opts.inSampleSize = 1;
		            opts.inPurgeable = true;
		            opts.inInputShareable = true;
		            // Rewinding the channel before and after the decode lets the recursive pass
		            // and isSizeCorrect read from the start.
		            fin.getChannel().position(0);
		            bmp = BitmapFactory.decodeStream(fin, null, opts);
		            fin.getChannel().position(0);
		            FileOutputStream fout = new FileOutputStream(dest);
		            bmp.compress(Bitmap.CompressFormat.JPEG, compress, fout);
		            PicturesUtils.recycleBitmapsSafely(bmp);
		            bmp = null;
		            fout.close();
		            // As in the File overload, quality drops by 10 on each pass until the written
		            // dest fits.
		            if (dest.length() > size) {
		            	CopyFixedPictureInSize(context, source, dest, size, compress-10);
		            }
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			PicturesUtils.recycleBitmapsSafely(bmp);
		}
	}
	
	// Get original size of the image
	public static Point getOriginalSize(FileInputStream source, int destWidth, int destHeight) {
		
		// Reads only the bounds and closes source, so a caller that needs the pixels must open a
		// new stream. If anything throws, the requested destination size is returned instead.
		Point point = null;
		
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inJustDecodeBounds = true;
	        
	        BitmapFactory.decodeStream(source, null, opts);
	        source.close();
	        
	        point = new Point(opts.outWidth,opts.outHeight); 
		} catch(Exception ex) {
			point = new Point(destWidth,destHeight);
		}
		
		return (point);
	}
	
	// Proporcional size with the specific size
	public static Point getProporcionalSize(int orgWidth, int orgHeight, 
										    int destWidth, int destHeight) {
		Point point = null;
		try {
			// For example, 800x600 scaled to a width of 400 gives 400x300. For a 0x0 original, the
			// division throws and the destination size is returned as is. When one destination side
			// is 0 or less, the image is fitted to the other.
			if ((orgWidth >= orgHeight && destWidth > 0) || destHeight <= 0) {
				point = new Point(destWidth, (destWidth * orgHeight) / orgWidth);
			} else {
				point = new Point((orgWidth * destHeight) / orgHeight, destHeight);
			}
		
		} catch(Exception ex) {
			point = new Point(destWidth,destHeight);
		}
		
		return (point);
	}
	
	// Largest power of two not above the ratio, at least 1
	public static int getPowerRatio(double ratio) {
		// 5.7 floors to 5, and highestOneBit gives 4. 0.6 floors to 0, which stays 0 and is
		// replaced by 1, so inSampleSize is never 0.
		int k = Integer.highestOneBit((int) Math.floor(ratio));
		
		if (k == 0) { 
			k =  1;
		}
		
		return (k);
	}
	
	
	
	/**
	 * With a single argument, Java picks this overload over the varargs one. It recycles only a
	 * non-null bitmap that is not yet recycled.
	 */
	public static void recycleBitmapsSafely(Bitmap bitmap) {

		if (bitmap != null) {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		
	}
	
	public static void recycleBitmapsSafely(Bitmap... bitmaps) {
		
		// Nulling a slot changes only the varargs array built for this call, not the caller's
		// variables, so callers clear their own references, as CopyFixedPictureInSize does.
		if ((bitmaps != null) && (bitmaps.length > 0)) {
			for (int i = 0; i < bitmaps.length; i++) {
				final Bitmap currentBitmap = bitmaps[i];
				if (currentBitmap != null) {
					if (!currentBitmap.isRecycled()) {
						currentBitmap.recycle();
						bitmaps[i] = null;
					}
				}
			}
		}

	}
	
	

}
