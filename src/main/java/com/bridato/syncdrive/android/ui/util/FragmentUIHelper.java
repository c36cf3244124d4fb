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

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FragmentUIHelper {

    /**
     * Helper for folder rows and headers; resolves text and dimensions through ResourcesHelper.
     */
    private final ResourcesHelper resourcesHelper;

    @Inject
    public FragmentUIHelper(ResourcesHelper resourcesHelper) {
        this.resourcesHelper = resourcesHelper;
    }

    /**
     * Skips ids the layout does not contain, so one helper can serve several layouts.
     */
    private static void setViewVisible(View dataView, int visibleId) {
        View viewToSetVisible = dataView.findViewById(visibleId);
        if (viewToSetVisible != null) {
            viewToSetVisible.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cast: the query must be a PathListQueryDto with a non-null path, or this throws.
     */
    public final FolderDescriptionItem createFolderItem(ListQueryDto queryDto, String name) {
        FolderDescriptionItem newItem = new FolderDescriptionItem(2);
        String path = ((PathListQueryDto) queryDto).getPath();
        // At the root the caller's name is replaced by a resource string.
        if (path.equals("/")) {
            name = resourcesHelper.getText(2131297295).toString();
        }
        newItem.setParentPath(path);

        newItem.setRepoName(queryDto.getRepoName());

        // A null or empty name falls back to "/" so the title is never blank.
        if (name == null || "".equals(name)) {
            name = "/";
        }
        newItem.setTitle(name);
        return newItem;
    }

    public final View inflateFolderView(LayoutInflater inflater, FolderDescriptionItem folder) {
        ViewGroup vg = null;
        // Inflated without a parent, so layout params from the root element are not applied.
        View view = inflater.inflate(2130903207, vg);

        setViewVisible(view, 2131558829);
        setViewVisible(view, 2131558826);

        TextView text = (TextView) view.findViewById(2131558480);
        text.setText(folder.getTitle());

        ImageView image = (ImageView) view.findViewById(2131558479);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(resourcesHelper.getDimensionPixelSize(2131230770),
                resourcesHelper.getDimensionPixelSize(2131230770));
        lp.setMargins(resourcesHelper.getDimensionPixelSize(2131230756), 0,
                      resourcesHelper.getDimensionPixelSize(2131230757), 0);
        image.setLayoutParams(lp);

        image.setImageResource(2130838073);
        // hide the detail views
        View dateView = view.findViewById(2131558512);
        // The date and size views are assumed to exist; only the divider is null-checked.
        dateView.setVisibility(View.GONE);

        View sizeView = view.findViewById(2131558865);
        sizeView.setVisibility(View.GONE);

        View dividerView = view.findViewById(2131558823);
        if (dividerView != null) {
            dividerView.setVisibility(View.GONE);
        }

        return view;
    }
    
    /**
     * Example: repoName "music", path "/a/" gives "music/a/", becomes "<label>/music/a/", then
     * trailing slashes are stripped to "<label>/music/a".
     */
    public final void bindPathTitle(ListQueryDto query, LinearLayout titleView, String repoName) {
        String basePath = "/";
        String path = ((PathListQueryDto)query).getPath();
        if (path.equals("")) {
            path = basePath;
        }
        // Empty or null repo and path both default to "/", and the leading slashes are stripped
        // below.
        if (repoName == null || "".equals(repoName)) {
            repoName = basePath;
        }
        String title = repoName + path;
        while (title.startsWith("/")) {
            title = title.substring(1);
        }
        title = resourcesHelper.getText(2131297313).toString() + "/" + title;
        while (title.endsWith("/")) {
            title = title.substring(0,title.length()-1);
        }
        TextView lblTitle = (TextView) titleView.findViewById(2131558984);
        lblTitle.setText(title);
        ImageView image = (ImageView) titleView.findViewById(2131558479);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(resourcesHelper.getDimensionPixelSize(2131230770),
                resourcesHelper.getDimensionPixelSize(2131230770));
        lp.setMargins(resourcesHelper.getDimensionPixelSize(2131230756), 0,
                      resourcesHelper.getDimensionPixelSize(2131230757), 0);
        image.setLayoutParams(lp);
        image.setImageResource(2130838073);
    }

    /**
     * Song lists get a separate header layout; every other type reuses the folder row with bold
     * 14-unit labels.
     */
    public final void addTypeHeader(ListQueryDto query, View layoutBar, LayoutInflater inflater, boolean isLocalFilesList) {
        boolean isAudio = "SONG".equals(query.getTypeOfItem())
                || "SONG_WITH_SPECIFIC_ARTIST".equals(query.getTypeOfItem());
        View v;
        if (!isAudio) {
            v = inflater.inflate(2130903207, null);
            TextView text = (TextView) v.findViewById(2131558480);
            text.setTypeface(text.getTypeface(), Typeface.BOLD);
            text.setText(2131296391);
            text.setTextSize(14);

            TextView text2 = (TextView) v.findViewById(2131558822);
            if (text2 != null) {
                text2.setTypeface(text2.getTypeface(), Typeface.BOLD);
                text2.setTextSize(14);
                text2.setText(2131296395);
            }
            TextView text3 = (TextView) v.findViewById(2131558865);
            if (text3 != null) {
                text3.setTypeface(text3.getTypeface(), Typeface.BOLD);
                text3.setTextSize(14);
                text3.setText(2131296392);
            }
            TextView text4 = (TextView) v.findViewById(2131558512);
            text4.setText("");

            TextView text5 = (TextView) v.findViewById(2131558823);
            if (text5 != null) {
                text5.setVisibility(View.GONE);
            }

            ImageView image = (ImageView) v.findViewById(2131558479);

            // The icon keeps its width but is 10px tall and invisible, so the columns line up with
            // rows that show an icon.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(resourcesHelper.getDimensionPixelSize(2131230770),
                    10);
            lp.setMargins(resourcesHelper.getDimensionPixelSize(2131230756), 0,
                          resourcesHelper.getDimensionPixelSize(2131230757), 0);
            image.setLayoutParams(lp);

            image.setVisibility(View.INVISIBLE);

            if (isLocalFilesList) {
                View dateView = v.findViewById(2131558825);
                if (dateView != null) {
                    dateView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            v = inflater.inflate(2130903196, null);
        }
        ViewGroup actionItemContent = (ViewGroup) layoutBar.findViewById(2131558978);
        // If the bar has no content container, the header is inflated but never attached.
        if (actionItemContent != null) {
            actionItemContent.addView(v);
        }
    }
}
