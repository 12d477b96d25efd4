/*
 * Runs one of many unrelated jobs against a single target object: the constructor stores a kind
 * and a target, and run switches on kind, casts target to the type that case needs and acts on it.
 * The jobs include running a stored Runnable once, building a typeface from a font fetch result
 * and reporting it to a callback, sending process-wide pause and stop lifecycle events, posting a
 * persisted queue of analytics events, and stopping VPN tunnels and services. State lives in the
 * target objects. Cases 3 and 9 take a lock before touching shared fields; the other cases do not
 * lock.
 */
package androidx.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Trace;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.journeyapps.barcodescanner.BarcodeView;

import java.nio.MappedByteBuffer;

import org.amnezia.awg.backend.AwgQuickBackend;
import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.Tunnel;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.dorvara.app.AnalyticsQueue;
import ru.dorvara.app.ApiClient;
import ru.dorvara.app.AwgForegroundService;
import ru.dorvara.app.WhitelistVpnService;
import ru.dorvara.app.XrayVpnService;
import ru.dorvara.app.SecureStore;
import ru.dorvara.app.VpnStateManager;

/**
 * One Runnable class for many tasks: kind selects the task, and target must be of the type that case casts
 * it to, or a ClassCastException is thrown.
 */
public final class DispatchTask implements Runnable {
   /**
    * Values 0 through 11 select their own case in run; any other value falls through to the
    * default case.
    */
   public final int kind;
   public final Object target;

   public DispatchTask(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   // Sends the queued analytics events one by one until the queue is empty or a send fails
   private final void sendAnalyticsEvents() {
      AnalyticsQueue queue = (AnalyticsQueue) target;
      // A null token skips sending entirely and leaves the stored events untouched.
      String token = ((SecureStore) queue.second).readToken();
      if (token != null) {
         while (true) {
            JSONObject event;
            // Reading and trimming the array happen under the queue's lock, but the request runs
            // outside it, so the lock is not held during network I/O.
            synchronized (queue) {
               JSONArray events = queue.events();
               if (events.length() == 0) {
                  return;
               }
               // The head is only peeked here and is removed after the request succeeds, so a
               // failed send keeps it first for the next run.
               event = events.optJSONObject(0);
               if (event == null) {
                  // an entry that is not an object is dropped
                  events.remove(0);
                  ((SharedPreferences) queue.first).edit().putString("events", events.toString()).commit();
                  continue;
               }
            }
            try {
               ApiClient.request("POST", "/analytics/events", token, event);
            } catch (Exception e) {
               // Any failure ends this run; the remaining events stay stored.
               return;
            }
            // After a successful send the head is removed and the whole array is written back with
            // commit, which persists before returning.
            synchronized (queue) {
               JSONArray events = queue.events();
               if (events.length() > 0) {
                  events.remove(0);
               }
               ((SharedPreferences) queue.first).edit().putString("events", events.toString()).commit();
            }
         }
      }
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            ((e.j_2) target).invalidateOptionsMenu();
            return;
         case 1: {
            l_2 pending = (l_2) target;
            Runnable task = pending.b;
            // The stored Runnable runs at most once; the field is cleared only after run returns,
            // so if it throws the field stays set.
            if (task != null) {
               task.run();
               pending.b = null;
            }
            return;
         }
         case 2:
            n_2.b((n_2) target);
            return;
         case 3: {
            androidx.emoji2.text.t_2 loader = (androidx.emoji2.text.t_2) target;
            synchronized (loader.d) {
               // With loader.h null at the start, the job returns before any font work.
               if (loader.h == null) {
                  return;
               }
            }

            try {
               w.h_2 result = loader.b();
               int resultCode = result.e;
               if (resultCode == 2) {
                  synchronized (loader.d) {
                  }
               }

               // Any code other than 0 becomes a RuntimeException, which the outer catch passes to
               // callback.D like any other failure.
               if (resultCode != 0) {
                  throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
               }

               AnalyticsQueue metadataRepo;
               try {
                  // Each Trace section is closed in a finally, so the begin and end calls stay
                  // paired even when building the typeface or the buffer throws.
                  Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                  Context context = loader.a;
                  w.h_2[] fonts = new w.h_2[]{result};
                  Typeface typeface = s.f.a.m(context, fonts, 0);
                  MappedByteBuffer buffer = a0.j_2.B(loader.a, result.a);
                  if (buffer == null || typeface == null) {
                     throw new RuntimeException("Unable to open file.");
                  }
                  try {
                     Trace.beginSection("EmojiCompat.MetadataRepo.create");
                     metadataRepo = new AnalyticsQueue(typeface, a0.j_2.J(buffer));
                  } finally {
                     Trace.endSection();
                  }
               } finally {
                  Trace.endSection();
               }

               // loader.h is read again under loader.d instead of reusing the earlier check; a
               // null value drops the result.
               synchronized (loader.d) {
                  a0.j_2 callback = loader.h;
                  if (callback != null) {
                     callback.E(metadataRepo);
                  }
               }
               // loader.a() runs after notifying on both the success path and the failure path.
               loader.a();
            } catch (Throwable e) {
               synchronized (loader.d) {
                  a0.j_2 callback = loader.h;
                  if (callback != null) {
                     callback.D(e);
                  }
               }
               loader.a();
            }
            return;
         }
         case 4: {
            ProcessLifecycleOwner owner = (ProcessLifecycleOwner) target;
            // The pause event is sent only when no activity is resumed; the stop event also needs
            // none started and the pause already sent.
            if (owner.resumedCounter == 0) {
               // pauseSent is set before ON_PAUSE is dispatched, so the stop check below can pass
               // in the same run.
               owner.pauseSent = true;
               owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
            }

            if (owner.startedCounter == 0 && owner.pauseSent) {
               owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
               owner.stopSent = true;
            }
            return;
         }
         case 5:
            AwgQuickBackend.a((AwgQuickBackend) target);
            return;
         case 6:
            GoBackend.a((GoBackend) target);
            return;
         case 7:
            // nothing to run for this task
            return;
         case 8:
            r1.f.a((BarcodeView) ((a0.i_2) target).a);
            return;
         case 9:
            sendAnalyticsEvents();
            return;
         case 10: {
            VpnStateManager manager = (VpnStateManager) target;

            try {
               // The tunnel is only set DOWN when it reports UP; the foreground service is stopped
               // either way.
               Tunnel.State state = manager.backend.getState(manager.stateWatcher);
               if (state == Tunnel.State.UP) {
                  manager.backend.setState(manager.stateWatcher, Tunnel.State.DOWN, null);
               }

               AwgForegroundService.stop(manager.context);
               if (manager.xrayActive) {
                  Context context = manager.context;
                  context.startService(new Intent(context, XrayVpnService.class).setAction("ru.dorvara.app.XRAY_STOP"));
               }

               // protocolId 3 also sends the whitelist stop intent even when whitelistActive is
               // false.
               if (manager.whitelistActive || manager.protocolId == 3) {
                  Context context = manager.context;
                  context.startService(new Intent(context, WhitelistVpnService.class)
                        .setAction("ru.dorvara.app.WHITELIST_STOP"));
               }

               // connectionState becomes 1 here only when no other service was asked to stop;
               // otherwise this job leaves it unchanged.
               if (!manager.xrayActive && !manager.whitelistActive && manager.protocolId != 3) {
                  manager.connectionState = 1;
                  manager.notifyStateChanged();
               }
            } catch (Exception e) {
               // Any exception still forces connectionState to 1 and notifies before the error is
               // reported.
               manager.connectionState = 1;
               manager.notifyStateChanged();
               manager.reportError(e);
            }
            return;
         }
         case 11: {
            XrayVpnService service = (XrayVpnService) target;
            // The tunnel is stopped first, then the foreground notification is removed and the
            // service stops itself.
            service.stopTunnel();
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
            return;
         }
         // Every value of kind not matched above ends up here.
         default: {
            s1.b work = ((s1.a_2) target).a;
            work.b = false;
            work.a();
            return;
         }
      }
   }
}
