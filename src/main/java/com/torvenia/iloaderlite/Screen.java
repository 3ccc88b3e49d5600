/*
 * Reads the default display's pixel width and maps it to a SCREEN_WIDTH_ code. Only the exact
 * widths 540, 720, 768 and 800 get their own codes. Any other width, 600 included, returns
 * SCREEN_WIDTH_NORMAL, so a width of 1080 gives 0.
 */
package com.torvenia.iloaderlite;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class Screen {

	public static final int SCREEN_WIDTH_NORMAL = 0;
	public static final int SCREEN_WIDTH_540 = 1;
	public static final int SCREEN_WIDTH_600 = 2;
	public static final int SCREEN_WIDTH_720 = 3;
	public static final int SCREEN_WIDTH_800 = 4;
	public static final int SCREEN_WIDTH_768 = 5;
	
	public static final int LAYOUT_AUTO = 0;
	public static final int LAYOUT_CUSTOM_1 = 1;
	public static final int LAYOUT_CUSTOM_2 = 2;
	public static final int LAYOUT_CUSTOM_3 = 3;
	
	public static int getScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		int width = display.getWidth();
		
		int screenSize;
		
		if (width == 540)
			screenSize = SCREEN_WIDTH_540;
		else if (width == 720)
			screenSize = SCREEN_WIDTH_720;
		else if (width == 768)
			screenSize = SCREEN_WIDTH_768;
		else if (width == 800)
			screenSize = SCREEN_WIDTH_800;
		else
			screenSize = SCREEN_WIDTH_NORMAL;
		
		return screenSize;
	}
}
