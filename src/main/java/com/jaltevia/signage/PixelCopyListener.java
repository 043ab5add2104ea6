/*
 * Resumes a suspended screen capture once PixelCopy finishes. On success it resumes with the
 * copied bitmap; otherwise it resumes with a fallback capture from TaggedHolder.captureScreen on
 * the held frame.
 */
package com.jaltevia.signage;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.PixelCopy;

import kotlinx.coroutines.CancellableContinuation;
import app.support.TaggedHolder;

public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final Bitmap bitmap;
    public final CancellableContinuation continuation;
    public final TaggedHolder fallbackFrame;

    public PixelCopyListener(Bitmap bitmap, CancellableContinuation continuation, TaggedHolder fallbackFrame) {
        this.bitmap = bitmap;
        this.continuation = continuation;
        this.fallbackFrame = fallbackFrame;
    }

    @Override
    public final void onPixelCopyFinished(int i) {
        CancellableContinuation continuation = this.continuation;
        Bitmap bitmap = this.bitmap;
        // 0 is PixelCopy.SUCCESS, and every other result code is treated as failure.
        if (i == 0) {
            Log.i("ScreenCaptureService", "PixelCopy succeeded: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            continuation.resumeWith(bitmap);
        } else {
            Log.w("ScreenCaptureService", "PixelCopy returned result=" + i + " — falling back");
            // The failed copy's bitmap is not handed on, so it is recycled here before the
            // fallback result takes its place.
            bitmap.recycle();
            continuation.resumeWith(TaggedHolder.captureScreen(fallbackFrame));
        }
    }
}
