/*
 * Builds rounded, stroked GradientDrawable backgrounds and loads image drawables for Android
 * views. The background helpers paint a top-to-bottom gradient. getBackgroundColors builds the
 * shape that both state-list helpers reuse for a normal look and a pressed look. The loaders look
 * for an image file on disk, and the fixed-size ones also accept an http(s) URL. Each loader falls
 * back to a packaged resource when nothing is loaded, and returns null when that resource id is 0.
 * The methods are static and keep no state between calls.
 */
package com.pelvera.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;

import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.UtilsColors;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import xone.localization.utils.XoneFileManager;

public class DrawUtils {

	/**
	 * Uses the company colour for both gradient ends and for the stroke, with black in the middle
	 * band.
	 */
	public static void drawBackgroundCompanyColors(int companyColor, View v) {
		drawBackgroundColors(v, companyColor, Color.BLACK, companyColor);
	}

	@SuppressWarnings("deprecation")
	public static void drawBackgroundColors(View v, int colorFrom, int colorTo,
			int colorStroke) {
		// The colour array repeats colorFrom at both ends, so the top and bottom edges match and
		// colorTo peaks at the vertical centre.
		GradientDrawable shape = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { colorFrom,
						colorTo, colorFrom });
		shape.setCornerRadii(new float[] { 6, 6, 6, 6, 6, 6, 6, 6 });
		// The uniform radius of 6 is set after the per-corner array and takes precedence, so every
		// corner ends at 6, with a 1-pixel stroke.
		shape.setCornerRadius(6);
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setStroke(1, colorStroke);
		v.setBackgroundDrawable(shape);
	}

	@SuppressWarnings("deprecation")
	public static void drawBackgroundColors(View v, int colorFrom, int colorTo,
			int widthStroke, int colorStroke, float[] Corners,
			int cornerRadio) {
	
		// Same gradient as the simpler overload, but the caller supplies the stroke width and
		// corners. cornerRadio is applied after Corners, so the uniform radius governs the final
		// corners.
		GradientDrawable shape = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] { colorFrom,
						colorTo, colorFrom });
		shape.setCornerRadii(Corners);
		shape.setCornerRadius(cornerRadio);
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setStroke(widthStroke, colorStroke);
		v.setBackgroundDrawable(shape);
	}
	
	public static Drawable getBackgroundColors(
			int[] colors, 
			int widthStroke, 
			int colorStroke, 
			float[] Corners, int cornerRadio) 
	{

		// The caller's colours are used as given, from top to bottom. The array needs at least one
		// entry, because colors.length and colors[0] are read below.
		GradientDrawable shape = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, 
				colors);

		shape.setCornerRadii(Corners);
		shape.setAlpha(255);
		shape.setColorFilter(null);
		shape.setDither(true);
		// A single colour becomes a solid fill through setColor instead of a gradient.
		if (colors.length == 1)
			shape.setColor(colors[0]);
		
		// cornerRadio acts only as a switch here: at 0 or below the shape is set to a rectangle.
		// The rounding comes from Corners alone.
		if (cornerRadio <= 0)
			shape.setShape(GradientDrawable.RECTANGLE);
		
		shape.setStroke(widthStroke, colorStroke);
	
		return shape;
	}
	
	@SuppressWarnings("deprecation")
	public static BitmapDrawable loadExternalResFile(Context context,
			String executionPath,
			String fileName,
			int defaultRes) {
		BitmapDrawable drawable = null;
		
		try {
			// The file is looked up only under executionPath. Any failure is printed and null is
			// returned, including a default resource that is not a BitmapDrawable.
			String sFile = FileUtils.getFormatPathFile(executionPath, fileName);
			if (FileUtils.existFile(sFile)) {
				drawable =
						new BitmapDrawable(
								context.getApplicationContext().getResources(), 
								PicturesUtils.getPicture(new File(sFile), 
										0,
										0,
										false));
			} else if (defaultRes != 0) {
				drawable = (BitmapDrawable) 
						context.getResources().getDrawable(defaultRes);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return drawable;
	}
	
	public static Drawable loadAllExternalResFile(
			Context context,
			String appName,
			String executionPath,
			String fileName,
			int defaultRes) {
		
		try {
			// Search order is the app's files folder for appName, then an icons/ subfolder of
			// executionPath, then the packaged resource. The first hit is returned, and any
			// exception yields null.
			String sFile = FileUtils.getFilesPath(appName, fileName);
			if (FileUtils.existFile(sFile)) {
				return 
					new BitmapDrawable(
						context.getApplicationContext().getResources(), 
						PicturesUtils.getPicture(new File(sFile), 0, 0, false));
			}
			
			sFile = FileUtils.getFormatPathFile(executionPath, "icons/" + fileName);
			
			if (FileUtils.existFile(sFile)) {
				return 
					new BitmapDrawable(
						context.getApplicationContext().getResources(), 
						PicturesUtils.getPicture(new File(sFile), 0, 0, false));
			}

			if (defaultRes != 0)
				return context.getResources().getDrawable(defaultRes);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public static Drawable loadExternalFixedDrawableFile(Context context,
			String executionPath,
			String fileName,
			int defaultRes,
			int requestWidth, 
			int requestHeight) {
		
		if (!TextUtils.isEmpty(fileName)) {
			try {
				// A name that parses as a URL whose protocol starts with http is fetched at the
				// requested size. Any other name, parsable or not, falls through to the local file
				// lookup.
				URL url = new URL(fileName);
				if (url.getProtocol().startsWith("http"))
					return 
							new BitmapDrawable(
										PicturesUtils
											.getPicture(url, requestWidth, requestHeight));
			}catch (MalformedURLException e) { /* do nothing*/ }

			// The path is resolved through XoneFileManager.getLocaleFileName before the existence
			// check. If decoding returns null or throws, the method falls back to defaultRes.
			String sFile = XoneFileManager.getLocaleFileName(context, FileUtils.getFormatPathFile(executionPath, fileName), false);
			if (FileUtils.existFile(sFile)) {
				try {
					File f = new File(sFile);
					Bitmap bmp = PicturesUtils.getPicture(f, requestWidth, requestHeight, true);
					if (bmp != null)
						return new BitmapDrawable(context.getResources(), bmp);
				} catch (Exception e) {
					System.out.print(e.getMessage());
				}
			}
		}
		
		if (defaultRes == 0)
			return null;
		
		// The default resource is cast to BitmapDrawable, so it must be a bitmap resource; it is
		// then rescaled to the request.
		BitmapDrawable dr = (BitmapDrawable) context.getResources().getDrawable(defaultRes);
		
		int outWidth = dr.getBitmap().getWidth();
		int outHeight = dr.getBitmap().getHeight();
		
		// When only one side is requested, the other keeps the bitmap's aspect ratio using integer
		// division. For example, a 200x100 bitmap with requestWidth 0 and requestHeight 50 gives
		// 50*200/100 = 100 wide. In every other case, including both sides given, the bitmap's own
		// size is used.
		if (requestWidth == 0 && requestHeight > 0) {
			requestWidth = (requestHeight * outWidth)/outHeight; 
		} else if (requestWidth > 0 && requestHeight == 0) {
			requestHeight = (requestWidth * outHeight)/outWidth; 
		} else {
			requestWidth = outWidth;
			requestHeight = outHeight;
		}
		
		return 
			new BitmapDrawable(
				Bitmap.createScaledBitmap(dr.getBitmap(), requestWidth, requestHeight, false));
	
	}
	
	public static Drawable loadExternalFixedDrawableFile(Context context,
			String executionPath,
			String fileName,
			int defaultRes,
			int requestWidth, 
			int requestHeight,
			int nFactor) {
		
		Drawable result = null;
		// With nFactor below 1 nothing is loaded and null is returned. Otherwise the steps match
		// the six-argument overload, except that the local file is decoded with false as the last
		// getPicture argument.
		if (nFactor >= 1) {
			
			if (!TextUtils.isEmpty(fileName)) {
				try {
					URL url = new URL(fileName);
					if (url.getProtocol().startsWith("http"))
						return 
								new BitmapDrawable(
											PicturesUtils
												.getPicture(url, requestWidth, requestHeight));
				}catch (MalformedURLException e) { /* do nothing*/ }
				
				String sFile = XoneFileManager.getLocaleFileName(context, FileUtils.getFormatPathFile(executionPath, fileName), false);
				if (FileUtils.existFile(sFile)) {
					try {
						Bitmap bmp = PicturesUtils.getPicture(new File(sFile), requestWidth, requestHeight, false);
						if (bmp != null)
							return new BitmapDrawable(context.getResources(), bmp);
					} catch (Exception e) {
						System.out.print(e.getMessage());
					}
				}
			}
			
			if (defaultRes == 0)
				return null;
			
			BitmapDrawable dr = (BitmapDrawable) context.getResources().getDrawable(defaultRes);
			
			int outWidth = dr.getBitmap().getWidth();
			int outHeight = dr.getBitmap().getHeight();
			
			if (requestWidth == 0 && requestHeight > 0) {
				requestWidth = (requestHeight * outWidth)/outHeight; 
			} else if (requestWidth > 0 && requestHeight == 0) {
				requestHeight = (requestWidth * outHeight)/outWidth; 
			} else {
				requestWidth = outWidth;
				requestHeight = outHeight;
			}
			
			result = 
				new BitmapDrawable(
					Bitmap.createScaledBitmap(dr.getBitmap(), requestWidth, requestHeight, false));
		
		}
		
		return result;
	}
	
	public static void applyMultipleStateToView(
								View v, 
								int[] colors,
								int widthStroke, 
								int colorStroke,
								float[] Corners,
								int cornerRadio) {
		
		StateListDrawable drawables = new StateListDrawable();
		
		Drawable dr = getBackgroundColors(colors, widthStroke, colorStroke, Corners, cornerRadio);
		// The two entries are exclusive: the first matches whenever state_pressed is absent, and
		// the second only while it is present.
		drawables.addState(new int[] {-android.R.attr.state_pressed}, dr);
					
		// The pressed look passes the fill colours through UtilsColors.darkColors with 0.3 and the
		// stroke through UtilsColors.lightColors. It keeps the same stroke width and corners.
		int[] darkColors = UtilsColors.darkColors(colors, (float) 0.3);
		int[] ligthStroke = UtilsColors.lightColors(new int[]{colorStroke});
		Drawable drDark = getBackgroundColors(darkColors, widthStroke, ligthStroke[0], Corners, cornerRadio);
		
		drawables.addState(new int[] {android.R.attr.state_pressed}, drDark);
		
		v.setBackgroundDrawable(drawables);
	}
	
	
	
	/**
	 * Builds the same two-state drawable as applyMultipleStateToView, but returns it instead of
	 * setting it on a view.
	 */
	public static Drawable getMultipleStateColorV3(
			int[] colors,
			int widthStroke, 
			int colorStroke,
			float[] Corners,
			int cornerRadio) {
		
		StateListDrawable drawables = new StateListDrawable();
		
		Drawable dr = getBackgroundColors(colors, widthStroke, colorStroke, Corners, cornerRadio);
		drawables.addState(new int[] {-android.R.attr.state_pressed}, dr);
					
		int[] darkColors = UtilsColors.darkColors(colors, (float) 0.3);
		int[] ligthStroke = UtilsColors.lightColors(new int[]{colorStroke});
		Drawable drDark = getBackgroundColors(darkColors, widthStroke, ligthStroke[0], Corners, cornerRadio);
		
		drawables.addState(new int[] {android.R.attr.state_pressed}, drDark);
		
		return drawables;
	}
}
