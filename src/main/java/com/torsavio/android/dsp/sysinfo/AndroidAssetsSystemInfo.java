/*
 * Serves system properties loaded from the bundled system.properties asset. start must run before
 * getProperty, which looks keys up in the loaded Properties and returns null for absent keys.
 */
package com.torsavio.android.dsp.sysinfo;

import android.content.Context;
import android.content.res.AssetManager;

import com.torsavio.dsp.framework.BundleActivator;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AndroidAssetsSystemInfo implements BundleActivator, SystemInfo {
	private Properties properties;
	@Override
	public final String getProperty(String key) {
		return properties.getProperty(key);
	}

	@Override
	public void start(BundleContext bc) throws IOException {
		Context ctx = (Context) bc.getService(Context.class.getName());
		AssetManager am = ctx.getResources().getAssets();
		
		// A missing asset makes open throw IOException out of start; the finally block closes the
		// stream even if parsing fails.
		InputStream ips = am.open("system.properties");
		try {
			properties = new Properties();
			properties.load(ips);
		} finally {
			ips.close();
		}

	}

	@Override
	public void stop(BundleContext context) {
	}
}
