// Stand-in for Capacitor's web-app bridge activity, which no Maven registry serves: a plain Activity.
package com.getcapacitor;

/**
 * Capacitor's version sets up a bridge and web view in onCreate; this one starts neither.
 */
public class BridgeActivity extends android.app.Activity {
}
