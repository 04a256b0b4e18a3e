package com.zallavo.barcodeknight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts an activity under Robolectric as Android would: -Dactivity=NAME (BarcodeKnight when none
 * is named, a bare name is looked up in this package), and lets it run -Dmillis=MS (1000). The log
 * goes to the console and the screen to target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		String name = System.getProperty("activity", "BarcodeKnight");
		Class<? extends Activity> type = Class.forName(name.contains(".") ? name : getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
		View screen = Robolectric.buildActivity(type).setup().get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Robolectric's clock goes with the wait; it lays the screen out but draws it only when
		// asked, so each step draws it as a display would
		for (long end = System.currentTimeMillis() + Long.getLong("millis", 1000); System.currentTimeMillis() < end; Thread.sleep(50)) {
			screen.draw(new Canvas(bitmap));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		screen.draw(new Canvas(bitmap));
		File png = new File("target", type.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
