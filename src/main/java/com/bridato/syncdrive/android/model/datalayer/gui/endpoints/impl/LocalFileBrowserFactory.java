package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;

/**
 * A factory for LocalFileBrowser objects.
 */
public interface LocalFileBrowserFactory {
    /**
     * Creates a new LocalFileBrowser object (already initialised).
     *
     * @param aCancelHandler A CancelHandler
     * @param aUseExcludePathsHelper true if an ExcludePathsHelper should be passed to the browser.
     * @return the LocalFileBrowser
     */
    public LocalFileBrowser create(CancelHandler aCancelHandler, boolean aUseExcludePathsHelper);
}
