/*
 * Shows a single seekbar that picks an integer between minimumValue and maximumValue and stores it
 * under the preference key. The bar itself runs from 0 to maximumValue - minimumValue. Every read
 * therefore subtracts minimumValue from the stored value, and every write adds it back. Drags
 * update the number label on screen, and the value is persisted only when the touch ends.
 * monitorBox is created in onCreateView and used by onProgressChanged, so the view must exist
 * before user events arrive.
 */
package matt.livewallpapers.SnowGlobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

/**
 * Live wallpaper preference with a seekbar.
 */
public class SeekBarPreference extends Preference implements OnSeekBarChangeListener
    {
		/**
		 * Abstract of attribute values.
		 */
		  public int minimumValue = 1;
		  /**
		   * Bounds are inclusive. When the attribute is absent, the two-argument constructor falls
		   * back to 5 and the three-argument one to 3.
		   */
		  public int maximumValue = 5;
		  /**
		   * Without a defaultValue attribute, the constructors use maximumValue - 1, for example 4
		   * for a maximum of 5.
		   */
		  public int defaultValue = 4;
		  /**
		   * This is an integer multiplier. For example,
		   * setting the multiplier value to three would mean that the
		   * values the seekbar intercepts are only the multiples of 3.
		   */
		  public int interval = 1;
		  /**
		   * Shows the current value.
		   */
		  private TextView monitorBox;
		  private String strNamespace="http://schemas.android.com/apk/res/matt.livewallpapers.SnowGlobe";

		    public SeekBarPreference(Context context) {
		        super(context);
		    }

		    public SeekBarPreference(Context context, AttributeSet attrs) {
		        super(context, attrs);
		        // maximumValue is read before defaultValue because its result feeds the fallback
		        // default.
		        maximumValue = attrs.getAttributeIntValue(strNamespace, "maximumValue", 5);
		        minimumValue = attrs.getAttributeIntValue(strNamespace, "minimumValue", 1);
		        defaultValue = attrs.getAttributeIntValue(strNamespace, "defaultValue",
		        		maximumValue - 1);
		    }

		    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		        super(context, attrs, defStyle);
		        maximumValue = attrs.getAttributeIntValue(strNamespace, "maximumValue", 3);
		        minimumValue = attrs.getAttributeIntValue(strNamespace, "minimumValue", 1);
		        defaultValue = attrs.getAttributeIntValue(strNamespace, "defaultValue",
		        		maximumValue - 1);
		    }
		 
		    @Override 
		    protected View onCreateView(ViewGroup parent){ 
		    	
		    	// The full display width sets the bar width to width - 30 pixels below.
		    	Display display = ((WindowManager)getContext().getSystemService
	                    (Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		    		int width = display.getWidth();
		    		
		        LinearLayout total = new LinearLayout(getContext());
		        LinearLayout top = new LinearLayout(getContext());
		        
		        LinearLayout.LayoutParams titleParams =
		        	new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
		        			LayoutParams.WRAP_CONTENT);
		        titleParams.gravity = Gravity.LEFT;
		        titleParams.weight = 1.0f;
		        
		        LinearLayout.LayoutParams labelParams =
		        	new LinearLayout.LayoutParams(50, 
		        			LayoutParams.WRAP_CONTENT);
		        labelParams.gravity = Gravity.RIGHT;
		        
		        LinearLayout.LayoutParams seekBarParams =
		        	new LinearLayout.LayoutParams(width - 30, 
		        			LayoutParams.WRAP_CONTENT);
		        seekBarParams.gravity = Gravity.LEFT;
		        
		        total.setPadding(15, 10, 10, 10);
		        total.setOrientation(LinearLayout.VERTICAL);
		        top.setPadding(10, 0, 10, 0);
		        top.setOrientation(LinearLayout.HORIZONTAL);

		        TextView title=new TextView(getContext());
		        title.setText(getTitle());
		        title.setTextSize(22);
		        title.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
		        title.setTextColor(Color.BLACK);
		        title.setLayoutParams(titleParams);
		        
		        monitorBox=new TextView(getContext());
		        monitorBox.setTextSize(16);
		        monitorBox.setTypeface(Typeface.SANS_SERIF,Typeface.ITALIC);
		        monitorBox.setLayoutParams(labelParams);
		        
		        monitorBox.setPadding(2, 7, 0, 0);
		        
		        SeekBar bar=new SeekBar(getContext());
		        // The bar range is offset: minimum 1 and maximum 5 give positions 0 to 4.
		        bar.setMax(maximumValue - minimumValue);
		        bar.setPadding(15, 3, 15, 4);
		        bar.setLayoutParams(seekBarParams);
		        bar.setOnSeekBarChangeListener(this);
		        
		        // A stored value of 3 with minimum 1 puts the bar at 2, and the label adds
		        // minimumValue back to show 3. SeekBar clamps any out-of-range progress into
		        // 0..max.
		        bar.setProgress(getSharedPreferences().getInt(getKey(), defaultValue) -
		        		minimumValue);
		        monitorBox.setText(Integer.toString(bar.getProgress() + minimumValue));
		        
		        top.addView(title);
		        top.addView(monitorBox);
		        total.addView(top);
		        total.addView(bar);
		        total.setId(defaultValue);
		        return total; 
		    }
		    @Override 
		    public void onProgressChanged(SeekBar seekBar, int progress,
		            boolean fromUser) {
		        if (fromUser) { 
		            // Truncates toward zero to a multiple of interval, unlike the rounding in
		            // validateValue: interval 3 and progress 5 give (int)1.67*3 = 3. The result is
		            // still a bar offset, not the real value.
		            int newValue = (int) ((float) progress / interval) * interval; 
		              
		            // The change listener receives the bar offset, not the value shown in the
		            // label.
		            if (!callChangeListener(newValue)){ 
		                return; 
		            } 
		            monitorBox.setText(Integer.toString(newValue + minimumValue));
		        } 
		    }
		    @Override 
		    public void onStartTrackingTouch(SeekBar seekBar) {}
		    @Override 
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    	// Stores the bar position plus minimumValue, for example position 2 with minimum 1
		    	// stores 3.
		    	updatePreference(seekBar.getProgress() + minimumValue);
		    }
		    @Override 
		    protected Object onGetDefaultValue(TypedArray ta, int index) {
		        // Falls back to 50 when the XML default cannot be read as an int.
		        return ta.getInt(index, 50);
		    }
		    @Override 
		    protected void onSetInitialValue(boolean restoreValue,
		            Object defaultValue) {
		        
		        // With nothing persisted, a restore falls back to 50. The value is only read here,
		        // and the view reads it again when it is built.
		        // The default is clamped here: onGetDefaultValue runs in the super constructor,
		        // before the bounds are read.
		        int value = restoreValue?getPersistedInt(50):validateValue((Integer)defaultValue);
		        // Only the default branch writes, so a value already stored is kept.
		        if (!restoreValue)
		            persistInt(value);
		    }
		    /**
		     * Clamps to the inclusive bounds, and otherwise rounds to the nearest multiple of
		     * interval. With bounds 1..5, a default of 50 becomes 5 and 0 becomes 1; with interval
		     * 2, the value 3 becomes round(1.5)*2 = 4.
		     */
		    private int validateValue(int value)
		    {
		    	if (value > maximumValue)
		    		value = maximumValue;
		    	else if (value < minimumValue)
		    		value = minimumValue;
		    	else if (value % interval != 0)
		    	   value = Math.round((float) value / interval) * interval;

		    	return value;
		    }
		    /**
		     * commit writes synchronously and returns only after the write finishes.
		     */
		    private void updatePreference(int newValue) { 
		        SharedPreferences.Editor editor = getEditor(); 
		        editor.putInt(getKey(), newValue); 
		        editor.commit(); 
		    } 
}
