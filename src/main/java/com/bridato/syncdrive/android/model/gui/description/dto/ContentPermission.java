/*
 * Holds a permission and detail pair for one content item and derives yes/no checks from the
 * combination. Both values start as NONE. The string setters map a name onto the matching
 * constant. They keep the previous value when the name is null or matches no constant.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.util.Log;

import java.io.Serializable;

public class ContentPermission implements Serializable {

    private static final long serialVersionUID = 1L;

    public static enum Detail {
        NONE, PENDING, COPYRIGHT, VIRUS
    }

    public static enum Permission {
        NONE, SHARE, VIEW, BLOCK
    }

    private Permission mPermission = Permission.NONE;

    private Detail mDetail = Detail.NONE;

    public ContentPermission() {

    }

    public ContentPermission(Permission pPermission, Detail pDetail) {
        mPermission = pPermission;
        mDetail = pDetail;
    }

    public void describe(Log log) {
        String TAG = "gui.description.dto.ContentPermission";
        log.debug(TAG, "describe(): permission = %s, detail = %s", mPermission, mDetail);
    }

    /**
     * Enum.valueOf is case-sensitive, so "share" throws IllegalArgumentException. That exception
     * is printed and swallowed, which leaves mPermission unchanged.
     */
    public void setPermission(String permission) {
        if (permission != null) {
            try {
                mPermission = Enum.valueOf(Permission.class, permission);
            } catch (Exception e) {
                    e.printStackTrace();
            }
        }
    }

    public void setDetail(String detail) {
        if (detail != null) {
            try {
                mDetail = Enum.valueOf(Detail.class, detail);
            } catch (Exception e) {
                    e.printStackTrace();
            }
        }
    }

    public boolean isVirus() {
        return mDetail.equals(Detail.VIRUS);
    }

    /**
     * @return true if a content is only viewable and contains a copyright problem
     */
    public boolean isCopyrigthed() {
        return mPermission.equals(Permission.VIEW) && mDetail.equals(Detail.COPYRIGHT);
    }

    /**
     * 
     * @return true if share operations are forbidden on this content
     */
    public boolean isShareForbidden() {
        // Anything other than SHARE counts as forbidden, including the default NONE. A freshly
        // built instance therefore forbids sharing.
        return !(mPermission.equals(Permission.SHARE));
    }

    /**
     * 
     * @return true if a content is blocked and pending
     */
    public boolean isBlockPending() {
        return mPermission.equals(Permission.BLOCK) && mDetail.equals(Detail.PENDING);
    }

    public boolean isPending() {
        return mDetail.equals(Detail.PENDING);
    }

    public boolean isUnknown() {
        return mPermission.equals(Permission.NONE);
    }

    /**
     * True only when both values are still NONE, for example after the no-arg constructor or after
     * setters that were given null.
     */
    public boolean isDefault() {
        return mDetail.equals(Detail.NONE) && mPermission.equals(Permission.NONE);
    }
}
