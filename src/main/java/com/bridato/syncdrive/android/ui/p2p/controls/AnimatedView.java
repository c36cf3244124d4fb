/*
 * An ImageView whose startAnimation loads the two drop-stream bitmaps and the funnel bitmap from
 * resources and installs an AnimatedDropsDrawable on the main thread, after which the drawable
 * animates itself through its own redraws.
 */
package com.bridato.syncdrive.android.ui.p2p.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;
import com.bridato.syncdrive.android.ui.R;

/**
 * This is the view that has to be added to a layout and specified as the Source that has the animation.
 */
public class AnimatedView extends ImageView {

    private Handler handler;

    int dropDelay;

    public AnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void startAnimation(int dropCount) {
        handler = new Handler(Looper.getMainLooper());
        // Frame delay in ms: one 57-frame cycle takes about 57 × 53 = 3021 ms plus drawing time.
        dropDelay = 53;
        final Bitmap bitmapA =
                BitmapFactory.decodeResource(getResources(), R.drawable.cloud_sync_drops_a);
        final Bitmap bitmapB =
                BitmapFactory.decodeResource(getResources(), R.drawable.cloud_sync_drops_b);
        final Bitmap bitmapC =
                BitmapFactory.decodeResource(getResources(), R.drawable.cloud_sync_funnel);

        final int color = getResources().getColor(R.color.cloud_animation_water_drops_color);
        final float density = getResources().getDisplayMetrics().density;
        // Bitmaps, color and density are read first; the drawable is created and set from a task
        // posted to the main looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AnimatedDropsDrawable drawable = new AnimatedDropsDrawable(bitmapA, bitmapB,
                        bitmapC, dropDelay, color, density);
                setImageDrawable(drawable);
            }
        });
    }
}
