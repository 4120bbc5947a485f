/*
 * Holds the static helpers that sit between the tests and a wallpaper engine. show creates the
 * service, engine and surface in the order Android calls them. resize and rotate set the shadow
 * surface's size before onSurfaceChanged. tilt sends accelerometer readings to the registered
 * listeners. Native graphics mode makes frames hold real pixels that can be saved as PNG. The
 * shadow holder of each engine and the application's sensor manager are the shared state that
 * start reuses for every wallpaper.
 */
package matt.livewallpapers.SnowGlobe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import host.ShadowBaseSurfaceHolder;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The start: plays Android's live-wallpaper picker. It lists the wallpapers that the manifest
 * declares, shows each on a stand-in surface while an accelerometer is tilted, writes the last
 * frame to target/<label>.png and opens the settings activity that the wallpaper names. The tests
 * show the engines through the same calls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperPicker {

	/** The live wallpapers that the manifest declares, read as the picker reads them. */
	static List<WallpaperInfo> wallpapers(Context context) throws Exception {
		List<WallpaperInfo> found = new ArrayList<>();
		// GET_META_DATA lets WallpaperInfo read each service's wallpaper XML; if that XML cannot
		// be parsed, the constructor throws and the caller fails.
		for (ResolveInfo info : context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)) {
			found.add(new WallpaperInfo(context, info));
		}
		return found;
	}

	/** Creates the service and its engine, and shows the engine on a width by height surface. */
	static WallpaperService.Engine show(Class<? extends WallpaperService> service, int width,
			int height) {
		WallpaperService.Engine engine = Robolectric.setupService(service).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		// The order is create, surface created, size, then visible. Because the size comes before
		// visibility, the first frame already gets a canvas, since the surface hands out none at
		// width 0.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		resize(engine, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** Turns the device: the display takes the new orientation, then the surface the new size. */
	static void rotate(WallpaperService.Engine engine, int width, int height) {
		// The orientation qualifier changes first, so the engine sees the new configuration when
		// the new size arrives.
		RuntimeEnvironment.setQualifiers(width > height ? "+land" : "+port");
		// A Display keeps its size for 20 ms before it asks again.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		resize(engine, width, height);
	}

	private static void resize(WallpaperService.Engine engine, int width, int height) {
		// The shadow's size is set before onSurfaceChanged, so a frame drawn during that call
		// already gets a canvas of the new size.
		surface(engine).width = width;
		surface(engine).height = height;
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, width, height);
	}

	static void assertSize(int width, int height, Bitmap bitmap) {
		assertEquals(width, bitmap.getWidth());
		assertEquals(height, bitmap.getHeight());
	}

	static ShadowBaseSurfaceHolder surface(WallpaperService.Engine engine) {
		return Shadow.extract(engine.getSurfaceHolder());
	}

	/** Gives the device an accelerometer, as a phone has. */
	static void addAccelerometer() {
		// Without this the default accelerometer is null, which lets tests run an engine that has
		// no sensor.
		shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** One accelerometer reading, in m/s² along the sensor's x and y axes. */
	static void tilt(float x, float y) {
		SensorManager manager = sensorManager();
		// z is held at 9.8 so that only the x and y readings vary between calls.
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {x, y, 9.8f}).build());
	}

	static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		addAccelerometer();
		for (WallpaperInfo info : wallpapers(context)) {
			String label = info.loadLabel(context.getPackageManager()).toString();
			WallpaperService.Engine engine = show(
					Class.forName(info.getServiceName()).asSubclass(WallpaperService.class), 320, 470);
			// Every wallpaper gets the same tilt and 3 s of looper time before its last frame is
			// saved.
			tilt(2, 6);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// FileOutputStream does not create directories, so target/ must already exist. frame
			// is the last bitmap the shadow surface handed out.
			try (FileOutputStream out = new FileOutputStream("target/" + label + ".png")) {
				surface(engine).frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// Hidden before its settings open, so the engine stops posting and the count printed
			// below no longer grows.
			engine.onVisibilityChanged(false);
			Intent settings = new Intent().setComponent(
					new ComponentName(info.getPackageName(), info.getSettingsActivity()));
			// setup runs the activity through create and resume, so a settings screen that fails
			// to inflate fails the run here.
			Robolectric.buildActivity(
					Class.forName(info.getSettingsActivity()).asSubclass(Activity.class), settings)
					.setup();
			System.out.println(label + ": " + surface(engine).posted + " frames in target/" + label
					+ ".png; settings " + info.getSettingsActivity() + " opened");
		}
	}
}
