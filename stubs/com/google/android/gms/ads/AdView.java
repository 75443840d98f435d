// Stand-in for the AdMob banner view: ad services are not rebuilt here. It makes no network call
// and shows a plain placeholder once an ad is asked for.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * This is a TextView here, while the real AdView is a ViewGroup.
 */
public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
