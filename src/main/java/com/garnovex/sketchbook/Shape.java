/*
 * ZoomableView subclass that ignores its shape argument and reports zero content width and height;
 * Shapes holds private codes 1 to 3.
 */
package com.garnovex.sketchbook;

import android.content.Context;

public class Shape extends ZoomableView {

    public class Shapes {
        private final static int Circle = 1;
        private final static int Rectangle = 2;
        private final static int Line = 3;
    }

    public Shape(Context context, int shape) {
        super(context);
    }

    @Override
    protected int getContentWidth() {
        return 0;
    }

    @Override
    protected int getContentHeight() {
        return 0;
    }
}
