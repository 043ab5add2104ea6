/*
 * Base Service that supplies LocationService's dependencies from its Hilt service component.
 * onCreate calls inject before Service.onCreate, and the injected flag keeps a second inject call
 * from running the injector again. componentManager creates the component manager on first use and
 * reuses it afterwards.
 */
package com.jaltevia.signage;

import android.app.Service;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class HiltLocationServiceBase extends Service implements GeneratedComponentManagerHolder {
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
    // Checked both outside and inside the lock, so concurrent first calls still create only one
    // manager. The volatile field makes the finished manager visible to other threads.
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
      ((LocationService_GeneratedInjector) generatedComponent())
          .injectLocationService(UnsafeCasts.<LocationService>unsafeCast(this));
    }
  }

  private boolean injected = false;

  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }
}
