// Stand-in for the social sign-in plugin: a sign-in service is not rebuilt here. It registers as
// "SocialLogin" and logs the sign-in results that MainActivity hands it.
package ee.forgr.capacitor.social.login;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SocialLogin")
public class SocialLoginPlugin extends Plugin {

    public void handleGoogleLoginIntent(int requestCode, Intent intent) {
        Log.i("SocialLogin", "handleGoogleLoginIntent requestCode=" + requestCode + " intent=" + intent);
    }
}
