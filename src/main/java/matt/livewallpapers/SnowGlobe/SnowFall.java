/*
 * Runs a live wallpaper whose engine animates square snowflake images over a background bitmap or
 * a solid color. The engine loads its settings from shared preferences when it is built and again
 * on every change, and each reload rebuilds the flake array and the background. Accelerometer
 * readings steer how far each flake moves, and their axes are swapped in landscape. drawFrame
 * paints one frame, moves each flake and then posts itself again on the shared handler while the
 * wallpaper is visible, so the visibility and surface callbacks start or stop the loop. A change
 * in orientation rotates the background and remaps the flake coordinates.
 */
package matt.livewallpapers.SnowGlobe;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.List;
import java.util.Random;

public class SnowFall extends WallpaperService {
	public static final String SHARED_PREFS_NAME="snowfallsettings";
	/**
	 * drawFrame posts mDrawFlakes on this handler. onVisibilityChanged, onSurfaceDestroyed and
	 * onDestroy remove it from the handler, and that removal is what stops the animation.
	 */
	private final Handler mHandler = new Handler();
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public Engine onCreateEngine() {
		return new SnowFlakeEngine();
	}
	
	class SnowFlakeEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		public boolean DISPLAYBG=true;
		public boolean USEACCELEROMETER=true;
		public int MINIMUM_FLAKE_SIZE=3;
		public int MAXIMUM_FLAKE_SIZE=16;
		/**
		 * Overwritten with height minus the horizon preference. Each flake falls until it passes a
		 * floor between this line and the bottom of the screen, and that floor is set by the
		 * flake's z.
		 */
		public int HORIZONLINE=500;
		public int BGCOLOR=Color.BLACK;
		/**
		 * Replaced by the speed preference divided by 200, so the default of 2 gives 0.01. A
		 * flake's per-frame movement is multiplied by its z, so bigger flakes move faster.
		 */
		public double SPEED=.02;
		private boolean portrait=true;
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
		/**
		 * Read from the display when the engine is built. onSurfaceChanged replaces these with the
		 * surface size after it has used the old values to remap flakes.
		 */
		public int width=display.getWidth();
		public int height=display.getHeight();
		/**
		 * depth is the z range that spreads each flake's floor between HORIZONLINE and height. It
		 * is kept equal to MAXIMUM_FLAKE_SIZE.
		 */
		public int depth=MAXIMUM_FLAKE_SIZE;
		public float accelX=0;
		public float accelY=0;
		public float accelZ=1;
	    public int FLAKE_COUNT = 200;
	    /**
	     * Sized by the initial count here, then reallocated at the count from preferences whenever
	     * onSharedPreferenceChanged runs.
	     */
	    public Flake[] flakes = new Flake[FLAKE_COUNT];
	    private Random rnd = new Random();
	    public Bitmap bg=BitmapFactory.decodeResource(getResources(), R.drawable.bg3, getOpts());
	    public Drawable pic=getResources().getDrawable(R.drawable.smallflake);
	    /**
	     * Flake sizes come from nextInt(MAX - MIN) + MIN, so 3 and 16 give sizes 3 to 15.
	     * MAXIMUM_FLAKE_SIZE must exceed MINIMUM_FLAKE_SIZE or nextInt throws.
	     */
	    SnowFlakeEngine() {
	        // Records the starting orientation. onSurfaceChanged compares the display against this
	        // to detect a rotation.
	        portrait = width <= height;
	        // Create initial positions for flakes.
	        for (int c = 0; c <= FLAKE_COUNT-1; c++)
	            flakes[c] = new Flake(rnd.nextInt(width), rnd.nextInt(height), rnd.nextInt(MAXIMUM_FLAKE_SIZE-MINIMUM_FLAKE_SIZE)+MINIMUM_FLAKE_SIZE);

	        mPrefs = SnowFall.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            mPrefs.registerOnSharedPreferenceChangeListener(this);
            // Passing a null key loads every setting now. That call replaces the 200 flakes just
            // created with flakes sized from the preferences, whose maximum defaults to 20.
            onSharedPreferenceChanged(mPrefs, null);
	    }
	    
	    /**
	     * inScaled false with inDensity set means the decoded bitmap keeps its file's pixel size
	     * instead of being scaled to the screen density.
	     */
	    public BitmapFactory.Options getOpts() {
	    	BitmapFactory.Options opts=new BitmapFactory.Options();
	    	opts.inDensity=DisplayMetrics.DENSITY_HIGH;
	    	opts.inScaled=false;
	    	return opts;
	    }

	    public void onCreate(SurfaceHolder surfaceHolder) {
	        super.onCreate(surfaceHolder);
	        setTouchEventsEnabled(true);
	        myManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	        sensors = myManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
	        // Only the first accelerometer in the list is used.
	        if(sensors.size()>0){
	        	accSensor = sensors.get(0);
	        }
	        myManager.registerListener(mySensorListener, accSensor, SensorManager.SENSOR_DELAY_NORMAL);
	    }

	    public void onDestroy() {
	        super.onDestroy();
	        mHandler.removeCallbacks(mDrawFlakes);
	        myManager.unregisterListener(mySensorListener);
	        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	    }

	    public void onVisibilityChanged(boolean visible) {
	        mVisible = visible;
	        // Becoming visible draws a frame, and that frame reposts itself, which restarts the
	        // loop.
	        if (visible) {
	            drawFrame();
	        } else {
	            mHandler.removeCallbacks(mDrawFlakes);
	        }
	    }

	    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	        super.onSurfaceChanged(holder, format, width, height);
	        // Portrait to landscape: the background is rotated 270 degrees and each flake maps (x,
	        // y) to (y, oldWidth - x). this.width is still the old width here because it is
	        // updated only after both branches. For example, with width 480, a flake at (100, 300)
	        // moves to (300, 380).
	        if(portrait && display.getWidth()>display.getHeight()) {
	        	Matrix matrix = new Matrix();
	        	matrix.postRotate(270);
	        	// The display already reports its swapped size, so getHeight and getWidth give the
	        	// pre-rotation dimensions of bg, which onSurfaceCreated scaled to the display.
	        	bg=Bitmap.createBitmap(bg, 0, 0, display.getHeight(), display.getWidth(), matrix, true);
	        	portrait=false;
	        	for(int c=0; c<=FLAKE_COUNT-1; c++){
	        		double tmp = flakes[c].x;
	        		flakes[c].x=flakes[c].y;
	        		flakes[c].y=this.width-tmp;
	        	}
	        }
	        else if(!portrait && display.getHeight()>display.getWidth()) {
	        	Matrix matrix = new Matrix();
	        	matrix.postRotate(90);
	        	bg=Bitmap.createBitmap(bg, 0, 0, display.getHeight(), display.getWidth(), matrix, true);
	        	portrait=true;
	        	for(int c=0; c<=FLAKE_COUNT-1; c++){
	        		double tmp = flakes[c].x;
	        		flakes[c].x=this.height-flakes[c].y;
	        		flakes[c].y=tmp;
	        	}
	        }
	        this.width = width;
	        this.height = height;
	        drawFrame();
	    }

	    public void onSurfaceCreated(SurfaceHolder holder) {
	        super.onSurfaceCreated(holder);
	        Matrix matrix = new Matrix();
    		// Stretches the background to the display's current size on each axis independently,
    		// so the image's aspect ratio is not kept.
    		float scaleWidth = ((float) display.getWidth()) / bg.getWidth();
    		float scaleHeight = ((float) display.getHeight()) / bg.getHeight();
    		matrix.postScale(scaleWidth, scaleHeight);
    		bg=Bitmap.createBitmap(bg, 0, 0, bg.getWidth(), bg.getHeight(), matrix, true);
	    }

	    public void onSurfaceDestroyed(SurfaceHolder holder) {
	        super.onSurfaceDestroyed(holder);
	        mVisible = false;
	        mHandler.removeCallbacks(mDrawFlakes);
	    }

	    public void onOffsetsChanged(float xOffset, float yOffset,
	            float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
	    }

	    @Override
	    public void onTouchEvent(MotionEvent event) {
	    }

	    private final SensorEventListener mySensorListener = new SensorEventListener(){
	    	public void onAccuracyChanged(Sensor sensor, int value) {
	    	}
	    	public void onSensorChanged(SensorEvent event) {
	    	    if(portrait){
	    	    	accelX = event.values[0];
	    	    	accelY = event.values[1];
	    	    }
	    	    else {
	    	    	// In landscape the sensor's axes are turned with the screen. Sensor y,
	    	    	// negated, becomes the x input, and sensor x becomes the y input.
	    	    	accelX= -event.values[1];
	    	    	accelY= event.values[0];
	    	    }
	    	}
	    };
	    
	    private final Runnable mDrawFlakes = new Runnable() {
	        public void run() {
	            drawFrame();
	        }
	    };
	    private boolean mVisible;

	    /**
	     * x and y are the top-left corner of the flake. z is both its side length in pixels and
	     * its depth, which sets its speed and floor.
	     */
	    public class Flake {
	        public double x;
	        public double y = 0;
	        public int z = 0;

	        
	        Flake(int x, int y, int z) {
	            this.x = x;
	            this.y = y;
	            this.z = z;
	        }

	        /**
	         * drawFrame always passes dz as 0, so a flake's size never changes while it moves.
	         */
	        public void move(double dx, double dy, int dz) {

	            x += dx;
	            y += dy;
	            z -= dz;
	            // A flake leaving past the right edge reappears at -depth, just off the left edge,
	            // so even the largest flake slides in rather than popping in. Leaving past -depth
	            // sends it back to the right edge.
	            if (x > width) {
	                x = 0-depth;
	            }
	            else if(x < 0-depth){
	            	x = width;
	            }
	            // The floor grows with z using integer division. For example, with height 800,
	            // horizon 300 (so HORIZONLINE is 500) and depth 20, the step is 300/20 = 15, so a
	            // flake with z 10 resets to the top once past 650. A flake moving up past 0 is
	            // placed back at its floor.
	            if (y > HORIZONLINE+z*((height-HORIZONLINE)/depth)) {
	                y = 0;
	            }
	            else if(y < 0){
	            	y = HORIZONLINE+z*((height-HORIZONLINE)/depth);
	            }
	        }
	        public int getX() { return (int)x; }
	        public int getY() { return (int)y; }
	        public int getW() { return z; }
	        public int getH() { return z; }
	        /**
	         * Right and bottom edges for setBounds, which makes each flake a z by z square.
	         */
	        public int getR() { return (int)x+z; }
	        public int getB() { return (int)y+z; }
	        public int getZ() { return z; }
	    }

	    void drawFrame() {
	        final SurfaceHolder holder = getSurfaceHolder();
	        Canvas c = null;
	        try {
	            // lockCanvas can return null. In that case nothing is drawn, and the finally block
	            // posts only a canvas that was actually locked.
	            c = holder.lockCanvas();
	            if (c != null) {
	                if(DISPLAYBG){
	                	c.drawBitmap(bg, 0, 0, null);
	                }
	                else {
	                	c.drawColor(BGCOLOR);
	                }
	                for (int count = 0; count <= FLAKE_COUNT-1; count++){
	                	if(USEACCELEROMETER){
	                		// The flake moves against the sensor's x reading, and along its y
	                		// reading, scaled by the flake's size. For example, with accelY 9.8, z
	                		// 10 and SPEED 0.01, the flake falls 0.98 px per frame.
	                		flakes[count].move(-(accelX*(flakes[count].z*SPEED)), accelY*(flakes[count].z*SPEED), 0);
	                	}
	                	else {
	                		// Without the sensor, flakes fall straight down at z*10*SPEED. For
	                		// example, z 10 with SPEED 0.01 gives 1 px per frame.
	                		flakes[count].move(0, (flakes[count].z*10*SPEED), 0);
	                	}
	                	pic.setBounds(flakes[count].getX(), flakes[count].getY(), flakes[count].getR(), flakes[count].getB());
	                	pic.draw(c);
	                }
	            }
	        } finally {
	            if (c != null) holder.unlockCanvasAndPost(c);
	        }
	        
	        // Removing the callback before reposting keeps at most one frame pending. The 1 ms
	        // delay leaves the frame rate bounded mostly by the time it takes to draw.
	        mHandler.removeCallbacks(mDrawFlakes);
	        if (mVisible) {
	            mHandler.postDelayed(mDrawFlakes, 1);
	        }
	    }
	    	
	    private SharedPreferences mPrefs;
	    /**
	     * Every key is reread whatever key changed, so one call brings all fields in line with the
	     * stored settings.
	     */
	    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	        String useaccelerometer = prefs.getString("SnowFall_useaccelerometer", "true");
	        String count = prefs.getString("SnowFall_count", "200");
	        int minflakes = prefs.getInt("SnowFall_minflakes", 3);
	        int maxflakes = prefs.getInt("SnowFall_maxflakes", 20);
	        int speed = prefs.getInt("SnowFall_speed", 2);
	        int horizon = prefs.getInt("SnowFall_horizon", 300);
	        int bgcolor = prefs.getInt("SnowFall_bgcolor", Color.BLACK);
	        int flakecolor = prefs.getInt("SnowFall_flakecolor", Color.WHITE);
	        String bgchoice = prefs.getString("SnowFall_bgchoice", "Default");
	        String bgpreset = prefs.getString("SnowFall_bgpreset", "Frosty");
	        // The stored value is a file URI. Stripping the scheme leaves a filesystem path for
	        // decodeFile.
	        String bgimage = prefs.getString("SnowFall_custombg", "NULL").replaceFirst("file://", "");
	        
	        // A count that is not numeric makes parseInt throw a NumberFormatException.
	        FLAKE_COUNT=Integer.parseInt(count);
	        MINIMUM_FLAKE_SIZE=minflakes;
	        MAXIMUM_FLAKE_SIZE=maxflakes;
	        USEACCELEROMETER=Boolean.parseBoolean(useaccelerometer);
	        SPEED=((double)speed/200);
	        // The horizon is measured up from the bottom of the current height.
	        HORIZONLINE=height-horizon;
	        depth=MAXIMUM_FLAKE_SIZE;
	                
	        // An unrecognized choice, or a preset name other than the two listed, leaves the
	        // current background and DISPLAYBG as they were.
	        if(bgchoice.equals("Default")){
        		DISPLAYBG=true;
	            bg=BitmapFactory.decodeResource(getResources(), R.drawable.bg3, getOpts());
	        }
        	else if(bgchoice.equals("Color")) {
        		DISPLAYBG=false;
	            BGCOLOR=bgcolor;
	        }
        	else if(bgchoice.equals("Preset")) {
        		DISPLAYBG=true;
        		if(bgpreset.equals("Frosty")) {
        			bg=BitmapFactory.decodeResource(getResources(), R.drawable.bg4, getOpts());
        		}
        		else if(bgpreset.equals("Elizabethtown")) {
        			bg=BitmapFactory.decodeResource(getResources(), R.drawable.bg3, getOpts());
        		}
        	}
        	else if(bgchoice.equals("Custom") && !bgimage.equals("NULL")) {
        		// Here to display custom background image
        		DISPLAYBG=true;
        		// %20 is the only URL escape turned back into its character before the file is
        		// opened.
        		bgimage=bgimage.replaceAll("%20", " ");
        		Bitmap trybg=BitmapFactory.decodeFile(bgimage, getOpts());
        		// An unreadable file keeps the current background
        		if(trybg!=null) {
        			float scaleWidth = ((float) width) / trybg.getWidth();
        	    	float scaleHeight = ((float) height) / trybg.getHeight();
        	    	Matrix matrix = new Matrix();
        	    	matrix.postScale(scaleWidth, scaleHeight);
        	    	bg=Bitmap.createBitmap(trybg, 0, 0, trybg.getWidth(), trybg.getHeight(), matrix, true);
        		}
        	}
            
	        // MULTIPLY tints the flake drawable by flakecolor, and white leaves its colors
	        // unchanged.
	        pic.setColorFilter(flakecolor, PorterDuff.Mode.MULTIPLY);

	        Matrix matrix = new Matrix();
    		// Runs for every choice, including Color mode where bg is not drawn, so bg always
    		// matches the display size afterwards.
    		float scaleWidth = ((float) display.getWidth()) / bg.getWidth();
    		float scaleHeight = ((float) display.getHeight()) / bg.getHeight();
    		matrix.postScale(scaleWidth, scaleHeight);
    		bg=Bitmap.createBitmap(bg, 0, 0, bg.getWidth(), bg.getHeight(), matrix, true);
    		
	        // Every preference change rebuilds all flakes at new random positions, which restarts
	        // the snowfall.
	        flakes = new Flake[FLAKE_COUNT];
	        for(int c=0; c<=FLAKE_COUNT-1; c++)
	            flakes[c] = new Flake(rnd.nextInt(width), rnd.nextInt(height), rnd.nextInt(MAXIMUM_FLAKE_SIZE-MINIMUM_FLAKE_SIZE)+MINIMUM_FLAKE_SIZE);
	    }
	    private List<Sensor> sensors;
        private SensorManager myManager;
        private Sensor accSensor;
        
	}; // class SnowFlakeEngine extends Engine
	
} // public class SnowFall extends WallpaperService
