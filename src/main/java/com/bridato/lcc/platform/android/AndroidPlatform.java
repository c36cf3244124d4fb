/*
 * Hands out Android implementations of the platform services, each created on first request and
 * then reused from its field. getMessageDigest instead returns a fresh digest on every call, and
 * the HTTP manager receives this platform together with the context and configuration.
 */
package com.bridato.lcc.platform.android;

import android.content.Context;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.DateFormatter;
import com.bridato.lcc.platform.FileFactory;
import com.bridato.lcc.platform.FileStreamFactory;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.MessageDigest;
import com.bridato.lcc.platform.Platform;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AndroidPlatform implements Platform {
	private Context context;
	private Configuration configuration;
	
	private FileStreamFactory fileStreamFactory;
	private HttpManager httpManager;
	private com.bridato.lcc.platform.Encoder encoder;
	private Log log;
	private DateFormatter dateFormatter;
	private XmlPullParserFactory xmlPullParserFactory;
	private FileFactory fileFactory;
	
	protected AndroidPlatform(Context context, Configuration configuration) {
		this.context = context;
		this.configuration = configuration;
	}

	/**
	 * A new object each time, because a digest carries state between update and digest.
	 */
	@Override
	public final MessageDigest getMessageDigest(String algorithm) {
		return new AndroidMessageDigest(algorithm);
	}

	@Override
	public final FileStreamFactory getFileStreamFactory() {
		if (fileStreamFactory == null) {
			fileStreamFactory = new AndroidFileStreamFactory();
		}
		return fileStreamFactory;
	}

	/**
	 * Built on the first call, which opens the cookie store and applies proxy and redirect
	 * settings; later changes to those keys do not reach it.
	 */
	@Override
	public final HttpManager getHttpManager() {
		if (httpManager == null) {
			httpManager = new AndroidHttpManager(context, configuration, this);
		}
		return httpManager;
	}

	@Override
	public final com.bridato.lcc.platform.Encoder getEncoder() {
		if (encoder == null) {
			encoder = new AndroidEncoder();
		}
		return encoder;
	}

	@Override
	public final Log getLog() {
		if (log == null) {
			log = new AndroidLog(configuration);
		}
		return log;
	}

	@Override
	public final DateFormatter getDateFormatter() {
		if (dateFormatter == null) {
			dateFormatter = new AndroidDateFormatter();
		}
		return dateFormatter;
	}
	
	/**
	 * Only the type "xml" is accepted; the single factory is namespace-aware and shared by all
	 * callers.
	 */
	@Override
	public final XmlPullParserFactory getXmlPullParserFactory(String type) throws XmlPullParserException {
		if (!"xml".equals(type)) {
			throw new IllegalArgumentException("Unsupported type: " + type);
		}
		if (xmlPullParserFactory == null) {
			xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
		}
		return xmlPullParserFactory;
	}

	@Override
	public final FileFactory getFileFactory() {
		if (fileFactory == null) {
			fileFactory = new AndroidFileFactory();
		}
		return fileFactory;
	}
}
