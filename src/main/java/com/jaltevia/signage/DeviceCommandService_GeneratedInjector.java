/*
 * Entry point in the service component; injectDeviceCommandService fills the service's members
 * from service-scoped and singleton bindings.
 */
package com.jaltevia.signage;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = DeviceCommandService.class
)
@GeneratedEntryPoint
@InstallIn(ServiceComponent.class)
public interface DeviceCommandService_GeneratedInjector {
  void injectDeviceCommandService(DeviceCommandService deviceCommandService);
}
