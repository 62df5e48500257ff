/*
 * Exercises NewMusicService end to end under Robolectric, through a MediaBrowserCompat and a
 * MediaControllerCompat bound to its session, plus direct onStartCommand calls for custom actions,
 * media buttons and widget clicks. Each test starts from five WAV files under a temporary Music
 * folder, and the asserted listings give them the audio ids a 1, b 2, c 3, jazz/d 4 and
 * jazz/cool/jazzy 5. Commands go through transport controls, and results are read back as title,
 * playback state, position and a two-digit mode string, after running the main looper so the
 * service's posted work has landed. Calling restart and then connect replaces the service, so a
 * new instance has to read back the saved state.
 */
package com.dp.ezfolderplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.widget.TextView;
import com.dp.ezfolderplayer.host.Host;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class NewMusicServiceTest {
  /**
   * Prefix for the service's custom action names, used both as start-intent actions and as custom
   * session actions.
   */
  private static final String A = "com.dp.ezfolderplayer.action.";
  /**
   * Values of PlaybackStateCompat.STATE_PLAYING, STATE_PAUSED and STATE_STOPPED, compared against
   * getState().
   */
  private static final int PLAYING = 3, PAUSED = 2, STOPPED = 1;
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();
  private File music;
  /**
   * Controller for the service under test; each connect replaces it, so s.get() refers to the
   * instance the browser is bound to.
   */
  private ServiceController<NewMusicService> s;
  private MediaBrowserCompat browser;
  private MediaControllerCompat c;
  private List<MediaItem> items;

  @Before public void setUp() throws Exception {
    music = tmp.newFolder("Music");
    for (String f : "a b c jazz/d jazz/cool/jazzy".split(" ")) {
      File file = new File(music, f + ".wav");
      Host.writeWav(file.getParentFile(), file.getName(), 2000);
    }
    Host.setUp(music);
    connect();
  }

  /**
   * The controller can only be built after the browser connects, because it needs the session
   * token; the test fails if that takes more than 5000 ms.
   */
  private void connect() throws Exception {
    s = Host.bindService(NewMusicService.class);
    browser = new MediaBrowserCompat(app, new ComponentName(app, NewMusicService.class),
        new MediaBrowserCompat.ConnectionCallback(), null);
    browser.connect();
    assertTrue(Host.idleUntil(browser::isConnected, 5000));
    c = new MediaControllerCompat(app, browser.getSessionToken());
    c.registerCallback(new MediaControllerCompat.Callback() {});
  }

  /**
   * The browser is disconnected before the service is destroyed, and connect must run again before
   * c is used, since c still points at the old session.
   */
  private void restart() throws Exception {
    browser.disconnect();
    s.destroy();
  }

  private MediaControllerCompat.TransportControls tc() {
    return c.getTransportControls();
  }

  private void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private String title() {
    // Runs pending main-looper tasks first so the metadata reflects the command just sent.
    idle(0);
    return c.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
  }

  private void is(String title, int state) {
    assertEquals(title, title());
    assertEquals(state, c.getPlaybackState().getState());
  }

  private String next() {
    tc().skipToNext();
    return title();
  }

  private String prev() {
    tc().skipToPrevious();
    return title();
  }

  private String modes() {
    idle(0);
    // Repeat mode digit followed by shuffle mode digit, e.g. "21" is repeat all (2) with shuffle
    // on (1).
    return "" + c.getRepeatMode() + c.getShuffleMode();
  }

  private long pos() {
    return c.getPlaybackState().getPosition();
  }

  /**
   * The queue for playFromMediaId travels as audio ids under "audio_id_array".
   */
  private Bundle ids(long... ids) {
    Bundle b = new Bundle();
    b.putLongArray("audio_id_array", ids);
    return b;
  }

  /**
   * For example, play("2", 1, 2, 3) queues ids 1 to 3 and starts at id 2, which the tests then see
   * as title "b".
   */
  private void play(String id, long... ids) {
    tc().playFromMediaId(id, ids(ids));
  }

  private void start(Intent i) {
    // Calls onStartCommand directly with flags 0 and start id 1, without going through
    // Context.startService.
    s.get().onStartCommand(i, 0, 1);
  }

  private void key(int code) {
    // Only an ACTION_DOWN event is sent, so the service must act on it without a matching key-up.
    start(new Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
  }

  private String loaded() {
    // Fails after 5000 ms if no callback has filled items; each item is then rendered as its title
    // plus its id list when browsable, or its single audio id otherwise, e.g. "jazz[4, 5] a1 ".
    assertTrue(Host.idleUntil(() -> items != null, 5000));
    StringBuilder b = new StringBuilder();
    for (MediaItem i : items) {
      b.append(i.getDescription().getTitle()).append(i.isBrowsable()
          ? Arrays.toString(MediaIdUtils.getAudioIds(i.getDescription()))
          : MediaIdUtils.getAudioId(i.getDescription())).append(' ');
    }
    return b.toString();
  }

  @Test public void browsesFolder() {
    browser.subscribe(music.getPath(), new MediaBrowserCompat.SubscriptionCallback() {
      @Override public void onChildrenLoaded(String id, List<MediaItem> l) {
        items = l;
      }
    });
    // The folder sorts before the files and carries the ids of every track beneath it, including
    // the nested cool/jazzy.
    assertEquals("jazz[4, 5] a1 b2 c3 ", loaded());
    // A folder's media id is its absolute path, so it can itself be subscribed to.
    assertEquals(music.getPath() + "/jazz", items.get(0).getMediaId());
  }

  @Test public void searches() {
    browser.search("JAZ", null, new MediaBrowserCompat.SearchCallback() {
      @Override public void onSearchResult(String q, Bundle e, List<MediaItem> l) {
        items = l;
      }
    });
    // Matching ignores case and covers folder names and track titles; jazz/d is found only through
    // its folder.
    assertEquals("jazz[4, 5] jazzy4 ", loaded());
  }

  @Test public void plays() {
    play("2", 1, 2, 3);
    is("b", PLAYING);
    tc().pause();
    is("b", PAUSED);
    tc().play();
    is("b", PLAYING);
    // The files are written with 2000 as their length argument, so after seeking to 1500 another
    // 600 ms carries playback past the end of b and on to c.
    tc().seekTo(1500);
    idle(0);
    assertEquals(1500, pos());
    idle(600);
    is("c", PLAYING);
    // Skipping past the last track wraps to the first, and skipping back wraps again.
    assertEquals("a", next());
    assertEquals("c", prev());
    // Each token is the action (C cycles repeat, T toggles shuffle) followed by the expected
    // repeat and shuffle digits: repeat cycles 0, 2, 1, 0; reaching repeat one turns shuffle off,
    // and turning shuffle on under repeat one switches repeat to all, as C10 then T21 shows.
    for (String m : "C20 T21 C10 T21 T20 C10 C00".split(" ")) {
      start(new Intent(A + (m.charAt(0) == 'C' ? "CYCLE_REPEAT" : "TOGGLE_SHUFFLE")));
      assertEquals(m, m.charAt(0) + modes());
    }
  }

  @Test public void notifiesWhilePlaying() {
    play("1", 1);
    is("a", PLAYING);
    // 412 is the id under which the service posts its notification while playing.
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(412);
    assertEquals("a", "" + n.extras.getCharSequence(Notification.EXTRA_TITLE));
  }

  @Test public void widgetsShowTrackAndReact() {
    play("1", 1, 2);
    is("a", PLAYING);
    int one = w().createWidget(NewAppWidgetProvider4x1.class, R.layout.widget_4x1);
    int two = w().createWidget(NewAppWidgetProvider4x2.class, R.layout.widget_4x2);
    // The widgets only show the title once the pending service starts are delivered, so this drain
    // comes before their titles are read.
    click(one, 0);
    assertEquals("a a", text(one, R.id.widget_title) + " " + text(two, R.id.widget_title));
    click(one, R.id.widget_play_pause);
    is("a", PAUSED);
    click(two, R.id.widget_next);
    is("b", PLAYING);
    // Shuffle and then repeat, both pressed on the 4x2 widget, give shuffle on and repeat all, and
    // that widget's button labels follow.
    click(two, R.id.widget_shuffle);
    click(two, R.id.widget_repeat);
    assertEquals("21", modes());
    assertEquals("b b Shuffle on Repeat all", text(one, R.id.widget_title) + " "
        + text(two, R.id.widget_title) + " " + text(two, R.id.widget_shuffle) + " "
        + text(two, R.id.widget_repeat));
  }

  private ShadowAppWidgetManager w() {
    return shadowOf(AppWidgetManager.getInstance(app));
  }

  private String text(int widget, int id) {
    return "" + ((TextView) w().getViewFor(widget).findViewById(id)).getText();
  }

  // Clicks a widget button (0: none) and delivers the service starts that follow.
  private void click(int widget, int id) {
    if (id != 0) {
      w().getViewFor(widget).findViewById(id).performClick();
    }
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      start(i);
    }
  }

  @Test public void resumesAfterRestart() throws Exception {
    // Repeat all and shuffle on are set around play, so both must survive the restart, checked as
    // "21".
    tc().setRepeatMode(2);
    play("1", 1, 2, 3);
    tc().setShuffleMode(1);
    String t = next();
    tc().seekTo(700);
    // Pausing and idling come before restart so that position 700 is in place when the service
    // goes away.
    tc().pause();
    idle(0);
    restart();
    connect();
    assertEquals(t, title());
    assertEquals("21", modes());
    // The position comes back without playing, and play resumes from it rather than from zero.
    assertEquals(700, pos());
    tc().play();
    is(t, PLAYING);
    assertEquals(700, pos());
    // Shuffle history survives too: previous from the shuffled track returns to the first one
    // played.
    assertEquals("a", prev());
  }

  @Test public void mediaButtonsAndIdleStop() {
    // Repeat one keeps track a playing through the 31 s wait, so the idle stop must not fire while
    // playing.
    tc().setRepeatMode(1);
    play("1", 1);
    is("a", PLAYING);
    key(KeyEvent.KEYCODE_MEDIA_PAUSE);
    is("a", PAUSED);
    key(KeyEvent.KEYCODE_MEDIA_PLAY);
    is("a", PLAYING);
    idle(31000);
    assertFalse(shadowOf(s.get()).isStoppedBySelf());
    key(KeyEvent.KEYCODE_MEDIA_PAUSE);
    // After a pause the service stops itself between 29 s and 30.5 s of idling.
    idle(29000);
    assertFalse(shadowOf(s.get()).isStoppedBySelf());
    idle(1500);
    assertTrue(shadowOf(s.get()).isStoppedBySelf());
  }

  @Test public void queueOrderAndRepeatAtTheEnds() {
    // Enqueueing with nothing playing starts that track; the second enqueue only appends b after
    // c.
    tc().sendCustomAction(A + "ENQUEUE", ids(3));
    is("c", PLAYING);
    tc().sendCustomAction(A + "ENQUEUE", ids(2));
    idle(2100);
    is("b", PLAYING);
    // With repeat off, playback stops at the end of the queue and leaves b current in STOPPED.
    idle(2100);
    is("b", STOPPED);
    // Manual skips still wrap in both directions with repeat off.
    assertEquals("c", next());
    assertEquals("b", prev());
    tc().setRepeatMode(2);
    // Repeat all wraps from the end of b back to c, and repeat one then replays c instead of
    // advancing.
    idle(2100);
    is("c", PLAYING);
    tc().setRepeatMode(1);
    idle(2100);
    is("c", PLAYING);
    assertEquals("b", next());
  }

  @Test public void shuffleHistory() {
    play("1", 1, 2, 3);
    tc().setShuffleMode(1);
    // With shuffle on, two skips visit each of the other two tracks once.
    String t1 = next(), t2 = next();
    assertEquals(3, new HashSet<>(Arrays.asList("a", t1, t2)).size());
    assertEquals(t1, prev());
    // Previous walks the shuffle history back to the first track and stays there once the history
    // runs out.
    assertEquals("a", prev());
    assertEquals("a", prev());
    t1 = next();
    t2 = next();
    assertEquals(3, new HashSet<>(Arrays.asList("a", t1, t2)).size());
    // A fresh round of two skips again covers all three tracks, and the skip after it does not
    // repeat the last one.
    assertNotEquals(t2, next());
  }

  @Test public void goneTrackIsAnError() {
    // With "__PLAY_FOLDER__", the first listed id, b, plays first.
    play("__PLAY_FOLDER__", 2, 3);
    is("b", PLAYING);
    // Deleting the next file makes the move to it end in state 7, PlaybackStateCompat.STATE_ERROR;
    // skipping afterwards lands on b and plays.
    new File(music, "c.wav").delete();
    idle(2100);
    assertEquals(7, c.getPlaybackState().getState());
    assertEquals("b", next());
    is("b", PLAYING);
  }

  @Test public void parsesSavedState() throws Exception {
    // The service is destroyed before the preferences are written, so the instance created by
    // connect reads these values.
    restart();
    // The queue holds audio ids in order, current holds the id of the loaded track, and history
    // lists ids played before it, oldest first; shuffle, repeat and seek position sit beside them.
    app.getSharedPreferences("queue", 0).edit().putString("queue", "3,1,2")
        .putString("current", "1").putString("history", "2,1").putBoolean("shuffle_mode", true)
        .putInt("repeat_mode", 2).putLong("seek_pos", 500).commit();
    connect();
    assertEquals("a", title());
    assertEquals("21", modes());
    assertEquals(500, pos());
    // Next goes to c, and previous then walks back through the saved history, a and then b.
    assertEquals("c", next());
    assertEquals("a", prev());
    assertEquals("b", prev());
  }
}
