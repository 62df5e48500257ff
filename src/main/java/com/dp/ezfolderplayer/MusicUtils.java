package com.dp.ezfolderplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.IOException;

/**
 * The older screens' link to NewMusicService through a media browser and the session's controller.
 * Its controller callback sends the playstatechanged and metachanged local broadcasts.
 */
public class MusicUtils {
    private static final String TAG = AppLog.makeTag("MusicUtils");

    /**
     * The connected service, null while none is connected.
     */
    public static PlayerService playerService;
    // A command given before the controller is ready waits here until it is.
    private static String pendingMediaId;
    private static long[] pendingIds;

    public static class ServiceToken {
        private MediaBrowserCompat browser;
        private PlayerService service;
    }

    /**
     * The playing song as the session's metadata tells it.
     */
    public static class PlayerService extends MediaControllerCompat.Callback {
        private final Context context;
        private final MediaBrowserCompat browser;
        private final MediaControllerCompat controller;

        PlayerService(Context context, MediaBrowserCompat browser, MediaControllerCompat controller) {
            this.context = context;
            this.browser = browser;
            this.controller = controller;
        }

        private String getString(String key) throws RemoteException {
            if (!browser.isConnected()) {
                throw new RemoteException("Not connected");
            }
            MediaMetadataCompat metadata = controller.getMetadata();
            return metadata == null ? null : metadata.getString(key);
        }

        /**
         * -1 when nothing is loaded.
         */
        public long getAudioId() throws RemoteException {
            String id = getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            return id == null ? -1 : Long.parseLong(id);
        }

        public String getTitle() throws RemoteException {
            return getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        }

        public String getArtistName() throws RemoteException {
            return getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
        }

        /**
         * Read from the album art URI, -1 when there is none.
         */
        public long getAlbumId() throws RemoteException {
            String uri = getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            return uri == null ? -1 : ContentUris.parseId(Uri.parse(uri));
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            send("com.dp.ezfolderplayer.playstatechanged");
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            send("com.dp.ezfolderplayer.metachanged");
        }

        private void send(String action) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        }
    }

    /**
     * Connects to the service; the connection hears onServiceConnected once the controller is
     * ready, with a null binder.
     */
    public static ServiceToken bindService(Activity activity, final ServiceConnection connection) {
        final Context context = activity.getApplicationContext();
        final ComponentName name = new ComponentName(context, NewMusicService.class);
        final ServiceToken token = new ServiceToken();
        token.browser = new MediaBrowserCompat(context, name,
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        try {
                            token.service = new PlayerService(context, token.browser,
                                    new MediaControllerCompat(context, token.browser.getSessionToken()));
                        } catch (RemoteException e) {
                            AppLog.warn(TAG, "Could not create the media controller: " + e);
                            return;
                        }
                        token.service.controller.registerCallback(token.service);
                        playerService = token.service;
                        if (pendingIds != null) {
                            long[] ids = pendingIds;
                            pendingIds = null;
                            send(pendingMediaId, ids);
                        }
                        connection.onServiceConnected(name, null);
                    }

                    @Override
                    public void onConnectionSuspended() {
                        release(token);
                        connection.onServiceDisconnected(name);
                    }
                }, null);
        token.browser.connect();
        return token;
    }

    public static void unbindService(ServiceToken token) {
        release(token);
        token.browser.disconnect();
    }

    private static void release(ServiceToken token) {
        if (token.service != null) {
            token.service.controller.unregisterCallback(token.service);
            if (playerService == token.service) {
                playerService = null;
            }
            token.service = null;
        }
    }

    public static void playAll(Context context, long[] ids) {
        playAll(context, ids, 0);
    }

    /**
     * Replaces the queue with ids and plays the one at position; an empty array does nothing.
     */
    public static void playAll(Context context, long[] ids, int position) {
        if (ids.length > 0) {
            send(String.valueOf(ids[position]), ids);
        }
    }

    /**
     * Appends ids to the queue.
     */
    public static void enqueue(Context context, long[] ids) {
        send(null, ids);
    }

    // A null mediaId appends, any other plays from that audio id.
    private static void send(String mediaId, long[] ids) {
        if (playerService == null) {
            pendingMediaId = mediaId;
            pendingIds = ids;
            return;
        }
        Bundle extras = new Bundle();
        extras.putLongArray("audio_id_array", ids);
        MediaControllerCompat.TransportControls controls = playerService.controller.getTransportControls();
        if (mediaId == null) {
            controls.sendCustomAction("com.dp.ezfolderplayer.action.ENQUEUE", extras);
        } else {
            controls.playFromMediaId(mediaId, extras);
        }
    }

    /**
     * Songs replace the queue when nothing plays and are appended to it while a song plays.
     */
    public static boolean shouldReplaceQueue() {
        PlaybackStateCompat state = playerService == null ? null : playerService.controller.getPlaybackState();
        return state == null || state.getState() != PlaybackStateCompat.STATE_PLAYING;
    }

    /**
     * The album's art, or with albumId -1 the song's own; null when it can't be opened.
     */
    public static Uri getAlbumArtUri(Context context, long audioId, long albumId) {
        Uri uri = albumId < 0
                ? Uri.parse("content://media/external/audio/media/" + audioId + "/albumart")
                : ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        try {
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
            if (fd == null) {
                return null;
            }
            fd.close();
            return uri;
        } catch (IOException e) {
            return null;
        }
    }
}
