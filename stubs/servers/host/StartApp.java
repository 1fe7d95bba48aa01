// The README's start command: starts Silanoid as a launcher does, under Robolectric as the host,
// lets it run for -Dstart.seconds (default 20), prints what the screen shows and writes
// target/start-<screen>.png of the player, playlist and browser screens.
package host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cx.hoohol.silanoid.R;
import cx.hoohol.silanoid.Silanoid;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealTimeSleep.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.prepare();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("cx.hoohol.silanoid", Silanoid.class.getName());
		ActivityController<Silanoid> c = Robolectric.buildActivity(Silanoid.class, launch);
		Host.createService();
		// A launcher has the system start the activity; here Robolectric's controller builds it
		// from the intent, and setup() calls onCreate, onStart, onPostCreate and onResume
		// directly, then makes it visible.
		c.setup();
		Host.run(Long.getLong("start.seconds", 20) * 1000);
		Silanoid a = c.get();
		int[] screens = { R.id.east_player, R.id.east_playlist, R.id.east_browser };
		String[] names = { "player", "playlist", "browser" };
		for (int i = 0; i < 3; i++) {
			View b = a.findViewById(screens[i]);
			if (b != null && b.isShown())
				b.performClick();
			Host.run(1000);
			View v = a.getWindow().getDecorView();
			System.out.println("=== screen " + names[i] + "\n" + Host.screen(v));
			Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(bm));
			try (FileOutputStream out = new FileOutputStream("target/start-" + names[i] + ".png")) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
