/*
 * Adds a text shadow sized from the layout's textSize: over 22sp gives a 3dp offset and radius,
 * over 16sp gives 2dp, otherwise a 1dp offset and a 1px radius. Styled attributes override these
 * values, the radius is capped at 25, and a colour of 0 removes the shadow.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.melvirex.dragonoverseer.free.R;

/**
 * TextView using a shadow defined in dp's.
 */
public class TextViewShadowDips extends androidx.appcompat.widget.AppCompatTextView {

	/**
	 * Sets up this view, setting the shadow based on the XML attributes
	 */
	public TextViewShadowDips(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextViewShadowDips);

		String textSize = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","textSize");

		// The layout must give android:textSize as a value ending in "sp"; for example, "18sp"
		// yields 18 and so the 2dp shadow.
		float textSizeInt = Float.valueOf(textSize.substring(0, textSize.indexOf("sp")));

		int maxShadRadius = 1;

		int dp = 1;

		if (textSizeInt > 22) {
			dp = 3;
			maxShadRadius = DensityUtils.dpToPx(3);
		} else if (textSizeInt > 16) {
			dp = 2;
			maxShadRadius = DensityUtils.dpToPx(2);
		}

		//Set shadow
		float shadowRadius = Math.min(ta.getDimension(3, maxShadRadius), 25f);

		float dx = ta.getDimension(1, DensityUtils.dpToPx(dp));

		float dy = ta.getDimension(2, DensityUtils.dpToPx(dp));
		int shadowColor = ta.getColor(0, 0xff1f1f1f);
		if (shadowColor != 0) {
			setShadowLayer(shadowRadius, dx, dy, shadowColor);
		} else {
			getPaint().clearShadowLayer();
		}

		ta.recycle();
	}

}
