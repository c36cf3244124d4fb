package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;

import java.io.File;
import java.io.FileFilter;

/**
 * Used for the fallback listing after an OutOfMemoryError. It applies the same rules as
 * browseDir's inline checks, so both listing paths keep the same set of files.
 */
class LocalFileBrowser$FileFilterImpl implements FileFilter {
    final LocalFileBrowser browser;

    LocalFileBrowser$FileFilterImpl(LocalFileBrowser localFileBrowser) {
        super();
        this.browser = localFileBrowser;
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return LocalFileBrowser.isBrowsable(file);
        }
        final String absolutePath = file.getAbsolutePath();
        if (absolutePath.contains("/.")) {
            return false;
        }
        // The extension is taken from the full path, not the name. With no dot in the file name, a
        // dot in a parent directory can supply the extension.
        final String ext = absolutePath.substring(absolutePath.lastIndexOf(".") + 1, absolutePath.length());
        if (!this.browser.extensions.containsKey(ext) || this.browser.syncUtils.isPathInBackupStorage(absolutePath)) {
            return false;
        }
        if (this.browser.excludePathsHelper == null ||
                !this.browser.excludePathsHelper.isExcluded(absolutePath, ExcludePathsHelper.ContentType.DOCUMENTS)) {
            return true;
        }
        return false;
    }
}
