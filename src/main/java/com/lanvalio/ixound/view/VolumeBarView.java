/*
 * Draws a volume bar whose white left part is as wide as the gain's share of the range given by
 * the ShowVolumeEvent tagged under R.id.volume, with translucent grey for the rest.
 */
package com.lanvalio.ixound.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanvalio.ixound.R;
import com.lanvalio.ixound.lemon.NVXEvent;

public class VolumeBarView extends View {

    private Paint mVolumePaint;

    public VolumeBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getVolumePaint();
        int width = getWidth();
        int height = getHeight();
        int volume = 0;
        NVXEvent.ShowVolumeEvent event = (NVXEvent.ShowVolumeEvent)getTag(R.id.volume);

        if ((event != null) && ((event.gainMax - event.gainMin > 0))) {
            // With gainMin -60, gainMax 0, gain -30 and width 200, the width is 30*200/60 = 100;
            // with no event or an empty range it stays 0.
            volume = (event.gain - event.gainMin) * width / (event.gainMax - event.gainMin);
        }

        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(0);
        canvas.drawRect(0, 0, volume, height, paint);
        paint.setColor(0xA0C0C0C0);
        canvas.drawRect(volume, 0, width, height, paint);
    }

    private Paint getVolumePaint() {
        if (mVolumePaint == null) {
            // The Paint is made once, and onDraw sets its color and stroke on each draw.
            mVolumePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        }
        return mVolumePaint;
    }
}
