/*
 * Builds a media-playback notification, either from a media session's current metadata or from
 * explicit setters. The Builder holds the title, subtitle, large icon, session token and an
 * ordered list of actions, and applies them only in build(). On most devices build() passes them
 * to the wrapped NotificationCompat builder with MediaStyle. When the manufacturer contains
 * "huawei" and the device runs API 21 or 22 or is the hwG700-U10 model, it inflates custom layouts
 * instead and adds one tinted RemoteViews button per action. The result is wrapped in a
 * MediaNotification.
 */
package com.talvelio.common.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.talvelio.common.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MediaNotification {

    /**
     * Assigned only by Builder.build and stays null until then.
     */
    private Notification notification;

    public Notification getNotification() {
        return notification;
    }

    /**
     * A builder filled from the session's metadata (title, subtitle, icon) and token; null while
     * the session has no metadata.
     */
    public static Builder from(Context context, MediaSessionCompat mediaSession, String channel) {
        // The metadata is read once here, so later metadata changes are picked up only by calling
        // from again; a null title, subtitle or icon from the description is stored as null.
        MediaMetadataCompat metadata = mediaSession.getController().getMetadata();
        if (metadata == null) return null;
        MediaDescriptionCompat description = metadata.getDescription();
        return new Builder(context, channel)
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(description.getIconBitmap())
                .setMediaSession(mediaSession.getSessionToken())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }


    /**
     * Small icon, content intent, when and visibility go straight to the wrapped builder and so
     * apply on both build paths; title, subtitle, icon, token and actions are held here until
     * build() picks a path.
     */
    public final static class Builder {

        private final Context context;
        private NotificationCompat.Builder builder;
        private MediaSessionCompat.Token token;
        /**
         * Indices into mActions, in the order they appear in the compact view.
         */
        private int[] smallActions;
        /**
         * Insertion order matters: the expanded layout and the standard notification list actions
         * in this order, and smallActions index into it.
         */
        public List<NotificationCompat.Action> mActions;
        private Bitmap bigIcon;

        private CharSequence contentTitle;
        private CharSequence subText;

        public Builder(Context context, String channel) {
            builder = new NotificationCompat.Builder(context, channel);
            mActions = new ArrayList<>();
            // An empty array, not null, so both build paths get no compact actions until
            // setSmallActions is called.
            smallActions = new int[0];
            this.context = context;
        }

        public Builder addAction(NotificationCompat.Action action) {
            mActions.add(action);
            return this;
        }

        /**
         * The array is kept as passed; for example setSmallActions(0, 2) picks the first and third
         * added actions for the compact view.
         */
        public Builder setSmallActions(int... actionsIndices) {
            smallActions = actionsIndices;
            return this;
        }

        public Builder setMediaSession(MediaSessionCompat.Token token) {
            this.token = token;
            return this;
        }

        public Builder setSmallIcon(int resId) {
            builder.setSmallIcon(resId);
            return this;
        }

        public Builder setLargeIcon(Bitmap bitmap) {
            this.bigIcon = bitmap;
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public Builder setVisibility(int visibility) {
            // Below API 21 the visibility value is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder.setVisibility(visibility);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            this.contentTitle = title;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.subText = text;
            return this;
        }

        public NotificationCompat.Builder getBuilder() {
            return builder;
        }

        public MediaNotification build() {
            MediaNotification mediaNotification = new MediaNotification();
            if (isHuawei())
                mediaNotification.notification = buildInHuawei();
            else
                mediaNotification.notification = buildNormal();
            return mediaNotification;
        }


        /**
         * Zero means the color is derived from the theme: white first, then the text color of the
         * status-bar event title appearance if that attribute resolves. Any nonzero color is
         * returned unchanged.
         */
        private int resolveColor(int color) {
            if (color == 0) {
                int resolvedColor = ContextCompat.getColor(context, android.R.color.white);
                TypedArray secondaryTextColorTypedArray = context.obtainStyledAttributes(
                        android.R.style.TextAppearance_StatusBar_EventContent_Title,
                        new int[]{android.R.attr.textColor});
                // getColor falls back to white when the attribute is undefined; recycle returns
                // the pooled TypedArray and must follow the read.
                resolvedColor = secondaryTextColorTypedArray.getColor(0, resolvedColor);
                secondaryTextColorTypedArray.recycle();
                return resolvedColor;
            } else {
                return color;
            }
        }


        /**
         * Generates an instance of a {@link RemoteViews} from a given notification action.
         *
         * @param action The action to be represented by the view.
         * @return A view suitable for use in a media-style notification.
         */
        RemoteViews generateActionView(NotificationCompat.Action action) {
            // An action without a PendingIntent still gets an icon and content description, but no
            // click handler.
            boolean tombstone = (action.actionIntent == null);
            RemoteViews button = new RemoteViews(context.getPackageName(), R.layout.notification_media_action);
            button.setImageViewResource(R.id.action0, action.getIcon());

            // Tint the action icon through the hidden setDrawableParameters method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int color = resolveColor(0);
                Method method = null;
                try {
                    // Any reflection failure is printed and the icon stays untinted; building the
                    // notification continues.
                    method = RemoteViews.class.getMethod("setDrawableParameters", int.class, boolean.class, int.class, int.class, PorterDuff.Mode.class, int.class);
                    if (method != null) {
                        // The icon is tinted with the resolved theme text color using SRC_ATOP,
                        // which recolors only the icon's opaque pixels.
                        method.invoke(button, R.id.action0, false, -1, color, PorterDuff.Mode.SRC_ATOP, -1);
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            if (!tombstone) {
                button.setOnClickPendingIntent(R.id.action0, action.getActionIntent());
            }
            button.setContentDescription(R.id.action0, action.getTitle());
            return button;
        }

        /**
         * Indices at or past the list size are skipped, so smallActions {0, 3} with two actions
         * yields only the first action; a negative index makes get throw.
         */
        List<NotificationCompat.Action> getSmallActions() {
            List<NotificationCompat.Action> actions = new ArrayList<>();
            for (int i : smallActions) {
                if (i < mActions.size()) {
                    actions.add(mActions.get(i));
                }
            }
            return actions;
        }

        Notification buildInHuawei() {
            // The compact layout receives only the small actions, while the expanded layout below
            // receives every action.
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_media_player);

            // The actions container is emptied first, so only the generated buttons end up in it.
            contentView.removeAllViews(R.id.actions);
            for (NotificationCompat.Action action : getSmallActions()) {
                contentView.addView(R.id.actions, generateActionView(action));
            }

            RemoteViews expView = new RemoteViews(context.getPackageName(), R.layout.notification_media_player_expanded);
            expView.removeAllViews(R.id.actions);
            for (NotificationCompat.Action action : mActions) {
                expView.addView(R.id.actions, generateActionView(action));
            }

            contentView.setImageViewBitmap(R.id.icon, bigIcon);
            expView.setImageViewBitmap(R.id.icon, bigIcon);

            // Each setText call is made on the remote TextView; the subtitle appears only in the
            // expanded view.
            contentView.setCharSequence(R.id.lbl_title, "setText", contentTitle);
            expView.setCharSequence(R.id.lbl_title, "setText", contentTitle);
            expView.setCharSequence(R.id.lbl_subtitle, "setText", subText);

            // On this model both layouts get a fixed gray background.
            if (Build.DEVICE.equalsIgnoreCase("hwG700-U10")) {
                contentView.setInt(R.id.root, "setBackgroundColor", Color.parseColor("#a0a0a0"));
                expView.setInt(R.id.root, "setBackgroundColor", Color.parseColor("#a0a0a0"));
            }

            // No MediaStyle, token or addAction is set on this path, so actions exist only as
            // buttons inside the custom layouts.
            builder.setCustomContentView(contentView);
            builder.setCustomBigContentView(expView);

            return builder.build();
        }


        private Notification buildNormal() {

            // The wrapped builder's list is cleared so that calling build twice does not add each
            // action twice.
            builder.mActions.clear();
            for (NotificationCompat.Action action : mActions) {
                builder.addAction(action);
            }
            builder.setContentTitle(contentTitle)
                    .setContentText(subText)
                    .setLargeIcon(bigIcon);

            // The token is null here if setMediaSession was never called; unlike the custom path,
            // compact indices are passed unfiltered.
            builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(smallActions)
                    .setMediaSession(token));

            return builder.build();
        }


        /**
         * The manufacturer check is required in every case; the API level or device check only
         * narrows which Huawei devices take the custom layout path.
         */
        private boolean isHuawei() {
            return ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) ||
                    (Build.DEVICE.equalsIgnoreCase("hwG700-U10"))) &&
                    Build.MANUFACTURER.toLowerCase().contains("huawei");
        }
    }
}
