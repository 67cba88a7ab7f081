// Stand-in for eu.davidea:flipview's FlipView. The published 1.2.0 AAR holds Java 21 class files, which the JDK 17
// that runs the build and Robolectric cannot load. A ViewFlipper with a front (child 0) and a rear (child 1) view:
// a click flips it and tells the listener; no animation.
package eu.davidea.flipview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

public class FlipView extends ViewFlipper implements View.OnClickListener {

    public interface OnFlippingListener {
        void onFlipped(FlipView flipView, boolean checked);
    }

    private OnFlippingListener listener;

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new View(context), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(new View(context), 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setDisplayedChild(0); // the front first (adding at index 0 moved the shown child on)
        setOnClickListener(this);
    }

    public void setOnFlippingListener(OnFlippingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (isEnabled()) flip(!isFlipped());
    }

    public boolean isFlipped() {
        return getDisplayedChild() > 0;
    }

    public final void flip(boolean showRear) {
        flip(showRear, 0L);
    }

    /**
     * The delay is ignored here and the flip happens at once; the library waits that long before
     * flipping.
     */
    public final void flip(boolean showRear, long delay) {
        flip(showRear ? 1 : 0, delay);
    }

    /** Shows the child at [whichChild] and tells the listener whether the rear is shown; as the library, not if shown already. */
    public final void flip(int whichChild, long delay) {
        if (whichChild == getDisplayedChild()) return;
        flipSilently(whichChild > 0);
        if (listener != null) listener.onFlipped(this, isFlipped());
    }

    public final void flipSilently(boolean showRear) {
        setDisplayedChild(showRear ? 1 : 0);
    }

    public void setChildBackgroundColor(int whichChild, int color) {
        View child = getChildAt(whichChild);
        if (child != null) child.setBackgroundColor(color);
    }
}
