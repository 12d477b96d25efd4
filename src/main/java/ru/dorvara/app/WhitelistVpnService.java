/*
 * Foreground service that runs the whitelist connection mode. A start intent's config text goes to
 * StartTask on a single-thread executor. WDTT stdout events supply a WireGuard config, which is
 * rewritten to exclude this app and to point at the local WDTT port, then brought up through
 * GoBackend. A stop intent sets stopRequested, destroys the helper process under processLock and
 * queues stopTunnel on the same executor. Results reach the UI as package-local state broadcasts.
 */
package ru.dorvara.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.config.BadConfigException;
import org.amnezia.awg.config.Config;
import org.json.JSONException;
import org.json.JSONObject;

public final class WhitelistVpnService extends Service {
  private static final String ACTION_START = "ru.dorvara.app.WHITELIST_START";
  private static final String ACTION_STOP = "ru.dorvara.app.WHITELIST_STOP";
  private static final String ACTION_STATE = "ru.dorvara.app.WHITELIST_STATE";
  private static final String EXTRA_CONFIG = "config";
  private static final String EXTRA_CONNECTED = "connected";
  private static final String EXTRA_ERROR = "error";
  private static final String CHANNEL_ID = "dorvara_whitelist";
  private static final int NOTIFICATION_ID = 504;
  /**
   * A single worker means queued start and stop tasks run one at a time, in submission order.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final ScheduledExecutorService scheduler =
      Executors.newSingleThreadScheduledExecutor();
  /**
   * Guards the process field, which the main thread in onStartCommand and the teardown code both
   * touch.
   */
  public final Object processLock = new Object();
  public final WhitelistTunnel tunnel = new WhitelistTunnel();
  public GoBackend backend;
  public Process process;
  /**
   * Pending task that a CONFIG event or stopTunnel cancels. It is read into a local and cleared
   * before cancel is called.
   */
  public ScheduledFuture<?> configTimeout;
  /**
   * Written on the main thread, so volatile makes the change visible to code running on the worker
   * threads.
   */
  public volatile boolean stopRequested;

  /**
   * optString with a default turns a missing key into an empty value. Whitespace-only values fail
   * too, so a key holding only spaces throws with the key name appended.
   */
  public static String requireString(JSONObject object, String key) {
    String value = object.optString(key, "").trim();
    if (value.isEmpty()) {
      throw new IllegalArgumentException("В настройках отсутствует ".concat(key));
    }
    return value;
  }

  /**
   * From Android O on, a service started with startForegroundService must call startForeground
   * soon after. onStartCommand does that on both start paths.
   */
  public static void start(Context context, String configText) {
    Intent intent =
        new Intent(context, WhitelistVpnService.class)
            .setAction(ACTION_START)
            .putExtra(EXTRA_CONFIG, configText);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    backend = new GoBackend(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent falls through to the missing-config branch below.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      stopRequested = true;
      // Destroying the process under the lock closes its output, so a worker blocked reading it
      // can return. The remaining teardown then queues behind any pending task.
      synchronized (processLock) {
        if (process != null) process.destroy();
      }
      executor.execute(this::stopTunnel);
      return START_NOT_STICKY;
    }

    String configText = intent == null ? null : intent.getStringExtra(EXTRA_CONFIG);
    // Without a config there is nothing to start; the state broadcast lets the UI show the error
    // before the service stops. startForeground still comes first, as startForegroundService
    // requires it.
    if (configText == null || configText.isBlank()) {
      startForeground(
          NOTIFICATION_ID, buildNotification("Подключение через белые списки…"));
      broadcastState(false, "Сервер не выдал настройки режима «Белые списки»");
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }
    startForeground(
        NOTIFICATION_ID, buildNotification("Подключение через белые списки…"));
    executor.execute(new StartTask(this, 6, configText));
    // START_REDELIVER_INTENT makes the system restart the service with this same config intent if
    // the process is killed.
    return START_REDELIVER_INTENT;
  }

  @Override
  public void onDestroy() {
    // stopTunnel runs directly on the main thread here, because the executor is shut down right
    // after and would not run queued work.
    stopRequested = true;
    stopTunnel();
    executor.shutdownNow();
    scheduler.shutdownNow();
    super.onDestroy();
  }

  // WDTT reports events on stdout as "__WDTT_EVENT__|KIND|json".
  public void readProcessEvents(Process wdtt, int port)
      throws IOException, InterruptedException, BadConfigException, JSONException {
    // Reads until the process closes stdout, then waits for it to exit. Lines without the prefix
    // and non-fatal ERROR events are skipped, while a fatal ERROR aborts by throwing.
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(wdtt.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (!line.startsWith("__WDTT_EVENT__|")) continue;
        // 15 is the prefix length, so the search for the bar after the kind starts just past it.
        // For example, "__WDTT_EVENT__|CONFIG|{...}" yields kind CONFIG and the payload after the
        // second bar.
        int separator = line.indexOf('|', 15);
        if (separator < 0) continue;
        String kind = line.substring(15, separator);
        String payloadJson = line.substring(separator + 1).trim();
        JSONObject payload =
            payloadJson.isEmpty() ? new JSONObject() : new JSONObject(payloadJson);
        if ("CONFIG".equals(kind)) {
          // The timeout is cleared and cancelled before the config is applied. A later CONFIG
          // event applies the tunnel again with its own config.
          Future<?> timeout = configTimeout;
          configTimeout = null;
          if (timeout != null) timeout.cancel(false);
          applyConfig(payload.optString("config"), port);
        } else if ("ERROR".equals(kind) && payload.optBoolean("fatal", false)) {
          throw new IllegalStateException(
              payload.optString("message", "Не удалось подключиться через белые списки"));
        }
      }
    }
    wdtt.waitFor();
  }

  public void applyConfig(String rawConfig, int port)
      throws IOException, BadConfigException {
    // optString returns empty rather than null when the key is absent, so this blank check covers
    // a missing config as well.
    if (rawConfig == null || rawConfig.isBlank()) {
      throw new IllegalStateException("WDTT не выдал конфигурацию WireGuard");
    }
    // CRLF is normalised so that the newline search below finds the end of the [Interface] header
    // line.
    String config = rawConfig.replace("\r\n", "\n");
    int section = config.indexOf("[Interface]");
    // indexOf with a negative start searches from 0, which is why section is checked on its own
    // below.
    int lineEnd = config.indexOf('\n', section);
    if (section < 0 || lineEnd < 0) {
      throw new IllegalArgumentException("Некорректная конфигурация WDTT");
    }
    // Keep this app out of the tunnel and point the peer at the local WDTT listener.
    config =
        config.substring(0, lineEnd)
            + "\nExcludedApplications = "
            + getPackageName()
            + config.substring(lineEnd);
    String endpoint = "127.0.0.1:" + port;
    config = config.replaceAll("(?m)^Endpoint\\s*=\\s*.*$", "Endpoint = " + endpoint);
    try (InputStream stream =
        new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))) {
      Config wireGuard = Config.parse(stream);
      backend.setState(tunnel, Tunnel.State.UP, wireGuard);
    }
    // Posting under the same id updates the existing foreground notification text in place.
    getSystemService(NotificationManager.class).notify(
        NOTIFICATION_ID, buildNotification("Подключено через белые списки"));
    broadcastState(true, null);
  }

  /**
   * Called from the executor and from onDestroy on the main thread. Each step copes with an
   * already-stopped state, so repeated calls do no harm.
   */
  public void stopTunnel() {
    Future<?> timeout = configTimeout;
    configTimeout = null;
    if (timeout != null) timeout.cancel(false);
    synchronized (processLock) {
      if (process != null) {
        process.destroy();
        process = null;
      }
    }
    try {
      // Any failure while querying or lowering the tunnel is swallowed so that the rest of
      // teardown is not interrupted.
      if (backend.getState(tunnel) == Tunnel.State.UP) {
        backend.setState(tunnel, Tunnel.State.DOWN, null);
      }
    } catch (Exception ignored) {
    }
  }

  public Notification buildNotification(String text) {
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Creating a channel that already exists has no effect, so this can run every time a
    // notification is built.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(
          new NotificationChannel(
              CHANNEL_ID, "Подключение DorvaRa", NotificationManager.IMPORTANCE_LOW));
    }
    // The fixed request code 504 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
    // MainActivity. FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
    PendingIntent pendingIntent =
        PendingIntent.getActivity(
            this,
            504,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder builder =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
    return builder
        .setSmallIcon(R.drawable.app_icon)
        .setContentTitle("DorvaRa")
        .setContentText(text)
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .setCategory(Notification.CATEGORY_SERVICE)
        .build();
  }

  /**
   * setPackage limits delivery to this app's own receivers. The error extra is added only when
   * given, so a success broadcast has none.
   */
  public void broadcastState(boolean connected, String error) {
    Intent intent =
        new Intent(ACTION_STATE)
            .setPackage(getPackageName())
            .putExtra(EXTRA_CONNECTED, connected);
    if (error != null) intent.putExtra(EXTRA_ERROR, error);
    sendBroadcast(intent);
  }
}
