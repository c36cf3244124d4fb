/*
 * Callback that receives the kind of configuration change when SncConfiguration notifies its
 * registered listeners.
 */
package com.bridato.syncdrive.android.model.datalayer.snc;

import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;

public interface SncConfiguration$SncConfigurationChangeListener {
    void onConfigChanged(ConfigChangedType configChangedType);
}
