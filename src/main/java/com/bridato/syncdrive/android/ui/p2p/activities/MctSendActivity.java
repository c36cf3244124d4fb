/*
 * Stores the caller's visibility choice as a preference for the pairing screen. On a fresh start
 * whose intent turns off the intro, it clicks the intro's start link itself, so the transfer
 * begins without any tap.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;

/**
 * The old phone's send screen, opened from the mode selection: the source intro, with two options
 * from the caller. INTENT_FRIENDS_CAN_SEE_ME lets the new phone see this phone's name while
 * pairing (otherwise only its address); INTENT_SHOW_F shows the intro first, and without it the
 * transfer starts at once.
 */
public class MctSendActivity extends MctSourceIntroActivity
{
    /**
     * Read with false as the default, so the name stays hidden unless the caller asks for it.
     */
    public static final String INTENT_FRIENDS_CAN_SEE_ME = "friends_can_see_me";

    /**
     * Read with true as the default, so only an explicit false skips the intro.
     */
    public static final String INTENT_SHOW_F = "show_f";

    /** Read by ContentTransferServerPairingActivity when it announces this phone. */
    static final String PREF_FRIENDS_CAN_SEE_ME = "mct_friends_can_see_me";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getExited())
        {
            return;
        }
        mPreferencesEndPoint.putBoolean(PREF_FRIENDS_CAN_SEE_ME,
            getIntent().getBooleanExtra(INTENT_FRIENDS_CAN_SEE_ME, false));
        // savedInstanceState is null only on a first creation, so a recreated screen, for example
        // after rotation, does not click start again.
        if (savedInstanceState == null && !getIntent().getBooleanExtra(INTENT_SHOW_F, true))
        {
            // Posted so that it runs once the screen is shown, after onResume has stopped any
            // earlier server.
            final View start = findViewById(R.id.mct_welcome_target_url_link);
            start.post(new Runnable()
            {
                @Override
                public void run()
                {
                    start.performClick();
                }
            });
        }
    }
}
