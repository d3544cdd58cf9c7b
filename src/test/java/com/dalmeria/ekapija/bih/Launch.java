package com.dalmeria.ekapija.bih;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (not a *Test: run with {@code mvn -q test -Dtest=Launch}): starts the stand-in server, opens the manifest's
 * launcher activity, follows the activities the app starts, prints the texts that show and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		// Started before the launch so it is up for the first screen's loads.
		AppDriver.startServer();
		Activity activity = AppDriver.launch();
		// Two more seconds let the first screen's loads land before the texts are read.
		AppDriver.settle(2000);
		System.out.println("Showing: " + activity.getClass().getName());
		View decor = activity.getWindow().getDecorView();
		for (String text : AppDriver.texts(decor)) {
			System.out.println("  " + text);
		}
		// A decor with no size yet is measured and laid out at 480x800 so it draws something.
		int w = decor.getWidth() > 0 ? decor.getWidth() : 480, h = decor.getHeight() > 0 ? decor.getHeight() : 800;
		if (decor.getWidth() == 0) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Relative to the working directory; target/ must exist or the stream cannot be opened.
		File out = new File("target/screen.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless; the quality 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screen written to " + out.getAbsolutePath());
	}
}
