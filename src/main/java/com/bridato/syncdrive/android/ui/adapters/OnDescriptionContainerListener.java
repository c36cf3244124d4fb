/*
 * Exposes two int queries: a container count and a container index.
 */
package com.bridato.syncdrive.android.ui.adapters;

interface OnDescriptionContainerListener {

	int getContainerCount();

	int getContainerIndex();
}
