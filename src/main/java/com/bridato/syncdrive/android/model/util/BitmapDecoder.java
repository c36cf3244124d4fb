/*
 * Contract for decoding a Bitmap from a content URI or a file path; decodeFromFile's flag chooses
 * whether an OutOfMemoryError is swallowed or rethrown.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

public interface BitmapDecoder {

    Bitmap decodeFromUri(final ContentResolver cr, final Uri uri, final Rect r, final BitmapFactory.Options opts);

    Bitmap decodeFromFile(final String file, final BitmapFactory.Options opts, final boolean supressOomError);

}
