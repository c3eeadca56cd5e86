// The start command's host (README: "Start"): starts the stub store server, points the app at it
// by its settings (server.xml, the JVM proxy), then runs LauncherActivity under Robolectric as a
// user's device would: through its lifecycle, with the tab activities it asks for and the services
// the app starts. When the catalogue tab has loaded it prints the visible texts of the screen and
// saves a PNG of it as target/start-screen.png. The app's own code does the rest.
package stubs.host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import org.geometerplus.android.fbreader.network.LauncherActivity;
import org.geometerplus.android.fbreader.network.StubStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = {
	TabHosting.HostTabActivity.class, TabHosting.HostTabHost.class,
	TabHosting.HostTabSpec.class, TabHosting.HostLocalActivityManager.class
})
public class StartApp {
	@Test
	public void start() throws Exception {
		StubStore.start();
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Host.runUntil(() -> loaded(launcher), 60000);

		final View screen = launcher.getWindow().getDecorView();
		System.out.println("---- visible texts ----");
		for (String text : visibleTexts(screen, new ArrayList<String>())) {
			System.out.println(text);
		}
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		final File png = new File("target/start-screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("---- screen saved as " + png.getPath() + " ----");
	}

	/** The splash is gone and the current tab's list shows rows. */
	private static boolean loaded(LauncherActivity launcher) {
		final View splash = launcher.findViewById(org.geometerplus.parkreader.R.id.splash);
		final Activity tab = launcher.getCurrentActivity();
		if (splash == null || splash.getVisibility() == View.VISIBLE || tab == null) {
			return false;
		}
		final View list = tab.findViewById(android.R.id.list);
		return list instanceof ListView && ((ListView)list).getChildCount() > 0;
	}

	private static List<String> visibleTexts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView) {
			final CharSequence text = ((TextView)view).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
				visibleTexts(((ViewGroup)view).getChildAt(i), out);
			}
		}
		return out;
	}
}
