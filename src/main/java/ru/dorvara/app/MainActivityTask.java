/*
 * Runs one MainActivity job picked by kind: loading the profile and caching the whitelist config,
 * fetching a connection config, posting a logout, showing a diagnostics dialog, or, for any other
 * kind, clearing the busy state and showing an error. The network cases do their request on the
 * calling thread and hand every UI follow-up to the activity through runOnUiThread. param is
 * passed to the API calls in kinds 0 to 2 and is shown as text in kind 3 and the default case.
 */
package ru.dorvara.app;

import android.app.AlertDialog;

import org.json.JSONObject;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String param;

    /**
     * The parameters come in a different order from the fields: activity, param, then kind.
     */
    public MainActivityTask(MainActivity activity, String param, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.param = param;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                try {
                    // The profile is stored on the activity before its expiresAt is handed on, so
                    // the activity holds the new profile even if a later step fails;
                    // setSubscriptionExpiry then replaces any reminder alarms.
                    VpnConfigHelper.setSubscriptionExpiry(activity,
                            (activity.profile = ApiClient.fetchProfile(param)).expiresAt);
                    activity.runOnUiThread(new MainActionTask(activity, 6));
                } catch (ApiException apiError) {
                    // A 401 wipes the cached data and the token store and posts task 7 instead of
                    // the generic API error task, returning early so no config is fetched.
                    if (apiError.code == 401) {
                        activity.clearCachedData();
                        activity.app.tokenStore.clear();

                        activity.runOnUiThread(new MainActionTask(activity, 7));
                        return;
                    }

                    activity.runOnUiThread(new TaskRunnable(activity, 2, apiError));
                    return;
                } catch (Exception requestError) {
                    // Failures other than ApiException go to the generic error reporter with mode
                    // 0.
                    activity.runOnUiThread(new ErrorReportTask(activity, requestError, 0));
                    return;
                }

                // This is reached only when the profile request succeeded, because every catch
                // above returns.
                try {
                    String clientConfig = ApiClient.request("GET", "/vpn/config?protocol=whitelist", param, null).getString("config");
                    activity.app.configStore.store(clientConfig);
                } catch (Exception cachedConfigError) {
                    // Config caching failures are ignored.
                }
            }
            // On success stores the fetched config with protocol 3 for the UI step; on failure
            // logs the attempt and clears connectionId before reporting.
            case 1 -> {
                try {
                    String config = activity.fetchConfig(param);
                    activity.pendingProtocol = 3;
                    activity.pendingConfig = config;

                    activity.runOnUiThread(new MainActionTask(activity, 14));
                } catch (Exception fetchError) {
                    activity.logEvent("connect_failed", 3, activity.connectionId, null);

                    activity.connectionId = null;

                    activity.runOnUiThread(new ErrorReportTask(activity, fetchError, 5));
                }
            }

            case 2 -> {
                try {
                    // Fire-and-forget: the response is discarded and nothing is posted back to the
                    // UI.
                    ApiClient.request("POST", "/auth/logout", param, new JSONObject());
                } catch (Exception logoutError) {
                    // Logout request failures are ignored.
                }
            }
            // The copy button passes the same text to ShareDialogListener; the close button only
            // dismisses.
            case 3 -> new AlertDialog.Builder(activity)
                    .setTitle("Диагностика")
                    .setMessage(param)
                    .setNegativeButton("Закрыть", null)
                    .setPositiveButton("Скопировать", new ShareDialogListener(activity, param, 0))
                    .show();

            default -> {
                activity.setBusy(false);
                activity.showError(param);
            }
        }
    }
}
