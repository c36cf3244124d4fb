/*
 * Shows or hides a message bar to match the app's offline state. onCreateView sets the initial
 * state from OfflineModeManager, and the network listener methods later switch it by posting
 * Runnables through the activity's runOnUiThread. Offline while connecting shows the connecting
 * text without a retry button; offline and not connecting shows the offline text with the retry
 * button; online hides the container. The helpers do nothing until onCreateView sets
 * messageContainer, and notifications are dropped while no activity is attached.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager.OnAppNetworkChangedListener;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

/**
 * Fragment for handling global message board to communicate to the user in any scenario
 */

public class MessageBoardFragment extends AbstractBaseFragment implements OnAppNetworkChangedListener
{
    @Inject
    OfflineModeManager mOfflineModeManager;

    /**
     * Assigned in onCreateView; every helper checks it for null, so calls made before the view
     * exists change nothing.
     */
    private LinearLayout messageContainer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_message_board, null);
        messageContainer = (LinearLayout)rootView.findViewById(R.id.message_board_container);

        // Offline mode checking
        if (mOfflineModeManager.isAppInOfflineMode())
        {
            // mLog is not declared in this class; the messages only record which branch was taken.
            mLog.debug("MessageBoardFragment", "App in offline mode");
            if (mOfflineModeManager.isAppConnectingToServer())
            {
                hideRetryButton();
            }
            else
            {
                showRetryButton();
            }
            setContainerVisibility(View.VISIBLE);
        }
        else
        {
            mLog.debug("MessageBoardFragment", "App in online mode");
            setContainerVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    /**
     * Set the container visibility
     * @param visibility the view visibility 
     */
    protected final void setContainerVisibility(int visibility)
    {
        if (messageContainer != null)
        {
            messageContainer.setVisibility(visibility);
        }
    }

    /**
     * Hides the retry button
     */
    final void hideRetryButton()
    {
        if (messageContainer != null)
        {
            // Hiding the button also switches the text to the connecting message, so the two
            // always change together.
            messageContainer.findViewById(R.id.message_board_retry_button).setVisibility(View.GONE);
            ((TextView)messageContainer.findViewById(R.id.message_board_textview)).setText(R.string.app_connecting_to_server_message);
        }
    }

    /**
     * Shows the retry button
     */
    final void showRetryButton()
    {
        if (messageContainer != null)
        {
            messageContainer.findViewById(R.id.message_board_retry_button).setVisibility(View.VISIBLE);
            ((TextView)messageContainer.findViewById(R.id.message_board_textview)).setText(R.string.app_offline_message_without_retry);
        }
    }

    /**
     * Display the offline message with the retry button
     */
    @Override
    public void notifyNetworkError(Exception e)
    {
        // getActivity returns null while the fragment is detached, so a notification at that time
        // is ignored, not queued.
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(networkErrorAction);
        }
    }

    /**
     * Hide the error windows
     */
    @Override
    public void notifyNetworkConnected(AuthResponseStage authStage)
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(networkConnectedAction);
        }
    }
    
    /**
     * Shows the offline text and the retry button together, then reveals the container.
     */
    private Runnable networkErrorAction = new Runnable() {
        
        @Override
        public void run()
        {
                showRetryButton();
                setContainerVisibility(View.VISIBLE);            
        }
    };
    
    /**
     * Shared by notifyNetworkConnected and notifyAppOnline; it sets the connecting text before
     * hiding the container.
     */
    private Runnable networkConnectedAction = new Runnable() {
        
        @Override
        public void run()
        {
                hideRetryButton();
                setContainerVisibility(View.GONE);            
        }
    };

    @Override
    public void notifyAppOnline()
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(networkConnectedAction);
        }
    }
}
