/*
 * Header view that reuses SelfHeadView's setup: the context-only constructor adds nothing, while
 * the attribute constructor runs the parent's setup and then inflates selfheadview into itself
 * again.
 */
package com.weldenia.gq.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.weldenia.gq.R;

public class ClassifyHeadView extends SelfHeadView {

    public ClassifyHeadView(Context context) {
        super(context);
    }

    public ClassifyHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.selfheadview, this, true);
    }

}
