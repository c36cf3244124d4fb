/*
 * Describes one timeline group of photos or videos whose collection name is either a date string
 * or a dotted name, and builds a display label from that name once. getFormattedCollectionName
 * caches the label made by initFormattedCollectionName. getCreationDate parses the same name on
 * every call, with no caching. absorb adds the counts of matching groups, and equals compares
 * content tokens before collection names, then falls back to the superclass.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.content.res.Resources;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeLineDescriptionItem extends GroupDescriptionItem {

    private static final long serialVersionUID = 1L;

    public enum TimelineType {
        VIDEOS, PHOTOS
    }

    /**
     * Defaults to PHOTOS, so getKey returns "image" until setType is called.
     */
    private TimelineType mType = TimelineType.PHOTOS;

    @Override
    public int getNumberOfElements() {
        return mNumberOfElements;
    }

    @Override
    public void setNumberOfElements(int aNumberOfElements) {
        mNumberOfElements = aNumberOfElements;
    }

    private String mFormattedCollectionName;

    @Override
    public void acceptVisitor(DescriptionVisitor vis, ViewHolder viewHolder) {
        vis.visit(this, viewHolder);
    }

    public String getFormattedCollectionName(Log log, Converter converter, ApiConfigManager apiConfigManager, Resources res) {
        // The cache test is on null, so an empty label is also kept and the name is never parsed
        // again; this covers both an empty name and a failed parse. Later changes to the
        // collection name do not reach the label.
        if (mFormattedCollectionName == null) {
            initFormattedCollectionName(log, converter, apiConfigManager, res);
        }

        return mFormattedCollectionName;
    }

    /**
     * Convert ID to Date then format to Month. Year
     */
    private void initFormattedCollectionName(Log log, Converter converter, ApiConfigManager apiConfigManager, Resources res) {
        String collectionName = getCollectionName();
        String formattedCollectionName = "";
        if (!TextUtils.isEmpty(collectionName)) {
            // A name containing a dot counts as already readable and is used unchanged, with no
            // parsing.
            if (collectionName.contains(".")) {
                formattedCollectionName = collectionName;
            } else {
                try {
                    Date date = converter.parseDate(collectionName);
                    log.debug("TimeLineDescriptionItem", "Comparing %d with unknown date (%d)", date.getTime(), apiConfigManager.getUnknownDate());
                    // The configured unknown-date value, or a date before the epoch, is shown as unknown
                    if (date.getTime() == apiConfigManager.getUnknownDate() || date.getTime() < 0) {
                        // "unknown" text resource
                        formattedCollectionName = res.getString(R.string.timeline_unknown_date);
                    } else {
                        // Locale.US keeps the short month name in English whatever the device
                        // locale; the pattern gives the short month, a dot, a space and a
                        // four-digit year.
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM. yyyy", Locale.US);
                        // Dates are in GMT
                        TimeZone gmt = new SimpleTimeZone(0, "GMT");
                        // Formatting through a GMT calendar keeps the month of the stored GMT
                        // instant. In the device zone, a value near the edge of a month could show
                        // the neighbouring month.
                        sdf.setCalendar(Calendar.getInstance(gmt));
                        formattedCollectionName = sdf.format(date);
                    }
                } catch (ParseException e) {
                    // After a parse failure the label stays empty and is still stored below.
                    e.printStackTrace();
                }
            }
        }
        mFormattedCollectionName = formattedCollectionName;
    }

    public Date getCreationDate(Converter converter) {
        Date formattedCollectionDate = null;
        String collectionName = getCollectionName();
        // Follows the same rules as the label, but an empty name, a dotted name or an unparseable
        // one gives null instead of text.
        if (!TextUtils.isEmpty(collectionName) && !collectionName.contains(".")) {
            try {
                formattedCollectionDate = converter.parseDate(collectionName);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return formattedCollectionDate;
    }

    public TimelineType getType() {
        return mType;
    }

    public void setType(TimelineType aType) {
        mType = aType;
    }

    public String getKey() {
        // Any type other than PHOTOS, which here means VIDEOS, maps to "video".
        return (getType() == TimelineType.PHOTOS) ? "image" : "video";
    }

    public boolean absorb(TimeLineDescriptionItem other) {
        // TextUtils.equals treats two null names as equal. For example, two PHOTOS items with the
        // same name and counts 3 and 2 leave this item at 5 and return true, while other stays
        // unchanged.
        if (other.mType == mType && TextUtils.equals(getCollectionName(), other.getCollectionName())) {
            mNumberOfElements += other.getNumberOfElements();
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces text such as T{PHOTOS} - name, C{5}.
        sb.append("T{").append(mType).append("} - ");
        sb.append(getCollectionName());
        sb.append(", C{").append(mNumberOfElements).append("}");
        return sb.toString();
    }

    @Override
    public GroupDescriptionItemType getGroupDescriptionItemType() {
        return GroupDescriptionItemType.TIME_LINE;
    }

    @Override
    public String getKeyOfGroupDescriptionItemType() {
        return getKey();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof TimeLineDescriptionItem) {
            TimeLineDescriptionItem otherItem = (TimeLineDescriptionItem) other;
            // Tokens win when both sides have one: two items with different tokens are unequal
            // even if their collection names match.
            if (!TextUtils.isEmpty(getContentToken()) && !TextUtils.isEmpty(otherItem.getContentToken())) {
                return getContentToken().equals(otherItem.getContentToken());
            }
            if (!TextUtils.isEmpty(getCollectionName()) && !TextUtils.isEmpty(otherItem.getCollectionName())) {
                return getCollectionName().equals(otherItem.getCollectionName());
            }
        }
        // Reached for objects of other classes, or when neither tokens nor names are set on both
        // sides.
        return super.equals(other);
    }
}
