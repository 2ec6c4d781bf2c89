/*
 * The background behind every page: a plain dark asphalt fill under which white and yellow text reads.
 */
package com.bravolor.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class Asphalt extends Drawable {
    private final Paint paint=new Paint();
    Asphalt(){ paint.setColor(0xFF24272B); }
    @Override public void draw(Canvas canvas){ canvas.drawRect(getBounds(),paint); }
    @Override public void setAlpha(int alpha){ paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter){ paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity(){ return PixelFormat.OPAQUE; }
}
