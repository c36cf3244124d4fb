/*
 * Base for the adapters in this package: holds the log, context and configuration manager from the
 * constructor in final fields that subclasses read directly.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Log;

public abstract class AbstractBaseAdapter extends BaseAdapter {

    protected final Log log;
    protected final Context context;
    protected final ApiConfigManager configManager;

    protected AbstractBaseAdapter(final Context context, final Log log, final ApiConfigManager configManager) {
        this.context = context;
        this.log = log;
        this.configManager = configManager;
    }

}
