package com.quavalio.powerapp.other_okdgg2012.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's fonts.
 */
public class FontUtil {

	public enum FontType {
		TITLE_FONT
	}

	/** The title font: the system's bold face, which has the ballot-box marks of the edit bar. */
	public static Typeface load(Context context, FontType type) {
		return Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
	}
}
