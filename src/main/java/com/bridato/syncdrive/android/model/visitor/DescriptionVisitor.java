/*
 * Declares the visitor that description items of each kind are handed to along with a ViewHolder:
 * one visit overload per item class, plus a general DescriptionItem fallback. Besides visiting it
 * exposes finish, reset and setSelectionMode, and leaves their effect and any required call order
 * to implementations.
 */
package com.bridato.syncdrive.android.model.visitor;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.NotSupportedDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;

public interface DescriptionVisitor {

    public void visit(VideoCollectionsDescriptionItem item, ViewHolder holder);

    public void visit(TimeLineDescriptionItem item, ViewHolder holder);

    /**
     * Only this overload and the song one below take shouldOpenSubMenu, so song-related items
     * carry an extra flag the other item kinds do not.
     */
    public void visit(SongGroupsDescriptionItem item, ViewHolder holder, boolean shouldOpenSubMenu);

    public void visit(SongDescriptionItem item, ViewHolder holder, boolean shouldOpenSubMenu);

    public void visit(RepositoryDescriptionItem item, ViewHolder holder);

    public void visit(PictureDescriptionItem item, ViewHolder holder);

    public void visit(PictureAlbumsDescriptionItem item, ViewHolder holder);

    public void visit(NotSupportedDescriptionItem item, ViewHolder holder);

    public void visit(MovieDescriptionItem item, ViewHolder holder);

    public void visit(FolderDescriptionItem item, ViewHolder holder);

    public void visit(DocumentDescriptionItem item, ViewHolder holder);

    /**
     * Java picks among these overloads by the argument's compile-time type, so an item held in a
     * variable typed as DescriptionItem arrives here whatever its runtime class.
     */
    public void visit(DescriptionItem item, ViewHolder holder);

    /**
     * finish and reset take no arguments, so anything they act on must be state an implementation
     * kept across visit calls.
     */
    public void finish();

    public void reset();

    public void setSelectionMode(boolean bSelectionMode);
}
