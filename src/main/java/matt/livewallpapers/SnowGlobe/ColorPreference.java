/*
 * Builds a preference row in which three seekbars, one per red, green and blue channel, edit a
 * single packed color int stored under the preference key. onCreateView reads the stored color, or
 * defaultValue when the key is absent, and splits it into channels to place the bars. It also
 * keeps the combined value in colorPref. Each user drag rebuilds colorPref from the moved channel
 * plus the two channels already held, then refreshes the hex label and preview swatch. The color
 * is written to shared preferences only when a touch ends. colorPref, preview and monitorBox are
 * shared between view building and the listener callbacks, so onCreateView must run before any
 * seekbar event.
 */
package matt.livewallpapers.SnowGlobe;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

/**
 * A live wallpaper preference that has three seekbars to specify the color,
 * one each for the red, green and blue values.
 */
public class ColorPreference extends Preference implements OnSeekBarChangeListener
    {
		/**
		 * Minimum color value.
		 */
		  public int minimumValue = Color.BLACK;
		 /**
		  * Maximum color value.
		  */
		  public int maximumValue = Color.WHITE;
		  /**
		   * Initial default color.
		   */
		  public int defaultValue = Color.BLACK;
		  /**
		   * Step size for the seekbar values.
		   */
		  public int interval = 1;
		  /**
		   * The current color value.
		   */
		  public int colorPref = Color.BLACK;
		  /**
		   * Used to show a sample of the currently selected color.
		   */
		  Button preview;
		  /**
		   * Used to show the hexadecimal code of the currently
		   * selected color.
		   */
		  private TextView monitorBox;
		  /**
		   * Namespace under which the custom attributes are looked up in the XML AttributeSet;
		   * attributes declared under any other namespace are not read.
		   */
		  private String strNamespace="http://schemas.android.com/apk/res/matt.livewallpapers.SnowGlobe";

		    /**
		     * Built without XML attributes, so the field initializers stay in effect: black to
		     * white bounds and a black default.
		     */
		    public ColorPreference(Context context) {
		        super(context);
		    }

		    public ColorPreference(Context context, AttributeSet attrs) {
		        super(context, attrs);
		        // Each attribute falls back to the same value as its field initializer, so an
		        // absent attribute leaves that setting unchanged; the default color comes from
		        // defaultColor, not defaultValue.
		        maximumValue = attrs.getAttributeIntValue(strNamespace, "maximumValue", Color.WHITE);
		        minimumValue = attrs.getAttributeIntValue(strNamespace, "minimumValue", Color.BLACK);
		        defaultValue = attrs.getAttributeIntValue(strNamespace, "defaultColor",
		        		Color.BLACK);
		    }

		    /**
		     * Reads the same three attributes with the same fallbacks as the two-argument
		     * constructor.
		     */
		    public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		        super(context, attrs, defStyle);
		        maximumValue = attrs.getAttributeIntValue(strNamespace, "maximumValue", Color.WHITE);
		        minimumValue = attrs.getAttributeIntValue(strNamespace, "minimumValue", Color.BLACK);
		        defaultValue = attrs.getAttributeIntValue(strNamespace, "defaultColor",
		        		Color.BLACK);
		    }
		 
		    @Override 
		    protected View onCreateView(ViewGroup parent){
		        
		    	// A stored color wins over defaultValue. colorPref is seeded here because
		    	// onProgressChanged rebuilds the color from the two channels it does not change.
		    	int color = getSharedPreferences().getInt(getKey(), defaultValue);
		    	// Channel split example: 0xFF336699 gives red 51, green 102 and blue 153, which
		    	// become the three bar positions.
		    	int rColor = Color.red(color);
		    	int gColor = Color.green(color);
		    	int bColor = Color.blue(color);
		    	colorPref = color;
		    	
		        // Layout tree: total (vertical) holds top, with the title and hex label, and
		        // bottom. Bottom holds left, with the preview swatch, and right. Right stacks one
		        // horizontal group per channel, each a letter label plus its bar.
		        LinearLayout total = new LinearLayout(getContext());
		        LinearLayout top = new LinearLayout(getContext());
		        LinearLayout right = new LinearLayout(getContext());
		        LinearLayout left = new LinearLayout(getContext());
		        LinearLayout bottom = new LinearLayout(getContext());
		        LinearLayout rGroup = new LinearLayout(getContext());
		        LinearLayout gGroup = new LinearLayout(getContext());
		        LinearLayout bGroup = new LinearLayout(getContext());
		        
		        total.setPadding(15, 10, 10, 10);
		        total.setOrientation(LinearLayout.VERTICAL);
		        top.setPadding(10, 0, 10, 15);
		        top.setOrientation(LinearLayout.HORIZONTAL);
		        bottom.setOrientation(LinearLayout.HORIZONTAL);
		        right.setPadding(10, 0, 10, 1);
		        right.setOrientation(LinearLayout.VERTICAL);
		        rGroup.setOrientation(LinearLayout.HORIZONTAL);
		        gGroup.setOrientation(LinearLayout.HORIZONTAL);
		        bGroup.setOrientation(LinearLayout.HORIZONTAL);
		        
		        LinearLayout.LayoutParams titleParams =
		        	new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
		        			LayoutParams.WRAP_CONTENT);
		        titleParams.gravity = Gravity.LEFT;
		        // Weight 1 lets the title take the spare width in top, pushing the hex label to
		        // the right edge.
		        titleParams.weight = 1.0f;
		        
		        LinearLayout.LayoutParams labelParams =
		        	new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
		        			LayoutParams.WRAP_CONTENT);
		        labelParams.gravity = Gravity.RIGHT;
		        
		        LinearLayout.LayoutParams colorParams =
		        	new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
		        			LayoutParams.FILL_PARENT);
		        colorParams.gravity = Gravity.LEFT;
		        
		        LinearLayout.LayoutParams seekBarParams =
		        	new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
		        			LayoutParams.WRAP_CONTENT);
		        seekBarParams.gravity = Gravity.RIGHT;
		        
		        LinearLayout.LayoutParams colorLabelParams =
		        	new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
		        			LayoutParams.WRAP_CONTENT);
		        colorLabelParams.gravity = Gravity.LEFT;
		        
		        LinearLayout.LayoutParams groupParams =
		        	new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
		        			LayoutParams.WRAP_CONTENT);
		        groupParams.gravity = Gravity.RIGHT;
		        
		        // One params instance is shared by left and preview, and groupParams by right and
		        // the three channel groups, so editing either object changes all of its users.
		        left.setLayoutParams(colorParams);
		        right.setLayoutParams(groupParams);
		        rGroup.setLayoutParams(groupParams);
		        gGroup.setLayoutParams(groupParams);
		        bGroup.setLayoutParams(groupParams);

		        TextView title=new TextView(getContext());
		        title.setText(getTitle());
		        title.setTextSize(22);
		        title.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
		        title.setTextColor(Color.BLACK);
		        title.setLayoutParams(titleParams);
		        
		        monitorBox=new TextView(getContext());
		        monitorBox.setTextSize(16);
		        monitorBox.setTypeface(Typeface.SANS_SERIF,Typeface.ITALIC);
		        monitorBox.setPadding(2, 7, 0, 0);
		        monitorBox.setLayoutParams(labelParams);
		        
		        preview = new Button(getContext());
		        preview.setBackgroundColor(color);
		        preview.setLayoutParams(colorParams);
		        
		        TextView rText = new TextView(getContext());
		        rText.setText("R ");
		        rText.setTextSize(16);
		        rText.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
		        rText.setTextColor(Color.BLACK);
		        rText.setLayoutParams(colorLabelParams);
		        
		        SeekBar rBar=new SeekBar(getContext());
		        // A range of 0 to 255 matches one 8-bit channel, so progress maps straight onto
		        // the channel value.
		        rBar.setMax(255);
		        rBar.setPadding(15, 3, 15, 4);
		        // The listener is attached before setProgress, but that programmatic change
		        // arrives with fromUser false, so it leaves colorPref and the labels alone.
		        rBar.setOnSeekBarChangeListener(this);
		        rBar.setProgress(rColor);
		        // The tag is how the shared onProgressChanged callback tells which channel moved;
		        // these strings must match the comparisons there.
		        rBar.setTag("red");
		        rBar.setLayoutParams(seekBarParams);
		        
		        TextView gText = new TextView(getContext());
		        gText.setText("G ");
		        gText.setTextSize(16);
		        gText.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
		        gText.setTextColor(Color.BLACK);
		        gText.setLayoutParams(colorLabelParams);
		        
		        SeekBar gBar = new SeekBar(getContext());
		        gBar.setMax(255);
		        gBar.setPadding(15, 3, 15, 4);
		        gBar.setOnSeekBarChangeListener(this);
		        gBar.setProgress(gColor);
		        gBar.setTag("green");
		        gBar.setLayoutParams(seekBarParams);
		        
		        TextView bText = new TextView(getContext());
		        bText.setText("B ");
		        bText.setTextSize(16);
		        bText.setTypeface(Typeface.SANS_SERIF,Typeface.NORMAL);
		        bText.setTextColor(Color.BLACK);
		        bText.setLayoutParams(colorLabelParams);
		        
		        SeekBar bBar=new SeekBar(getContext());
		        bBar.setMax(255);
		        bBar.setPadding(15, 3, 15, 4);
		        bBar.setOnSeekBarChangeListener(this);
		        bBar.setProgress(bColor);
		        bBar.setTag("blue");
		        bBar.setLayoutParams(seekBarParams);
		        
		        // Integer.toHexString drops leading zeros, so an opaque color shows eight digits
		        // while a value with zero alpha shows fewer.
		        monitorBox.setText("0x" + Integer.toHexString(color).toUpperCase() + " ");
		        
		        top.addView(title);
		        top.addView(monitorBox);
		        left.addView(preview);
		        rGroup.addView(rText);
		        rGroup.addView(rBar);
		        gGroup.addView(gText);
		        gGroup.addView(gBar);
		        bGroup.addView(bText);
		        bGroup.addView(bBar);
		        right.addView(rGroup);
		        right.addView(gGroup);
		        right.addView(bGroup);
		        bottom.addView(left);
		        bottom.addView(right);
		        total.addView(top);
		        total.addView(bottom);
		        total.setId(android.R.id.widget_frame);
		        return total; 
		    }
		    @Override 
		    public void onProgressChanged(SeekBar seekBar, int progress,
		            boolean fromUser) {
		    	
		        // Only user drags are handled; the setProgress calls made while building the view
		        // pass false and are ignored.
		        if (fromUser) { 
		            // Snaps progress to the nearest multiple of interval. With interval 5,
		            // progress 12 gives round(2.4)*5 = 10 and 13 gives round(2.6)*5 = 15. With the
		            // default interval of 1 the value passes unchanged.
		            int newValue = Math.round((float) progress / interval) * interval; 
		            
		            // The change listener receives the single channel value, not the combined
		            // color; returning false leaves colorPref, the label and the swatch as they
		            // were.
		            if (!callChangeListener(newValue)){ 
		                return; 
		            } 
		            
		            // Color.rgb always sets alpha to 0xFF, so after a drag the held color is
		            // opaque whatever alpha it was loaded with.
		            if (seekBar.getTag().equals("red")){
		            	colorPref = Color.rgb(newValue, Color.green(colorPref),
		            			Color.blue(colorPref));
		            }
		            else if (seekBar.getTag().equals("green")){
		            	colorPref = Color.rgb(Color.red(colorPref), newValue,
		            			Color.blue(colorPref));
		            }
		            else if (seekBar.getTag().equals("blue")){
		            	colorPref = Color.rgb(Color.red(colorPref), Color.green(colorPref),
		            			newValue);
		            }
		            
		            monitorBox.setText("0x" + Integer.toHexString(colorPref).toUpperCase()
		            		+ " ");
		            preview.setBackgroundColor(colorPref);
		        } 
		    }
		    @Override 
		    public void onStartTrackingTouch(SeekBar seekBar) {}
		    @Override 
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    	updatePreference(colorPref);
		    }
		    @Override 
		    protected Object onGetDefaultValue(TypedArray ta, int index) {
		        // Falls back to 50 when the XML default cannot be read as an int.
		        return ta.getInt(index, 50);
		    }
		    @Override 
		    protected void onSetInitialValue(boolean restoreValue,
		            Object defaultValue) {
		        
		    	int color;
		    	if (restoreValue){
		    		color = getSharedPreferences().getInt(getKey(), Color.BLACK);
		    	}
		    	else{
		    		// Clamped here: onGetDefaultValue runs in the super constructor, before the
		    		// bounds are read.
		    		color = validateValue((Integer)defaultValue);
		    	}
		        // Only the default branch writes, so a color already stored under the key is never
		        // overwritten here.
		        if (!restoreValue)
		            persistInt(color);
		    }
		    /**
		     * Clamps into the inclusive bounds, and otherwise snaps to the nearest multiple of
		     * interval. With the color bounds these are signed packed ints: black is 0xFF000000
		     * and white is 0xFFFFFFFF, which is -1. So 0xFF808080, which is -8355712, lies between
		     * them and is kept.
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
		     * commit writes synchronously before returning, so the color is on disk once the touch
		     * callback ends.
		     */
		    private void updatePreference(int newValue) { 
		        SharedPreferences.Editor editor = getEditor(); 
		        editor.putInt(getKey(), newValue); 
		        editor.commit(); 
		    } 
}
