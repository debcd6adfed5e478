package com.nortetec.Goyang.Dangdut.Hot;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content view and its toolbar, reports the
 * toolbar's colours to the screen, offers the preferences in the options menu and navigates up to
 * a parent screen when one is declared.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent screen to navigate up to: one of the classes named by
	 * its parent class names that is an activity of this app.
	 */
	public static class ParentReachability {
		/**
		 * @param activity The screen.
		 * @param navigationStyle The screen's navigation style.
		 * @return true when a parent activity is declared.
		 */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			// Only checks that some parent class name is an activity of this app; the navigation
			// style is not consulted.
			return activity.getParentClassName() != null;
		}
	}

	private Toolbar toolbar;

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/** @return The class names of the screens that may be this one's parent, nearest first. */
	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before the toolbar is looked up by its id, or findViewById
		// finds nothing.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				// The up arrow appears only when a parent is reachable, the same test
				// onOptionsItemSelected applies to the home item.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (toolbar != null) {
			// Any background that is not a plain ColorDrawable reports -1. As ARGB, -1 is also
			// opaque white, so a white toolbar reports the same value.
			int background = toolbar.getBackground() instanceof ColorDrawable ?
					((ColorDrawable) toolbar.getBackground()).getColor() : -1;
			// Runs after onCreate has finished, the subclass's part included, so the screen's
			// controls exist when they are coloured.
			onToolbarSwatchReady(background, ThemeUtils.getActiveColor(toolbar.getContext()));
		}
	}

	/**
	 * Called once the toolbar's colours are known, so the screen can colour its controls to match.
	 *
	 * @param backgroundColor The toolbar's background colour, -1 when it has none.
	 * @param textColor The colour of the toolbar's text.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * From API 33 a runtime receiver must state whether it is exported. Not exported means only
	 * broadcasts from inside the app reach it. Older versions take no such flag.
	 */
	static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Completes a menu the screen has inflated: a screen that is not a detail screen offers the
	 * preferences.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
		if (!isDetail) {
			// CATEGORY_SECONDARY orders the item after the screen's own items.
			menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// CLEAR_TOP brings an existing parent instance forward and drops the screens above it
			// instead of stacking a new copy; finish closes this one too.
			startActivity(new Intent().setClassName(this, getParentClassName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * @return The first of the parent class names that is an activity of this app, or null.
	 */
	private String getParentClassName() {
		// Names are tried in order, so the nearest parent that exists wins.
		for (String name : getParentClassNamesArray()) {
			try {
				// Throws for a class that is not an activity of this app, which skips it.
				getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
				return name;
			} catch (PackageManager.NameNotFoundException e) {
				// Not a screen of this app; try the next name.
			}
		}
		return null;
	}

	/** @return The kind of screen, as analytics name it. */
	protected abstract String getActivityTypeForAnalytics();

	/** @return The screen's title, as analytics name it. */
	protected abstract String getActivityTitleForAnalytics();
}
