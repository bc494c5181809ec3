/*
 * Builds Android ColorFilters from 4x5 colour matrices for brightness, contrast, hue and
 * saturation. Each apply method clamps its input, returns without change on 0, and
 * post-concatenates its matrix onto the caller's ColorMatrix; the filter methods wrap one step, or
 * four in combinedFilter, into a ColorMatrixColorFilter.
 */
package com.melvirex.dragonoverseer;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorFilters {

	/**
	 * Indexed directly by a positive contrast from 1 to 100; its 101 entries make index 100 valid.
	 */
	private static double[] curveTable = {
	        0.0,  0.01, 0.02, 0.04, 0.05, 0.06, 0.07, 0.08, 0.1,  0.11,
	        0.12, 0.14, 0.15, 0.16, 0.17, 0.18, 0.2,  0.21, 0.22, 0.24,
	        0.25, 0.27, 0.28, 0.3,  0.32, 0.34, 0.36, 0.38, 0.4,  0.42,
	        0.44, 0.46, 0.48, 0.5,  0.53, 0.56, 0.59, 0.62, 0.65, 0.68,
	        0.71, 0.74, 0.77, 0.8,  0.83, 0.86, 0.89, 0.92, 0.95, 0.98,
	        1.0,  1.06, 1.12, 1.18, 1.24, 1.3,  1.36, 1.42, 1.48, 1.54,
	        1.6,  1.66, 1.72, 1.78, 1.84, 1.9,  1.96, 2.0,  2.12, 2.25,
	        2.37, 2.5,  2.62, 2.75, 2.87, 3.0,  3.2,  3.4,  3.6,  3.8,
	        4.0,  4.3,  4.7,  4.9,  5.0,  5.5,  6.0,  6.5,  6.8,  7.0,
	        7.3,  7.5,  7.8,  8.0,  8.4,  8.7,  9.0,  9.4,  9.6,  9.8,
	        10.0
	    };
	
	public static ColorFilter brightnessFilter (float brightness) {
	    ColorMatrix colorMatrixB = new ColorMatrix();
	    applyBrightness(colorMatrixB, brightness);
	    return new ColorMatrixColorFilter(colorMatrixB);
	}
	
	/**
	 * Adds the clamped value, -100 to 100, to the red, green and blue channels; alpha is left
	 * unchanged.
	 */
	public static void applyBrightness (ColorMatrix cm, float value) {
	  value = clamp(value, 100);
	  if (value == 0) { return; }
	  float[] mat = new float[] {
	    1,0,0,0,value, 	//r-bright value
	    0,1,0,0,value,	//g-bright value
	    0,0,1,0,value,	//b-bright value 
	    0,0,0,1,0,		//a no change
	    0,0,0,0,1		//identity no change
	  };
	  cm.postConcat(new ColorMatrix(mat));
	}
	
	
	/**
	 * postConcat applies each step after the previous one, so reordering changes the result.
	 */
	public static ColorFilter combinedFilter (int brightness, int contrast, int saturation, int hue) {
	    ColorMatrix colorMatrixF = new ColorMatrix();
	    applyHue(colorMatrixF, hue);
	    applyContrast(colorMatrixF, contrast);
	    applyBrightness(colorMatrixF, brightness);
	    applySaturation(colorMatrixF, saturation);
	    return new ColorMatrixColorFilter(colorMatrixF);
	}
	
	public static void applyContrast (ColorMatrix cm, int value) {
	    float c, t;
	    int v;

	    v = (int)clamp(value, 100);
	    if ( v == 0 ) {
	        return;
	    } else if ( v < 0 ) {
	        // Negative contrast pulls channels toward mid-grey: -50 gives c = 63.5, a channel
	        // factor of 0.5 and offset t = 31.75.
	        c = (float)(127 + (( (float)v / 100 ) * 127));
	    } else {
	        if ((v % 1) == 0) {
	            // Positive contrast reads the curve: 50 reads 1.0, so c becomes 254, giving factor
	            // 2 and t = -63.5, which doubles each channel's distance from mid-grey.
	            c = (float) curveTable[v];
	        } else {
	            float p = (v % 1);
	            c = (float) (((1 - p) * curveTable[v << 0]) + (p * curveTable[(v << 0) + 1]));
	        }
	        c = (c * 127) + 127;
	    }
	    t = (127 - c) * 0.5f;
	    float[] mat = new float[] {
			    c/127,0,0,0,t,
			    0,c/127,0,0,t,
			    0,0,c/127,0,t,
			    0,0,0,1,0,
			    0,0,0,0,1
	    };
	    
	    cm.postConcat(new ColorMatrix(mat));
	}
	
	//hue
	public static ColorFilter hueFilter (float hue) {
	    ColorMatrix colorMatrixH = new ColorMatrix();
	    applyHue(colorMatrixH, hue);
	    return new ColorMatrixColorFilter(colorMatrixH);
	}
	
	public static void applyHue (ColorMatrix cm, float value) {
		  // Clamps to plus or minus 180 degrees and converts to radians; the matrix then rotates
		  // hue about the luminance axis.
		  value = clamp(value, 180) / 180f * (float)Math.PI;
		  if (value == 0) { return; }
		  float cosVal = (float)Math.cos(value);
		  float sinVal = (float)Math.sin(value);
		  float lumR = 0.213f;
		  float lumG = 0.715f;
		  float lumB = 0.072f;
		  float[] mat = new float[] 
		  {
		    lumR+cosVal*(1-lumR)+sinVal*(-lumR),lumG+cosVal*(-lumG)+sinVal*(-lumG),lumB+cosVal*(-lumB)+sinVal*(1-lumB),0,0,
		    lumR+cosVal*(-lumR)+sinVal*(0.143f),lumG+cosVal*(1-lumG)+sinVal*(0.140f),lumB+cosVal*(-lumB)+sinVal*(-0.283f),0,0,
		    lumR+cosVal*(-lumR)+sinVal*(-(1-lumR)),lumG+cosVal*(-lumG)+sinVal*(lumG),lumB+cosVal*(1-lumB)+sinVal*(lumB),0,0,
		    0,0,0,1,0,
		    0,0,0,0,1
		  };
		  cm.postConcat(new ColorMatrix(mat));
	}
	
	//saturation
	public static ColorFilter saturationFilter (float saturation) {
	    ColorMatrix colorMatrixS = new ColorMatrix();
	    applySaturation(colorMatrixS, saturation);
	    return new ColorMatrixColorFilter(colorMatrixS);
	}
	
	public static void applySaturation (ColorMatrix cm, float value) {
		 value = clamp(value, 100);
		 if (value == 0) { return; }
		 // Positive saturation is tripled before scaling: 50 becomes 150 and a factor of 2.5,
		 // while -100 gives 0 and every row becomes the same luminance weights, so the result is
		 // greyscale.
		 if (value > 0) { value *= 3; }
		 value = (value / 100) + 1;
		 float lumR = 0.3086f;
		 float lumG = 0.6094f;
		 float lumB = 0.0820f;
		 float[] mat = new float[] 
		 {
			 lumR*(1-value)+value, lumG*(1-value), lumB*(1-value), 0, 0,
			 lumR*(1-value),lumG*(1-value)+value, lumB*(1-value), 0, 0,
			 lumR*(1-value), lumG*(1-value), lumB*(1-value)+value, 0, 0,
			 0, 0, 0, 1, 0,
			 0,0,0,0,1
		 };
		 cm.postConcat(new ColorMatrix(mat));
	}
	
	/**
	 * Limits value to the symmetric range from -hardLimit to hardLimit.
	 */
	protected static float clamp (float value, float hardLimit) {
	  return Math.min(hardLimit, Math.max(-hardLimit, value));
	}
	
	public ColorFilters() {
    	
    }
	
}
