/*
 * Setters through which a row holder receives progress, user name and selection, whatever fields
 * store them.
 */
package com.bridato.syncdrive.android.model.adapters.helpers;

public interface CursorViewHolder {

    void setProgress(float progress);

    void setUserName(String name);

    void setSelected(boolean selected);

}
