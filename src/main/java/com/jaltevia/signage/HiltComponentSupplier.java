/*
 * Builds the singleton Dagger component, seeding ApplicationContextModule with the stored
 * HiltAppBase so the component can provide the application context.
 */
package com.jaltevia.signage;

import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

public final class HiltComponentSupplier implements ComponentSupplier {
  public final HiltAppBase app;

  public HiltComponentSupplier(HiltAppBase arg1) {
    super();
    this.app = arg1;
  }

  @Override  // dagger.hilt.android.internal.managers.ComponentSupplier
  public final Object get() {
    // Each call builds a new component; nothing here caches it.
    return DaggerApp_HiltComponents_SingletonC.builder().applicationContextModule(new ApplicationContextModule(this.app)).build();
  }
}
