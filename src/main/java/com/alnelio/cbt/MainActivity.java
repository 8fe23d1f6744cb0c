/*
 * Hosts the Capacitor bridge and overrides startActivity so that a link no app accepts gets
 * further attempts instead of failing. A failed launch falls through to fallbacks: an intent with
 * no data shows a message, links whose host contains whatsapp.com go to either WhatsApp package,
 * and anything else tries Chrome and then a chooser. tryPackage's boolean tells the caller whether
 * to move on to the next option.
 */
package com.alnelio.cbt;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Only ActivityNotFoundException and SecurityException lead to the fallbacks; a successful
     * launch returns at once.
     */
    @Override
    public void startActivity(Intent intent) {
        try {
            super.startActivity(intent);
            return;
        } catch (ActivityNotFoundException | SecurityException e) {
            // Intent couldn't be handled. Handle common cases ourselves.
        }

        Uri uri = intent.getData();
        if (uri == null) {
            Toast.makeText(this, "Couldn't open that link.", Toast.LENGTH_LONG).show();
            return;
        }

        // Opaque URIs such as mailto: have no host, so the empty string sends them to the generic
        // path.
        String host = uri.getHost() != null ? uri.getHost() : "";
        if (host.contains("whatsapp.com")) {
            // Short-circuiting means the business package is tried only when the first package is
            // missing or fails to launch.
            if (!tryPackage(intent, "com.whatsapp") && !tryPackage(intent, "com.whatsapp.w4b")) {
                Toast.makeText(this, "WhatsApp isn't installed on this phone.", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Generic fallback: try Chrome first, then let the user pick any app.
        if (!tryPackage(intent, "com.android.chrome")) {
            try {
                Intent fallback = new Intent(Intent.ACTION_VIEW, uri);
                Intent chooser = Intent.createChooser(fallback, "Open link with");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Calling super avoids re-entering this override, which could run the fallbacks
                // again.
                super.startActivity(chooser);
            } catch (Exception inner) {
                Toast.makeText(this, "Couldn't open that link. Please install Chrome or WhatsApp.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns false when pkg is not installed or the launch throws. The new ACTION_VIEW intent
     * keeps only the original's data, not its extras or flags.
     */
    private boolean tryPackage(Intent original, String pkg) {
        try {
            getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        try {
            Intent wired = new Intent(Intent.ACTION_VIEW, original.getData());
            wired.setPackage(pkg);
            wired.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            super.startActivity(wired);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
