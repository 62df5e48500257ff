/*
 * Hosts a PlayerSheetFragment full screen, held at slide offset 1, and answers the sheet's
 * requests. Collapsing or hiding the sheet finishes the activity. The folder button opens
 * FilesActivity at the song's folder. The equalizer button passes on the audio session id from the
 * playback state.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.File;

/**
 * The full-screen player of the older folder screen: the program's player sheet, expanded.
 */
public class PlayerActivity extends BaseMediaActivity implements PlayerSheetFragment.SheetListener {
    private PlayerSheetFragment playerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("general", Context.MODE_PRIVATE);
        // The theme is set before super.onCreate so the inflated layout uses it.
        setTheme(ThemeResolver.getThemeResId(prefs.getString("background_color", "dark"),
                prefs.getString("theme_color", "deep_blue_grey")));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        FragmentManager manager = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment itself, so looking it up
        // first avoids adding a second copy.
        playerFragment = (PlayerSheetFragment) manager.findFragmentById(R.id.player_container);
        if (playerFragment == null) {
            playerFragment = new PlayerSheetFragment();
            manager.beginTransaction().add(R.id.player_container, playerFragment).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's views exist from here on.
        playerFragment.setSlideOffset(1f);
    }

    @Override
    protected void onMediaControllerConnected(MediaControllerCompat controller) {
        // The sheet ignores this call until its view exists, and it binds again by itself in
        // onStart.
        playerFragment.onMediaControllerConnected();
    }

    @Override
    public void toggleSheet() {
        finish();
    }

    @Override
    public void hideSheet() {
        finish();
    }

    /**
     * Shows the playing song's folder in FilesActivity.
     */
    @Override
    public void onPathSelected(String currentMediaPath) {
        if (currentMediaPath != null) {
            Intent intent = new Intent(this, FilesActivity.class);
            intent.setAction("com.dp.ezfolderplayer.playertitle");
            // The data is the parent folder, e.g. /music/rock/song.mp3 becomes /music/rock.
            intent.setData(Uri.parse(new File(currentMediaPath).getParent()));
            startActivity(intent);
        }
        // Runs with or without a path, so a tap with no track just closes the player.
        finish();
    }

    @Override
    public void onOpenEqualizer() {
        MediaControllerCompat controller = getMediaControllerCompat();
        PlaybackStateCompat state = controller == null ? null : controller.getPlaybackState();
        Bundle extras = state == null ? null : state.getExtras();
        // Any missing link, such as no controller yet, no state or no extras, passes 0.
        EqualizerUtils.open(this, extras == null ? 0 : extras.getInt("audio_session_id", 0));
    }
}
