/*
 * Creates a new StatFs for the given path on every call, as the injectable singleton
 * StatFsFactory.
 */
package com.bridato.syncdrive.android.model.util;

import android.os.StatFs;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StatFsFactoryImpl implements StatFsFactory {

	@Inject
	public StatFsFactoryImpl() {
	}

	@Override
	public final StatFs createStatFs(String path) {
		return new StatFs(path);
	}

}
