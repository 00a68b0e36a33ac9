/*
 * Stand-in for the support library's CardView: a plain FrameLayout, so that layouts can hold
 * card elements and the code can find them and set click listeners and animations on them. It
 * draws no elevation or rounded corners of its own.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
