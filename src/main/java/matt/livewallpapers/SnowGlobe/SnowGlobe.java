/*
 * Runs a live wallpaper whose engine keeps an array of square flakes, each drawn from one tinted
 * drawable at its own size, over a background bitmap or a solid color. The sensor listener stores
 * accelerometer readings in shared fields. Each frame, drawFrame feeds those readings to every
 * flake's accelerate, which pushes, moves and bounces the flake, and the frame reposts itself on
 * the handler about every 40 ms while the wallpaper is visible. A sudden jump between two readings
 * sets a shaken flag that gives flakes random velocities. Preference changes rebuild the
 * background and the whole flake array, and turning the surface remaps flake positions and
 * velocities.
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

/**
 * Live wallpaper showing snow flakes that move with the accelerometer and
 * scatter when the device is shaken.
 */
public class SnowGlobe extends WallpaperService {

	/**
	 * Every redraw is posted through this one handler, so removing mDrawFlakes from it cancels the
	 * pending frame.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Name of the shared preferences file that the settings screen writes and the engine listens
	 * to.
	 */
	public static final String SHARED_PREFS_NAME = "snowglobesettings";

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

	/**
	 * The public fields below are defaults that onSharedPreferenceChanged overwrites, starting
	 * from the constructor.
	 */
	class SnowFlakeEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		public boolean DISPLAYBG = true;
		public int FLAKE_COUNT = 700;
		public int MINIMUM_FLAKE_SIZE = 3;
		public int MAXIMUM_FLAKE_SIZE = 16;
		/**
		 * Scale from accelerometer reading to per-frame velocity change; the gravity preference is
		 * stored in thousandths, so its default 14 gives .014.
		 */
		public double GRAVITY = .014;
		public int BGCOLOR = Color.BLACK;

		private boolean mVisible = true;
		
		private boolean yShaken = false;
		private boolean xShaken = false;
		/**
		 * Orientation the flakes and background are laid out for, so onSurfaceChanged can tell
		 * when the surface has turned.
		 */
		private boolean portrait = true;

		private Random rnd = new Random();
		Display display =  ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
		
		/**
		 * Initial size comes from the display; onSurfaceChanged replaces both values with the
		 * surface size.
		 */
		public int width = display.getWidth();
		public int height = display.getHeight();
		public int depth = MAXIMUM_FLAKE_SIZE;

		public float tmpAccel = 0;
		public float xAccel = 0;
		public float yAccel = 0;
		/**
		 * Readings from the previous sensor event, compared with the current ones to detect a
		 * shake.
		 */
		public float xPreviousAccel = 0;
		public float yPreviousAccel = 0;
		
		/**
		 * Sized for the default count here; onSharedPreferenceChanged replaces it with an array of
		 * FLAKE_COUNT new flakes.
		 */
		public Flake[] flakes = new Flake[FLAKE_COUNT];

		/**
		 * One drawable serves all flakes: drawFrame moves its bounds before each draw.
		 */
		public Drawable pic = getResources().getDrawable(R.drawable.smallflake);
		public Bitmap bg = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg4,getOpts());

		
		// method that allows the wallpaper to manually set the image size
		public BitmapFactory.Options getOpts() {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// With inScaled false the bitmap keeps the pixel size stored in the resource or file
			// instead of being scaled for screen density.
			opt.inDensity = DisplayMetrics.DENSITY_HIGH;
			opt.inScaled = false;
			return opt;
		}

		private SensorManager myManager;
		private List<Sensor> sensors;
		private Sensor accSensor;

		SnowFlakeEngine() {
			// Field initializers run first, so width, height and the default flake array already
			// exist when this body runs.
			portrait = width <= height;
			for (int c = 0; c <= FLAKE_COUNT - 1; c++) {
				// Flake size z is in [MINIMUM_FLAKE_SIZE, MAXIMUM_FLAKE_SIZE - 1]. nextInt needs a
				// positive bound, so MAXIMUM_FLAKE_SIZE must be greater than MINIMUM_FLAKE_SIZE.
				flakes[c] = new Flake(rnd.nextInt(width), rnd.nextInt(height),
						rnd.nextInt(MAXIMUM_FLAKE_SIZE - MINIMUM_FLAKE_SIZE)
								+ MINIMUM_FLAKE_SIZE);
			}
			
			mPrefs = SnowGlobe.this.getSharedPreferences(SHARED_PREFS_NAME,
					MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Calling the listener once with a null key applies the stored settings now and
			// rebuilds the flake array, replacing the one just filled.
			onSharedPreferenceChanged(mPrefs,null);
			
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);

			myManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensors = myManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

			// Uses the first accelerometer the device reports; its readings then arrive in
			// mySensorListener.
			if (sensors.size() > 0) {
				accSensor = sensors.get(0);
			}

			myManager.registerListener(mySensorListener, accSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		private final SensorEventListener mySensorListener = new SensorEventListener() {

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {

			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				// In landscape the device axes are a quarter turn off the screen axes, so x comes
				// from the negated second value and y from the first.
				if(portrait){
					xAccel = event.values[0];
					yAccel = event.values[1];
				} else {
					xAccel = -event.values[1];
					yAccel = event.values[0];
				}

				// A shake is a change of more than 12 between two successive readings on one axis:
				// y going from 2 to 15 gives 13. The flag stays set until the next event, so every
				// frame drawn meanwhile scatters the flakes.
				tmpAccel = yAccel - yPreviousAccel;
				if (tmpAccel > 12 || tmpAccel < -12) {
					yShaken = true;
				} else {
					yShaken = false;
				}
				
				tmpAccel = xAccel - xPreviousAccel;
				if (tmpAccel > 12 || tmpAccel < -12) {
					xShaken = true;
				} else {
					xShaken = false;
				}
				xPreviousAccel = xAccel;
				yPreviousAccel = yAccel;
			}

		};

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawFlakes);
			myManager.unregisterListener(mySensorListener);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				// Cancelling the pending frame stops the loop, and mVisible false also keeps
				// drawFrame from reposting.
				mHandler.removeCallbacks(mDrawFlakes);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			
			
			// The surface turned from portrait to landscape, so the background is rotated by 270
			// degrees and each flake is turned with it.
			if(portrait && width > height){
				Matrix matrix = new Matrix();
				matrix.postRotate(270);
				bg = Bitmap.createBitmap(bg, 0, 0, height, width, matrix, true);
				portrait = false;
				
				for (int c = 0; c <= FLAKE_COUNT - 1; c++) {
					double tmp = flakes[c].x;
					// Position (x, y) becomes (y, oldWidth - x): on a 480 wide portrait screen, a
					// flake at (100, 300) moves to (300, 380). Velocity (vx, vy) becomes (vy,
					// -vx).
					flakes[c].x = flakes[c].y;
					// this.width still holds the old portrait width here. It is updated only after
					// both remaps, which depend on running first.
					flakes[c].y = this.width - tmp;
					tmp = flakes[c].xVelocity;
					flakes[c].xVelocity = flakes[c].yVelocity;
					flakes[c].yVelocity = -tmp;					
				}
			} else if (!portrait && height > width){
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				bg = Bitmap.createBitmap(bg, 0, 0, height, width, matrix, true);
				portrait = true;
				
				for (int c = 0; c <= FLAKE_COUNT - 1; c++) {
					double tmp = flakes[c].x;
					flakes[c].x = this.height - flakes[c].y;
					flakes[c].y = tmp;
					tmp = flakes[c].xVelocity;
					flakes[c].xVelocity = -flakes[c].yVelocity;
					flakes[c].yVelocity = tmp;					
				}
			}
			this.width = width;
			this.height = height;
			// Redraws at once, which also restarts the frame loop.
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			
			// resizes the bitmap to the screen size
			Matrix matrix = new Matrix();
			// Stretches the background to the display size on each axis separately, so its aspect
			// ratio is not kept.
			float scaleWidth = ((float) (display.getWidth())) / bg.getWidth();
			float scaleHeight = ((float) (display.getHeight())) / bg.getHeight();
			matrix.postScale(scaleWidth, scaleHeight);
			bg = Bitmap.createBitmap(bg, 0, 0, bg.getWidth(), bg.getHeight(), matrix, true);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mDrawFlakes);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {

		}

		@Override
		public void onTouchEvent(MotionEvent event) {

		}
		
		private final Runnable mDrawFlakes = new Runnable(){
			public void run(){
				drawFrame();
			}
		};
		
		void drawFrame(){
			
			// Drawing time is subtracted from the 40 ms delay: a draw taking 15 ms schedules the
			// next frame 25 ms later.
			long time = System.currentTimeMillis();
			Canvas c = null;
			SurfaceHolder holder = getSurfaceHolder();
			
			try{
				c = holder.lockCanvas();
				// lockCanvas can return null; then nothing is drawn, but the next frame is still
				// scheduled.
				if(c != null){
					if(DISPLAYBG) {
						c.drawBitmap(bg, 0, 0, null);
					}
					else {
						c.drawColor(BGCOLOR);
					}
					
					for (int count = 0; count <= FLAKE_COUNT - 1; count++) {
						// With GRAVITY .014, a reading of 9.8 adds about 0.137 pixels per frame to
						// the velocity, times the flake's weight.
						flakes[count].accelerate(-xAccel * GRAVITY, yAccel * GRAVITY);
					
						// Bounds are (x, y, x + z, y + z), so z is the flake's side length in
						// pixels.
						pic.setBounds(flakes[count].getX(),
								flakes[count].getY(),
								flakes[count].getR(),
								flakes[count].getB());
	
						pic.draw(c);
					}
				}
			} finally{
				
				// Only a canvas that was actually locked is posted back.
				if(c != null) holder.unlockCanvasAndPost(c);
			}
			
			int diff = (int)(System.currentTimeMillis() - time);
			
			// aims for a frame every 40 ms
			mHandler.removeCallbacks(mDrawFlakes);
			if(mVisible) mHandler.postDelayed(mDrawFlakes, 40 - diff);
		}

		/**
		 * Position and velocity are in pixels and pixels per frame; z is the side length, and
		 * weight scales how strongly tilt pushes the flake.
		 */
		public class Flake {
			public double x;
			public double y;
			public double xVelocity;
			public double yVelocity;
			public double weight = 0;
			public int z = 0;

			Flake(int xIn, int yIn, int zIn) {
				x = xIn;
				y = yIn;
				z = zIn;
				// Larger flakes react more: z = 3 gives 0.94 times a random factor in [0.7, 1.0),
				// so 0.658 up to 0.94; z = 15 gives 1.18 times that factor.
				weight = (0.88 + z * 0.02) * (rnd.nextDouble() * 0.3 + 0.7);
			}

			public void accelerate(double xDelta, double yDelta) {
				xVelocity += weight * xDelta;
				yVelocity += weight * yDelta;

				// A shake replaces the velocity instead of adding to it. An x shake takes priority
				// and gives x a value in [-30, 30) and y a value in [-15, 15), with y values
				// between -7 and 7 doubled.
				if (SnowFlakeEngine.this.xShaken) {
					xVelocity = (rnd.nextDouble()) * 60 - 30;
					yVelocity = (rnd.nextDouble()) * 30 - 15;
					if (yVelocity < 7 && yVelocity > -7) {
						yVelocity *= 2;
					}
				} else if (SnowFlakeEngine.this.yShaken) {
					yVelocity = (rnd.nextDouble()) * 60 - 30;
					xVelocity = (rnd.nextDouble()) * 30 - 15;
					if (xVelocity < 7 && xVelocity > -7) {
						xVelocity *= 2;
					}
				}
				x += xVelocity;
				y += yVelocity;

				// bounce off the screen edges with a random loss of speed
				if (x > width - z) {
					x = width - z;
					xVelocity *= rnd.nextDouble() * (-0.7) - 0.3;
				} else if (x < 0) {
					x = 0;
					xVelocity *= rnd.nextDouble() * (-0.7) - 0.3;
				}
				if (y > height - z) {
					y = height - z;
					yVelocity *= rnd.nextDouble() * (-0.7) - 0.3;
				} else if (y < 0) {
					y = 0;
					yVelocity *= rnd.nextDouble() * (-0.7) - 0.3;
				}
			}

			public int getX() {
				return (int) x;
			}

			public int getY() {
				return (int) y;
			}

			public int getW() {
				return z;
			}

			public int getH() {
				return z;
			}

			public int getR() {
				return (int) x + z;
			}

			public int getB() {
				return (int) y + z;
			}
			public int getZ() {
				return z;
			}
		}
		
		private SharedPreferences mPrefs;
		
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {

			// The count is stored as text and must parse as an integer; the sizes, gravity and
			// colors are stored as ints.
			String count = sharedPreferences.getString("SnowGlobe_count", "700");
			int minflakes = sharedPreferences.getInt("SnowGlobe_minflakes", 3);
			int maxflakes = sharedPreferences.getInt("SnowGlobe_maxflakes", 16);
			int gravity = sharedPreferences.getInt("SnowGlobe_gravity", 14);
			int bgcolor = sharedPreferences.getInt("SnowGlobe_bgcolor", Color.BLACK);
			int flakecolor = sharedPreferences.getInt("SnowGlobe_flakecolor", Color.WHITE);
			String bgchoice = sharedPreferences.getString("SnowGlobe_bgchoice", "Default");
			String bgpreset = sharedPreferences.getString("SnowGlobe_bgpreset", "Frosty");
			String bgimage = sharedPreferences.getString("SnowGlobe_custombg", "NULL");
			// Custom images arrive as file URIs; dropping the scheme here and turning %20 into
			// spaces below yields a path for decodeFile.
			bgimage = bgimage.replaceFirst("file://", "");
			
			DISPLAYBG = true;
			FLAKE_COUNT = Integer.parseInt(count);
			MINIMUM_FLAKE_SIZE = minflakes;
			MAXIMUM_FLAKE_SIZE = maxflakes;
			GRAVITY = (double)gravity / 1000;
			depth = MAXIMUM_FLAKE_SIZE;
			
			// An unknown choice or preset name keeps the current background.
			if (bgchoice.equals("Default")) {
				DISPLAYBG = true;
				bg = BitmapFactory.decodeResource(getResources(),R.drawable.bg4,getOpts()); 
			} else if (bgchoice.equals("Color")) {
				DISPLAYBG = false;
				BGCOLOR = bgcolor;
			} else if (bgchoice.equals("Preset")) {
				DISPLAYBG = true;
				if (bgpreset.equals("Frosty")) {
					bg = BitmapFactory.decodeResource(getResources(),R.drawable.bg4, getOpts()); 
				} else if (bgpreset.equals("Elizabethtown")) {
					bg = BitmapFactory.decodeResource(getResources(),R.drawable.bg3, getOpts());
				}
			} else if (bgchoice.equals("Custom")) {
				if (!bgimage.equals("NULL")) {
					DISPLAYBG = true;
					
					// converts %20 to spaces
					bgimage = bgimage.replaceAll("%20", " ");

					// resize image to screen size
					
					Bitmap trybg = BitmapFactory.decodeFile(bgimage,getOpts());
					// If the file cannot be decoded, the previous background stays.
					if (trybg != null) {
						float scaleWidth = ((float) width) / trybg.getWidth();
						float scaleHeight = ((float) height) / trybg.getHeight();

						Matrix matrix = new Matrix();

						matrix.postScale(scaleWidth, scaleHeight);

						bg = Bitmap.createBitmap(trybg, 0, 0, trybg.getWidth(), trybg.getHeight(), matrix, true);
					}

				}
			}
			
			
			// MULTIPLY tints the flake drawable with the chosen color; white leaves it unchanged.
			pic.setColorFilter(flakecolor,PorterDuff.Mode.MULTIPLY);
			
			// resizes the bitmap to the screen size
			Matrix matrix = new Matrix();
			// Runs for every choice, Color included, so bg matches the display size whenever it is
			// drawn.
			float scaleWidth = ((float) (display.getWidth())) / bg.getWidth();
			float scaleHeight = ((float) (display.getHeight())) / bg.getHeight();
			matrix.postScale(scaleWidth, scaleHeight);
			bg = Bitmap.createBitmap(bg, 0, 0, bg.getWidth(), bg.getHeight(), matrix, true);
			
			// Any preference change, even to a color only, discards all flakes and places
			// FLAKE_COUNT new ones at random.
			flakes = new Flake[FLAKE_COUNT];
			for (int c = 0; c <= FLAKE_COUNT - 1; c++) {
				flakes[c] = new Flake(rnd.nextInt(width), rnd.nextInt(height),
						rnd.nextInt(MAXIMUM_FLAKE_SIZE - MINIMUM_FLAKE_SIZE)
								+ MINIMUM_FLAKE_SIZE);
			}
		}
	}
}
