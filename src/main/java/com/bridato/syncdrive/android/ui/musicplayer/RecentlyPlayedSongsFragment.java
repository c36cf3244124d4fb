/*
 * Lists MusicService's recently played songs by title and replays one when tapped. It binds in
 * onAttach without auto-create, so the connection fires only once the service has been started.
 * onServiceConnected then registers it as a listener and reloads, each item change posts a reload,
 * and onDetach unregisters and unbinds. The items list and the adapter rows share positions, which
 * is how a click finds its entry.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs played lately, the latest first, as {@link MusicService} remembers them; tapping one
 * plays it again from the play-now queue. The fragment binds to the service only while it is
 * running (it does not start the player just to show the list).
 */
public class RecentlyPlayedSongsFragment extends AbstractBaseFragment implements MusicPlayerListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "RecentlyPlayedSongsFragment";

    /**
     * Runs listener callbacks on the looper of the thread that created the fragment. onDetach
     * drops any still pending.
     */
    private final Handler handler = new Handler();
    /**
     * Kept parallel to the adapter's titles: row n shows items[n], which onItemClick relies on.
     */
    private final List<PlayNowDescriptionItem> items = new ArrayList<PlayNowDescriptionItem>();
    private ArrayAdapter<String> adapter;
    private MusicService musicService;
    /**
     * The binding and unbinding use the application context, so the same context serves both calls
     * between attach and detach.
     */
    private Context appContext;
    /**
     * True only when bindService accepted the request; onDetach unbinds only then.
     */
    private boolean bound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to LocalBinder works because the service runs in this process.
            musicService = ((MusicService.LocalBinder) binder).getService();
            musicService.addListener(RecentlyPlayedSongsFragment.this);
            reload();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With no service, reload empties the list.
            musicService = null;
            reload();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
        // Flag 0: binds to a running player only.
        bound = appContext.bindService(new Intent(appContext, MusicService.class), serviceConnection, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        TextView emptyView = new TextView(context);
        emptyView.setText(R.string.recently_played_songs_empty);
        emptyView.setGravity(Gravity.CENTER);
        root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyView);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // This first reload fills the view when the service connected before the view existed.
        reload();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Without the adapter, reload still refreshes items but leaves the views alone.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Pending reloads are dropped before the service reference is cleared, so none runs
        // against a detached fragment.
        handler.removeCallbacksAndMessages(null);
        if (musicService != null) {
            musicService.removeListener(this);
            musicService = null;
        }
        if (bound) {
            // unbindService throws IllegalArgumentException when the connection is not registered;
            // that is logged and ignored.
            try {
                appContext.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                mLog.debug(TAG, "unbind: %s", e.getMessage());
            }
            bound = false;
        }
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click outside items, for example after a reload shrank the list, or with no activity
        // attached, is ignored.
        if (position < 0 || position >= items.size() || getActivity() == null) {
            return;
        }
        PlayNowDescriptionItem item = items.get(position);
        Intent play = new Intent(MusicService.ACTION_PLAY_SONG_BY_HASHCODE).setClass(getActivity(), MusicService.class);
        // The service reads this hash code as a String and looks it up in the queue. If the entry
        // has left the queue meanwhile, the player stops instead.
        play.putExtra(MusicService.EXTRA_PLAY_NOW_HASH_CODE, Integer.toString(item.hashCode()));
        getActivity().startService(play);
    }

    @Override
    public void onPlayerStateChanged(State state) {
    }

    @Override
    public void onPlayNowItemChanged(PlayNowDescriptionItem item) {
        // Posting moves reload onto the handler's thread. The service updates its recent list
        // before it announces the item, so the reload sees the new order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        });
    }

    @Override
    public void onPlayProgressChanged(PlayNowDescriptionItem item, int currentPosition, int durationInMillis) {
    }

    private void reload() {
        // items is filled even without a view, so later clicks and a new view use the same
        // snapshot.
        items.clear();
        if (musicService != null) {
            items.addAll(musicService.getRecentlyPlayed());
        }
        if (adapter == null) {
            return;
        }
        adapter.clear();
        for (PlayNowDescriptionItem item : items) {
            SongDescriptionItem song = item.getSongDescriptionItem();
            // An entry without a song keeps an empty row, so positions stay aligned with items.
            adapter.add(song != null ? song.getDisplayedTitle() : "");
        }
        adapter.notifyDataSetChanged();
    }
}
