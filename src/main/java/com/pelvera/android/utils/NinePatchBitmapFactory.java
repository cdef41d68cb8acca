package com.pelvera.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Builds a NinePatchDrawable from a ".9.png" read from disk. A file decoded at run time keeps its
 * one-pixel border, whose black pixels mark the stretchable areas (top and left rows) and the
 * content padding (bottom and right rows). The border is read, cut away, and turned into the
 * chunk that NinePatchDrawable expects. A picture without marks comes back as a plain
 * BitmapDrawable.
 */
public class NinePatchBitmapFactory {

	private static final int NO_COLOR = 0x00000001;

	public static Drawable createNinePatchDrawable(Resources res, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int nWidth = bitmap.getWidth();
		int nHeight = bitmap.getHeight();
		if (nWidth < 3 || nHeight < 3) {
			return new BitmapDrawable(res, bitmap);
		}

		ArrayList<int[]> lstXDivs = getBorderRanges(bitmap, true, 0);
		ArrayList<int[]> lstYDivs = getBorderRanges(bitmap, false, 0);
		if (lstXDivs.isEmpty() && lstYDivs.isEmpty()) {
			return new BitmapDrawable(res, bitmap);
		}

		Rect rcPadding = new Rect();
		ArrayList<int[]> lstXPadding = getBorderRanges(bitmap, true, nHeight - 1);
		ArrayList<int[]> lstYPadding = getBorderRanges(bitmap, false, nWidth - 1);
		if (!lstXPadding.isEmpty()) {
			rcPadding.left = lstXPadding.get(0)[0];
			rcPadding.right = (nWidth - 2) - lstXPadding.get(lstXPadding.size() - 1)[1];
		}
		if (!lstYPadding.isEmpty()) {
			rcPadding.top = lstYPadding.get(0)[0];
			rcPadding.bottom = (nHeight - 2) - lstYPadding.get(lstYPadding.size() - 1)[1];
		}

		Bitmap mContent = Bitmap.createBitmap(bitmap, 1, 1, nWidth - 2, nHeight - 2);
		byte[] chunk = createChunk(lstXDivs, lstYDivs, rcPadding);

		return new NinePatchDrawable(res, mContent, chunk, rcPadding, null);
	}

	/**
	 * Returns the [start, end) ranges of black pixels along one border line, in the coordinates
	 * of the picture without its border. With bHorizontal the row nLine is read, else the column.
	 */
	private static ArrayList<int[]> getBorderRanges(Bitmap bitmap, boolean bHorizontal, int nLine) {
		ArrayList<int[]> lstRanges = new ArrayList<int[]>();
		int nLength = bHorizontal ? bitmap.getWidth() : bitmap.getHeight();
		int nStart = -1;

		for (int i = 1; i < nLength - 1; i++) {
			int nPixel = bHorizontal ? bitmap.getPixel(i, nLine) : bitmap.getPixel(nLine, i);
			boolean bMark = Color.alpha(nPixel) == 0xFF && (nPixel & 0x00FFFFFF) == 0;
			if (bMark && nStart < 0) {
				nStart = i - 1;
			} else if (!bMark && nStart >= 0) {
				lstRanges.add(new int[] { nStart, i - 1 });
				nStart = -1;
			}
		}
		if (nStart >= 0) {
			lstRanges.add(new int[] { nStart, nLength - 2 });
		}
		return lstRanges;
	}

	/**
	 * Serialised Res_png_9patch: flags and counts, offsets, padding, then the x divs, the y divs
	 * and one colour per patch (all "no colour", so every patch is drawn from the bitmap).
	 */
	private static byte[] createChunk(ArrayList<int[]> lstXDivs, ArrayList<int[]> lstYDivs, Rect rcPadding) {
		int nXDivs = lstXDivs.size() * 2;
		int nYDivs = lstYDivs.size() * 2;
		int nColors = (nXDivs + 1) * (nYDivs + 1);

		ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * (nXDivs + nYDivs + nColors)).order(ByteOrder.nativeOrder());
		buffer.put((byte) 1);
		buffer.put((byte) nXDivs);
		buffer.put((byte) nYDivs);
		buffer.put((byte) nColors);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(rcPadding.left);
		buffer.putInt(rcPadding.right);
		buffer.putInt(rcPadding.top);
		buffer.putInt(rcPadding.bottom);
		buffer.putInt(0);
		for (int[] range : lstXDivs) {
			buffer.putInt(range[0]);
			buffer.putInt(range[1]);
		}
		for (int[] range : lstYDivs) {
			buffer.putInt(range[0]);
			buffer.putInt(range[1]);
		}
		for (int i = 0; i < nColors; i++) {
			buffer.putInt(NO_COLOR);
		}
		return buffer.array();
	}
}
