package com.bridato.syncdrive.android.model.util;

import android.os.StatFs;

/**
 * interface for factory of {@link StatFs}
 */
public interface StatFsFactory {

	/**
	 * @return instance of {@link StatFs}
	 */
	StatFs createStatFs(String path);

}
