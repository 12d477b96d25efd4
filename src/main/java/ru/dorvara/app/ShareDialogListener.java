/*
 * Dialog button handler that, depending on action, either places the given text on the clipboard
 * or wraps it in a plain-text share intent. The text is whatever the creator supplied, such as
 * diagnostics or a link.
 */
package ru.dorvara.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Обработчик диалога: action=0 копирует диагностику, action=1 копирует ссылку,
 * иначе — отправляет приглашение со ссылкой.
 */
public final class ShareDialogListener implements DialogInterface.OnClickListener {
  public final int action;
  public final MainActivity activity;
  public final String text;

  public ShareDialogListener(MainActivity activity, String text, int action) {
    this.action = action;
    this.activity = activity;
    this.text = text;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Both dialog and which are ignored, so the listener behaves the same on whichever button it
    // is attached to.
    switch (action) {
      case 0:
        {
          // Setting the primary clip replaces whatever the clipboard held before. Cases 0 and 1
          // differ only in the clip label and the toast.
          ClipboardManager clipboard =
              (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
          clipboard.setPrimaryClip(ClipData.newPlainText("DorvaRa diagnostics", text));
          activity.showToast("Диагностика скопирована");
          return;
        }
      case 1:
        {
          ClipboardManager clipboard =
              (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
          clipboard.setPrimaryClip(ClipData.newPlainText("DorvaRa", text));
          activity.showToast("Ссылка скопирована");
          return;
        }
      default:
        {
          // The text is appended to a fixed invitation prefix. It is offered through the system
          // chooser, so the user picks the target app.
          Intent send =
              new Intent(Intent.ACTION_SEND)
                  .setType("text/plain")
                  .putExtra(
                      Intent.EXTRA_TEXT, "Присоединяйся к DorvaRa: " + text);
          activity.startActivity(Intent.createChooser(send, "Пригласить друга"));
          return;
        }
    }
  }
}
