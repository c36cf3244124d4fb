/*
 * Contract for a paging screen: it supplies extras, its Activity, title and URL, builds a QueryDto
 * from a string, reports loading, and drives refresh and progress display.
 */
package com.bridato.syncdrive.android.ui.adapters.paging;

import android.app.Activity;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;

public interface PagingActivity {

    Bundle getExtras();

    QueryDto createQuery(String string);

    boolean isLoading();

    void refresh();

    Activity getActivity2();

    String getPageTitle();

    String getUrl();

    void setRefreshing(boolean b);

    void showProgress();

}
