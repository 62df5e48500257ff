// Stands in for the system's media session service: relays what a controller sends (transport
// controls, commands, custom actions, media buttons) to the session's callback, and what the session
// publishes (metadata, playback state, extras, queue title) to its controllers.
package com.dp.ezfolderplayer.host;

import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public final class SessionRelay {

  private final Object callbackStub;
  private final ISessionController inertController;
  private final ISession inertSession;
  // What the session published, by name ("Metadata", "PlaybackState", ...), and who listens.
  private final Map<String, Object> published = new HashMap<>();
  private final List<ISessionControllerCallback> callbacks = new ArrayList<>();
  private final List<MediaController> controllers = new ArrayList<>();

  private SessionRelay(MediaSession framework) {
    callbackStub = ReflectionHelpers.getField(framework, "mCbStub");
    inertController = framework.getSessionToken().getBinder();
    inertSession = ReflectionHelpers.getField(framework, "mBinder");
  }

  /** Relays between the session and its own controllers and every controller built from its token. */
  public static void install(MediaSessionCompat session) {
    MediaSession framework = (MediaSession) session.getMediaSession();
    SessionRelay relay = new SessionRelay(framework);
    MediaMetadataCompat metadata =
        ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
    relay.published.put("Metadata", metadata == null ? null : metadata.getMediaMetadata());
    relay.published.put("PlaybackState", ReflectionHelpers.getField(framework, "mPlaybackState"));
    Object controller = Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
        new Class<?>[] {ISessionController.class}, (proxy, method, args) -> relay.control(proxy, method, args));
    ReflectionHelpers.setField(framework.getSessionToken(), "mBinder", controller);
    ReflectionHelpers.setField(framework.getController(), "mSessionBinder", controller);
    ReflectionHelpers.setField(session.getController().getMediaController(), "mSessionBinder", controller);
    ReflectionHelpers.setField(framework, "mBinder",
        Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[] {ISession.class},
            (proxy, method, args) -> relay.publish(method, args)));
    relay.show(framework.getController());
    relay.show((MediaController) session.getController().getMediaController());
  }

  // x(pkg, args...) goes to the callback stub as onX(pkg, pid, uid, args...); the rest to the inert binder.
  private synchronized Object control(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    int count = args == null ? 0 : args.length;
    if (name.equals("equals")) {
      return proxy == args[0];
    } else if (name.equals("hashCode")) {
      return System.identityHashCode(proxy);
    } else if (name.equals("registerCallback")) {
      callbacks.add((ISessionControllerCallback) args[1]);
      show(((WeakReference<MediaController>) ReflectionHelpers.getField(args[1], "mController")).get());
      return null;
    } else if (name.equals("unregisterCallback")) {
      callbacks.remove(args[0]);
      return null;
    } else if (count == 0 && name.startsWith("get") && published.containsKey(name.substring(3))) {
      // Getters give the last published value as stored; the system service instead moves a
      // playing state's position forward by the time passed since it was set.
      return published.get(name.substring(3));
    } else if (name.equals("sendMediaButton")) {
      name = "mediaButtonFromController";
      args = new Object[] {args[0],
          new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1])};
    } else if (name.equals("skipToQueueItem")) {
      name = "skipToTrack";
    } else if (name.startsWith("send")) {
      name = name.substring(4);
    }
    Method target = find(callbackStub, "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1), count + 2);
    if (count == 0 || target == null) {
      return call(method, inertController, args);
    }
    Object[] callArgs = new Object[count + 2];
    callArgs[0] = args[0];
    callArgs[1] = Process.myPid();
    callArgs[2] = Process.myUid();
    System.arraycopy(args, 1, callArgs, 3, count - 1);
    target.invoke(callbackStub, callArgs);
    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
  }

  // setX(value, ...) is kept as X and goes to every controller callback as onXChanged(value).
  private synchronized Object publish(Method method, Object[] args) throws Throwable {
    String name = method.getName().substring(3);
    if (method.getName().startsWith("set")
        && find(ISessionControllerCallback.class, "on" + name + "Changed", 1) != null) {
      published.put(name, args[0]);
      for (MediaController controller : new ArrayList<>(controllers)) {
        show(controller);
      }
      for (ISessionControllerCallback callback : callbacks) {
        find(callback, "on" + name + "Changed", 1).invoke(callback, args[0]);
      }
    }
    return call(method, inertSession, args);
  }

  // Robolectric's ShadowMediaController answers getMetadata() and the like from values set on it.
  private void show(MediaController controller) {
    if (!controllers.contains(controller)) {
      controllers.add(controller);
    }
    Object shadow = Shadow.extract(controller);
    for (Map.Entry<String, Object> entry : published.entrySet()) {
      Method setter = find(shadow, "set" + entry.getKey(), 1);
      if (setter != null) {
        ReflectionHelpers.callInstanceMethod(shadow, setter.getName(),
            ReflectionHelpers.ClassParameter.from(setter.getParameterTypes()[0], entry.getValue()));
      }
    }
  }

  private static Method find(Object target, String name, int parameterCount) {
    for (Method m : (target instanceof Class ? (Class<?>) target : target.getClass()).getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == parameterCount) {
        return m;
      }
    }
    return null;
  }

  private static Object call(Method method, Object target, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
