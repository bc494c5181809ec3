// Stand-in for the shrunk-name bitmap loader interface of the scrolling image view library: only the one member ScrollingImageViewDO calls.
package c.b.a.a;

import android.content.Context;
import android.graphics.Bitmap;

public interface a_2 {
    Bitmap a(Context context, int resId);
}
