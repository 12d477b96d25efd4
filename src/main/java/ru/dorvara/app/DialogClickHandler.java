package ru.dorvara.app;

import android.content.DialogInterface;

import org.json.JSONObject;

/**
 * Handler for modal dialog button clicks; {@code kind} selects the action.
 */
public final class DialogClickHandler implements DialogInterface.OnClickListener {
    /**
     * kind 0 expects payload to be a JSONObject; every other kind expects a ProfileData. A
     * mismatched payload throws ClassCastException on click.
     */
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    public DialogClickHandler(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                JSONObject info = (JSONObject) payload;
                // optString yields an empty string when the key is absent, so openUrl can receive
                // "".
                activity.openUrl(info.optString("vk_bot_link"));
                break;
            default:
                ProfileData device = (ProfileData) payload;
                // Every non-zero kind hands the device to DeviceActionTask mode 1 on the
                // activity's executor.
                activity.executor.execute(new DeviceActionTask(activity, device, 1));
                break;
        }
    }
}
