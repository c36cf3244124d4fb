/*
 * Maps a file extension to a thumbnail value type or to a media type, asking TypeRecognized about
 * each kind in turn, and maps a description item to a media type by its class. In each method the
 * checks run in a fixed order and the first match wins, with OTHER as the fallback. Only the
 * extension methods use the injected recognizer; the item method is static and needs no instance.
 */
package com.bridato.syncdrive.android.model.util;

import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.local.LatestMediaLoader;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TypeRecognizationUtils {

    private final TypeRecognized recognizer;

    @Inject
    public TypeRecognizationUtils(TypeRecognized recognizer) {
        this.recognizer = recognizer;
    }

    /**
     * The checks run in a fixed order, and the first match wins. An extension that matches several
     * types gets the earliest one, and OTHER is returned when none match.
     */
    public final ValueType toValueType(String extension) {
        ValueType valueType = ValueType.OTHER;
        if (recognizer.isPictureExtension(extension)) {
            valueType = ValueType.IMAGE;
        } else if (recognizer.isSongExtension(extension)) {
            valueType = ValueType.SONG;
        } else if (recognizer.isDocumentExtension(extension)) {
            valueType = ValueType.DOCS;
        } else if (recognizer.isVideoExtension(extension)) {
            valueType = ValueType.VIDEO;
        }
        return valueType;
    }

    /**
     * There is no document check here, so an extension that only matches documents gives OTHER;
     * the order is picture, song, then video.
     */
    public final LatestMediaLoader.MediaType toMediaType(String extension) {
        return recognizer.isPictureExtension(extension) ? LatestMediaLoader.MediaType.PICTURE :
                recognizer.isSongExtension(extension) ? LatestMediaLoader.MediaType.AUDIO :
                        recognizer.isVideoExtension(extension) ? LatestMediaLoader.MediaType.VIDEO :
                                LatestMediaLoader.MediaType.OTHER;
    }


    /**
     * isInstance returns false for null, so a null item gives OTHER, and subclasses get the type
     * of the class they extend; song is checked before picture and movie.
     */
    public static LatestMediaLoader.MediaType getMediaTypeForItem(DescriptionItem descItem) {
        return (SongDescriptionItem.class.isInstance(descItem)) ? LatestMediaLoader.MediaType.AUDIO
                : (PictureDescriptionItem.class.isInstance(descItem)) ? LatestMediaLoader.MediaType.PICTURE
                : (MovieDescriptionItem.class.isInstance(descItem)) ? LatestMediaLoader.MediaType.VIDEO :
                    LatestMediaLoader.MediaType.OTHER;
    }

}
