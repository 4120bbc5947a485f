/*
 * Shows SnowGlobe's engine on a 320 by 470 surface and checks its drawing rhythm, its response to
 * tilt and shakes, its reaction to settings commits and its remapping on rotation. Time passes
 * only when idle advances Robolectric's main looper. So each test sets preferences or sensor
 * readings, idles a known number of milliseconds, and then reads the engine's fields. The static
 * helpers show, idle and origin are also used by SnowFallTest and SettingsTest.
 */
package matt.livewallpapers.SnowGlobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import host.ShadowBaseSurfaceHolder;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnowGlobeTest {
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(SnowGlobe.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

	static SnowGlobe.SnowFlakeEngine show() {
		return (SnowGlobe.SnowFlakeEngine) WallpaperPicker.show(SnowGlobe.class, 320, 470);
	}

	static void idle(long millis) {
		// The main looper runs only the tasks due within this span, so idle(400) runs just the
		// frames scheduled in those 400 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The resource or file that a bitmap was first decoded from. */
	static Object origin(Bitmap bitmap) {
		// A scaled or otherwise derived bitmap records the bitmap it came from. Walking back to
		// the first one lets a background scaled to the surface still answer, for example,
		// R.drawable.bg4.
		while (shadowOf(bitmap).getCreatedFromBitmap() != null) {
			bitmap = shadowOf(bitmap).getCreatedFromBitmap();
		}
		String path = shadowOf(bitmap).getCreatedFromPath();
		// A file decode answers its path and a resource decode its id as an Integer, so callers
		// compare against either.
		return path != null ? path : (Object) shadowOf(bitmap).getCreatedFromResId();
	}

	@Test
	public void drawsTheFlakesEvery40msWhileVisible() {
		prefs.edit().putString("SnowGlobe_count", "120").commit();
		SnowGlobe.SnowFlakeEngine engine = show();
		assertEquals(120, engine.flakes.length);
		ShadowBaseSurfaceHolder surface = WallpaperPicker.surface(engine);
		int shown = surface.posted;
		idle(400);
		// At one frame per 40 ms, 400 ms gives 10 posted frames.
		assertEquals(shown + 10, surface.posted);
		SnowGlobe.SnowFlakeEngine.Flake last = engine.flakes[119];
		// The shared flake drawable is left with the bounds of flake 119, a z by z square at its
		// position, which shows the frame drew through to the last flake.
		assertEquals(new Rect(last.getX(), last.getY(), last.getX() + last.z, last.getY() + last.z),
				engine.pic.getBounds());

		engine.onVisibilityChanged(false);
		idle(400);
		// While hidden, the engine posts nothing, so the count stays at shown + 10.
		assertEquals(shown + 10, surface.posted);
	}

	@Test
	public void tiltPullsTheFlakesInsideTheSurfaceAndAShakeScattersThem() {
		WallpaperPicker.addAccelerometer();
		SnowGlobe.SnowFlakeEngine engine = show();
		double before = meanY(engine);
		// A y reading of 9.8 pulls flakes down, so after 2 s the mean y must rise by more than 50
		// px. Every flake must still lie within 0..320-z and 0..470-z.
		WallpaperPicker.tilt(0, 9.8f);
		idle(2000);
		assertTrue(meanY(engine) > before + 50);
		double fastest = 0;
		for (SnowGlobe.SnowFlakeEngine.Flake flake : engine.flakes) {
			assertTrue(flake.x >= 0 && flake.x <= 320 - flake.z);
			assertTrue(flake.y >= 0 && flake.y <= 470 - flake.z);
			fastest = Math.max(fastest, Math.abs(flake.xVelocity));
		}
		// With no sideways pull, every flake's x velocity must have settled to exactly 0.
		assertEquals(0, fastest, 0);

		// A sudden x reading of 13 must throw some flake faster than 5 in x within a single 40 ms
		// frame.
		WallpaperPicker.tilt(13, 9.8f);
		idle(40);
		for (SnowGlobe.SnowFlakeEngine.Flake flake : engine.flakes) {
			fastest = Math.max(fastest, Math.abs(flake.xVelocity));
		}
		assertTrue(fastest > 5);

		engine.onDestroy();
		WallpaperPicker.tilt(0, 0);
		// The reading of 0 after onDestroy must not arrive, so xAccel keeps 13.
		assertEquals(13, engine.xAccel, 0);
	}

	private static double meanY(SnowGlobe.SnowFlakeEngine engine) {
		double sum = 0;
		for (SnowGlobe.SnowFlakeEngine.Flake flake : engine.flakes) sum += flake.y;
		return sum / engine.flakes.length;
	}

	@Test
	public void settingsChangeTheRunningEngineAtOnce() throws Exception {
		SnowGlobe.SnowFlakeEngine engine = show();
		assertEquals(R.drawable.bg4, origin(engine.bg));
		prefs.edit().putString("SnowGlobe_count", "50").putInt("SnowGlobe_minflakes", 5)
				.putInt("SnowGlobe_maxflakes", 6).putInt("SnowGlobe_gravity", 30)
				.putInt("SnowGlobe_flakecolor", Color.RED).putString("SnowGlobe_bgchoice", "Color")
				.putInt("SnowGlobe_bgcolor", Color.BLUE).commit();
		assertEquals(50, engine.flakes.length);
		for (SnowGlobe.SnowFlakeEngine.Flake flake : engine.flakes) assertEquals(5, flake.z);
		// A stored gravity of 30 becomes 0.03, and min 5 with max 6 leaves every flake at z 5.
		assertEquals(0.03, engine.GRAVITY, 1e-9);
		// The flake colour reaches the flake drawable as a MULTIPLY colour filter.
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY),
				engine.pic.getColorFilter());
		assertFalse(engine.DISPLAYBG);
		assertEquals(Color.BLUE, engine.BGCOLOR);

		prefs.edit().putString("SnowGlobe_bgchoice", "Preset")
				.putString("SnowGlobe_bgpreset", "Elizabethtown").commit();
		assertTrue(engine.DISPLAYBG);
		assertEquals(R.drawable.bg3, origin(engine.bg));

		// OI File Manager answers with a file:// URI, a space written as %20.
		File image = new File(System.getProperty("java.io.tmpdir"), "my snow.png");
		// A 40 by 60 image lets the size check below show that a custom background is scaled to
		// the 320 by 470 surface.
		ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", image);
		prefs.edit().putString("SnowGlobe_bgchoice", "Custom")
				.putString("SnowGlobe_custombg", Uri.fromFile(image).toString()).commit();
		// The origin must equal the file's path with its space, so the %20 in the stored URI must
		// be turned back into a space before the file is decoded.
		assertEquals(image.getPath(), origin(engine.bg));
		WallpaperPicker.assertSize(320, 470, engine.bg);
	}

	@Test
	public void landscapeTurnsTheBackgroundAndRemapsTheFlakes() {
		SnowGlobe.SnowFlakeEngine engine = show();
		double[][] portrait = positions(engine);
		WallpaperPicker.rotate(engine, 470, 320);
		WallpaperPicker.assertSize(470, 320, engine.bg);
		for (int i = 0; i < portrait.length; i++) {
			SnowGlobe.SnowFlakeEngine.Flake flake = engine.flakes[i];
			assertEquals(portrait[i][1], flake.x, 0);
			// Turning maps portrait (x, y) to landscape (y, 320 - x), capped at 320 - z so the
			// flake stays inside the shorter height; for example, x 2 with z 5 gives y 315, not
			// 318.
			assertEquals(Math.min(320 - portrait[i][0], 320 - flake.z), flake.y, 0);
		}
		SnowGlobe.SnowFlakeEngine startedInLandscape =
				(SnowGlobe.SnowFlakeEngine) WallpaperPicker.show(SnowGlobe.class, 470, 320);
		WallpaperPicker.assertSize(470, 320, startedInLandscape.bg);

		WallpaperPicker.rotate(engine, 320, 470);
		WallpaperPicker.assertSize(320, 470, engine.bg);
		for (int i = 0; i < portrait.length; i++) {
			// Only flakes with portrait x at least z were not capped on the way to landscape, so
			// only they must return to their exact portrait position.
			if (portrait[i][0] >= engine.flakes[i].z) {
				assertEquals(portrait[i][0], engine.flakes[i].x, 0);
				assertEquals(portrait[i][1], engine.flakes[i].y, 0);
			}
		}
	}

	private static double[][] positions(SnowGlobe.SnowFlakeEngine engine) {
		return Arrays.stream(engine.flakes).map(f -> new double[] {f.x, f.y}).toArray(double[][]::new);
	}
}
