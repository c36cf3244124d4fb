/*
 * Declares one call that fetches the user's usage from DV, with a flag that controls whether
 * errors are shown.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;

/**
 * Reads the user's storage usage and quota from DV.
 */
public interface UsageManager {

    Usage fetchUsage(boolean showErrors) throws ModelException;
}
