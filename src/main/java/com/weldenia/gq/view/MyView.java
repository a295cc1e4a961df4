/*
 * Draws a progress ring the size of the ring bitmap as two arcs that grow in opposite directions
 * from one start angle. setSeek turns a position into degree = position*180/max and picks the
 * start angle: 180°, the left side, for next and 0°, the right side, for previous. onDraw caps
 * degree at 180, at which point the ring is closed. The bitmap is read only for its width and
 * height, which bound the arcs and give max its default.
 */
package com.weldenia.gq.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.weldenia.gq.R;
import com.weldenia.util.Global;

/**
 * 
 * 动画<br>
 */
public class MyView extends View {

    private Context mContext;

    public MyView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private float Bitmapwidth = 0;
    private float Bitmapheight = 0;

    private int max;
    private Bitmap mBitmap;
    private float degree = 0;
    private boolean nextOrPre;
    private Paint paint;

    private void initView() {
        mBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.bg_gallery_pull_to_load_black_ring))
                .getBitmap();
        Bitmapwidth = mBitmap.getWidth();
        Bitmapheight = mBitmap.getHeight();
        max = (int) Bitmapwidth;
        paint = new Paint();
        paint.setColor(Color.rgb(0x00, 0x4e, 0x97));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Global.dip2px(mContext, 6.5F));
    }

    public void setSeek(int currentPosition, boolean nextOrPre) {
        // Example with max 100: position 50 gives 90, so two 90° arcs make half a ring; position
        // 150 gives 270, which is drawn as 180, a full ring.
        degree = (float) currentPosition * 180 / max;
        this.nextOrPre = nextOrPre;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The cap is written back to the field, so it holds until the next setSeek.
        if (degree > 180) {
            degree = 180;
        }

        // The rectangle is inset by half the stroke so the stroke stays inside the bitmap bounds.
        // Two arcs sweep both ways from 180° (next) or 0° (previous), so the visible arc is twice
        // degree.
        canvas.drawArc(new RectF(paint.getStrokeWidth() / 2, paint.getStrokeWidth() / 2, Bitmapwidth
                - paint.getStrokeWidth() / 2, Bitmapheight - paint.getStrokeWidth() / 2),
                nextOrPre ? 180f : 0f, degree, false, paint);
        canvas.drawArc(new RectF(paint.getStrokeWidth() / 2, paint.getStrokeWidth() / 2, Bitmapwidth
                - paint.getStrokeWidth() / 2, Bitmapheight - paint.getStrokeWidth() / 2),
                nextOrPre ? 180f : 0f, -degree, false, paint);
    }

}
