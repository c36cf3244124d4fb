/*
 * Runs a contact search and lists its matches. A search intent, either at creation or through
 * onNewIntent, saves the query as a suggestion and builds a filter URI from it. It then starts or
 * restarts a cursor loader over that URI. When loading finishes, each cursor row becomes a detail
 * object, and a fresh adapter shows them, or an empty-view message when no rows came back. Tapping
 * a row opens the contact card for that contact id and the current account.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.nab.provider.ContactsSearchSuggestionsProvider;
import com.bridato.syncdrive.android.ui.nab.util.WSGHttpImageDownloader;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

/**
 * Serves as its own loader callback and list item listener.
 */
public class ContactSearchResultsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
	AdapterView.OnItemClickListener, Constants {

	// handles search query requests and displays contacts search results

	private final static int CONTACTS_RESULT_LOADER_ID = 52324;

	/**
	 * Replaced on every load; onItemClick reads contact ids from it.
	 */
	private ContactSearchResultsActivity$ContactSearchResultAdapter searchResultsAdapter;
	/**
	 * Set at the end of onCreate and read by the adapter for every row's picture URL.
	 */
	String baseContactPictureUrl;
	/**
	 * Built in onCreate with WSGHttpImageDownloader as its downloader; the adapter uses it for row
	 * pictures.
	 */
	Picasso picasso;
	private ListView search_list;
	/**
	 * Written by handleContactSearchIntent and read by onCreateLoader; a non-search intent leaves
	 * it unset.
	 */
	private Uri contactSearchUri;
	private ViewGroup main_layout;
	private String currentAccount;

	@Inject
	NabUtil mNabUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_results);

		getWindow().setBackgroundDrawableResource(R.drawable.background_template);

		Picasso.Builder builder = new Picasso.Builder(this);
		builder.downloader(new WSGHttpImageDownloader(this));
		picasso = builder.build();

		search_list = (ListView) findViewById(R.id.nab_add_share_search_list);
		main_layout = (ViewGroup) findViewById(android.R.id.content);

		if (hasActionBar()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		handleContactSearchIntent(getIntent(), true);

		// Falls back to the nab_google_account string when no account has been chosen; it is
		// passed on to the contact card.
		currentAccount = mNabUtil.getNabPreferences().getString("change_account_value",
				getString(R.string.nab_google_account));
		String msisdn = getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getString(
				"phoneNumber", null);
		String baseUrl = Settings$SettingsTable.getStringSetting(getContentResolver(), "wsg.url");
		// With a base URL "B" and phoneNumber "M" this yields
		// "B/wsg/public/nab/v1/M/ab/contacts/", to which the adapter appends wsgid, "/picture/"
		// and the photo Uri.
		baseContactPictureUrl = baseUrl + "/wsg/public/nab/v1/" + msisdn + "/ab/contacts/";
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.contact_search_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_search) {
			onSearchRequested();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
		handleContactSearchIntent(getIntent(), false);
	}

	private void handleContactSearchIntent(final Intent queryIntent, boolean initial) {
		final String queryAction = queryIntent.getAction();
		// Intents with any other action are ignored, so neither the URI nor the loader changes.
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			String startQuery = queryIntent.getStringExtra(SearchManager.QUERY);
			ContactsSearchSuggestionsProvider.save(this, startQuery);
			try {
				// The query is URL-encoded before being appended as a path segment. For example,
				// "Ann Lee" becomes "Ann+Lee".
				contactSearchUri = Uri.withAppendedPath(ContactsCloud.Contacts.CONTENT_FILTER_URI,
						URLEncoder.encode(startQuery, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always available; the filter uri is left unchanged otherwise
			}
			// initLoader would reuse an existing loader and its old URI, so a later query needs
			// restartLoader to make onCreateLoader run again with the new contactSearchUri.
			if (initial) {
				getSupportLoaderManager().initLoader(CONTACTS_RESULT_LOADER_ID, null, this);
			} else {
				getSupportLoaderManager().restartLoader(CONTACTS_RESULT_LOADER_ID, null, this);
			}

		}
	}

	private void processCursorAndPopulateSearchList(Cursor cursor) {

		ArrayList<ContactSearchResultsActivity$ContactSearchDetail> details = null;
		// A null cursor and an empty cursor are treated alike, and the adapter below is still
		// built, with a null list giving zero rows.
		if (cursor == null || cursor.getCount() <= 0) {
			showEmptyView(getString(R.string.nab_contact_search_no_results));
		} else {
			details = new ArrayList<ContactSearchResultsActivity$ContactSearchDetail>();
			try {
				while (cursor.moveToNext()) {
					int contactId = cursor.getInt(cursor.getColumnIndex("_id"));
					String wsgId = cursor.getString(cursor.getColumnIndex("wsgid"));
					String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
					// The column names here must match the projection in onCreateLoader exactly,
					// including "favoriate", or getColumnIndex returns -1.
					int favorite = cursor.getInt(cursor.getColumnIndex("favoriate"));
					String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
					// Empty or missing photo strings become a null Uri.
					Uri contactImageUri = (photoUri != null && photoUri.length() > 0) ? Uri.parse(photoUri) : null;

					ContactSearchResultsActivity$ContactSearchDetail detail = new ContactSearchResultsActivity$ContactSearchDetail(
							this, (byte) 0);
					detail.setContactId(contactId);
					detail.setWsgId(wsgId);
					detail.setFavorite(favorite);
					detail.setDisplayName(displayName);
					detail.setPhotoUri(contactImageUri);
					details.add(detail);
				}
			} finally {
				// The cursor belongs to the loader, so it is rewound to before the first row, even
				// if reading failed, leaving it as it was received.
				cursor.moveToPosition(-1);
			}
		}

		searchResultsAdapter = new ContactSearchResultsActivity$ContactSearchResultAdapter(this, this,
				R.layout.search_suggestion_item, details);
		search_list.setAdapter(searchResultsAdapter);
		search_list.setOnItemClickListener(this);
		search_list.setItemsCanFocus(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, ContactCardActivity.class);
		// The contact id travels as a string extra under "contact_key".
		i.putExtra("contact_key", Integer.toString(searchResultsAdapter.getContactId(position)));
		i.putExtra("currentAccountName", currentAccount);
		startActivity(i);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		// No selection or sort order is given; filtering comes entirely from the query segment in
		// contactSearchUri.
		return new CursorLoader(getApplicationContext(), contactSearchUri, new String[] { "_id",
				"wsgid", "display_name", "favoriate", "photo_uri" }, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		processCursorAndPopulateSearchList(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void showEmptyView(String message) {
		// The empty text view is centered and fills the content area.
		ViewGroup.LayoutParams layoutParams = mBaseActivityUtils.copyLayoutParams(main_layout.getLayoutParams(),
				Gravity.CENTER, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		TextView emptyView = (TextView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_empty_text, null);
		// we need to remove any previous progress indicator
		View previousProgressIndicator = main_layout.findViewById(R.id.empty_progress_indicator);
		// Any progress indicator still present in the content view is removed so it doesn't
		// overlap the message.
		if (previousProgressIndicator != null) {
			main_layout.removeView(previousProgressIndicator);
		}
		emptyView.setText(message);
		main_layout.addView(emptyView, layoutParams);
		// The list shows this view only while its adapter reports no rows.
		search_list.setEmptyView(emptyView);
	}

}
