/*
 * An Android UPnP service that keeps its base behaviour and, when destroyed, releases its Wi-Fi
 * lock before the base teardown runs.
 */
package it.welrodex.hiwifi.services;

import android.content.Intent;
import android.net.wifi.WifiManager;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;

/**
 * Servizio UPnP personalizzato. Alla distruzione rilascia il wifilock se acquisito.
 */
public class BrowserUpnpService extends AndroidUpnpServiceImpl {

  protected WifiManager.WifiLock wifiLock;

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // The lock is released only while held, and the field is cleared so a later destroy does
    // nothing.
    if (wifiLock != null && wifiLock.isHeld()) {
      wifiLock.release();
    }
    wifiLock = null;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }
}
