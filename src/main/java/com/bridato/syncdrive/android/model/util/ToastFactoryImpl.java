/*
 * Builds Toasts with Toast.makeText and the injected Context, which this singleton uses for every
 * call. The toasts are only created, not shown; callers must call show() themselves.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.widget.Toast;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ToastFactoryImpl implements ToastFactory {
    private final Context context;

    @Inject
    public ToastFactoryImpl(Context context) {
        this.context = context;
    }

    @Override
    public final Toast makeToastFromText(CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    @Override
    public final Toast makeToastFromResId(int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
