/*
 * Base class for AdminReceiver that injects its members on the first broadcast, then lets
 * DeviceAdminReceiver dispatch the intent. Double-checked locking keeps injection to once per
 * receiver instance.
 */
package com.jaltevia.signage;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_AdminReceiver extends DeviceAdminReceiver {
  /**
   * volatile so the unlocked first check sees the write made inside the lock.
   */
  private volatile boolean injected = false;

  private final Object injectedLock = new Object();

  public void inject(Context context) {
    if (!injected) {
      synchronized (injectedLock) {
        if (!injected) {
          ((AdminReceiver_GeneratedInjector) BroadcastReceiverComponentManager.generatedComponent(context)).injectAdminReceiver(((AdminReceiver) UnsafeCasts.<AdminReceiver>unsafeCast(this)));
          injected = true;
        }
      }
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Injection must come before super.onReceive so the admin callbacks it dispatches see filled
    // fields.
    inject(context);
    super.onReceive(context, intent);
  }
}
