package com.nortetec.Goyang.Dangdut.Hot;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Calculate the maximum size of a bitmap that can be used as a texture in the app on this device.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

	/**
	 * Enable drawing so that onDraw is called.
	 *
	 * @param context The current Context.
	 * @param attrs Attributes defined in the layout.
	 */
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout skips onDraw by default. Drawing must be enabled so that the canvas
		// limits can be read once.
		setWillNotDraw(false);
	}

	/**
	 * Enable drawing so that onDraw is called.
	 *
	 * @param context The current Context.
	 * @param attrs Attributes defined in the layout.
	 * @param defStyle Style defined for the view.
	 */
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	/**
	 * Acquire maximum texture sizes if on Android4+ and using hardware drawing, then disable drawing.
	 *
	 * @param canvas Activity Canvas in use.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only a hardware canvas reports the GPU texture limit. Otherwise TextureLimits keeps the
		// values it already holds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// The limits only need reading once, so later frames skip onDraw.
		setWillNotDraw(true);
	}

}
