package com.bridato.syncdrive.android.ui.gui.views;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

/**
 * Builds and updates the action bar context menu items (delete, remove from and save to).
 */
public class DynamicContextMenu {

    private final TypeRecognized typeRecognized;
    /**
     * The initialization of the contextMenu
     * @param typeRecognized the type recognizer
     */

    @Inject
    public DynamicContextMenu(TypeRecognized typeRecognized){

        this.typeRecognized = typeRecognized;
    }

    /**
     * Adds the context menu items, i.e. delete, remove from Udrive and save to Udrive,
     * with their default titles. The title id arguments are not used.
     */
    @TargetApi(11)
    public static void addDefaultItems(Menu menu,int removeFromId, int saveToId, int deleteId) {
        // The order values 0, 3 and 120 place delete first, remove from next and save to last,
        // whatever order the items are added in. Every item goes to the overflow menu, never onto
        // the action bar itself.
        menu.add(Menu.NONE, R.id.action_delete, 0, R.string.delete_text_action_mode_actionbar).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, R.id.action_remove_from, 3, R.string.menu_contextual_space_team_remove).setIcon(R.drawable.gallery_icon_remove_from_udrive).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, R.id.action_mode_udrive_save, 120, R.string.menu_contextual_save_to).setIcon(R.drawable.gallery_icon_save_on_udrive).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    
        
    }
    
    /**
     * Adds the context menu items with the given title string ids.
     * 
     * @param menu the menu to add to
     * @param removeFromId title of the remove from item
     * @param saveToId title of the save to item
     * @param deleteId title of the delete item
     */
    @TargetApi(11)
    public static void addItems(Menu menu,int removeFromId, int saveToId,
            int deleteId) {
        // Uses the same item ids, orders and icons as addDefaultItems, so updateItems finds these
        // items the same way whichever method built the menu.
        menu.add(Menu.NONE, R.id.action_delete, 0, deleteId).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, R.id.action_remove_from, 3, removeFromId).setIcon(R.drawable.gallery_icon_remove_from_udrive).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
       
        menu.add(Menu.NONE, R.id.action_mode_udrive_save, 120,saveToId).setIcon(R.drawable.gallery_icon_save_on_udrive).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }
    
    /**
     * Adds the remove from and save to items, or otherwise hides the delete item and
     * resets the icons and titles of the remaining items. Fixed titles are used; the
     * title id arguments are not used.
     * @param menu the menu to update
     * @param isUDriveFile whether the items are to be added
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void updateItems(Menu menu,
            boolean isUDriveFile, int removeFromId,
            int saveToId) {

        MenuItem removeFrom=null;
        MenuItem uploadTo=null;
        // In this branch the items are added without checking for ones already present, so calling
        // it again on the same menu adds a second copy with the same id.
        if(isUDriveFile){
            menu.add(Menu.NONE, R.id.action_remove_from, 3, R.string.menu_remove_from_drive).setIcon(R.drawable.gallery_icon_remove_from_udrive).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(Menu.NONE, R.id.action_mode_udrive_save, 120, R.string.menu_save_to_drive).setIcon(R.drawable.gallery_icon_save_on_udrive).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            
            
        }else{
            
            // Delete is both hidden and disabled, so it is neither shown nor selectable while the
            // menu is in this state.
            MenuItem deleteItem = menu.findItem(R.id.action_delete);
            deleteItem.setVisible(false);
            deleteItem.setEnabled(false);
            
            // findItem returns null when the menu has no item with this id, so icon and title are
            // reset only when the item exists.
            removeFrom = menu.findItem(R.id.action_remove_from);
            if (removeFrom != null) {
                removeFrom.setIcon(R.drawable.gallery_icon_remove_from_udrive);
                removeFrom.setTitle(R.string.menu_remove_from_drive);
            }
            
            
            // The save to item is handled the same way; a missing item is left absent rather than
            // added.
            uploadTo = menu.findItem(R.id.action_mode_udrive_save);
            if (uploadTo != null) {
                uploadTo.setIcon(R.drawable.gallery_icon_save_on_udrive);
                uploadTo.setTitle(R.string.menu_save_to_drive);
            }
            
            
            
        }

    }

}
