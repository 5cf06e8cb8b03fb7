/*
 * Loads the app's color palette from the Colors.plist asset into one fixed 42-slot array. It reads
 * seven named groups in a set order, and that order fixes each color's index in getColors. The
 * instance is created on the first getInstance call and reused afterwards. The static parseColor
 * separately turns template color strings into ARGB ints.
 */
package com.cyverio.android.template.parser;

import android.content.Context;
import android.graphics.Color;

import com.cyverio.android.library.utils.AssetsUtil;

public class TemplateColorParser {
	private int mColors[];
	private int mOffset;
	private static TemplateColorParser sInstance = null;

	private TemplateColorParser(Context context) {
		// The seven groups together must hold at most 42 entries, or initColors writes past the
		// end of the array.
		mColors = new int[42];
		byte colorPlist[] = AssetsUtil.loadFile(context, "Colors.plist");
		mOffset = 0;
		XMLMap plist = XMLParser.parseXMLMap(colorPlist);

		// Each group is appended after the previous one through mOffset, so reordering these calls
		// changes every later color index.
		XMLArray colorArray = plist.getArray("Yellow");
		initColors(colorArray);

		colorArray = plist.getArray("Orange");
		initColors(colorArray);

		colorArray = plist.getArray("Red");
		initColors(colorArray);

		colorArray = plist.getArray("Green");
		initColors(colorArray);

		colorArray = plist.getArray("Blue");
		initColors(colorArray);

		colorArray = plist.getArray("Purple");
		initColors(colorArray);

		colorArray = plist.getArray("Gray");
		initColors(colorArray);
	}

	private void initColors(XMLArray colorArray) {
		for (int i = 0; i < colorArray.size(); i++) {
			// Each entry is an "r,g,b" string of integers from 0 to 255.
			String colors[] = colorArray.getString(i).split(",");
			int r = Integer.parseInt(colors[0]);
			int g = Integer.parseInt(colors[1]);
			int b = Integer.parseInt(colors[2]);
			mColors[mOffset + i] = Color.rgb(r, g, b);
		}
		mOffset += colorArray.size();
	}
	 
	public static TemplateColorParser getInstance(Context context) {
		// The context from the first call is the only one used; later calls return the same
		// palette.
		if (null == sInstance) {
			sInstance = new TemplateColorParser(context);
		}
		return sInstance;
	}
	
	public int[] getColors() {
		return mColors;
	}
	
	public static int parseColor(String colorString) {
		String colors[] = colorString.split(",");
		// Components are fractions from 0 to 1, scaled to 0 to 255 with rounding, and all four
		// must be present. For example, "1,0.5,0,1" gives r=255, g=(int)(127.5+0.5)=128, b=0 and
		// a=255.
		int r = (int) (Float.parseFloat(colors[0]) * 255 + 0.5f);
		int g = (int) (Float.parseFloat(colors[1]) * 255 + 0.5f);
		int b = (int) (Float.parseFloat(colors[2]) * 255 + 0.5f);
		int a = (int) (Float.parseFloat(colors[3]) * 255 + 0.5f);
		return Color.argb(a, r, g, b);
	}
}
