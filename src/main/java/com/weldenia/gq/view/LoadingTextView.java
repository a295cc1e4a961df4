/*
 * White text whose opacity follows a drag distance: setSeek scales the position by 1.1, caps it at
 * max and maps it onto alpha 0 to 255, and setMax sets the distance at which the text becomes
 * fully opaque.
 */
package com.weldenia.gq.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 进入下一页或上一页时候渐变的文字<br>
 */
public class LoadingTextView extends TextView {

    private static final int COLOR_255 = 0xff;

    private int max;
    private int alpha;


    public LoadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadingTextView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        max = COLOR_255;
        setSeek(COLOR_255);
    }


    public void setSeek(int currentPosition) {
        int c = (int) (currentPosition * 1.1f);
        if (c > max) {
            c = max;
        }
        // Example with max 100: position 50 gives c 55 and alpha 55*255/100 = 140; any position
        // from 91 up gives c 100 and alpha 255.
        alpha = c * COLOR_255 / max;
        setTextColor(Color.argb(alpha, COLOR_255, COLOR_255, COLOR_255));
    }

    public void setMax(int max) {
        this.max = max;
    }

}
