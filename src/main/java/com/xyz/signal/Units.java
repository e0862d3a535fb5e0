/*
 * Converts density-independent pixels to pixels with the context's display metrics.
 */
package com.xyz.signal;

import android.content.Context;
import android.util.TypedValue;

class Units {
  static float dpToPx(Context context, float dp) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }
}
