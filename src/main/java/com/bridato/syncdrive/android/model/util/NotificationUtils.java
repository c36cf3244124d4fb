/*
 * Reads the text color that the platform's default notification layout uses for its title, and
 * sets notifications to public lock-screen visibility before posting them. The color comes from
 * building a throwaway notification with setLatestEventInfo, inflating its content layout, and
 * reading the default color of its title TextView. The result is cached in the instance.
 * Visibility is written through a reflected Notification field that the static initializer
 * resolves once and that is used only on Lollipop and later.
 */
package com.bridato.syncdrive.android.model.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.reflect.Field;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationUtils {

    /**
     * Stays null below Lollipop, or when the field lookup fails.
     */
    private static Field visibilityField = null;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                visibilityField = Notification.class.getDeclaredField("visibility");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }

    private final Context context;

    /**
     * Returned until a color has been resolved; colorResolved becomes true only when a color was
     * actually read.
     */
    private int textColor = Color.BLACK;
    private boolean colorResolved = false;

    @Inject
    public NotificationUtils(Context context) {
        this.context = context;
    }

    public final int getTextColor() {
        // If any step yields null, black is returned and the lookup is tried again on the next
        // call.
        if (!colorResolved) {
            ViewGroup notificationView = inflateNotificationView(context);
            if (notificationView != null) {
                TextView titleView = findTitleView(notificationView);
                if (titleView != null) {
                    ColorStateList colors = titleView.getTextColors();
                    if (colors != null) {
                        textColor = colors.getDefaultColor();
                        colorResolved = true;
                    }
                }
            }
        }
        return textColor;
    }

    private TextView findTitleView(ViewGroup group) {
        TextView textView = null;
        //search title by id, then fall back to the first TextView in the hierarchy
        try {
            // A view with this id that is not a TextView makes the cast throw; the exception is
            // printed and the search falls back.
            textView = (TextView) group.findViewById(android.R.id.title);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return textView == null ? findTextView(group) : textView;
    }

    /**
     * Depth-first search in child order: it returns the first TextView found, descending into each
     * ViewGroup before looking at later siblings, or null if none exists.
     */
    private TextView findTextView(ViewGroup group) {
        TextView textView = null;
        int childCount = group.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = group.getChildAt(index);
            if (child instanceof TextView) {
                textView = (TextView) child;
                break;
            }
            if (child instanceof ViewGroup) {
                textView = findTextView((ViewGroup) child);
                if (textView != null) {
                    break;
                }
            }
        }
        return textView;
    }

    private static ViewGroup inflateNotificationView(Context context) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Resources r = context.getResources();
        Context ctx = context.getApplicationContext();
        ViewGroup groupView = null;
        // Returns null if the notification manager, resources or application context is missing,
        // or if inflation throws.
        if (nm != null && r != null && ctx != null) {
            Notification notification = new Notification(android.R.id.empty, "", System.currentTimeMillis());
            PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(), 0);
            notification.setLatestEventInfo(ctx, "", "", pi);

            RemoteViews view = notification.contentView;
            if (view != null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (inflater != null) {
                    try {
                        // Inflated without a parent, since only the view's colors are read.
                        groupView = (ViewGroup) inflater.inflate(view.getLayoutId(), null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return groupView;
    }

    /**
     * Does nothing once a color is cached; it never forces a second lookup.
     */
    public final void updateTextColor() {
        getTextColor();
    }

    public static void setPublicVisibility(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                visibilityField.set(notification, Notification.VISIBILITY_PUBLIC);
            } catch (IllegalAccessException e) {
                // IllegalAccessException is rethrown unchecked so that callers need not declare
                // it.
                throw new RuntimeException(e);
            }
        }
    }

    public static void notifyWithVisibility(NotificationManager manager, int id, Notification notification) {
        // Visibility is set before posting so that the manager receives the changed notification.
        setPublicVisibility(notification);
        manager.notify(id, notification);
    }

    public static void notifyTaggedWithVisibility(NotificationManager manager, String tag, int id, Notification notification) {
        setPublicVisibility(notification);
        manager.notify(tag, id, notification);
    }

}
