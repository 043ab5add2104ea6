/*
 * A one-argument callback that ignores its argument, recycles the held bitmap and returns Unit.
 */
package com.jaltevia.signage;

import android.graphics.Bitmap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BitmapRecycler implements Function1 {
    public final Bitmap bitmap;

    public BitmapRecycler(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public final Object invoke(Object p1) {
        // Afterwards the bitmap's pixels are released, so the bitmap must not be drawn again.
        this.bitmap.recycle();
        return Unit.INSTANCE;
    }
}
