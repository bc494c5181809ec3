package com.melvirex.dragonoverseer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {
	
	/**
	 * Returns the largest power of two that keeps half of each decoded side at or above the
	 * requested size. For example, a 2000x1000 image with a 300x300 request gives 2: at 4,
	 * 1000/2/4 = 125 < 300 stops the loop. Images already within the request keep 1.
	 */
	public static int calculateSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        
        final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if (height > reqHeight || width > reqWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;
	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // width and height larger than the requested height and width.
	        while ((halfHeight / inSampleSize) >= reqHeight
	                && (halfWidth / inSampleSize) >= reqWidth) {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * Decodes with the default options: RGB_565, no dither, no density scaling.
	 */
	Bitmap loadBitmap (int id, int desiredWidth, int desiredHeight) {
		BitmapFactory.Options options = defaultOptions();
		return decodeSized(id, desiredWidth, desiredHeight, options);
	}
	
	Bitmap decodeSized (int id, int desiredWidth, int desiredHeight, BitmapFactory.Options options) {
		BitmapFactory.Options opt2 = new BitmapFactory.Options();
		opt2.inJustDecodeBounds = false;
		opt2.inPreferredConfig = Bitmap.Config.RGB_565;
		opt2.inMutable = false;
		
		// When the requested area exceeds 20% of the screen area, the target shrinks to 70% per
		// side. The sample size can then only grow, which lowers the decode memory.
		if (desiredWidth * desiredHeight > Math.round(StartScreen.screenWidth * StartScreen.screenHeight * 0.2f)) {
			desiredWidth = Math.round(desiredWidth * 0.7f);
			desiredHeight = Math.round(desiredHeight * 0.7f);
		}
		
		// A bounds-only pass fills outWidth and outHeight without allocating pixels, so
		// calculateSampleSize sees the real resource size.
		opt2.inJustDecodeBounds = true;
		BitmapFactory.decodeResource (StartScreen.appResources, id, opt2);
		
		opt2.inSampleSize = calculateSampleSize (opt2, desiredWidth, desiredHeight);
		opt2.inJustDecodeBounds = false;
		// Only dither and scaling come from the caller. Config, mutability and the sample size
		// always come from this method, so the caller's options never change the RGB_565 format.
		opt2.inDither = options.inDither;
		opt2.inScaled = options.inScaled;
			
		return BitmapFactory.decodeResource (StartScreen.appResources, id, opt2);
	}

	/**
	 * Checks the passed units in scaleDown and scales loaded bitmap to desired size.
	 * @param 	id	resource id
	 * @param dens native bitmap dithering flag
	 * @param mut native bitmap scaling flag
	 * @param sizeX1 desired width measured in scaleDown units
	 * @param sizeY1 desired height measured in scaleDown units
	 * @param units scaleDown units, can be either DP, PX or PC
	 * @param smoothing scaleDown smoothing algorithm toggle, pass false to use nearest neighbor algorithm
	 */
	public Bitmap loadResourceWithUnits (int id, boolean dens, boolean mut, float sizeX1, float sizeY1, String units, boolean smoothing) {
		Bitmap bitmap = null;
		final BitmapFactory.Options options = this.defaultOptions();
		final BitmapTransformer transformer = new BitmapTransformer();
		options.inDither = dens;
		options.inScaled = mut;
		
		// An empty units string decodes at the native size with no transform. A non-empty string
		// that holds none of PX, DP or PC leaves bitmap null.
		if (units.length() > 0) {
			if (units.contains ("PX")) {
				int sizeX = (int)sizeX1;
				int sizeY = (int)sizeY1;
				Bitmap bmp1 = decodeSized (id, sizeX, sizeY, options);
				bitmap = transformer.scaleToPx (bmp1, sizeX, sizeY, smoothing);
			} else if (units.contains ("DP")) {
				int sizeX = (int)sizeX1;
				// Decoding is sized in pixels, but scaleToDp takes the dp values and converts them
				// itself.
				int sizeX2 = DensityUtils.dpToPx(sizeX);
				int sizeY = (int)sizeY1;
				int sizeY2 = DensityUtils.dpToPx(sizeY);
				Bitmap bmp1 = decodeSized (id, sizeX2, sizeY2, options);
				bitmap = transformer.scaleToDp (bmp1, sizeX, sizeY, smoothing);
			} else if (units.contains ("PC")) {
				BitmapFactory.Options opt3 = new BitmapFactory.Options();
				opt3.inJustDecodeBounds = true;
				BitmapFactory.decodeResource (StartScreen.appResources, id, opt3);
				
				// For PC, the sizes are fractions of the resource's own size: 0.5 on a 400 px wide
				// image asks for 200 px.
				int desiredWidth = Math.round(opt3.outWidth * sizeX1);
				int desiredHeight = Math.round(opt3.outHeight * sizeY1);
				
				Bitmap ocr = decodeSized (id, desiredWidth, desiredHeight, options);
				
				// The factors are measured from the sampled bitmap, not the original, because
				// decodeSized may have subsampled it. They are rounded to two decimals, so a 200
				// px target from a 256 px decode gives 0.78.
				float xActual = desiredWidth / (float)ocr.getWidth();
				float x = Math.round (xActual * 100f)/ 100f;
				float yActual = desiredHeight / (float)ocr.getHeight();
				float y = Math.round (yActual * 100f)/ 100f;
				
				bitmap = transformer.scaleByFactor (ocr, x, y, smoothing);
			}
		} else {
			bitmap = BitmapFactory.decodeResource (StartScreen.appResources, id, options);
		}
		return bitmap;
	}
	
	public Bitmap loadDrawableByName (String name, boolean dens, boolean mut, float sizeX, float sizeY, String units, boolean smoothing) {
		int resourceId = StartScreen.appResources.getIdentifier (name, "drawable", StartScreen.packageName);
		return loadResourceWithUnits (resourceId, dens, mut, sizeX, sizeY, units, smoothing);
	}
	
	/**
	 * Scales loaded bitmap to desired screen size.
	 * @param name	resource path
	 * @param dens native bitmap dithering flag
	 * @param mut native bitmap scaling flag
	 * @param sizeX1 desired width relative to a screen height of 768 px
	 * @param sizeY1 desired height relative to a screen height of 768 px
	 * @param units scaleDown units, can be either DP, PX or PC
	 * @param smoothing scaleDown smoothing algorithm toggle, pass false to use nearest neighbor algorithm
	 */
	public Bitmap loadScaledDrawable (String name, boolean dens, boolean mut, float sizeX1, float sizeY1, String units, boolean smoothing) {
		Bitmap bitmap = null;
		final BitmapFactory.Options options = this.defaultOptions();
		final BitmapTransformer transformer = new BitmapTransformer();
		options.inDither = dens;
		options.inScaled = mut;
		
		int resourceId = StartScreen.appResources.getIdentifier (name, "drawable", StartScreen.packageName);
		
		final float SCREEN_HEIGHT_HDPI = 768;

		// Sizes are authored against a 768 px tall screen. On a 1080 px screen the multiplier is
		// about 1.406, so 100 becomes about 140.6 before truncation.
		float multiplier = StartScreen.screenHeight / SCREEN_HEIGHT_HDPI;
		float sizeX = sizeX1 * multiplier;
		float sizeY = sizeY1 * multiplier;
		int sizeX2, sizeY2;
		
		if (units.length() > 0) {
			if (units.contains ("PX")) {
				sizeX2 = (int)sizeX;
				sizeY2 = (int)sizeY;
				Bitmap bmp1 = decodeSized(resourceId, sizeX2, sizeY2, options);
				bitmap = transformer.scaleToPx (bmp1, sizeX2, sizeY2, smoothing);
			} else if (units.contains ("DP")) {
				sizeX2 = (int)sizeX;
				int sizeX3 = DensityUtils.dpToPx(sizeX2);
				sizeY2 = (int)sizeY;
				int sizeY3 = DensityUtils.dpToPx(sizeY2);
				Bitmap bmp1 = decodeSized(resourceId, sizeX3, sizeY3, options);
				bitmap = transformer.scaleToDp (bmp1, sizeX2, sizeY2, smoothing);
			} else if (units.contains ("PC")) {
				BitmapFactory.Options opt3 = new BitmapFactory.Options();
				opt3.inJustDecodeBounds = true;
				BitmapFactory.decodeResource (StartScreen.appResources, resourceId, opt3);
				
				int desiredWidth = Math.round(opt3.outWidth * sizeX);
				int desiredHeight = Math.round(opt3.outHeight * sizeY);
				
				Bitmap ocr = decodeSized (resourceId, desiredWidth, desiredHeight, options);
				
				float xActual = desiredWidth / (float)ocr.getWidth();
				float x = Math.round (xActual * 100f)/ 100f;
				float yActual = desiredHeight / (float)ocr.getHeight();
				float y = Math.round (yActual * 100f)/ 100f;
				
				bitmap = transformer.scaleByFactor (ocr, x, y, smoothing);
			}
		} else {
			// With empty units, the full decode is scaled by the screen multiplier, unlike
			// loadResourceWithUnits, which returns the native size.
			Bitmap bmp1 = BitmapFactory.decodeResource (StartScreen.appResources, resourceId, options);
			bitmap = transformer.scaleToPx (bmp1, (int)(bmp1.getWidth() * multiplier), (int)(bmp1.getHeight() * multiplier), smoothing);
		}
		return bitmap;
	}
	
	BitmapFactory.Options defaultOptions () {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = false;
		options.inScaled = false;
		options.inMutable = false;
		return options;
	}

}
