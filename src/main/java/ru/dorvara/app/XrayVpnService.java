/*
 * VpnService for Xray mode. A start intent posts a foreground notification and passes the config
 * to StartTask with 0 on a single-thread executor. Stop and revoke requests queue teardown on that
 * same executor. stopTunnel shuts down TProxyService first, then Xray through a JSON stopXray call
 * to LibXray, then resets DNS and closes the VPN interface, and finally broadcasts a disconnected
 * state. It is synchronized so that the main-thread call from onDestroy and executor calls cannot
 * interleave.
 */
package ru.dorvara.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.activity.DispatchTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import libXray.LibXray;

import org.json.JSONObject;

public final class XrayVpnService extends VpnService {
  /**
   * These keys are package-visible, unlike the start and stop constants, so other classes in the
   * app can read the state broadcast.
   */
  static final String ACTION_STATE = "ru.dorvara.app.XRAY_STATE";
  static final String EXTRA_CONNECTED = "connected";
  static final String EXTRA_ERROR = "error";
  private static final String ACTION_START = "ru.dorvara.app.XRAY_START";
  private static final String ACTION_STOP = "ru.dorvara.app.XRAY_STOP";
  private static final String EXTRA_CONFIG = "config";
  private static final String CHANNEL_ID = "dorvara_connection";
  private static final int NOTIFICATION_ID = 501;

  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public ParcelFileDescriptor vpnInterface;
  public boolean xrayRunning;
  public boolean tproxyRunning;

  public static void start(Context context, String xrayConfig) {
    Intent intent =
        new Intent(context, XrayVpnService.class)
            .setAction(ACTION_START)
            .putExtra(EXTRA_CONFIG, xrayConfig);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      // DispatchTask with 11 is queued on the single worker behind any pending StartTask.
      executor.execute(new DispatchTask(11, this));
      return START_NOT_STICKY;
    }
    // Intents with any other action, and a null intent, are ignored. START_NOT_STICKY means the
    // system will not restart the service.
    if (ACTION_START.equals(action)) {
      NotificationManager manager = getSystemService(NotificationManager.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(
            new NotificationChannel(
                CHANNEL_ID, "Подключение DorvaRa", NotificationManager.IMPORTANCE_LOW));
      }
      PendingIntent pendingIntent =
          PendingIntent.getActivity(
              this,
              0,
              new Intent(this, MainActivity.class),
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      Notification.Builder builder =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
              ? new Notification.Builder(this, CHANNEL_ID)
              : new Notification.Builder(this);
      // startForeground runs here on the main thread before the worker starts, which meets the
      // deadline that startForegroundService imposes.
      startForeground(
          NOTIFICATION_ID,
          builder
              .setSmallIcon(R.drawable.app_icon)
              .setContentTitle("DorvaRa")
              .setContentText("Xray подключён")
              .setContentIntent(pendingIntent)
              .setOngoing(true)
              .build());
      // The config is null if the extra is missing, and it is passed to StartTask unchanged.
      String xrayConfig = intent.getStringExtra(EXTRA_CONFIG);
      executor.execute(new StartTask(this, 0, xrayConfig));
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onRevoke() {
    // Teardown is queued here. onDestroy instead calls stopTunnel directly, because it shuts the
    // executor down right after.
    executor.execute(this::stopTunnel);
    super.onRevoke();
  }

  @Override
  public void onDestroy() {
    stopTunnel();
    executor.shutdownNow();
    super.onDestroy();
  }

  public void broadcastState(boolean connected, String error) {
    Intent intent =
        new Intent(ACTION_STATE)
            .setPackage(getPackageName())
            .putExtra(EXTRA_CONNECTED, connected);
    if (error != null) intent.putExtra(EXTRA_ERROR, error);
    sendBroadcast(intent);
  }

  public synchronized void stopTunnel() {
    // Each stage runs only if its flag is set, and its failures are swallowed. A partly started
    // tunnel can still be torn down, and a repeat call only resets DNS and broadcasts again.
    if (tproxyRunning) {
      try {
        TProxyService.stopService();
      } catch (Throwable ignored) {
      }
      tproxyRunning = false;
    }
    if (xrayRunning) {
      try {
        LibXray.invoke(
            new JSONObject()
                .put("apiVersion", 1)
                .put("method", "stopXray")
                .put("payload", new JSONObject())
                .toString());
      } catch (Exception ignored) {
      }
      xrayRunning = false;
    }
    LibXray.resetDNS();
    if (vpnInterface != null) {
      try {
        vpnInterface.close();
      } catch (Exception ignored) {
      }
      vpnInterface = null;
    }
    // Sent on every call, even when nothing was running.
    broadcastState(false, null);
  }
}
