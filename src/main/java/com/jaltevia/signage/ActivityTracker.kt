/*
 * Keeps App.currentActivityRef pointing at the foreground activity by setting it on resume and
 * clearing it on pause.
 */
package com.jaltevia.signage

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * App.currentActivityRef always tracks the resumed activity through a WeakReference, so the tracker never
 * keeps that activity alive.
 */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    /**
     * No other lifecycle event changes the tracked reference.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(a: Activity) {}
    override fun onActivityStopped(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        App.currentActivityRef = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check clears the reference only when the paused activity is the one stored,
        // so pausing any other activity leaves the stored one in place.
        if (App.currentActivityRef?.get() === activity) App.currentActivityRef = null
    }
}
