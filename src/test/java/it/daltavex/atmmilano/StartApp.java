/*
 * Runs one app start the way the launcher does and records the result. It starts the stub server,
 * binds the download service and sets up Main. It then runs the started services and waits until
 * the map fragment is showing, then runs them once more. Finally it prints every visible text and
 * renders the window to target/screen.png.
 */
package it.daltavex.atmmilano;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import it.daltavex.TestSupport;
import it.daltavex.helpers.DownloadDatabaseService;

/**
 * The start command (see README): starts the stub server, launches Main as the launcher does,
 * lets the start-up download finish, prints the texts on screen and saves the window as
 * target/screen.png. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		DownloadDatabaseService service = TestSupport.bindDownloadService();
		final ActivityController<Main> c = Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		TestSupport.runStartedServices(service);
		TestSupport.idleUntil(() -> c.get().getSupportFragmentManager().findFragmentById(R.id.MainContainer) instanceof FragmentMappa);
		// Runs any service started while waiting for the map, then idles to finish what they post.
		TestSupport.runStartedServices(service);
		TestSupport.idle();

		View root = c.get().getWindow().getDecorView();
		System.out.println("--- screen texts ---");
		stampaTesti(root);
		// Measured at the window's current size so drawing uses those exact bounds.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is resolved against the working directory; mkdirs creates target when it is
		// missing.
		File out = new File(System.getProperty("user.dir"), "target/screen.png");
		out.getParentFile().mkdirs();
		FileOutputStream fo = new FileOutputStream(out);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
		fo.close();
		System.out.println("--- window saved as " + out + " ---");
	}

	private static void stampaTesti(View v) {
		// Skips the view and its whole subtree when it is not visible.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Empty texts fall through to the content description, which is printed in brackets.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		else if (v.getContentDescription() != null)
			System.out.println("[" + v.getContentDescription() + "]");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				stampaTesti(((ViewGroup) v).getChildAt(i));
	}
}
