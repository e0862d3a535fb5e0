/*
 * Draws a padded, bordered preview of the generator's waveform with a centre grid line. onDraw
 * computes the inner area and calls drawSignal. drawSignal renders preview samples, rasterizes
 * them as a thick line into an int pixel array and caches the result as a bitmap, which later
 * frames redraw as it is. onMeasure resolves both dimensions against a 50-pixel default.
 */
package com.xyz.signal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

class SignalView extends View {
  SignalTrack track;

  int width;
  int height;

  Paint gridPaint = new Paint();
  Paint linePaint = new Paint();

  SignalGenerator generator;

  int lastMode = -1;
  int lastShape = -1;
  int lastWidth = -1;
  int lastHeight = -1;

  Bitmap bitmap = null;
  Paint bitmapPaint = new Paint();

  public SignalView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!isInEditMode()) {
      generator = new SignalGenerator(context.getApplicationContext());
      invalidate();
    }
  }

  /**
   * UNSPECIFIED keeps the default. AT_MOST 30 yields 30, and EXACTLY 200 yields 200.
   */
  private int resolveDimension(int measureSpec, int def) {
    int specSize = MeasureSpec.getSize(measureSpec);
    switch(MeasureSpec.getMode(measureSpec)) {
      case MeasureSpec.AT_MOST:
        def = Math.min(def, specSize);
        break;
      case MeasureSpec.EXACTLY:
        def = specSize;
        break;
    }
    return def;
  }

  void drawSignal(Canvas canvas) {
    if (!isInEditMode()) {

      // The bitmap is rebuilt only when mode, shape or size change. Target frequency and volume
      // changes alone reuse the cached bitmap.
      if (lastMode != this.generator.mode || lastShape != this.generator.shape || height != lastHeight || width != lastWidth) {
        Log.i("SignalView", "generate");
        long t1 = System.currentTimeMillis();
        float lineWidthDp = generator.mode == 5 ? 0.8f : 1.3f;
        int lineWidth = Math.round(Units.dpToPx(getContext(), lineWidthDp));
        // Leaves room for the line thickness. periods makes each period roughly as wide as it is
        // tall, with at least one; width 600, height 206 and lineWidth 2 give waveHeight 200 and 3
        // periods.
        float waveHeight = height - lineWidth * 3;
        int periods = Math.max(1, Math.round(width / waveHeight));

        short[] shortsRough = new short[width];
        // Integer division happens before scaling. For example, width 600 and periods 3 give
        // 200 * 1.5 = 300.
        float rate = shortsRough.length / periods * 1.5f;
        this.generator.renderTimed(shortsRough, rate, true);
        // Mode 5 renders 20000 samples and picks one per column at index i*20000/width; with width
        // 600, column 1 reads index 33.
        if (this.generator.mode == 5) {
          short[] shortsSmooth = new short[20_000];
          // Integer division: 20000 / 3 gives 6666.
          rate = shortsSmooth.length / periods;
          this.generator.renderTimed(shortsSmooth, rate, true);
          shortsRough = new short[width];
          for (int i = 0; i < width; i++) {
            shortsRough[i] = shortsSmooth[i * shortsSmooth.length / shortsRough.length];
          }
        }
        lastMode = this.generator.mode;
        lastShape = this.generator.shape;
        lastHeight = height;
        lastWidth = width;

        // The old bitmap is freed before the new one is allocated.
        if (bitmap != null) {
          bitmap.recycle();
          bitmap = null;
        }
        Log.i("SignalView", "generate " + (System.currentTimeMillis() - t1) + " ms");
        long t2 = System.currentTimeMillis();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Log.i("SignalView", "alloc " + (System.currentTimeMillis() - t2) + " ms");
        long t3 = System.currentTimeMillis();


        int[] pixels = new int[width * height];
        int color = Color.argb(0xFF, 0, 0x99, 0xCC);

        // shift[i] = lineWidth*(1 - sqrt(1 - i²/lineWidth²)) is a circular profile: 0 at the
        // centre and lineWidth at the edge. With lineWidth 2, shift[1] is about 0.27.
        int range = lineWidth;
        float[] shift = new float[range + 1];
        for (int i = 0; i <= range; i++) {
          float v = (1.0f - (i * i * 1.0f) / (lineWidth * lineWidth));
          if (v < 0) {
            shift[i] = 9.999999e6f;
          } else {
            shift[i] = (1.0f - (float)Math.sqrt(v)) * lineWidth;
          }
        }
        for (int x = 0; x < width; x++) {
          float min = height;
          float max = 0;

          // Each neighbour within range adds its sample's y ± (lineWidth - shift), so the column
          // covers a round pen swept along the curve.
          for (int dx = -range; dx <= range; dx++) {
            int neighbour = x + dx;
            if (neighbour < 0 || neighbour >= width) {
              continue;
            }
            // y grows with the sample value, so positive samples are drawn lower on screen.
            float y = shortsRough[neighbour] * 6.151575e-05f * waveHeight * 0.5f;
            y += height * 0.5f;
            float z = shift[(dx < 0 ? -dx : dx)];
            min = Math.min(min, y + z);
            max = Math.max(max, y - z);
          }

          // The span is clamped to the bitmap rows.
          int yMin = Math.max(0, Math.round(min - lineWidth));
          int yMax = Math.min(height - 1, Math.round(max + lineWidth));
          // The pixels are row-major, so adding width moves down one row in the same column.
          int offset = width * yMin + x;
          for (int y = yMin; y <= yMax; y++) {
            pixels[offset] = color;
            offset += width;
          }
        }

        Log.i("SignalView", "render " + (System.currentTimeMillis() - t3) + " ms");
        long t4 = System.currentTimeMillis();
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        Log.i("SignalView", "fin " + (System.currentTimeMillis() - t4) + " ms");
      }
      long t5 = System.currentTimeMillis();
      // The cached bitmap is drawn one pixel above the translated origin.
      canvas.drawBitmap(bitmap, 0, -1, bitmapPaint);
      Log.i("SignalView", "draw " + (System.currentTimeMillis() - t5) + " ms");
    }

  }

  void setGenerator(SignalGenerator generator) {
    this.generator = generator;
    invalidate();
  }

  public void setTrack(SignalTrack track) {
    this.track = track;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    width = getWidth();
    height = getHeight();

    float pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    // The padding is taken from both sides. width and height then hold the inner size that
    // drawSignal and the border lines use.
    width = (int)(width - 2 * pad);
    height = (int)(height - 2 * pad);
    canvas.translate(pad, pad);

    gridPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics()));
    gridPaint.setARGB(255, 190, 190, 190);
    linePaint.setARGB(255, 0, 153, 204);
    linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));

    canvas.drawLine(0, height / 2, width, height / 2, gridPaint);

    if (!isInEditMode()) {
      // Resetting offset makes previews start at each mode's fixed phase.
      generator.offset = 0;
      drawSignal(canvas);
    }

    canvas.drawLine(0, 0, width, 0, gridPaint);
    canvas.drawLine(0, height, width, height, gridPaint);
    canvas.drawLine(0, 0, 0, height, gridPaint);
    canvas.drawLine(width, 0, width, height, gridPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int defaultSize = 50;
    setMeasuredDimension(resolveDimension(widthMeasureSpec, defaultSize),
                         resolveDimension(heightMeasureSpec, defaultSize));
  }
}
