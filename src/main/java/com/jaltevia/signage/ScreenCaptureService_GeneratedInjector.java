/*
 * Entry point in the service component; injectScreenCaptureService fills the service's members
 * from service-scoped and singleton bindings.
 */
package com.jaltevia.signage;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = ScreenCaptureService.class
)
@GeneratedEntryPoint
@InstallIn(ServiceComponent.class)
public interface ScreenCaptureService_GeneratedInjector {
  void injectScreenCaptureService(ScreenCaptureService screenCaptureService);
}
