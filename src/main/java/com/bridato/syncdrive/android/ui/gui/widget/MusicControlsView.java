/*
 * Implements a playback control bar (play/pause, rewind, forward, and optional shuffle and repeat
 * toggles) that sends commands to a MusicService and mirrors its state. setMusicService registers
 * this view as a player listener and refreshes all button states. Attach and detach re-register
 * and unregister the view. State callbacks are posted to a Handler before any button is touched.
 * Progress callbacks cache position and track duration. Holding rewind or forward drives onRepeat,
 * which turns the hold time into a seek offset from the cached position.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTask;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;

public class MusicControlsView extends FrameLayout implements View.OnClickListener, MusicPlayerListener, RepeatingImageButton$RepeatListener {

	protected ImageButton playPauseButton;
	protected ToggleButton shuffleButton;
	protected ToggleButton repeatButton;
	protected RepeatingImageButton rewindButton;
	protected RepeatingImageButton forwardButton;
	protected MusicService musicService;
	/**
	 * Passed as the fromUser argument of rewind, togglePlayback and skip. It defaults to true
	 * until setShowControls changes it.
	 */
	protected boolean fromUser = true;
	private LayoutInflater inflater;
	/**
	 * Track duration and position in the units of the last onPlayProgressChanged call; zero until
	 * the first call.
	 */
	private int duration;
	private int position;
	/**
	 * Seek offset of the last issued seek in the current hold, used to limit how often seeks are
	 * sent.
	 */
	private long lastSeekOffset;
	
	/**
	 * Bound to the looper of the thread that constructs the view, so state updates run on that
	 * thread whatever thread the listener call comes from.
	 */
	private final Handler handler = new Handler();

	public MusicControlsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.music_controls, null);
		 
		 TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MusicControlsView);
		 
		 playPauseButton = (ImageButton) v.findViewById(R.id.play_pause_button); 
	     playPauseButton.setOnClickListener(this);
	     
		 shuffleButton = (ToggleButton) v.findViewById(R.id.shuffle_button);
		 // Both toggles default to shown. A hidden toggle also gets no click listener.
		 if (a.getBoolean(R.styleable.MusicControlsView_showShuffle, true)) {
		 	 shuffleButton.setOnClickListener(this);
		 } else {
		 	 shuffleButton.setVisibility(View.GONE);
		 }
		 repeatButton = (ToggleButton) v.findViewById(R.id.repeat_button);
		 if (a.getBoolean(R.styleable.MusicControlsView_showRepeat, true)) {
			repeatButton.setOnClickListener(this);
		 } else {
		 	repeatButton.setVisibility(View.GONE);
		 }
		 a.recycle();
		 rewindButton = (RepeatingImageButton) v.findViewById(R.id.rewind_button);
		 rewindButton.setOnClickListener(this);
		 // The same view acts as both click and repeat listener. A short tap seeks via onClick;
		 // holding the button seeks via onRepeat.
		 rewindButton.setRepeatListener(this);
    	 forwardButton = (RepeatingImageButton) v.findViewById(R.id.forward_button);
    	 forwardButton.setOnClickListener(this);
    	 forwardButton.setRepeatListener(this);
    	 addView(v);
    }
	
	/**
	 * The host's showControls value, passed to the service as the fromUser flag of each command.
	 */
	public final void setShowControls(boolean fromUser) {
		this.fromUser = fromUser;
	}
     
    /**
     * Passing null only unregisters from the old service. The view then ignores clicks and repeats
     * until a service is set again.
     */
    public final void setMusicService(MusicService service) {
    	if (musicService != null) {
    		musicService.removeListener(this);
    	}
		musicService = null;
    	musicService = service;

		if (musicService != null) {
			musicService.addListener(MusicControlsView.this);
    		
    		// Listener callbacks report changes only, so current state is pulled here once after
    		// registering.
    		updatePlayPauseState();
    		updateShuffleState();
    		updateRepeatState();
		}
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	if (musicService != null) {
    		musicService.removeListener(this);
   		}
    }
    
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	
    	// Re-passing the current service re-registers the listener that onDetachedFromWindow
    	// removed and refreshes the buttons.
    	setMusicService(musicService);
    }

	@Override
	public void onClick(View v) {
		if (musicService == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.rewind_button) {
			musicService.rewind(fromUser);
		} else if (id == R.id.play_pause_button) {
			musicService.togglePlayback(fromUser);
		} else if (id == R.id.forward_button) {
			// Forward is a skip to the next item, not a seek; seeking forward happens only while
			// the button is held.
			musicService.skip((PlayNowTask.PlayNowTaskCallback) null, fromUser);
		} else if (id == R.id.shuffle_button) {
			// The toggles take no fromUser flag. Their checked state is corrected when the service
			// reports ShuffleStatusChanged or LoopStatusChanged.
			musicService.toggleShuffle();
		} else if (id == R.id.repeat_button) {
			musicService.toggleLoop();
		}
	}
	
	protected final void updateShuffleState() {
		if(shuffleButton != null) {
			if(musicService != null)
			{
				shuffleButton.setChecked(musicService.isShuffle());
			}
		}
	}

	protected final void updateRepeatState() {
		if(repeatButton != null) {
			if(musicService != null)
			{
				repeatButton.setChecked(musicService.isLoop());
			}
		}
	}

	protected final void updatePlayPauseState() {
		if(playPauseButton != null) {
			if(musicService != null)
			{
				// Preparing counts as playing, so the button offers pause while a track loads.
				if (musicService.getState() == State.Preparing || musicService.getState() == State.Playing) {
					playPauseButton.setImageResource(R.drawable.btn_player_pause_selector);
				} else {
					playPauseButton.setImageResource(R.drawable.btn_player_play_selector);
				}
			}
		}
	}
	
	@Override
	public final void onPlayerStateChanged(final State state) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Any state other than the shuffle and loop notices is treated as a play/pause
				// change.
				if(state == State.ShuffleStatusChanged) {
					updateShuffleState();
				} else if(state == State.LoopStatusChanged) {
					updateRepeatState();
				} else {
					updatePlayPauseState();
				}
			}

		});
	}
	
	@Override
	public final void onPlayNowItemChanged(PlayNowDescriptionItem item) {}

	@Override
	public final void onPlayProgressChanged(PlayNowDescriptionItem item, int position, int duration) {
		// Only cached here. The controls redraw nothing on progress; the values feed the seek
		// computation in onRepeat.
		this.duration = duration;
		this.position = position;
	}

	/**
	 * Applies to all five buttons, including toggles hidden by attributes.
	 */
	public final void setButtonsEnabled(boolean shuffle, boolean repeat, boolean next, boolean previous, boolean playPause) {
		shuffleButton.setEnabled(shuffle);
		repeatButton.setEnabled(repeat);
		forwardButton.setEnabled(next);
		rewindButton.setEnabled(previous);
		playPauseButton.setEnabled(playPause);
	}

	/**
	 * The duration parameter is the hold time in ms and shadows the track-duration field, which is
	 * read as this.duration below. repeatcount 0 is the first step of a hold and -1 is the
	 * release.
	 */
	@Override
	public final void onRepeat(View v, long duration, int repeatcount) {
		if(musicService != null) {
			// The first step only resets the throttle, so no seek is issued until the next step.
			if(repeatcount == 0) {
				lastSeekOffset = 0;
				return;
			}
			if(v.getId() == R.id.rewind_button) {
				long offset = 0;
				// The offset grows ten times the hold time up to 5 s, then 40 times beyond that.
				// At 2000 ms it is 20000; at 5000 ms both branches give 50000; at 6000 ms it is
				// 90000.
				if(duration >= 5000) {
					offset = 50000 + (duration - 5000) * 40;
				} else {
					offset = duration * 10;
				}
				// The offset is measured from the cached position, clamped so it never goes below
				// zero.
				long seekPos = position - offset;
				if(seekPos < 0) {
					seekPos = 0;
				}
				// A seek is sent only when the offset has grown by more than 250 since the last
				// seek in this hold, or on release. A release after a seek therefore repeats that
				// seek once.
				if(offset - lastSeekOffset > 250 || repeatcount < 0) {
					musicService.seekTo((int)seekPos);
					lastSeekOffset = offset;
				}
			} else if(v.getId() == R.id.forward_button) {
				long offset = 0;
				if(duration >= 5000) {
					offset = 50000 + (duration - 5000) * 40;
				} else {
					offset = duration * 10;
				}
				long seekPos = position + offset;
				// Clamped to the cached track duration, not to the hold time.
				if(seekPos > this.duration) {
					seekPos = this.duration;
				}
				if(offset - lastSeekOffset > 250 || repeatcount < 0) {
					musicService.seekTo((int)seekPos);
					lastSeekOffset = offset;
				}
				
			}
		}
	}
	
}
