/*
 * Stops the service through an explicit intent to its own class; because onBind returns null,
 * clients cannot bind to it.
 */
package ru.dorvara.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class AwgForegroundService extends Service {
    public static void stop(Context context) {
        context.stopService(new Intent(context, AwgForegroundService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
