/*
 * Resizes and mirrors bitmaps with Matrix transforms: each scaling method turns its target size
 * into x and y factors relative to the bitmap's current size and passes them to scaleBitmap. When
 * setScale has enabled useDensity, targets are first multiplied by the stored scale. A null bitmap
 * always yields null, and a failed createBitmap hands back the input bitmap unchanged.
 */
package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapTransformer {
	private boolean useDensity = false;
	private float scale = 1f;
	private float inverseScale = 1f;
	
	/**
	 * Any exception from createBitmap leaves the source bitmap as the result, so callers get the
	 * unscaled image rather than an error.
	 */
	private Bitmap scaleBitmap (float x, float y, Bitmap bitmap, boolean filter) {
		Bitmap bmp;
		if (bitmap != null) {
			try {
				Matrix matrix = new Matrix();
				matrix.postScale (x, y);
				bmp = Bitmap.createBitmap (bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, filter); 
			} catch (Exception e) {
				bmp = bitmap;
			}
		} else {
			return null;
		}
		return bmp;
	}
	
	public Bitmap flipHorizontal (Bitmap bitmap, boolean filter) {
		Bitmap bmp;
		if (bitmap != null) {
			try {
				Matrix matrix = new Matrix();
				// Scaling x by -1 around the bitmap's centre mirrors it left to right while
				// keeping the image in place.
				matrix.postScale (-1, 1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
				bmp = Bitmap.createBitmap (bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, filter); 
			} catch (Exception e) {
				bmp = bitmap;
			}
		} else {
			return null;
		}
		return bmp;
	}
	
	public Bitmap scaleByFactor (Bitmap bitmap, float x, float y, boolean filter) {
		float x1, y1;
		if (bitmap != null) {
			// Factors are scaled only when setScale enabled density; otherwise they pass through
			// unchanged.
			if (useDensity) {
				x1 = MathUtil.multiplyRounded (x, scale);
				y1 = MathUtil.multiplyRounded (y, scale);
			} else {
				x1 = x;
				y1 = y;
			}
			return scaleBitmap (x1, y1, bitmap, filter);
		} else {
			return null;
		}
	}
	
	public Bitmap scaleToDp (Bitmap bitmap, int xDp, int yDp, boolean filter) {
		if (bitmap != null) {
			int x2 = DensityUtils.dpToPx(xDp);
			int y2  = DensityUtils.dpToPx(yDp);
			if (useDensity) {
				x2 = MathUtil.scaleInt (x2, scale);
				y2 = MathUtil.scaleInt (y2, scale);
			}
			return scaleBitmap (x2 / (float)bitmap.getWidth(), y2 / (float)bitmap.getHeight(), bitmap, filter);
		} else {
			return null;
		}
	}
	
	public Bitmap scaleToDpTiles (Bitmap bitmap, int xDp, int yDp, boolean filter, int widthTileCount) {
		if (bitmap != null) {
			// The dp width is divided by the tile count with integer division before conversion,
			// and the final width is that tile width times the count, so it is always a whole
			// multiple of one tile. For example, 100 dp over 3 tiles gives 33 dp per tile and 99
			// dp in total.
			int x2 = DensityUtils.dpToPx (xDp / widthTileCount);
			int y2  = DensityUtils.dpToPx(yDp);
			if (useDensity) {
				x2 = MathUtil.scaleInt (x2, scale);
				y2 = MathUtil.scaleInt (y2, scale);
			}
			return scaleBitmap ((x2 * widthTileCount) / (float)bitmap.getWidth(), y2 / (float)bitmap.getHeight(), bitmap, filter);
		} else {
			return null;
		}
	}
	
	public Bitmap scaleToPx (Bitmap bitmap, int xPx, int yPx, boolean filter) {
		if (bitmap != null) {
			int x2 = xPx;
			int y2  = yPx;
			if (useDensity) {
				x2 = MathUtil.scaleInt (x2, scale);
				y2 = MathUtil.scaleInt (y2, scale);
			}
			return scaleBitmap (x2 / (float)bitmap.getWidth(), y2 / (float)bitmap.getHeight(), bitmap, filter);
		} else {
			return null;
		}
	}
	
	public Bitmap scaleToPxTiles (Bitmap bitmap, int xPx, int yPx, boolean filter, int widthTileCount) {
		if (bitmap != null) {
			// Rounds per tile rather than truncating: 100 px over 3 tiles gives 33 px per tile and
			// a total width of 99 px.
			int x2 = Math.round (xPx / (float)widthTileCount);
			int y2  = yPx;
			if (useDensity) {
				x2 = MathUtil.scaleInt (x2, scale);
				y2 = MathUtil.scaleInt (y2, scale);
			}
			return scaleBitmap ((x2 * widthTileCount) / (float)bitmap.getWidth(), y2 / (float)bitmap.getHeight(), bitmap, filter);
		} else {
			return null;
		}
	}
	
	public float getInverseScale() {
		return this.inverseScale;
	}
	
	public float getScale() {
		return this.scale;
	}
	
	public void setScale (boolean state, float density) {
		this.useDensity = state;
		this.scale = density;
		// A density of 0 makes this float division yield Infinity instead of throwing.
		inverseScale = 1 / density;
	}
}
