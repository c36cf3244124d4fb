/*
 * Contract for handing a slides adapter back to its factory.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.adapters.SlidesAdapter;

public interface SlidesAdapterFactory {

    public void recycleAdapter(SlidesAdapter adapter);
}
