/*
 * Member row holder with no fields of its own; ViewHolder's final setProgress, setUserName and
 * setSelected already satisfy CursorViewHolder.
 */
package com.bridato.syncdrive.android.model.adapters.helpers;

public class MemberViewHolder extends ViewHolder implements CursorViewHolder {

    // no additional data
}
