/*
 * Keeps cookies in a BasicCookieStore that is filled from the private file "cookie.store" on first
 * use and persisted on every addCookie. Each write serializes the whole list as SerializableCookie
 * copies, and clear empties memory and deletes the file. clearExpired works only in memory, so
 * cookies it removes stay in the file until the next add rewrites it.
 */
package com.bridato.lcc.platform.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

class AndroidLocalCookieStore implements CookieStore {
	Context context;
	/**
	 * Created and loaded by the synchronized getDelegate, so the file is read at most once.
	 */
	CookieStore delegate = null;
	
	public AndroidLocalCookieStore(Context c) throws IOException {
		this.context = c;
	}

	@Override
	public void addCookie(Cookie c) {
		CookieStore store = getDelegate();
		
		store.addCookie(c);

		try {
			List<Cookie> cookies = store.getCookies();
			List<SerializableCookie> scookies = new ArrayList<SerializableCookie>(cookies.size());
			
			for (Cookie cookie : cookies) {
				scookies.add(new SerializableCookie(cookie));
			}
			
			File file = context.getFileStreamPath("cookie.store");
			if (file != null) {
				if (!file.exists()) {
					file.createNewFile();
				}
				// MODE_PRIVATE replaces the previous content, so the file always holds the latest
				// full list; a write failure surfaces as a RuntimeException from addCookie.
				ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("cookie.store", Context.MODE_PRIVATE));

				out.reset();
				out.writeObject(scookies);
				out.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

	@Override
	public List<Cookie> getCookies() {
		CookieStore store = getDelegate();
		
		return store.getCookies();
	}

	@Override
	public boolean clearExpired(Date date) {
		CookieStore store = getDelegate();
		
		return store.clearExpired(date);
	}

	@Override
	public void clear() {
		CookieStore store = getDelegate();

		store.clear();
		context.deleteFile("cookie.store");
	}
	
	private synchronized CookieStore getDelegate() {
		if (delegate == null) {
			delegate = new BasicCookieStore();
			try {
				loadCookies(delegate);
			} catch (IOException ignored) {
				// Cookies will be lost
			}
		}
		
		return delegate;
	}

	/**
	 * A missing file adds nothing, and content other than an ArrayList is ignored. If an element
	 * is not a SerializableCookie, the loop's cast throws and the cookies before it stay loaded,
	 * while an IOException goes up to getDelegate.
	 */
	private void loadCookies(CookieStore store) throws IOException {
		InputStream rawIn = null;
		ObjectInput in = null;

		File file = context.getFileStreamPath("cookie.store");
		if ((file == null) || !file.exists()) {
			return;
		}
		
		try {
			rawIn = context.openFileInput("cookie.store");
			in	 = new ObjectInputStream(rawIn);
			
			try {
				Object o = in.readObject();
				
				if (o instanceof ArrayList<?>) {
					@SuppressWarnings("unchecked")
					ArrayList<SerializableCookie> list = (ArrayList<SerializableCookie>) o;
					for (SerializableCookie cookie : list) {
						store.addCookie(cookie);
					}
				}
			} catch (ClassNotFoundException e) {
				// Ignored
			} catch (ClassCastException e) {
				// Ignored
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (rawIn != null) {
				rawIn.close();
			}
		}
	}
	
}
