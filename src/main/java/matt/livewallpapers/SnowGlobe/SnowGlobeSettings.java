/*
 * Shows the wallpaper's settings, stored in the same shared preferences file the engine listens
 * to, plus an extra row that asks an external file-picker app for a background image. The picked
 * file's URI comes back through onActivityResult and is written under the custom background key,
 * which the engine reads when its preference listener fires.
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

public class SnowGlobeSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public UserPicturePreference userpicpref;
	@Override
	protected void onCreate(Bundle icicle){
		super.onCreate(icicle);
		
		// Must come before addPreferencesFromResource so the XML preferences read and write the
		// wallpaper's file.
		getPreferenceManager().setSharedPreferencesName(SnowGlobe.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.snowglobesettings);
		
		// Added in code; its key is the one the engine reads for a custom background path.
		userpicpref = new UserPicturePreference(this);
		userpicpref.setKey("SnowGlobe_custombg");
		this.getPreferenceScreen().addPreference(userpicpref);
		
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onDestroy(){
		// Unregistered before super so the listener does not stay on the shared preferences after
		// the activity ends.
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key){
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled pick leaves the stored path unchanged.
		if(resultCode != RESULT_CANCELED){
			
			userpicpref.setPreference(requestCode, resultCode, data);
		}
			
	}
	
	/**
	 * Row that only starts a file pick; the result is saved through setPreference.
	 */
	class UserPicturePreference extends Preference {
		
		public UserPicturePreference(Context context) {
			super(context);
		}
		@Override
		protected View onCreateView(ViewGroup parent){
			
			LinearLayout total = new LinearLayout(getContext());
			// Both text views get a fixed width of 460 pixels.
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(460, LinearLayout.LayoutParams.WRAP_CONTENT);
			titleParams.gravity = Gravity.LEFT; 
			titleParams.weight = 1;
			LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(460, LinearLayout.LayoutParams.WRAP_CONTENT);
			descParams.gravity = Gravity.LEFT;			
			
			total.setPadding(20, 10, 10, 100);
			
			total.setOrientation(LinearLayout.VERTICAL);
			TextView title = new TextView(getContext());
			title.setText("Background Image");
			title.setTextSize(22);
			title.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
			title.setTextColor(Color.BLACK);
			title.setLayoutParams(titleParams);
			TextView desc = new TextView(getContext());
			desc.setText("Requires OI File Manager.\nChoose an image on your phone to use as the background.");
			desc.setTextSize(14);
			desc.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
			desc.setTextColor(Color.DKGRAY);
			desc.setLayoutParams(descParams);
			
			total.addView(title);
			total.addView(desc);
			total.setId(android.R.id.widget_frame);
			return total;
			
		}
		@Override
		protected void onClick(){
			// Asks for the file-pick action with request code 0, starting at the external storage
			// directory.
			Intent intent = new Intent("org.openintents.action.PICK_FILE");
			intent.setData(Uri.parse("file://"+Environment.getExternalStorageDirectory()));
			intent.putExtra("org.openintents.extra.TITLE",
					"Please select a folder");
			intent.putExtra("org.openintents.extra.BUTTON_TEXT", "Use this file");
			// If no installed app handles the action, the exception is caught and the click does
			// nothing.
			try {
				startActivityForResult(intent, 0);
			} catch (ActivityNotFoundException e) {
				
			}
			
		}
		
		public void setPreference(int request, int result, Intent data){
			
			SharedPreferences.Editor editor = getEditor();
			editor.putString(this.getKey(),data.getDataString());
			editor.commit();
		}
	}
	
}
