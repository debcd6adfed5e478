package com.nortetec.Goyang.Dangdut.Hot;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * @return The resource a theme attribute refers to, 0 when the theme does not set it.
	 */
	public static int resolveThemeAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, attribute references are followed through to the final value.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	/**
	 * @return The colour of a colour attribute of the context's theme.
	 */
	public static int getAttributeColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		// Black when the theme does not set the attribute.
		int color = values.getColor(0, Color.BLACK);
		// The array goes back to a shared pool, so it must not be read after this.
		values.recycle();
		return color;
	}

	/**
	 * @return The theme's primary text colour, used for controls that are on.
	 */
	public static int getActiveColor(Context context) {
		return getAttributeColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * @return The active colour faded by the theme's disabled alpha, used for controls that are off.
	 */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		// Half opacity when the theme does not set disabledAlpha.
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		// Only alpha is scaled: an opaque colour (255) at 0.5 gets round(127.5) = 128, and red,
		// green and blue stay the same.
		return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
	}
}
