/*
 * Stand-in for the surface that Android's window manager gives a live wallpaper engine. With no
 * window attached, an engine's holder has no surface and lockCanvas() returns null; this shadow
 * hands out a bitmap of the size that the host sets and counts the frames posted.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import com.android.internal.view.BaseSurfaceHolder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BaseSurfaceHolder.class, isInAndroidSdk = false)
public class ShadowBaseSurfaceHolder {
	/** The surface's size; 0 while there is none. */
	public int width, height;
	/** The last frame drawn. */
	public Bitmap frame;
	public int posted;

	@Implementation
	protected Canvas lockCanvas() {
		if (width == 0) return null;
		// Each frame gets a new buffer, as a surface's back buffer is.
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		// A surface's canvas draws bitmaps at their pixel size, not scaled by density.
		canvas.setDensity(Bitmap.DENSITY_NONE);
		return canvas;
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) {
		// Unlike a real holder, which posts the canvas to its Surface, this shadow ignores the
		// canvas and only counts the frame.
		posted++;
	}
}
