/*
 * Entry point in the singleton component; injectAdminReceiver fills an AdminReceiver's injected
 * members and is called by Hilt_AdminReceiver.inject.
 */
package com.jaltevia.signage;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = AdminReceiver.class
)
@GeneratedEntryPoint
@InstallIn(SingletonComponent.class)
public interface AdminReceiver_GeneratedInjector {
  void injectAdminReceiver(AdminReceiver adminReceiver);
}
