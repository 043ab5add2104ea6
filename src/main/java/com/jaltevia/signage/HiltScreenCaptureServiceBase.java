/*
 * Base Service that injects ScreenCaptureService's dependencies from its Hilt service component.
 * onCreate runs inject first and then Service.onCreate. The injected flag turns later inject calls
 * into no-ops. The component manager is created the first time componentManager is called and kept
 * for the life of the service.
 */
package com.jaltevia.signage;

import android.app.Service;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class HiltScreenCaptureServiceBase extends Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  public ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // Double-checked locking: the outer check avoids the lock once the manager exists, and the
    // inner check stops concurrent first calls from building two managers.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  public void inject() {
    if (!injected) {
      injected = true;
      ((ScreenCaptureService_GeneratedInjector) generatedComponent())
          .injectScreenCaptureService(UnsafeCasts.<ScreenCaptureService>unsafeCast(this));
    }
  }

  private boolean injected = false;

  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }
}
