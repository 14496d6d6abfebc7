/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity (androidx.appcompat is served by no registry here).
 * Cordova 10's CordovaInterfaceImpl takes one; a plain Activity is all that the plugin's host needs from it.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
