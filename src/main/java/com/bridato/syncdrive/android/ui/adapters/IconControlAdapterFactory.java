/*
 * One call returns an adapter for the given ArrayList of icon items, its only input.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.gui.description.dto.IconItem;

import java.util.ArrayList;

/**
 * Builds an adapter over a list of icon items.
 */
public interface IconControlAdapterFactory {

    IconControlAdapter createIconControlAdapter(ArrayList<IconItem> iconItems);
}
