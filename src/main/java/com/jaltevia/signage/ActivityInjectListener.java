/*
 * Runs a setup step once the activity's context becomes available. Target 0 injects the main
 * activity, target 1 injects the pairing activity, and any other target installs the AppCompat
 * view factory and restores delegate state. The target is fixed when the listener is built, so
 * each instance always takes the same branch.
 */
package com.jaltevia.signage;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public final class ActivityInjectListener implements androidx.activity.contextaware.OnContextAvailableListener {
  // 0 injects MainActivity, 1 injects PairingActivity, anything else restores the AppCompat delegate
  public final int target;
  public final AppCompatActivity activity;

  public ActivityInjectListener(AppCompatActivity activity, int target) {
    this.target = target;
    this.activity = activity;
  }

  @Override
  public final void onContextAvailable(android.content.Context context) {
    switch (target) {
      case 0:
        ((MainActivity) this.activity).inject();
        return;
      case 1:
        ((PairingActivity) this.activity).inject();
        return;
      default:
        {
          AppCompatActivity activity = this.activity;
          AppCompatDelegate delegate = activity.getDelegate();
          delegate.installViewFactory();
          // Consuming the state under "androidx:appcompat" removes it from the registry, so the
          // delegate gets it only once. The state is null when nothing was saved.
          android.os.Bundle state = activity.getSavedStateRegistry().consumeRestoredStateForKey("androidx:appcompat");
          delegate.onCreate(state);
          return;
        }
    }
  }
}
