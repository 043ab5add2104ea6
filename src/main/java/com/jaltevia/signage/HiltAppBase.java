/*
 * Base Application that owns the app-wide Hilt component. In onCreate it injects App's
 * dependencies before the framework's own onCreate runs. The component manager is created together
 * with this object, using a HiltComponentSupplier bound to it.
 */
package com.jaltevia.signage;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class HiltAppBase extends Application implements GeneratedComponentManagerHolder {
  public final ApplicationComponentManager componentManager =
      new ApplicationComponentManager(new HiltComponentSupplier(this));

  @Override
  public final GeneratedComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  public boolean injected = false;

  @Override
  public void onCreate() {
    // The flag limits injection to a single run, even if onCreate is called again.
    if (!injected) {
      injected = true;
      ((App_GeneratedInjector) componentManager.generatedComponent())
          .injectApp(UnsafeCasts.<App>unsafeCast(this));
    }
    super.onCreate();
  }
}
