/*
 * Robolectric test used as a command-line driver for the app. It picks a launcher activity, builds
 * it to resumed and prints a text description of the screen. It then applies each action from the
 * "actions" property, printing the screen and the broadcasts it caused after every step. It ends
 * with a screenshot under target/screens. The ActivityController is passed through act and
 * returned because "rotate" replaces it, so later actions and the screenshot use the recreated
 * activity.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as its launcher would, then does what the user asks:
 * mvn -q test -Dtest=AppRunner [-Dscreen=ActivityName] [-Dactions="tap:1;click:pause;menu:share"].
 * Kept out of the normal test run. Actions: tap:ROW, click:VIEW_ID, menu:ITEM_ID,
 * context:ROW:TITLE, dialog:ok|cancel, allow (grants the permission asked for), seek:MILLIS,
 * wait:MILLIS, rotate.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
	@Test
	public void start() throws Exception {
		List<String> launchers = Host.launchers();
		// With no launcher declared, the run prints a note and ends without failing.
		if (launchers.isEmpty()) {
			System.out.println("No launcher activity is declared in the manifest.");
			return;
		}
		// A screen matches by full class name or by simple name after a dot, and the last match
		// wins. The default empty value matches nothing, so the first launcher is used; for
		// example screen=Audio229330 selects "com.nortetec.Goyang.Dangdut.Hot.Audio229330".
		String screen = System.getProperty("screen", "");
		String name = launchers.get(0);
		for (String launcher : launchers) {
			if (launcher.endsWith("." + screen) || launcher.equals(screen)) {
				name = launcher;
			}
		}
		System.out.println("Launchers: " + launchers);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup();
		Host.settle();
		System.out.print(Host.describe(controller.get()));
		// Actions are separated by ";" and blank entries are skipped. Each is split on ":", so
		// "context:2:Track info" gives ["context", "2", "Track info"].
		for (String action : System.getProperty("actions", "").split(";")) {
			if (!action.trim().isEmpty()) {
				System.out.println("\n> " + action.trim());
				controller = act(controller, action.trim().split(":"));
				System.out.print(Host.describe(controller.get()));
				printBroadcasts(controller.get());
				// Takes one started-activity intent off the shadow's queue after each action.
				shadowOf(controller.get()).getNextStartedActivity();
			}
		}
		Activity activity = controller.get();
		File file = Host.screenshot(activity, new File("target/screens/" + activity.getClass().getSimpleName() + ".png"));
		System.out.println("Screenshot: " + file);
	}

	private static ActivityController<? extends Activity> act(ActivityController<? extends Activity> controller, String[] action) {
		Activity activity = controller.get();
		switch (action[0]) {
			case "tap":
				// Each case reads its arguments by position, so a missing argument throws and ends
				// the run.
				Host.tapRow(activity, Integer.parseInt(action[1]));
				break;
			case "click":
				Host.click(activity, id(activity, action[1]));
				break;
			case "menu":
				Host.menu(activity, id(activity, action[1]));
				break;
			case "context":
				Host.contextMenu(activity, Integer.parseInt(action[1]), action[2]);
				break;
			case "dialog":
				// Any word other than "ok" presses the negative button.
				Host.dialogButton(action[1].equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
				break;
			case "allow":
				// Needs an earlier permission request. The shadow does not answer it, so every
				// requested permission is granted in the shadow and then reported to the activity
				// as granted, with the request's own code.
				ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
				shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
				int[] granted = new int[request.requestedPermissions.length];
				Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
				Host.settle();
				break;
			case "seek":
				SeekBar seekBar = activity.findViewById(R.id.seekbar);
				// The listener is called with fromUser true, so the activity treats it as a drag
				// by the user.
				shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Integer.parseInt(action[1]), true);
				Host.settle();
				break;
			case "wait":
				// Moves the main looper's clock forward by the given milliseconds so delayed posts
				// come due.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(action[1])));
				Host.settle();
				break;
			case "rotate":
				// recreate returns the controller of the new activity, and it is handed back so
				// the run continues on it.
				controller = controller.recreate();
				Host.settle();
				break;
			default:
				throw new IllegalArgumentException("unknown action " + action[0]);
		}
		return controller;
	}

	/** Prints the app's broadcasts since the last action, by their last name part and state. */
	private static void printBroadcasts(Activity activity) {
		// Prints each broadcast's action after its last dot, plus the state extra when present.
		// For example "…broadcast.PLAYLIST_LOADED" prints as "PLAYLIST_LOADED".
		StringBuilder line = new StringBuilder();
		for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			String state = intent.getStringExtra(AudioService.EXTRA_STATE);
			line.append(' ').append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).append(state != null ? " " + state : "");
		}
		// Clearing after printing makes the next action report only its own broadcasts.
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		if (line.length() > 0) {
			System.out.println("Broadcasts:" + line);
		}
	}

	private static int id(Activity activity, String name) {
		// Resolves a view or menu id from its resource name; an unknown name gives 0.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}
}
