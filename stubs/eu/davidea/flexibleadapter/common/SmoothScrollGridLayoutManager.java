// Stand-in for FlexibleAdapter 5.0's SmoothScrollGridLayoutManager (see FlexibleAdapter in stubs/).
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * A grid layout manager; smooth scrolling is GridLayoutManager's own.
 */
public class SmoothScrollGridLayoutManager extends GridLayoutManager {

    /**
     * The library's class fits its own smooth scroller, and this one adds none.
     */
    public SmoothScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
