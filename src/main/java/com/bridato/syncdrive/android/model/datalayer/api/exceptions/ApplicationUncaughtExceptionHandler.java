/*
 * Handles any exception that escapes a thread. It prints the thread name and stack trace, then
 * records a crash flag in preferences unless the application is still starting. It tries to turn
 * mobile data back on when the app had switched it off and a resource flag allows it. It then
 * cancels the app notification and finally hands the same thread and throwable to the wrapped
 * default handler. All collaborators come in through the constructor and are kept in final fields,
 * and the handler keeps no other state.
 */
package com.bridato.syncdrive.android.model.datalayer.api.exceptions;

import android.content.Context;
import android.net.ConnectivityManager;

import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An application uncaught exceptions handler.
 */
public class ApplicationUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Handler called last with the original thread and throwable, so its behaviour for the crash
     * runs only after the local cleanup here.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final PreferencesEndPoint preferencesEndPoint;
    private final NotificationCreator notificationCreator;
    private final ApiConfigManager apiConfigManager;
    private final Context context;
    private final PreferenceManager preferenceManager;
    private final ConnectivityManager connectivityManager;

    /**
     * Creates the handler wrapping the given default handler.
     */
    public ApplicationUncaughtExceptionHandler(Thread.UncaughtExceptionHandler pDefaultHandler,
            NotificationCreator notificationCreator,
            PreferencesEndPoint preferencesEndPoint,
            Context context,
            ApiConfigManager apiConfigManager,
            PreferenceManager preferenceManager,
            ConnectivityManager connectivityManager) {
        super();
        this.defaultHandler = pDefaultHandler;
        this.notificationCreator = notificationCreator;
        this.preferencesEndPoint = preferencesEndPoint;
        this.apiConfigManager = apiConfigManager;
        this.context = context;
        this.preferenceManager = preferenceManager;
        this.connectivityManager = connectivityManager;
    }

    /*
     * (non-Javadoc)
     * @see
     * java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang
     * .Thread, java.lang.Throwable)
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        // The null check guards only the logging; the crash flag, mobile-data, notification and
        // delegation steps still run when either argument is null.
        if ((thread != null) && (throwable != null)) {
            System.out.println("ApplicationUncaughtExceptionHandler Exception in " + thread.getName());
            throwable.printStackTrace();
        }
        // The applicationCrashed flag is written only once the application state has left
        // STARTING, so a crash during startup leaves the stored value as it was.
        if (apiConfigManager.getApplicationState() != ApplicationState.STARTING) {
            preferencesEndPoint.putBoolean("applicationCrashed", true);
        }
        // re-enable mobile data through reflection if it was suspended
        if (preferenceManager.isMobileDataDisabledByApp()
                && context.getResources().getBoolean(R.bool.restore_mobile_data_on_crash)) {
            Method dataConnSwitchmethod;
            try {
                // setMobileDataEnabled(boolean) is looked up by name and made accessible; if it is
                // absent, NoSuchMethodException is caught below and the rest of the block is
                // skipped.
                dataConnSwitchmethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled",
                        Boolean.TYPE);
                dataConnSwitchmethod.setAccessible(true);
                // The preference is read again right before the call and cleared only after invoke
                // returns, so a failing invoke leaves it set to true.
                if (preferenceManager.isMobileDataDisabledByApp()) {
                    dataConnSwitchmethod.invoke(connectivityManager, true);
                    preferenceManager.setMobileDataDisabledByApp(false);
                }
            } catch (IllegalAccessException e) {
                // Each reflection failure is printed and swallowed, so the notification cancel and
                // the default handler still run afterwards.
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        // Local cleanup finishes before the wrapped handler is called; if cancelNotification
        // threw, the default handler would not be reached.
        notificationCreator.cancelNotification();
        defaultHandler.uncaughtException(thread, throwable);
    }

}
