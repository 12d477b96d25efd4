/*
 * Runnable for device actions that either shows a confirmation dialog for disconnecting a device
 * or sends the removal request and reports the outcome back on the UI thread.
 */
package ru.dorvara.app;

import android.app.AlertDialog;

/**
 * Действия с устройством: action=0 — диалог подтверждения отключения; иначе —
 * фоновый DELETE устройства по id.
 */
public final class DeviceActionTask implements Runnable {
  public final int action;
  public final MainActivity activity;
  public final ProfileData device;

  public DeviceActionTask(MainActivity activity, ProfileData device, int action) {
    this.action = action;
    this.activity = activity;
    this.device = device;
  }

  @Override
  public void run() {
    switch (action) {
      case 0:
        {
          // The positive button hands the same device to DialogClickHandler with action 1, and the
          // Cancel button only dismisses the dialog.
          new AlertDialog.Builder(activity)
              .setTitle("Отключить устройство?")
              .setMessage("Вход и выданные ему VPN-ключи будут отозваны.")
              .setNegativeButton("Отмена", null)
              .setPositiveButton("Отключить", new DialogClickHandler(activity, device, 1))
              .show();
          return;
        }
      default:
        {
          try {
            // This call blocks the current thread. Any exception, including ApiException, goes to
            // ErrorReportTask with 9, and success posts MainActionTask with 20.
            ApiClient.request(
                "DELETE", "/devices/" + device.deviceId(), activity.app.tokenStore.readToken(), null);
            activity.runOnUiThread(new MainActionTask(activity, 20));
          } catch (Exception e) {
            activity.runOnUiThread(new ErrorReportTask(activity, e, 9));
          }
          return;
        }
    }
  }
}
