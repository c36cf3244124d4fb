/*
 * Builds and fills folder rows, path titles and column headers for file list screens, sizing the
 * icons from the same dimension resources through ResourcesHelper. createFolderItem makes a folder
 * entry from a path query, and inflateFolderView turns such an entry into a row view.
 * bindPathTitle writes the current location into a title bar, and addTypeHeader adds a column
 * header to a bar. The path-based methods cast the query to PathListQueryDto, so they need path
 * queries.
 */
package com.bridato.syncdrive.android.ui.util;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.PathListQueryDto;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FragmentUIHelper {

    private final ResourcesHelper resourcesHelper;

    @Inject
    public FragmentUIHelper(ResourcesHelper resourcesHelper) {
        this.resourcesHelper = resourcesHelper;
    }

    /**
     * Views missing from the layout are skipped, so layouts without the target id still work.
     */
    private static void setViewVisible(View dataView, int visibleId) {
        View viewToSetVisible = dataView.findViewById(visibleId);
        if (viewToSetVisible != null) {
            viewToSetVisible.setVisibility(View.VISIBLE);
        }
    }

    /**
     * At the root path "/", the given name is replaced by the all-files title. Elsewhere, a null
     * or empty name becomes "/". Example: path "/docs" with name "" gives a folder titled "/"
     * whose parent path is "/docs".
     */
    public final FolderDescriptionItem createFolderItem(ListQueryDto queryDto, String name) {
        FolderDescriptionItem newItem = new FolderDescriptionItem(2);
        String path = ((PathListQueryDto) queryDto).getPath();
        if (path.equals("/")) {
            name = resourcesHelper.getText(R.string.title_all_files).toString();
        }
        newItem.setParentPath(path);

        newItem.setRepoName(queryDto.getRepoName());

        if (name == null || "".equals(name)) {
            name = "/";
        }
        newItem.setTitle(name);
        return newItem;
    }

    public final View inflateFolderView(LayoutInflater inflater, FolderDescriptionItem folder) {
        ViewGroup vg = null;
        // With a null parent, the inflated root gets no layout params from its XML; they come from
        // whatever container the caller adds the view to.
        View view = inflater.inflate(R.layout.fragment_uihelper_00a7, vg);

        setViewVisible(view, R.id.id_01ad);
        setViewVisible(view, R.id.id_01aa);

        TextView text = (TextView) view.findViewById(R.id.title);
        text.setText(folder.getTitle());

        ImageView image = (ImageView) view.findViewById(R.id.image_004f);

        // The icon is square, with both sides taken from one dimension and its left and right
        // margins from two others; bindPathTitle uses the same sizes.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(resourcesHelper.getDimensionPixelSize(R.dimen.dimen_0032),
                resourcesHelper.getDimensionPixelSize(R.dimen.dimen_0032));
        lp.setMargins(resourcesHelper.getDimensionPixelSize(R.dimen.dimen_0024), 0,
                      resourcesHelper.getDimensionPixelSize(R.dimen.dimen_0025), 0);
        image.setLayoutParams(lp);

        image.setImageResource(R.drawable.ic_0239);
        // hide the detail views
        View dateView = view.findViewById(R.id.text4_0070);
        // The date and size views are not null-checked, unlike the divider below, so the layout
        // must contain them.
        dateView.setVisibility(View.GONE);

        View sizeView = view.findViewById(R.id.text3_01d1);
        sizeView.setVisibility(View.GONE);

        View dividerView = view.findViewById(R.id.text5_01a7);
        if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
        }

        return view;
    }
    
    /**
     * An empty path and a null or empty repo name each default to "/". Leading slashes are
     * stripped from repo plus path, the root label and "/" are prefixed, and then trailing slashes
     * are stripped. Example: repo "Photos" and path "/trips/" give "Photos/trips/", which becomes
     * "<root>/Photos/trips". Repo "" and path "" give "//", which strips to "", leaving only the
     * root label.
     */
    public final void bindPathTitle(ListQueryDto query, LinearLayout titleView, String repoName) {
        String basePath = "/";
        String path = ((PathListQueryDto)query).getPath();
        if (path.equals("")) {
            path = basePath;
        }
        if (repoName == null || "".equals(repoName)) {
            repoName = basePath;
        }
        String title = repoName + path;
        while (title.startsWith("/")) {
            title = title.substring(1);
        }
        title = resourcesHelper.getText(R.string.folder_path_root).toString() + "/" + title;
        while (title.endsWith("/")) {
            title = title.substring(0,title.length()-1);
        }
        TextView lblTitle = (TextView) titleView.findViewById(R.id.lbl_title_0248);
        lblTitle.setText(title);
        ImageView image = (ImageView) titleView.findViewById(R.id.image_004f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(resourcesHelper.getDimensionPixelSize(R.dimen.dimen_0032),
                resourcesHelper.getDimensionPixelSize(R.dimen.dimen_0032));
        lp.setMargins(resourcesHelper.getDimensionPixelSize(R.dimen.dimen_0024), 0,
                      resourcesHelper.getDimensionPixelSize(R.dimen.dimen_0025), 0);
        image.setLayoutParams(lp);
        image.setImageResource(R.drawable.ic_0239);
    }

    public final void addTypeHeader(ListQueryDto query, View layoutBar, LayoutInflater inflater, boolean isLocalFilesList) {
        // SONG and SONG_WITH_SPECIFIC_ARTIST get their own header layout as it is. Every other
        // type reuses the folder row layout with bold 14sp labels for name, size and date.
        boolean isAudio = "SONG".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_ARTIST".equals(query.getTypeOfItem());
        View v;
        if (!isAudio) {
            v = inflater.inflate(R.layout.fragment_uihelper_00a7, null);
            TextView text = (TextView) v.findViewById(R.id.title);
            text.setTypeface(text.getTypeface(), Typeface.BOLD);
            text.setText(R.string.list_header_name);
            text.setTextSize(14);

            TextView text2 = (TextView) v.findViewById(R.id.text2_01a6);
            if (text2 != null) {
                text2.setTypeface(text2.getTypeface(), Typeface.BOLD);
                text2.setTextSize(14);
                text2.setText(R.string.list_header_size);
            }
            TextView text3 = (TextView) v.findViewById(R.id.text3_01d1);
            if (text3 != null) {
                text3.setTypeface(text3.getTypeface(), Typeface.BOLD);
                text3.setTextSize(14);
                text3.setText(R.string.list_header_date);
            }
            TextView text4 = (TextView) v.findViewById(R.id.text4_0070);
            // text4 is blanked rather than hidden and is not null-checked, so the layout must
            // contain it.
            text4.setText("");

            TextView text5 = (TextView) v.findViewById(R.id.text5_01a7);
            if (text5 != null) {
                text5.setVisibility(View.GONE);
            }

            ImageView image = (ImageView) v.findViewById(R.id.image_004f);

            // The icon keeps the row icon's width and margins but only 10 px of height. It is made
            // INVISIBLE rather than GONE, so it still takes that space and the header labels sit
            // where the row labels do.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(resourcesHelper.getDimensionPixelSize(R.dimen.dimen_0032),
                    10);
            lp.setMargins(resourcesHelper.getDimensionPixelSize(R.dimen.dimen_0024), 0,
                          resourcesHelper.getDimensionPixelSize(R.dimen.dimen_0025), 0);
            image.setLayoutParams(lp);

            image.setVisibility(View.INVISIBLE);

            // For local file lists this view is hidden but keeps its space in the header.
            if (isLocalFilesList) {
                View dateView = v.findViewById(R.id.menu_01a9);
                if (dateView != null) {
                    dateView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            v = inflater.inflate(R.layout.fragment_uihelper_009c, null);
        }
        // The header is attached only when the bar contains this container; otherwise it is
        // inflated and then dropped.
        ViewGroup actionItemContent = (ViewGroup) layoutBar.findViewById(R.id.action_item_content_0242);
        if (actionItemContent != null) {
            actionItemContent.addView(v);
        }
    }
}
