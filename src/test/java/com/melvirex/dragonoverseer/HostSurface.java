package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's surfaces (test setup, as AppStart.prepareHost is for media): Robolectric's SurfaceView holder has no
 * Surface and no canvas, so the screens' render threads (SpriteView.run) stop at getSurface().isValid(). Here a
 * SurfaceView's holder has a valid Surface and a canvas of the view's size, as a device gives; like a headless
 * display it shows nothing, so the canvas drops what is drawn (Robolectric's native drawing takes seconds a frame
 * for a few thousand sprites). Use with {@code @Config(shadows = HostSurface.class)}.
 */
@Implements(SurfaceView.class)
public class HostSurface extends ShadowSurfaceView {
	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	final class Holder extends FakeSurfaceHolder {
		private final Surface surface = new Surface(new SurfaceTexture(false));
		private Canvas canvas;

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public synchronized Canvas lockCanvas() {
			int w = Math.max(1, realView.getWidth()), h = Math.max(1, realView.getHeight());
			if (canvas == null || canvas.getWidth() != w || canvas.getHeight() != h) {
				canvas = new Headless(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
			}
			return canvas;
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}
	}

	/** A canvas whose drawing calls (the ones the app's views make) show nothing. */
	static final class Headless extends Canvas {
		Headless(Bitmap bitmap) {
			super(bitmap);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
		}

		@Override
		public void drawColor(int color, PorterDuff.Mode mode) {
		}

		@Override
		public void drawColor(int color) {
		}

		@Override
		public void drawRGB(int r, int g, int b) {
		}
	}
}
