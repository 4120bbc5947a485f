/*
 * Drives the two preference screens under Robolectric. It lists the keys of every row the adapter
 * builds, clicks the picture row, answers the file pick, drags seek bars, and checks what the rows
 * show and what they store in the engine's SharedPreferences. The helpers rows, find and drag
 * build and walk views the way the list does. assertOnlyAPickedFileIsStored depends on the
 * activity starting a PICK_FILE intent for result. One test also keeps a SnowGlobe engine shown so
 * it can check that a stored value reaches a running engine.
 */
package matt.livewallpapers.SnowGlobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Reads the same named file that the screens and engines use, for example
	 * SnowGlobe.SHARED_PREFS_NAME, rather than the app's default preferences.
	 */
	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Builds every row's view, as the list shows them, and returns the rows' keys. */
	private static List<String> rows(PreferenceActivity activity) {
		List<String> keys = new ArrayList<>();
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int position = 0; position < adapter.getCount(); position++) {
			// The returned view is discarded; the call only makes each row's view-binding code run
			// as it would on screen.
			adapter.getView(position, null, activity.getListView());
			// A row without a key gives null, which is why the SnowGlobe list expects a null
			// between flakecolor and bgchoice.
			keys.add(((Preference) adapter.getItem(position)).getKey());
		}
		return keys;
	}

	/**
	 * Clicks the picture row and answers OI File Manager's pick as the host does, cancelled and
	 * then with the file; only the file is stored, in the engine's settings.
	 */
	private static void assertOnlyAPickedFileIsStored(PreferenceActivity activity, Preference row,
			SharedPreferences engineSettings, String file) {
		ListAdapter adapter = activity.getListView().getAdapter();
		// Cancelled comes first, so the null check runs before anything is stored; then OK must
		// store the URI string exactly as given, %20 included.
		for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
			for (int position = 0; position < adapter.getCount(); position++) {
				// Rows are matched by identity, so the click lands at whatever position the
				// adapter gives this preference. Each round clicks again because each round reads
				// its own started intent.
				if (adapter.getItem(position) == row) {
					activity.getListView().performItemClick(null, position, 0);
				}
			}
			ShadowActivity.IntentForResult started =
					shadowOf(activity).getNextStartedActivityForResult();
			assertEquals("org.openintents.action.PICK_FILE", started.intent.getAction());
			shadowOf(activity).receiveResult(started.intent, result,
					new Intent().setData(Uri.parse(file)));
			// The value is read from the engine's file, so a write to any other file leaves null
			// here and the OK round fails.
			assertEquals(result == Activity.RESULT_OK ? file : null,
					engineSettings.getString(row.getKey(), null));
		}
	}

	/**
	 * Depth-first with the parent before its children, so in a row the title TextView precedes the
	 * value TextView; callers rely on that order with get(0) and get(1).
	 */
	private static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}

	/** Lays the row out at the display's width and drags the bar to its right end. */
	private static void drag(SeekBar bar) {
		View row = bar.getRootView();
		// The width is exactly 320 and the height unspecified, so the row picks its own height.
		// Without this layout the bar's width is 0 and the drag below would land at its left end.
		row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP}) {
			// Here x is the bar's full width, its right edge, so progress goes to the maximum. The
			// down, move and up events make the bar start and then stop tracking, and the release
			// is what the tests expect to store the value.
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth(), 5, 0));
		}
	}

	@Test
	public void snowGlobeSettingsShowEveryRowAndStoreAPickedImage() {
		SnowGlobeSettings activity = Robolectric.setupActivity(SnowGlobeSettings.class);
		assertEquals(Arrays.asList("SnowGlobe_count", "SnowGlobe_minflakes", "SnowGlobe_maxflakes",
				"SnowGlobe_gravity", "SnowGlobe_flakecolor", null, "SnowGlobe_bgchoice",
				"SnowGlobe_bgpreset", "SnowGlobe_bgcolor", "SnowGlobe_custombg"), rows(activity));

		assertOnlyAPickedFileIsStored(activity, activity.userpicpref,
				prefs(SnowGlobe.SHARED_PREFS_NAME), "file:///sdcard/my%20snow.png");
	}

	@Test
	public void snowFallSettingsShowThePictureRowAfterTheBackgroundChoice() {
		SnowFallSettings activity = Robolectric.setupActivity(SnowFallSettings.class);
		assertEquals(Arrays.asList("SnowFall_useaccelerometer", "SnowFall_count",
				"SnowFall_minflakes", "SnowFall_maxflakes", "SnowFall_speed", "SnowFall_horizon",
				"SnowFall_bgchoice", "SnowFall_custombg", "SnowFall_bgpreset", "SnowFall_bgcolor",
				"SnowFall_flakecolor"), rows(activity));

		assertOnlyAPickedFileIsStored(activity, activity.userpicpref,
				prefs(SnowFall.SHARED_PREFS_NAME), "file:///sdcard/snow.jpg");
	}

	@Test
	public void aSeekBarDragShowsTheValueAndReleaseStoresItForTheRunningEngine() {
		// The engine is shown before the screen opens so the test can see a stored value reach an
		// engine that is already running.
		SnowGlobe.SnowFlakeEngine engine = SnowGlobeTest.show();
		SnowGlobeSettings activity = Robolectric.setupActivity(SnowGlobeSettings.class);
		Preference maxflakes = activity.findPreference("SnowGlobe_maxflakes");
		View row = maxflakes.getView(null, activity.getListView());
		List<TextView> texts = find(row, TextView.class);
		assertEquals(maxflakes.getTitle(), texts.get(0).getText());
		// Before the drag the row shows 16. Dragging to the right end makes it 30, and that same
		// 30 must reach the preferences file and the engine's MAXIMUM_FLAKE_SIZE.
		assertEquals("16", texts.get(1).getText().toString());

		drag(find(row, SeekBar.class).get(0));
		assertEquals("30", texts.get(1).getText().toString());
		assertEquals(30, prefs(SnowGlobe.SHARED_PREFS_NAME).getInt("SnowGlobe_maxflakes", 0));
		assertEquals(30, engine.MAXIMUM_FLAKE_SIZE);
	}

	@Test
	public void aColorBarDragChangesItsChannelOnlyAndReleaseStoresTheColor() {
		// 0xFF102030 splits into red 0x10, green 0x20 and blue 0x30, which the three bars must
		// start at.
		prefs(SnowFall.SHARED_PREFS_NAME).edit().putInt("SnowFall_bgcolor", 0xFF102030).commit();
		SnowFallSettings activity = Robolectric.setupActivity(SnowFallSettings.class);
		Preference bgcolor = activity.findPreference("SnowFall_bgcolor");
		// The list builds a row again when it scrolls back into view.
		bgcolor.getView(null, activity.getListView());
		// The row is built a second time, and this fresh build must still show the stored colour.
		View row = bgcolor.getView(null, activity.getListView());
		List<SeekBar> bars = find(row, SeekBar.class);
		TextView hex = find(row, TextView.class).get(1);
		assertEquals(Arrays.asList(0x10, 0x20, 0x30), Arrays.asList(bars.get(0).getProgress(),
				bars.get(1).getProgress(), bars.get(2).getProgress()));
		assertEquals("0xFF102030 ", hex.getText().toString());

		// Dragging the middle (green) bar to its end sets green to 0xFF and leaves red and blue as
		// they were, giving 0xFF10FF30.
		drag(bars.get(1));
		assertEquals("0xFF10FF30 ", hex.getText().toString());
		assertEquals(0xFF10FF30, prefs(SnowFall.SHARED_PREFS_NAME).getInt("SnowFall_bgcolor", 0));

		View unset = activity.findPreference("SnowFall_flakecolor")
				.getView(null, activity.getListView());
		// This key has no stored value in this test, and its row shows 0xFFFFFFFF.
		assertEquals("0xFFFFFFFF ", find(unset, TextView.class).get(1).getText().toString());
	}

	@Test
	public void widgetsWithoutBoundsInTheirXmlKeepTheirWholeRange() {
		SnowGlobeSettings activity = Robolectric.setupActivity(SnowGlobeSettings.class);
		// These rows get only a key and a default, with no bounds in their attributes. "#FFFF0000"
		// parses to Color.RED.
		SeekBarPreference bar = new SeekBarPreference(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.key, "bar")
				.addAttribute(android.R.attr.defaultValue, "3").build());
		ColorPreference color = new ColorPreference(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.key, "color")
				.addAttribute(android.R.attr.defaultValue, "#FFFF0000").build());
		activity.getPreferenceScreen().addPreference(bar);
		activity.getPreferenceScreen().addPreference(color);

		assertEquals(4, find(bar.getView(null, activity.getListView()), SeekBar.class).get(0).getMax());
		// Adding the rows to the SnowGlobe screen is enough to write both defaults into the
		// SnowGlobe file.
		assertEquals(3, prefs(SnowGlobe.SHARED_PREFS_NAME).getInt("bar", 0));
		assertEquals(Color.RED, prefs(SnowGlobe.SHARED_PREFS_NAME).getInt("color", 0));
	}

	@Test
	public void theFlakeSizeBarsCannotMeet() {
		PreferenceActivity[] screens = {Robolectric.setupActivity(SnowGlobeSettings.class),
				Robolectric.setupActivity(SnowFallSettings.class)};
		String[] prefixes = {"SnowGlobe", "SnowFall"};
		for (int i = 0; i < 2; i++) {
			SeekBarPreference min =
					(SeekBarPreference) screens[i].findPreference(prefixes[i] + "_minflakes");
			SeekBarPreference max =
					(SeekBarPreference) screens[i].findPreference(prefixes[i] + "_maxflakes");
			// The comparison is strict: if min's top could equal max's bottom, the two sizes could
			// meet.
			assertTrue(min.maximumValue < max.minimumValue);
		}
	}
}
