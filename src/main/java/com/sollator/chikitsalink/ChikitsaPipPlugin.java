/*
 * Exposes the host activity's picture-in-picture controls to the web layer; each plugin method
 * answers false or does nothing when the host is not MainActivity.
 */
package com.sollator.chikitsalink;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge for native picture-in-picture. The web layer marks a call as active via
 * setCallActive and can request PiP with enter; PiP mode changes are pushed back to
 * listeners via notifyPipModeChanged.
 */
@CapacitorPlugin(name = "ChikitsaPip")
public class ChikitsaPipPlugin extends Plugin {

    private MainActivity mainActivity() {
        AppCompatActivity activity = getActivity();
        // Null whenever the plugin is attached to some other activity or none.
        return activity instanceof MainActivity ? (MainActivity) activity : null;
    }

    @PluginMethod
    public void isSupported(PluginCall call) {
        MainActivity main = mainActivity();
        JSObject result = new JSObject();
        result.put("supported", main != null && main.isPipSupported());
        call.resolve(result);
    }

    @PluginMethod
    public void setCallActive(PluginCall call) {
        // A missing active means false, and Boolean.TRUE.equals also treats a null as false; the
        // call resolves even without a MainActivity.
        Boolean active = call.getBoolean("active", false);
        MainActivity main = mainActivity();
        if (main != null) {
            main.setCallActive(Boolean.TRUE.equals(active));
        }
        call.resolve();
    }

    @PluginMethod
    public void enter(PluginCall call) {
        MainActivity main = mainActivity();
        if (main == null) {
            JSObject result = new JSObject();
            result.put("entered", false);
            call.resolve(result);
            return;
        }

        // enterPipNow runs on the UI thread, and the call resolves from there with its result.
        main.runOnUiThread(() -> {
            JSObject result = new JSObject();
            result.put("entered", main.enterPipNow());
            call.resolve(result);
        });
    }

    /** Notifies listeners that picture-in-picture mode changed. */
    void notifyPipModeChanged(boolean isInPip) {
        JSObject data = new JSObject();
        data.put("isInPip", isInPip);
        // Web listeners subscribe to pipModeChanged and read the isInPip flag.
        notifyListeners("pipModeChanged", data);
    }
}
