/*
 * Tracks UPnP media servers and Hi-Wi-Fi renderers on the network and drives playback on those
 * renderers through static helpers. On creation it binds to BrowserUpnpService. Once connected, it
 * registers a registry listener that feeds onDeviceAdded and onDeviceRemoved, publishes a local
 * media server once, loads the device's audio library on a background thread, and starts a network
 * search. The static lists, queues, per-renderer transport monitors and UPnP handle are shared by
 * every helper, so the helpers only work after that connection. Each playback helper finds a
 * renderer's AVTransport or RenderingControl service and runs the action through the control
 * point, chaining SetAVTransportURI into Play.
 */
package it.welrodex.hiwifi.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import it.welrodex.hiwifi.activities.NavigationDrawer;
import it.welrodex.hiwifi.browse.FileEntry;
import it.welrodex.hiwifi.browse.PlayQueue;
import it.welrodex.hiwifi.browse.TransportStateMonitor;
import it.welrodex.hiwifi.listeners.DeviceListener;
import it.welrodex.hiwifi.media.MediaNode;
import it.welrodex.hiwifi.media.MediaNodeRegistry;
import it.welrodex.hiwifi.media.MediaServerDevice;
import it.welrodex.hiwifi.other.DeviceRegistryListener;
import it.welrodex.hiwifi.other.GlobalState;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.STAllHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.Pause;
import org.jupnp.support.avtransport.callback.Play;
import org.jupnp.support.avtransport.callback.SetAVTransportURI;
import org.jupnp.support.avtransport.callback.Stop;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.renderingcontrol.callback.SetVolume;
import org.jupnp.util.MimeType;

public class DeviceListenerService extends android.app.Service implements DeviceListener {

  /**
   * Renderers whose friendly name starts with "Hi-Wi-Fi", in discovery order; every group action
   * loops over this list, and getPlaybackStates reads it in the same order.
   */
  public static List<Device<?, ?, ?>> renderers = new ArrayList<>();
  /**
   * Discovered MediaServer devices; a device seen again replaces its entry in place, and this
   * class removes none of them.
   */
  public static List<Device<?, ?, ?>> servers = new ArrayList<>();
  /**
   * Play queues keyed by a renderer's UDN identifier string, plus the shared key "AllParty";
   * created in onCreate only if still null.
   */
  public static HashMap<String, PlayQueue> partyGroups;
  /**
   * Set when the bind to BrowserUpnpService connects and cleared on disconnect; every helper below
   * needs it set.
   */
  public static AndroidUpnpService upnpService;
  /**
   * Transport monitor per renderer, added only for fully hydrated renderers; getDeviceState reads
   * the last state from here.
   */
  protected static HashMap<Device<?, ?, ?>, TransportStateMonitor> deviceStates;
  /** This service's listener on the UPnP registry. */
  private DeviceRegistryListener listener;
  /** Failed SetAVTransportURI calls in a row, per renderer: a URI is tried at most three times. */
  private static final Map<Device<?, ?, ?>, Integer> uriFailures = new ConcurrentHashMap<>();
  /**
   * Created on the first connection while still null and published in the UPnP registry; its
   * address is the host of every track URL.
   */
  public static MediaServerDevice localServer;
  /**
   * Makes loadAudioLibrary add the library once; onDestroy clears it.
   */
  private static boolean mediaLoaded = false;

  private IBinder binder;

  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
  };
  /**
   * Set in onCreate so loadAudioLibrary can query MediaStore through the content resolver.
   */
  public static Context appContext = null;

  /**
   * Sends the same volume value to each renderer, in list order.
   */
  public static void setVolume(long value) {
    for (Device<?, ?, ?> renderer : renderers) {
      setDeviceVolume(renderer, value);
    }
  }

  public static void playAllWith(FileEntry file) {
    // Only the first renderer's state decides. If the list is empty or that renderer is not
    // paused, every renderer is stopped first. When it is paused, no stop is sent, so playOnDevice
    // resumes paused renderers instead of loading the file.
    if (renderers.isEmpty() || !"PAUSED_PLAYBACK".equals(getPlaybackStates().get(0))) {
      for (Device<?, ?, ?> renderer : renderers) {
        stopDevice(renderer);
      }
    }
    for (Device<?, ?, ?> renderer : renderers) {
      playOnDevice(renderer, file);
    }
  }

  public static void setUriForAll(String uri) {
    for (Device<?, ?, ?> renderer : renderers) {
      setDeviceUri(renderer, uri);
    }
  }

  public static void setDeviceVolume(Device<?, ?, ?> device, long value) {
    // Null devices and devices without services are ignored. A SetVolume goes to every
    // RenderingControl service found, and its failures are dropped.
    if (device == null || device.getServices().length == 0) return;
    for (Service s : device.getServices()) {
      if (s.getServiceType().getType().equals("RenderingControl")) {
        try {
          upnpService.getControlPoint().execute(new SetVolume(s, value) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

            }

            @Override
            public void success(ActionInvocation invocation) {
              super.success(invocation);
            }
          });
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }

  public static void playOnDevice(final Device<?, ?, ?> device, final FileEntry file) {
    // A paused renderer is resumed with Play and the file argument is not used. Otherwise the
    // file's first resource URL is loaded and then played.
    if ("PAUSED_PLAYBACK".equals(getDeviceState(device))) {
      Service service = null;
      if (device.getServices().length != 0) {
        // The loop keeps the last AVTransport service it finds. Without one, no command is sent;
        // the helpers below use the same lookup.
        for (Service s : device.getServices()) {
          if (s.getServiceType().getType().equals("AVTransport")) {
            service = s;
          }
        }
      }
      if (service != null) {
        try {
          upnpService.getControlPoint().execute(new Play(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

            }
          });
        } catch (Exception ex) {

        }
      }
    } else {
      if (file != null) {
        // The entry is marked playing before any call and is cleared again if setting the URI or
        // starting playback fails.
        file.setPlaying(true);
        String uri = file.getItem().getFirstResource().getValue();
        Service service = null;
        if (device.getServices().length != 0) {
          for (Service s : device.getServices()) {
            if (s.getServiceType().getType().equals("AVTransport")) {
              service = s;
            }
          }
        }
        if (service != null) {
          final Service finalService = service;
          // Play is sent only from the success callback, so a renderer starts only after it has
          // accepted the new URI.
          upnpService.getControlPoint().execute(new SetAVTransportURI(finalService, uri) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
              // After clearing the flag, the whole call is made again for the same device and
              // file, up to three tries.
              file.setPlaying(false);
              if (uriFailures.merge(device, 1, Integer::sum) < 3) playOnDevice(device, file);
              else uriFailures.remove(device);
            }

            @Override
            public void success(ActionInvocation invocation) {
              // A success resets the count, so the three-try limit counts consecutive failures
              // only.
              uriFailures.remove(device);
              upnpService.getControlPoint().execute(new Play(finalService) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                  file.setPlaying(false);
                }
              });

            }
          });
        }
      }
    }
  }

  public static void setDeviceUri(Device<?, ?, ?> device, String uri) {
    // The renderer is stopped even when it has no AVTransport service or the URI is null; in that
    // case nothing else is sent.
    stopDevice(device);
    Service service = null;
    if (device.getServices().length != 0) {
      for (Service s : device.getServices()) {
        if (s.getServiceType().getType().equals("AVTransport")) {
          service = s;
        }
      }
    }
    if (service != null && uri != null) {
      try {
        final Service finalService = service;
        upnpService.getControlPoint().execute(new SetAVTransportURI(finalService, uri) {
          @Override
          public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

          }

          @Override
          public void success(ActionInvocation invocation) {
            // Playback starts only once the renderer has accepted the URI; failures of either step
            // are dropped.
            upnpService.getControlPoint().execute(new Play(finalService) {
              @Override
              public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

              }

              @Override
              public void success(ActionInvocation invocation) {

              }
            });
          }
        });
      } catch (Exception ex) {

      }
    }
  }

  public static void startParty() {
    // The "AllParty" queue must exist. It is advanced once, then endPartyOn advances each
    // renderer's own queue, if there is one, and resumes that renderer.
    partyGroups.get("AllParty").next();
    for (Device<?, ?, ?> renderer : renderers) {
      endPartyOn(renderer);
    }
  }

  public static void stopParty() {
    // Steps the shared "AllParty" queue back, then startPartyOn steps each renderer's own queue
    // back and resumes the renderer.
    partyGroups.get("AllParty").previous();
    for (Device<?, ?, ?> renderer : renderers) {
      startPartyOn(renderer);
    }
  }

  public static void resumeAll() {
    // Same stop rule as playAllWith, but the file comes from each renderer's queue through
    // resumeDevice rather than from an argument.
    if (renderers.isEmpty() || !"PAUSED_PLAYBACK".equals(getPlaybackStates().get(0))) {
      for (Device<?, ?, ?> renderer : renderers) {
        stopDevice(renderer);
      }
    }
    for (Device<?, ?, ?> renderer : renderers) {
      resumeDevice(renderer);
    }
  }

  public static void stopDevice(Device<?, ?, ?> device) {
    Service service = null;
    if (device.getServices().length != 0) {
      for (Service s : device.getServices()) {
        if (s.getServiceType().getType().equals("AVTransport")) {
          service = s;
        }
      }
    }
    // With no AVTransport service, nothing is sent and no error is raised.
    if (service != null) {
      try {
        upnpService.getControlPoint().execute(new Stop(service) {
          @Override
          public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

          }
        });
      } catch (Exception ex) {

      }
    }
  }

  public static void stopAllDevices() {
    for (Device<?, ?, ?> renderer : renderers) {
      stopDevice(renderer);
    }
  }

  public static void pauseDevice(Device<?, ?, ?> device) {
    Service service = null;
    if (device.getServices().length != 0) {
      for (Service s : device.getServices()) {
        if (s.getServiceType().getType().equals("AVTransport")) {
          service = s;
        }
      }
    }
    // Failures of Pause are dropped, so a renderer that cannot pause stays as it was.
    if (service != null) {
      try {
        upnpService.getControlPoint().execute(new Pause(service) {
          @Override
          public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

          }
        });
      } catch (Exception ex) {
      }
    }
  }

  public static void pauseAll() {
    for (Device<?, ?, ?> renderer : renderers) {
      pauseDevice(renderer);
    }
  }

  public static void endPartyOn(Device<?, ?, ?> device) {
    // Queues are keyed by the renderer's UDN identifier string. A renderer without a queue is
    // still resumed.
    String key = device.getIdentity().getUdn().getIdentifierString();
    if (partyGroups.containsKey(key)) {
      partyGroups.get(key).next();
    }
    resumeDevice(device);
  }

  public static ArrayList<String> getPlaybackStates() {
    // One entry per renderer, in list order. An entry is null when that renderer has no monitor.
    ArrayList<String> states = new ArrayList<>();
    for (Device<?, ?, ?> device : renderers) {
      states.add(getDeviceState(device));
    }
    return states;
  }

  public static void startPartyOn(Device<?, ?, ?> device) {
    String key = device.getIdentity().getUdn().getIdentifierString();
    if (partyGroups.containsKey(key)) {
      partyGroups.get(key).previous();
    }
    resumeDevice(device);
  }

  public static void registerShutdownHook() {
    // The hook shuts down the UPnP stack when the JVM exits. upnpService must still be set at that
    // point.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        upnpService.get().shutdown();
        upnpService = null;
      }
    });
  }

  public static void resumeDevice(Device<?, ?, ?> device) {
    String key;
    // While GlobalState reports a connection, all renderers share the "AllParty" queue. Otherwise
    // each renderer uses the queue under its own UDN.
    if (GlobalState.getConnected()) {
      key = "AllParty";
    } else {
      key = device.getIdentity().getUdn().getIdentifierString();
    }

    FileEntry file = null;
    // A file is taken only when shuffle is on and the queue has a current entry. With no file, a
    // renderer that is not paused gets no command at all.
    if (NavigationDrawer.shuffleOn && DeviceListenerService.partyGroups.containsKey(key) && DeviceListenerService.partyGroups.get(key).getCurrent() != null) {
      file = DeviceListenerService.partyGroups.get(key).getCurrent();
    }
    // A paused renderer resumes its present URI, whatever the queue's current entry is.
    if ("PAUSED_PLAYBACK".equals(getDeviceState(device))) {
      Service service = null;
      if (device.getServices().length != 0) {
        for (Service s : device.getServices()) {
          if (s.getServiceType().getType().equals("AVTransport")) {
            service = s;
          }
        }
      }
      if (service != null) {
        try {
          upnpService.getControlPoint().execute(new Play(service) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

            }
          });
        } catch (Exception ex) {

        }
      }
    } else {
      if (file != null) {
        file.setPlaying(true);
        String uri = file.getItem().getFirstResource().getValue();
        Service service = null;
        if (device.getServices().length != 0) {
          for (Service s : device.getServices()) {
            if (s.getServiceType().getType().equals("AVTransport")) {
              service = s;
            }
          }
        }
        if (service != null) {
          final Service finalService = service;
          final FileEntry finalFile = file;
          // As in playOnDevice, Play follows only a successful SetAVTransportURI, and the entry's
          // playing flag is cleared on either failure.
          upnpService.getControlPoint().execute(new SetAVTransportURI(finalService, uri) {
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
              // The retry re-reads the queue's current file, so it picks up any change in the
              // queue since the first attempt. There are up to three tries.
              finalFile.setPlaying(false);
              if (uriFailures.merge(device, 1, Integer::sum) < 3) resumeDevice(device);
              else uriFailures.remove(device);
            }

            @Override
            public void success(ActionInvocation invocation) {
              uriFailures.remove(device);
              upnpService.getControlPoint().execute(new Play(finalService) {
                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                  finalFile.setPlaying(false);
                }
              });

            }
          });
        }
      }
    }
  }

  public static String getDeviceState(Device<?, ?, ?> device) {
    String state = null;
    try {
      // If the device has no monitor, the lookup throws. The exception is printed and swallowed,
      // so the method returns null.
      state = deviceStates.get(device).getLastTransportState();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return state;
  }

  /**
   * Adds container "1" under the root node, with one MusicTrack per MediaStore audio row. Each
   * track is served from localServer's address.
   */
  private void loadAudioLibrary() {
    // A later call does nothing until onDestroy clears the flag.
    if (mediaLoaded) return;

    MediaNode rootMediaNode = MediaNodeRegistry.getRootNode();
    // Container "1" sits under parent "0" and is restricted and not writable. Its id is also every
    // track's parent id and its registry key.
    Container audioContainer = new Container("1", "0", "Audios", "Hi-Wi-Fi Media Server", new DIDLObject.Class("object.container"), 0);
    audioContainer.setRestricted(true);
    audioContainer.setWriteStatus(WriteStatus.NOT_WRITABLE);

    rootMediaNode.getContainer().addContainer(audioContainer);
    // The root's child count is raised by hand to count the new container.
    rootMediaNode.getContainer().setChildCount(rootMediaNode.getContainer().getChildCount() + 1);
    MediaNodeRegistry.putNode("1", new MediaNode("1", audioContainer));

    String[] projection = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID
    };

    // Reads every external audio row, with no selection or sort order. A null cursor or an empty
    // result leaves the container empty.
    Cursor cursor = appContext.getContentResolver().query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            null
    );

    if ((cursor != null) && (cursor.moveToFirst())) {

      do {

        // Ids look like "audio-item-42" for MediaStore id 42, and the same text is the URL path
        // under localServer.
        String id = "audio-item-" + cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        String media = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
        long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
        long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        String albumId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        // A row without a type/subtype MIME type is left out.
        if (media == null || media.indexOf('/') < 0) continue;

        // The MIME type is split at its first slash, so "audio/mpeg" gives type "audio" and
        // subtype "mpeg". The continue above still runs moveToNext, so only that row is skipped.
        Res res = new Res(
                new MimeType(
                        media.substring(0, media.indexOf('/')),
                        media.substring(media.indexOf('/') + 1)
                ),
                size,
                "http://" + localServer.getServerAddress() + "/" + id
        );

        // Milliseconds become h:m:s without zero padding. For example, 3725000 gives
        // 3725000/3600000 = 1 hour, then 125000/60000 = 2 minutes, then 5000/1000 = 5 seconds, so
        // "1:2:5".
        res.setDuration((duration / (1000 * 60 * 60)) + ":" + (duration % (1000 * 60 * 60) / (1000 * 60)) + ":" + (duration % (1000 * 60)) / 1000);

        try {
          // The album id is joined into a MediaStore album-art content URI. A URISyntaxException
          // skips only this track.
          final URI albumURI = new URI("content://" + MediaStore.AUTHORITY + "/external/audio/albumart/" + albumId);

          MusicTrack musicTrack = new MusicTrack(id, "1", title, artist, albumURI.toString(), new PersonWithRole(artist, "Performer"), res);
          audioContainer.addItem(musicTrack);
          audioContainer.setChildCount(audioContainer.getChildCount() + 1);
          // The track's node also keeps its file path, alongside the DIDL item.
          MediaNodeRegistry.putNode(id, new MediaNode(id, musicTrack, path));
        } catch (URISyntaxException ex) {
        }
      } while (cursor.moveToNext());
    }
    if (cursor != null) cursor.close();

    // The flag is set only once the scan has ended.
    mediaLoaded = true;
  }

  protected void notifyDeviceUpdate() {
    // Listeners receive this action whenever the device lists may have changed.
    sendBroadcast(new Intent("it.welrodex.hiwifi.service.device.update"));
  }

  @Override
  public void onDeviceAdded(Device<?, ?, ?> device) {
    // Types are matched by name. indexOf relies on Device equality, so a device seen again
    // replaces its old object at the same position.
    if (device.getType().getType().equals("MediaServer")) {
      int pos = servers.indexOf(device);
      if (pos >= 0) {
        servers.remove(pos);
        servers.add(pos, device);
      } else {
        servers.add(device);
      }
    }
    if (device.getType().getType().equals("MediaRenderer")) {
      // Renderers whose friendly name does not start with "Hi-Wi-Fi" are not tracked at all.
      if (device.getDetails().getFriendlyName().startsWith("Hi-Wi-Fi")) {
        int pos = renderers.indexOf(device);
        if (pos >= 0) {
          renderers.remove(pos);
          renderers.add(pos, device);
        } else {
          renderers.add(device);
        }
        // A renderer added before hydration gets no monitor until it is reported again fully
        // hydrated.
        if (device.isFullyHydrated()) {
          registerDeviceState(device);
        }
      }
    }
    // The broadcast is sent for every added device, including ignored ones.
    notifyDeviceUpdate();
  }

  @Override
  public void onDeviceRemoved(Device<?, ?, ?> device) {
    // Only the renderer list changes here; the server list and the monitors keep their entries.
    if (renderers != null) {
      int pos = renderers.indexOf(device);
      if (pos >= 0) renderers.remove(pos);
      notifyDeviceUpdate();
    }
  }

  protected void registerDeviceState(Device<?, ?, ?> device) {
    TransportStateMonitor state = new TransportStateMonitor(device);
    // A device found again replaces its monitor, whose polling ends.
    TransportStateMonitor replaced = deviceStates.put(device, state);
    if (replaced != null) replaced.stop();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    appContext = getApplicationContext();
    IntentFilter filter = new IntentFilter();
    filter.addAction("PLAYER_CHANGED");
    registerReceiver(receiver, filter);
    // The shared maps are created only when null, so queues and monitors outlive a destroy and
    // re-creation of the service.
    if (deviceStates == null) {
      deviceStates = new HashMap<>();
    }
    if (partyGroups == null) {
      partyGroups = new HashMap<>();
    }

    listener = new DeviceRegistryListener(this);

    // Connessione al servizio UPnP
    ServiceConnection serviceConnection = new ServiceConnection() {

      public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d("DEBUG", "[DeviceListenerService] onServiceConnected()");
        upnpService = (AndroidUpnpService) service;

        // Registro il listener dei device
        upnpService.getRegistry().addListener(listener);

        // Registro il MediaServer
        if(localServer == null) {
          // If creating or publishing the local server throws, the method returns and the network
          // search is not started on this connection.
          try {
            localServer = new MediaServerDevice(DeviceListenerService.this);
            upnpService.getRegistry().addDevice(localServer.getLocalDevice());
              // The MediaStore scan runs on its own thread, so onServiceConnected returns without
              // waiting for it.
              new Thread(new Runnable() {
                  public void run() {
                      loadAudioLibrary();
                  }
              }).start();

          }catch (Exception e){
              return;
          }
        }

        // Cerco i dispositivi UPnP sulla rete
        upnpService.getControlPoint().search(new STAllHeader());
      }

      public void onServiceDisconnected(ComponentName className) {
          Log.d("DEBUG", "[DeviceListenerService] onServiceDisconnected()");
        // Until the next connection, the static helpers have no UPnP handle to use.
        upnpService = null;
      }
    };

    // Bind del servizio
    getApplicationContext().bindService(
            new Intent(this, BrowserUpnpService.class),
            serviceConnection,
            Context.BIND_AUTO_CREATE
    );
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The receiver registered in onCreate is removed here so it does not leak.
    unregisterReceiver(receiver);
    // The next creation adds its own listener.
    if (upnpService != null) upnpService.getRegistry().removeListener(listener);
    // Clearing the flag lets loadAudioLibrary add the library again when it is next called.
    mediaLoaded = false;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }
}
