/*
 * Wraps a song for a play-now entry, with identity carried entirely by one stored int that serves
 * as both hashCode and the equals key. The one-argument constructor derives that int from the
 * song's id path and the current time, so two wrappers of the same song created in different
 * milliseconds normally differ. The two-argument constructor takes the value from the caller,
 * which lets it rebuild an entry equal to an earlier one.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

public class PlayNowDescriptionItem extends DescriptionItem {

	private static final long serialVersionUID = -8728750096754864119L;
	protected int mHashCode = 0;
    protected SongDescriptionItem mSongDescriptionItem = null;

    /**
     *
     * @param aSongDescriptionItem song description item
     */
    public PlayNowDescriptionItem(SongDescriptionItem aSongDescriptionItem) {
        mSongDescriptionItem = aSongDescriptionItem;
        // A null song is replaced with an empty SongDescriptionItem, so getSongDescriptionItem
        // never returns null.
        if (mSongDescriptionItem == null) {
            mSongDescriptionItem = new SongDescriptionItem();
        }
        // For example, path "/a.mp3" at 1000 ms hashes the string "/a.mp3" followed by "1000". The
        // same song wrapped again one millisecond later hashes a different string.
        mHashCode = String.format("%s%d", mSongDescriptionItem.getIdPathFile(), System.currentTimeMillis()).hashCode();
    }

    /**
     *
     * @param aSongDescriptionItem song description item
     */
    public PlayNowDescriptionItem(SongDescriptionItem aSongDescriptionItem, int hashCode) {
        mSongDescriptionItem = aSongDescriptionItem;
        if (mSongDescriptionItem == null) {
            mSongDescriptionItem = new SongDescriptionItem();
        }
        mHashCode = hashCode;
    }

    /**
     * Gets the song description item
     *
     * @return the song description item
     */
    public SongDescriptionItem getSongDescriptionItem() {
        return mSongDescriptionItem;
    }

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public boolean equals(Object o) {
		// Only the stored int is compared, so two entries wrapping different songs are equal
		// whenever their ints collide.
		return (o instanceof PlayNowDescriptionItem) &&
				(mHashCode == ((PlayNowDescriptionItem)o).mHashCode);
	}
	}
