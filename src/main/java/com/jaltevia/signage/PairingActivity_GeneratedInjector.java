/*
 * Entry point in the activity component; injectPairingActivity fills the activity's members from
 * activity-scoped and higher bindings.
 */
package com.jaltevia.signage;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = PairingActivity.class
)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface PairingActivity_GeneratedInjector {
  void injectPairingActivity(PairingActivity pairingActivity);
}
