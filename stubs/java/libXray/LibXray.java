/*
 * Stand-in for the Xray core binding (libXray). An engine stand-in: invoke checks the request and
 * the Xray config and records whether Xray runs; it dials no server and proxies nothing. As Xray
 * protects each socket it dials, a run hands the registered DialerController the descriptor of a
 * file it opens in place of that socket, and fails when protection is refused.
 */
package libXray;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibXray {
    private static DialerController dialerController;
    private static String runningConfig;

    private LibXray() {
    }

    public static synchronized void registerDialerController(DialerController controller) {
        dialerController = controller;
    }

    /**
     * Takes {"apiVersion":1,"method":"runXray"|"stopXray","payload":{...}}; runXray's payload is
     * {"config": "<Xray JSON text>"}. Replies {"success":true} or {"success":false,"error":"..."}.
     */
    public static synchronized String invoke(String request) {
        JSONObject call;
        try {
            call = new JSONObject(String.valueOf(request));
        } catch (JSONException e) {
            return failure("Request is not a JSON object");
        }
        if (call.optInt("apiVersion") != 1) {
            return failure("Unsupported apiVersion");
        }
        JSONObject payload = call.optJSONObject("payload");
        String method = call.optString("method");
        switch (method) {
            case "runXray": {
                String config = payload == null ? null : payload.optString("config", null);
                if (config == null) {
                    return failure("runXray needs payload.config");
                }
                String problem = checkConfig(config);
                if (problem == null) {
                    problem = protectDial();
                }
                if (problem != null) {
                    return failure(problem);
                }
                // A second run replaces the running config, as a restart would.
                runningConfig = config;
                return success();
            }
            case "stopXray":
                runningConfig = null;
                return success();
            default:
                return failure("Unknown method " + method);
        }
    }

    // Nothing to reset: the stand-in keeps no resolver.
    public static void resetDNS() {
    }

    private static String protectDial() {
        if (dialerController == null) {
            return null;
        }
        try (ParcelFileDescriptor socket = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY)) {
            return dialerController.protectFd(socket.getFd()) ? null : "Failed to protect the outbound socket";
        } catch (IOException e) {
            return e.toString();
        }
    }

    private static String checkConfig(String config) {
        JSONObject xray;
        try {
            xray = new JSONObject(config);
        } catch (JSONException e) {
            return "Xray config is not JSON: " + e.getMessage();
        }
        JSONArray inbounds = xray.optJSONArray("inbounds");
        if (inbounds == null || inbounds.length() == 0) {
            return "Xray config has no inbounds";
        }
        JSONArray outbounds = xray.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            return "Xray config has no outbounds";
        }
        return null;
    }

    private static String success() {
        return "{\"success\":true}";
    }

    private static String failure(String error) {
        try {
            return new JSONObject().put("success", false).put("error", error).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
