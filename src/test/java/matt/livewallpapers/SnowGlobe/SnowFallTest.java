/*
 * Shows SnowFall's engine on a 320 by 470 surface and steps the main looper one frame at a time.
 * It checks flake motion against numbers computed here: falling down to a per-flake floor, or
 * moving sideways with the tilt. It also checks that a settings commit changes the running engine
 * at once, and that rotating remaps the flakes and resizes the background. It borrows idle and
 * origin from SnowGlobeTest and shows engines through WallpaperPicker.
 */
package matt.livewallpapers.SnowGlobe;

import static matt.livewallpapers.SnowGlobe.SnowGlobeTest.idle;
import static matt.livewallpapers.SnowGlobe.SnowGlobeTest.origin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnowFallTest {
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(SnowFall.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

	static SnowFall.SnowFlakeEngine show() {
		return (SnowFall.SnowFlakeEngine) WallpaperPicker.show(SnowFall.class, 320, 470);
	}

	private static double[][] positions(SnowFall.SnowFlakeEngine engine) {
		return Arrays.stream(engine.flakes).map(f -> new double[] {f.x, f.y}).toArray(double[][]::new);
	}

	@Test
	public void flakesFallToTheirFloorAndBackToTheTopOrFollowTheTilt() {
		WallpaperPicker.addAccelerometer();
		prefs.edit().putString("SnowFall_useaccelerometer", "false").putInt("SnowFall_speed", 10)
				.commit();
		SnowFall.SnowFlakeEngine engine = show();
		boolean wrapped = false;
		for (int frame = 0; frame < 40; frame++) {
			double[][] before = positions(engine);
			idle(1);
			for (int i = 0; i < before.length; i++) {
				SnowFall.SnowFlakeEngine.Flake flake = engine.flakes[i];
				// Nearer flakes have lower floors: HORIZONLINE plus z steps of (470 - HORIZONLINE)
				// / 20, with integer division. For example, HORIZONLINE 370 and z 7 give 370 + 7 *
				// 5 = 405.
				int floor = engine.HORIZONLINE + flake.z * ((470 - engine.HORIZONLINE) / 20);
				// One frame adds z * 10 * 0.05 to y, which is 3.5 for z 7. A flake that would pass
				// its floor goes to y 0 instead, and x stays put while the accelerometer is off.
				double fallen = before[i][1] + flake.z * 10 * 0.05;
				assertEquals(before[i][0], flake.x, 0);
				assertEquals(fallen > floor ? 0 : fallen, flake.y, 1e-9);
				wrapped |= fallen > floor;
			}
		}
		assertTrue(wrapped);

		// A change of settings scatters the flakes anew; the next frame sends those past their
		// floor back to the top.
		prefs.edit().putString("SnowFall_useaccelerometer", "true").commit();
		idle(1);
		// An x reading of -4 moves flakes toward larger x by 4 * z * 0.05 per frame, which is 1.4
		// for z 7. A flake past the right edge at 320 restarts at -20, and y does not change.
		WallpaperPicker.tilt(-4, 0);
		double[][] before = positions(engine);
		idle(1);
		for (int i = 0; i < before.length; i++) {
			SnowFall.SnowFlakeEngine.Flake flake = engine.flakes[i];
			double moved = before[i][0] + 4 * flake.z * 0.05;
			assertEquals(moved > 320 ? -20 : moved, flake.x, 1e-9);
			assertEquals(before[i][1], flake.y, 0);
		}

		// After onDestroy the last reading must stay, which shows the engine no longer takes
		// sensor events.
		engine.onDestroy();
		WallpaperPicker.tilt(4, 0);
		assertEquals(-4, engine.accelX, 0);
	}

	@Test
	public void settingsChangeTheRunningEngineAtOnce() {
		SnowFall.SnowFlakeEngine engine = show();
		assertTrue(engine.USEACCELEROMETER);
		// With nothing stored, the engine uses the accelerometer and shows bg3.
		assertEquals(R.drawable.bg3, origin(engine.bg));
		prefs.edit().putString("SnowFall_useaccelerometer", "false").putString("SnowFall_count", "30")
				.putInt("SnowFall_minflakes", 7).putInt("SnowFall_maxflakes", 8)
				.putInt("SnowFall_speed", 4).putInt("SnowFall_horizon", 100)
				.putString("SnowFall_bgchoice", "Color").putInt("SnowFall_bgcolor", Color.GREEN)
				.commit();
		assertFalse(engine.USEACCELEROMETER);
		assertEquals(30, engine.flakes.length);
		// With min 7 and max 8, every one of the 30 flakes gets z 7.
		for (SnowFall.SnowFlakeEngine.Flake flake : engine.flakes) assertEquals(7, flake.z);
		// A stored speed of 4 becomes SPEED 0.02, and a horizon of 100 becomes HORIZONLINE 370,
		// which is 470 - 100.
		assertEquals(0.02, engine.SPEED, 1e-9);
		assertEquals(370, engine.HORIZONLINE);
		assertFalse(engine.DISPLAYBG);
		assertEquals(Color.GREEN, engine.BGCOLOR);

		prefs.edit().putString("SnowFall_bgchoice", "Preset").putString("SnowFall_bgpreset", "Frosty")
				.commit();
		assertTrue(engine.DISPLAYBG);
		assertEquals(R.drawable.bg4, origin(engine.bg));
	}

	@Test
	public void landscapeTurnsTheBackgroundAndRemapsTheFlakes() {
		SnowFall.SnowFlakeEngine engine = show();
		double[][] portrait = positions(engine);
		WallpaperPicker.rotate(engine, 470, 320);
		WallpaperPicker.assertSize(470, 320, engine.bg);
		double[][] landscape = positions(engine);
		for (int i = 0; i < portrait.length; i++) {
			// Turning to landscape carries each flake's portrait y over to its landscape x
			// exactly.
			assertEquals(portrait[i][1], landscape[i][0], 0);
		}
		SnowFall.SnowFlakeEngine startedInLandscape =
				(SnowFall.SnowFlakeEngine) WallpaperPicker.show(SnowFall.class, 470, 320);
		WallpaperPicker.assertSize(470, 320, startedInLandscape.bg);

		WallpaperPicker.rotate(engine, 320, 470);
		WallpaperPicker.assertSize(320, 470, engine.bg);
		for (int i = 0; i < portrait.length; i++) {
			assertEquals(portrait[i][1], engine.flakes[i].y, 0);
			// Every flake gets its portrait y back. Only flakes whose landscape y was not 0 must
			// also get their portrait x back.
			if (landscape[i][1] != 0) assertEquals(portrait[i][0], engine.flakes[i].x, 0);
		}
	}
}
