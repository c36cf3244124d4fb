/*
 * Decides whether an action on a description item is allowed, returning a PermissionType. When
 * built with an Activity, it also reports each refusal as an error key through that context cast
 * to ErrorListener. getItemPermission applies its checks in a fixed order: it skips everything for
 * a null item or mode 2, then allows delete and info, then checks transcoding for open and play,
 * then virus, then blocked-pending, then share restrictions. The context is kept until
 * clearContext is called.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.app.Activity;
import android.content.Context;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.util.Log;

public class PermissionController implements Constants {

    /**
     * Outcome of a permission check; NOT_TRANSCODED means the media has no playable version yet.
     */
    public enum PermissionType {
        PERMITTED,
        NOT_PERMITTED,
        NOT_TRANSCODED
    }

    private static String logTag = "PermissionController";
    protected Context context;
    /**
     * True when the context is not an Activity; error callbacks are then skipped and only the
     * returned type carries the outcome.
     */
    protected boolean notActivityContext = true;

    private final Log log;

    public PermissionController(final Context context, final Log log) {
        this.context = context;
        this.log = log;
        // Error reporting casts the context to ErrorListener, so an Activity passed here must
        // implement it or the first reported refusal throws ClassCastException.
        notActivityContext = !(context instanceof Activity);
    }

    public final void clearContext() {
        context = null;
    }

    /**
     * Shorthand for getItemPermission with the OPEN action.
     */
    public final PermissionType getOpenItemPermission(
            final DescriptionItem item, final int mode) {
        return getItemPermission(PermissionAction.OPEN, item, mode);
    }

    public final PermissionType getItemPermission(
            final PermissionAction action, final DescriptionItem item,
            final int mode) {

        // Whether to report errors is decided once per call from the constructor-time flag.
        final boolean showError = !notActivityContext;
        PermissionType permissionType = PermissionType.PERMITTED;

        // A null item, or mode 2, bypasses every check below and falls through to PERMITTED.
        if ((item != null && mode != 2)) {
            // Delete and info are allowed before logging and before the virus and pending checks,
            // so even an infected item can be deleted or inspected.
            if (PermissionAction.DELETE == action
                    || PermissionAction.INFO == action) {
                return PermissionType.PERMITTED;
            }

            log.debug(logTag, "getItemPermissions(action= %s, item= %s)",
                    action, item);

            // Checked only for OPEN and PLAY, and only for items whose runtime class is exactly
            // one of the three listed. A movie in mode 1 with no link found returns
            // NOT_TRANSCODED, having reported at most one error, before the virus check runs.
            if ((PermissionAction.OPEN == action || PermissionAction.PLAY == action)
                    && (isTranscodedItemUnavailable(item, mode, MovieDescriptionItem.class, showError)
                            || isTranscodedItemUnavailable(item, mode, PictureDescriptionItem.class, showError)
                            || isTranscodedItemUnavailable(item, mode, SongDescriptionItem.class, showError))) {
                return PermissionType.NOT_TRANSCODED;
            }

            // Logs the item's content permission for debugging; it does not affect the result.
            item.getContentPermission().describe(log);

            // The virus check comes before the pending check, so an item that is both infected and
            // pending reports only the virus error.
            if (item.getVirus()) {
                if (showError) {
                    ((ErrorListener) context).onError("err_permissions_virus");
                }
                return PermissionType.NOT_PERMITTED;
            }
            if (item.getBlockPending()) {
                if (showError) {
                    ((ErrorListener) context)
                            .onError("err_permissions_pending");
                }
                return PermissionType.NOT_PERMITTED;
            }
            if (PermissionAction.SHARE == action) {
                if (item.getShareForbidden() && !item.isPublicShare()) {
                    if (showError) {
                        if (item.getPending()) {
                            ((ErrorListener) context)
                                    .onError("err_permissions_pending");
                        } else {
                            ((ErrorListener) context)
                                    .onError("err_permissions_copyright_send");
                        }
                    }
                    return PermissionType.NOT_PERMITTED;
                }
            }
        }

        // permissionType is never reassigned, so every path that reaches here returns PERMITTED.
        return permissionType;
    }

    /**
     * Returns true only when the item's class equals matchingItem exactly (so subclasses do not
     * match), mode is 1, and getLinkFound is false. For example, a picture in mode 0 returns false
     * no matter what its link state is.
     */
    private boolean isTranscodedItemUnavailable(final DescriptionItem item,
            final int mode, final Class<?> matchingItem,
            final boolean showError) {
        boolean result = false;

        if (item.getClass().equals(matchingItem)
                && 1 == mode) {
            final boolean linkFound;
            if (item.getClass().equals(matchingItem)) {
                log.debug(logTag,
                        "match, isTranscodedItemAvailable item= %s, linkFound: %b",
                        item.getFileName(), item.getLinkFound());
                linkFound = item.getLinkFound();
            } else {
                log.debug(logTag,
                        "isTranscodedItemAvailable: NOT match, returning true");
                linkFound = true;
            }

            // The processing error is reported before returning true, so the caller must not
            // report it again.
            if (!linkFound) {
                if (showError) {
                    ((ErrorListener) context)
                            .onError("err_file_not_found_transcoded_processing");
                }
                result = true;
            }
        }

        return result;
    }

}
