/*
 * Shows the wallpaper's settings screen and stores them under the same shared-preferences name the
 * engine listens to, so a committed change reaches the engine's listener. It adds a custom row at
 * order 6 for the background image. Tapping that row launches a file-picker intent, and any
 * non-cancelled result that comes back to the activity is written as the custom-background URI.
 */
package matt.livewallpapers.SnowGlobe;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SnowFallSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public UserPicturePreference userpicpref;

		@Override
		protected void onCreate(Bundle icicle) {
			super.onCreate(icicle);
			// Set before the XML preferences are added so they read and write the wallpaper's
			// preference file rather than the default one.
			getPreferenceManager().setSharedPreferencesName(SnowFall.SHARED_PREFS_NAME);
			addPreferencesFromResource(R.xml.snowfallsettings);
			userpicpref = new UserPicturePreference(this);
			// Same key the engine reads for the custom background path.
			userpicpref.setKey("SnowFall_custombg");
			userpicpref.setOrder(6);
			getPreferenceScreen().addPreference(userpicpref);
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
				
		@Override
		protected void onResume() {
			super.onResume();
		}
		
		@Override
		protected void onDestroy() {
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		}
		
	class UserPicturePreference extends Preference {
		public UserPicturePreference(Context ctxt) {
			super(ctxt);
		}

		@Override
		protected View onCreateView(ViewGroup parent) {
			LinearLayout total=new LinearLayout(getContext());
			// Both text rows use a fixed width of 460 px rather than matching the parent.
			LinearLayout.LayoutParams titleLayoutParams=new LinearLayout.LayoutParams(460, LinearLayout.LayoutParams.WRAP_CONTENT);
			titleLayoutParams.gravity=Gravity.LEFT;
			titleLayoutParams.weight=1.0F;
			LinearLayout.LayoutParams summaryLayoutParams=new LinearLayout.LayoutParams(460, LinearLayout.LayoutParams.WRAP_CONTENT);
			summaryLayoutParams.gravity=Gravity.LEFT;
			total.setPadding(20, 10, 10, 100);
			total.setOrientation(LinearLayout.VERTICAL);
			
			TextView title=new TextView(getContext());
			title.setText("Background Image");
			title.setTextSize(22);
			title.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			title.setTextColor(Color.BLACK);
			title.setLayoutParams(titleLayoutParams);
			
			TextView summary=new TextView(getContext());
			summary.setText("Requires OI File Manager.\nChoose an image on your phone to use as the background.");
			summary.setTextSize(14);
			summary.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			summary.setTextColor(Color.DKGRAY);
			summary.setLayoutParams(summaryLayoutParams);
			
			total.addView(title);
			total.addView(summary);
			
			total.setId(android.R.id.widget_frame);
			return(total);
		}

		@Override
		protected void onClick() {
			// A pick-file intent that opens at the root of external storage. The title and button
			// text are passed as extras.
			Intent intent = new Intent("org.openintents.action.PICK_FILE");
			Uri uri = Uri.parse("file://"
				+ Environment.getExternalStorageDirectory());
			intent.setData(uri);
			intent.putExtra("org.openintents.extra.TITLE",
				"Please select a folder");
			intent.putExtra("org.openintents.extra.BUTTON_TEXT",
			    "Use this file");

			try {
			  // This calls the enclosing activity's startActivityForResult with request code 0, so
			  // the result comes back to SnowFallSettings.onActivityResult.
			  startActivityForResult(intent, 0);
			}
			catch (ActivityNotFoundException e) {
			  // No file picker installed; nothing happens
			}
		}

		/**
		 * requestCode and resultCode are not used. commit writes the picked URI string
		 * synchronously, and the engine's listener then reloads the background.
		 */
		public void setPreference(int requestCode, int resultCode, Intent data) {
			SharedPreferences.Editor ed = getEditor();
			ed.putString(getKey(), data.getDataString());
			ed.commit();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any code but RESULT_CANCELED, including RESULT_OK, counts as a pick and is expected to
		// carry data.
		if (resultCode != RESULT_CANCELED) {
			userpicpref.setPreference(requestCode, resultCode, data);
		}
	}
	
}
