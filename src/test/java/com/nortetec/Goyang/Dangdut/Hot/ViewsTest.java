/*
 * Tests three view and setup pieces. NestedScrollWebView hands drag distances to a
 * nested-scrolling parent that records them. MaxTextureSizeLinearLayout reads bitmap limits from a
 * hardware canvas during onDraw and then stops drawing. Glide's manifest parsing must find exactly
 * one module, the GlideConfiguration.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** A nested-scrolling parent that takes 5px of each pre-scroll and records the scrolls. */
	static class Parent extends FrameLayout {
		/**
		 * Each entry is {dyConsumed, dyUnconsumed} from one onNestedScroll call.
		 */
		final List<int[]> scrolls = new ArrayList<>();
		int preScrolled;

		Parent(Context context) {
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int axes) {
			return true;
		}

		@Override
		public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
			// The parent takes 5px only for positive dy (finger moving up); downward drags pass
			// through untouched.
			consumed[1] = dy > 0 ? 5 : 0;
			preScrolled += consumed[1];
		}

		@Override
		public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
			scrolls.add(new int[] {dyConsumed, dyUnconsumed});
		}
	}

	private static MotionEvent event(int action, float y) {
		long now = SystemClock.uptimeMillis();
		// The x position is fixed at 10; only y varies between events.
		return MotionEvent.obtain(now, now, action, 10, y, 0);
	}

	@Test
	public void nestedScrollWebViewHandsDragsToItsParent() {
		Parent parent = new Parent(context);
		NestedScrollWebView webView = new NestedScrollWebView(context, null);
		parent.addView(webView);
		// Nested scrolling must be enabled, or the view would not dispatch to the parent at all.
		assertTrue(webView.isNestedScrollingEnabled());

		// Finger up by 20px: the parent pre-scrolls 5, the view takes the other 15.
		webView.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
		// dy = 100 - 80 = 20. The parent pre-scrolls 5, and the view consumes the remaining 15,
		// giving {15, 0}.
		webView.onTouchEvent(event(MotionEvent.ACTION_MOVE, 80));
		assertEquals(5, parent.preScrolled);
		assertArrayEquals(new int[] {15, 0}, parent.scrolls.get(0));
		webView.onTouchEvent(event(MotionEvent.ACTION_UP, 80));

		// Finger down by 20px at scroll 5: the view clamps at the top and hands on the rest.
		webView.scrollTo(0, 5);
		webView.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
		webView.onTouchEvent(event(MotionEvent.ACTION_MOVE, 120));
		// dy = 120 - 100 = -20. The parent takes 0 because dy is negative. At scroll 5 the view
		// can only move 5 to reach the top, so {-5, -15} is reported.
		assertArrayEquals(new int[] {-5, -15}, parent.scrolls.get(1));
	}

	@Test
	public void maxTextureSizeLayoutReadsHardwareLimitsOnce() {
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
		// Drawing must start enabled so that onDraw runs.
		assertTrue(!layout.willNotDraw());
		// This canvas claims hardware acceleration and reports 4096 by 2048 as its maximum bitmap
		// size.
		layout.onDraw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		// The limits are read into the static fields of TextureLimits.
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
		// willNotDraw turns true after the first draw, so the limits are read only once.
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void glideFindsTheConfigurationInTheManifest() {
		// ManifestParser builds GlideModule instances from the manifest's meta-data entries.
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
	}
}
