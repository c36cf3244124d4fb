/*
 * Resource row holder with no fields of its own; the inherited ViewHolder setters satisfy
 * CursorViewHolder.
 */
package com.bridato.syncdrive.android.model.adapters.helpers;

public class ResourceViewHolder extends ViewHolder implements CursorViewHolder {
    // no additional data
}
