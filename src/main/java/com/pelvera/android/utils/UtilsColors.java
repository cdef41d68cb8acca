/*
 * Turns comma-separated color strings into lists or arrays of packed color ints, falling back to
 * white or a default color whenever parsing fails. Each parsing method splits on commas and feeds
 * every piece to Color.parseColor. The shorter getintColors overloads delegate to the
 * three-argument form, which pads the result to the requested number of levels. Further helpers
 * merge arrays, force the HSV saturation of each color and spot fully transparent ARGB strings.
 */
package com.pelvera.android.utils;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.Vector;

public class UtilsColors 
{
	public static final String CALENDAR_CELL_BGCOLOR = "#F2F5A9";
	
	/**
	 * cell_bgColor wins when non-empty; the result always has at least two entries, since a lone
	 * color is duplicated and total failure yields two whites.
	 */
	public static Vector<Integer> getColorsFromString(String company_color,
			String cell_bgColor) {

		Vector<Integer> colors = new Vector<Integer>();
		String[] sColors;
		try {
			if (!TextUtils.isEmpty(cell_bgColor))
				sColors = cell_bgColor.split(",");
			else
				sColors = company_color.split(",");
			try {
				for (int i = 0; i < sColors.length; i++) {
					colors.add(Color.parseColor(sColors[i]));
				}
			} catch (Exception e) {
				// A bad token stops the loop: colors parsed before it stay and white is appended,
				// so "#FF0000,x,#00FF00" gives red then white.
				colors.add(Color.WHITE);
			}
			if (colors.size() == 0) {
				colors.add(Color.WHITE);
			}
			if (colors.size() == 1) {
				colors.add(colors.get(0));
			}
		} catch (Exception e) {
			if (colors.size() == 0) {
				colors.add(Color.WHITE);
			}
			if (colors.size() == 1) {
				colors.add(colors.get(0));
			}
		}

		return colors;
	}

	public static String[] getStringColors(String item_bgColor) {

		String[] sColors = null;
		try {
			String sDefaultValue = "#FFFFFF";
			String sValue = !TextUtils.isEmpty(item_bgColor) ? item_bgColor : sDefaultValue;
			// A null or empty input yields the single entry "#FFFFFF"; pieces are returned as text
			// without being parsed.
			sColors = sValue.split(",");			
		} catch (Exception e) {
		}

		return sColors;
	}

	public static int getintColor(String sColor, String sDefaultColor) {
		int color = Color.WHITE;

		try {
			// An empty sColor falls back to sDefaultColor; an unparseable one retries with it, and
			// white remains if that also fails.
			color = Color.parseColor(!TextUtils.isEmpty(sColor) ? sColor : sDefaultColor);
		} catch (Exception e) {
			try {
				color = Color.parseColor(sDefaultColor);
			} catch (Exception e1) {
			}
		}
		return color;
	}

	public static int getintColor(String sColor, int ncolor) {
		// Returns ncolor unchanged when sColor cannot be parsed.
		int color = ncolor;
		try {
			color = Color.parseColor(sColor);
		} catch (Exception e) {
		}
		return color;
	}
	
	public static int[] getintColors(String sColors) {
		return getintColors(sColors, 2);
	}

	public static int[] getintColors(String sColors, String sDefault) {
		return getintColors(sColors, 2, sDefault);
	}

	public static int[] getintColors(String sColors, int levels) {
		String sFirstColor = "#FFFFFF";
		if (!TextUtils.isEmpty(sColors))
			sFirstColor = sColors.split(",")[0];
		
		if(TextUtils.isEmpty(sFirstColor))
			sFirstColor = "#FFFFFF";
		
		return getintColors(sColors, levels, sFirstColor);
	}

	public static int[] getintColors(String sColors, int levels, String sDefault) {

		Vector<Integer> colors = new Vector<Integer>();
		String[] sColores;
		try {
			if (!TextUtils.isEmpty(sColors))
				sColores = sColors.split(",");
			else
				sColores = sDefault.split(",");
			try {
				for (int i = 0; i < sColores.length; i++) {
					colors.add(Color.parseColor(sColores[i]));
				}
			} catch (Exception e) {
				// A bad token keeps earlier colors and appends the default; if the default itself
				// is invalid, the outer catch takes over.
				colors.add(Color.parseColor(sDefault));
			}
			if (colors.size() == 0) {
				colors.add(Color.parseColor(sDefault));
			}
			// Pads by repeating the first color up to levels but never trims: three colors with
			// levels 2 stay three, and one color with levels 2 becomes two copies.
			for (int i = colors.size(); i < levels; i++) {
				colors.add(colors.get(0));
			}
		} catch (Exception e) {
			if (colors.size() == 0)
				try {
					colors.add(Color.parseColor(sDefault));
				} catch (Exception e1) {
					colors.add(Color.WHITE);					
				}
			for (int i = colors.size(); i < levels; i++) {
				colors.add(colors.get(0));
			}
		}
		int[] intout = new int[colors.size()];
		for (int i = 0; i < colors.size(); i++) {
			intout[i] = colors.get(i);
		}

		return intout;
	}

	public static int[] concatColors(int[] color1, int[] color2) {

		// color2 starts right after color1, so lengths 2 and 3 give 5 entries with color2 from
		// index 2.
		int[] intout = new int[color1.length + color2.length];
		for (int i = 0; i < color1.length; i++) {
			intout[i] = color1[i];
		}
		for (int i = 0; i < color2.length; i++) {
			intout[color1.length + i] = color2[i];
		}
		return intout;
	}

	/**
	 * Sets the saturation of every color to val, keeping hue and value, and writes into color1
	 * itself, so the caller's array is changed and returned.
	 */
	public static int[] darkColors(int[] color1, float val) {

		float[] hsv = new float[3];
		for (int i = 0; i < color1.length; i++) {
			Color.colorToHSV(color1[i], hsv);

			hsv[1] = val;
			color1[i] = Color.HSVToColor(hsv);
		}
		return color1;
	}

	public static int[] lightColors(int[] color1) {

		float[] hsv = new float[3];
		for (int i = 0; i < color1.length; i++) {
			Color.colorToHSV(color1[i], hsv);
			// Same in-place rewrite as darkColors, with saturation fixed at 0.9.
			hsv[1] = (float) 0.9;
			color1[i] = Color.HSVToColor(hsv);
		}
		return color1;
	}
	
	public static boolean checkIfTransparent(String color){
		boolean transparent = false;
		try{
			// Only the #AARRGGBB form with alpha 00 counts, so "#00FFFFFF" is true while "#000000"
			// (seven characters, opaque black) is false.
			if (color != null && !TextUtils.isEmpty(color) && color.length() >= 9 && color.startsWith("#00"))
				transparent = true;
		}catch (Exception e) {
		}
		return transparent;
	}
}
