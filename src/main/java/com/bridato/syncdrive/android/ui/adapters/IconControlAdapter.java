/*
 * Supplies row views for a list of IconItem entries. Each row shows an optional icon, a title and
 * an optional description, reusing the description_item layout with its separators and size field
 * hidden. The constructor records the list size and reads the large-screen flag once. getCount,
 * getItem and getItemId then answer from that list. getView inflates a row only when no recycled
 * view is given, caches its child views in a ViewHolder stored as the view's tag, and on every
 * call sets the visibility of the icon, description and size again, so recycled rows do not keep
 * them from an earlier item.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.DisplayType;
import com.bridato.syncdrive.android.model.gui.description.dto.IconItem;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;

import java.util.List;
import com.bridato.syncdrive.android.ui.R;

public class IconControlAdapter extends AbstractBaseAdapter {

    private List<IconItem> iconItems;
    /**
     * Read from the list once in the constructor, so the list must not change length afterwards;
     * getCount keeps reporting the size taken at construction.
     */
    private int itemCount;
    private LayoutInflater layoutInflater;
    /**
     * Fixed at construction from baseActivityUtils.isLargeScreen(). When true, newly inflated rows
     * get a padding of 5 pixels on each side.
     */
    private boolean gridMode = false;
    private final ResourcesHelper resourcesHelper;

    public IconControlAdapter(Context context, Log log,
                              ApiConfigManager apiConfigManager,
                              ResourcesHelper resourcesHelper,
                              BaseActivityUtils baseActivityUtils,
                              List<IconItem> iconItems) {
        super(context, log, apiConfigManager);

        this.resourcesHelper = resourcesHelper;
        this.layoutInflater = LayoutInflater.from(context);
        this.iconItems = iconItems;
        this.itemCount = this.iconItems.size();
        gridMode = baseActivityUtils.isLargeScreen();
    }

    @Override
    public int getCount() {
        return this.itemCount;
    }

    @Override
    public Object getItem(int pos) {
        return this.iconItems.get(pos);
    }

    /**
     * The item's size is used as its id, falling back to the position when the size is 0. An item
     * of size 2048 at position 3 gets id 2048, and a size-0 item at position 3 gets id 3. Ids are
     * distinct only where these values differ.
     */
    @Override
    public long getItemId(int pos) {
        long size = this.iconItems.get(pos).getSize();
        if (size == 0L) {
            size = pos;
        }

        return size;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating with a null parent means the layout attributes on the XML root are
            // ignored. A row is inflated only when the list offers no view to recycle.
            convertView = layoutInflater.inflate(R.layout.description_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            // holder.duration holds the view with id title; the item title is later written into
            // it.
            holder.duration = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.size = (TextView) convertView.findViewById(R.id.size);

            // findViewById returns null when an id is not in the inflated layout, hence the null
            // checks. Hiding the separators once at inflation is enough, because nothing here
            // shows them again.
            View dateAuthorSeparator = convertView.findViewById(R.id.date_author_separator);
            if (dateAuthorSeparator != null) {
                dateAuthorSeparator.setVisibility(View.GONE);
            }

            View sizeLocked = convertView.findViewById(R.id.size_locked_separator);
            if (sizeLocked != null) {
                sizeLocked.setVisibility(View.GONE);
            }

            if (gridMode) {
                View container = convertView.findViewById(R.id.description_item_container);
                if (container != null) {
                    container.setPadding(5, 5, 5, 5);
                }
            }
            // The icon's size and side margins come from dimension resources in pixels. They are
            // set only when a row is first inflated, and recycled rows keep them.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(resourcesHelper.getDimensionPixelSize(R.dimen.small_icon_output_size_width), resourcesHelper.getDimensionPixelSize(R.dimen.small_icon_output_size_height));
            layoutParams.setMargins(resourcesHelper.getDimensionPixelSize(R.dimen.small_icon_out_padding_left), 0, resourcesHelper.getDimensionPixelSize(R.dimen.small_icon_out_padding_right), 0);
            holder.icon.setLayoutParams(layoutParams);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        IconItem iconDescription = this.iconItems.get(pos);
        Drawable iconDrawable = iconDescription.getIcon();
        if (iconDrawable != null) {
            // A recycled row may have had its icon hidden earlier; this branch sets the drawable
            // and makes the icon visible again.
            holder.icon.setImageDrawable(iconDrawable);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        holder.duration.setText(iconDescription.getTitle());
        // Use a smaller title style when the display is narrower than WVGA
        WindowManager wm = (WindowManager) holder.duration.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (DisplayType.WVGA.getWidth() > display.getWidth()) {
            // setTextAppearance also applies the style's text colour, so the colour is set again
            // straight after it to keep basic_text_color.
            holder.duration.setTextAppearance(convertView.getContext(), android.R.style.TextAppearance_Medium);
            holder.duration.setTextColor(convertView.getContext().getResources().getColor(R.color.basic_text_color));
        }
        String description = iconDescription.getDescription();
        if (description != null) {
            holder.description.setText(description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }
        // The size field is hidden on every bind.
        holder.size.setVisibility(View.GONE);
        return convertView;
    }
}
