/*
 * Maps a message type name to a fixed JSON file in the app cache directory, and carries a selected
 * file and an export file that callers set.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.messaging;

import android.content.Context;

import java.io.File;

public class Result {
	private File callJsonFile;

	private File smsJsonFile;

	private File mmsJsonFile;

	/**
	 * Null until setExportFile is called; the constructor sets only the three per-type files.
	 */
	private File exportFile;

	private File selectedFile;

	public Result(Context context) {
		this.callJsonFile = new File(context.getCacheDir() + "/p2pCallJson.json");
		this.mmsJsonFile = new File(context.getCacheDir() + "/p2pMmsJson.json");
		this.smsJsonFile = new File(context.getCacheDir() + "/p2pSmsJson.json");
	}

	public final File getFileForType(String type) {

		File f = null;

		if ("call".equals(type)) {
			f = callJsonFile;
		} else if ("sms".equals(type)) {
			f = smsJsonFile;
		} else if ("mms".equals(type)) {
			f = mmsJsonFile;
		} else {
			// Any other value, including null, throws UnsupportedOperationException.
			throw new UnsupportedOperationException("Unsupported file type");
		}

		return f;

	}

	public final File getSelectedFile() {
		return selectedFile;
	}

	public final void setSelectedFile(File selectedFile) {
		this.selectedFile = selectedFile;
	}

	public final void setExportFile(File messagingJsonStateFile) {
		exportFile = messagingJsonStateFile;
	}
	
	public final File getExportFile() {
		return exportFile;
	}
}
