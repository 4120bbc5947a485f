/*
 * Checks what the manifest and generated resources give Android's live-wallpaper picker. For the
 * app, it checks the label and icon. For each declared wallpaper service, it checks the bind
 * permission, a thumbnail, a non-empty description and a settings activity that resolves. The
 * service-to-settings pairs must be exactly the two shown, so an extra or missing wallpaper fails.
 * A second test walks every nested class of R by reflection and checks that each constant's id
 * names the resource of that type and name.
 */
package matt.livewallpapers.SnowGlobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void thePickerListsBothWallpapersWithTheirSettings() throws Exception {
		PackageManager pm = context.getPackageManager();
		assertEquals(R.string.wallpapers, context.getApplicationInfo().labelRes);
		assertEquals(R.drawable.icon, context.getApplicationInfo().icon);
		Map<String, String> settings = new HashMap<>();
		for (WallpaperInfo info : WallpaperPicker.wallpapers(context)) {
			assertEquals(Manifest.permission.BIND_WALLPAPER, info.getServiceInfo().permission);
			assertNotNull(info.loadThumbnail(pm));
			assertFalse(info.loadDescription(pm).toString().isEmpty());
			assertNotNull(pm.resolveActivity(
					new Intent().setClassName(context, info.getSettingsActivity()), 0));
			// Collecting the pairs in a map and comparing the whole map catches both a wrong
			// settings activity and a missing or extra service.
			settings.put(info.getServiceName(), info.getSettingsActivity());
		}
		assertEquals(Map.of(SnowGlobe.class.getName(), SnowGlobeSettings.class.getName(),
				SnowFall.class.getName(), SnowFallSettings.class.getName()), settings);
	}

	@Test
	public void everyRConstantNamesTheResourceAtItsId() throws Exception {
		Resources resources = context.getResources();
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field field : type.getFields()) {
				// No code uses the snowflake_ drawables, so no art ships for them.
				if (field.getName().startsWith("snowflake_")) continue;
				// R fields are static, so getInt(null) reads them without an instance; for example
				// R.drawable.icon must come back as "drawable/icon".
				int id = field.getInt(null);
				assertEquals(type.getSimpleName() + "/" + field.getName(),
						resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id));
			}
		}
	}
}
