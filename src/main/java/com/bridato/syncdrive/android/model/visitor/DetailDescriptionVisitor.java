/*
 * Declares the visitor for detail description items. Each of the seven visit overloads gets a
 * Converter and a CsDaoOperation alongside the item, so an implementation has both available while
 * handling that item, and reset is the only other method.
 */
package com.bridato.syncdrive.android.model.visitor;

import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.CollectionDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DocumentDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.FolderDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.MovieDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.NotSupportedDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.PictureDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.SongDetailDescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;

public interface DetailDescriptionVisitor {
    /**
     * The final modifiers on these parameters do not bind implementations, which may declare the
     * same parameters without final.
     */
    void visit(final Converter converter, CsDaoOperation operation,
            final SongDetailDescriptionItem item);

    void visit(final Converter converter, CsDaoOperation operation,
            final PictureDetailDescriptionItem item);

    void visit(final Converter converter, CsDaoOperation operation,
            final MovieDetailDescriptionItem item);

    void visit(final Converter converter, CsDaoOperation operation,
            final DocumentDetailDescriptionItem item);

    void visit(final Converter converter, CsDaoOperation operation,
            final NotSupportedDetailDescriptionItem item);

    void visit(final Converter converter, CsDaoOperation operation,
            final FolderDetailDescriptionItem item);

    void visit(final Converter converter, CsDaoOperation operation,
            final CollectionDetailDescriptionItem item);

    /**
     * reset takes no arguments, so it can only act on state an implementation keeps between visit
     * calls.
     */
    void reset();
}
