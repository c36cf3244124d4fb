/*
 * Static mapping from a menu item id to a permission action; the private constructor means the
 * class has no instances.
 */
package com.bridato.syncdrive.android.ui.gui;

import com.bridato.syncdrive.android.model.gui.description.dto.PermissionAction;
import com.bridato.syncdrive.android.ui.R;

/**
 * Maps the menu item a user picked to the action the permission controller checks: details,
 * delete, share; anything else opens (plays) the item.
 */
public final class PermissionHelper {

    private PermissionHelper() {
    }

    public static PermissionAction getPermissionAction(int menuItemId) {
        // Two menu ids lead to info, two to delete and four to share; each id is compared
        // directly.
        if (menuItemId == R.id.menu_item_detail || menuItemId == R.id.menu_item_details) {
            return PermissionAction.INFO;
        }
        if (menuItemId == R.id.menu_item_delete || menuItemId == R.id.menu_item_remove_from_playlist) {
            return PermissionAction.DELETE;
        }
        // 2131559320 and 2131559321 are the share entries of the list menus (link and share).
        if (menuItemId == R.id.menu_item_share || menuItemId == R.id.itemshare
                || menuItemId == R.id.id_0398 || menuItemId == R.id.id_0399) {
            return PermissionAction.SHARE;
        }
        // Every id not listed, including ids of unrelated menus, falls through to open, so a new
        // menu entry is checked as open until it is added here.
        return PermissionAction.OPEN;
    }
}
