package com.nortetec.Goyang.Dangdut.Hot;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * Starts the app as its launcher would: mvn -q test -Dtest=AppRunner [-Dscreen=ActivityName].
 * Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
	@Test
	public void start() throws Exception {
		List<String> launchers = Host.launchers();
		if (launchers.isEmpty()) {
			System.out.println("No launcher activity is declared in the manifest.");
			return;
		}
		String screen = System.getProperty("screen", "");
		String name = launchers.get(0);
		for (String launcher : launchers) {
			if (launcher.endsWith("." + screen) || launcher.equals(screen)) {
				name = launcher;
			}
		}
		System.out.println("Launchers: " + launchers);
		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
		Host.settle();
		System.out.print(Host.describe(activity));
		File file = Host.screenshot(activity, new File("target/screens/" + activity.getClass().getSimpleName() + ".png"));
		System.out.println("Screenshot: " + file);
	}
}
