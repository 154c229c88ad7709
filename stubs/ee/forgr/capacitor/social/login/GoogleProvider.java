// Stand-in for the Google provider of the social sign-in plugin: a sign-in service is not rebuilt
// here. It holds only the request-code range that MainActivity forwards to the plugin.
package ee.forgr.capacitor.social.login;

public class GoogleProvider {

    public static final int REQUEST_AUTHORIZE_GOOGLE_MIN = 9910;
    public static final int REQUEST_AUTHORIZE_GOOGLE_MAX = 9920;
}
