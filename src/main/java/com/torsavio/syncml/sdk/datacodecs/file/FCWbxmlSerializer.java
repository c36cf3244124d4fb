package com.torsavio.syncml.sdk.datacodecs.file;

import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlSerializer;

import java.io.IOException;

/**
 * Serializer that writes the WBXML document header used by the file codec.
 */
final class FCWbxmlSerializer extends BaseWbxmlSerializer {
	/**
     * Constructor for FCWbxmlSerializer.
     */
    public FCWbxmlSerializer() {
    }

	/**
	 * Writes the four header bytes before any element. The public ID written here matches the File
	 * element code registered in FileElements.
	 */
	@Override
	public final void startDocument(String encoding, Boolean standalone)
			throws IOException {
		out.write(0x01); // WBXML version
		out.write(0x0D); // Public ID
		out.write(0x6A); // utf-8
		out.write(0x00); // empty string table
	}
}
