/*
 * Tests, under Robolectric, how MainActivity routes the intents it starts. Fake packages and their
 * activities go into the shadow package manager, and the test starts an intent from the activity.
 * It then reads back what was actually started, or the toast shown when nothing was. The
 * assertions expect links to go to WhatsApp, WhatsApp Business, Chrome or a chooser, depending on
 * which packages can take them.
 */
package com.alnelio.cbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With this on, startActivity throws ActivityNotFoundException when no installed activity
        // resolves the intent, instead of recording it anyway, so MainActivity's fallbacks
        // actually run.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    // Installs pkg; with an action, an activity of it takes that action (on https links for VIEW).
    private void install(String pkg, String action) throws Exception {
        var packages = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        packages.installPackage(info);
        // A null action installs the package with no activity, so it counts as installed but
        // cannot take any link.
        if (action == null) return;
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity resolve only against filters carrying
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A filter with no data scheme would not match an intent that carries a URI.
        if (action.equals(Intent.ACTION_VIEW)) filter.addDataScheme("https");
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    private Intent open(Intent intent) {
        activity.startActivity(intent);
        // Pops the queue of started intents, so each call sees only its own start, or null when
        // none happened.
        return shadowOf(activity).getNextStartedActivity();
    }

    // A link as the web view hands it on: browsable, which no app installed here takes.
    private static Intent link(String url) {
        // The filters from install never list BROWSABLE, so this intent matches none of them
        // directly.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private static void assertWired(Intent started, String pkg, String url) {
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(pkg, started.getPackage());
        assertEquals(url, started.getDataString());
        // Exactly NEW_TASK, with no other flags set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void launcherStartsMainActivity() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.alnelio.cbt");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(MainActivity.class, launch).setup().get().isFinishing());
    }

    @Test
    public void linkThePhoneOpensGoesStraightThrough() throws Exception {
        install("org.browser", Intent.ACTION_VIEW);
        // Without BROWSABLE this matches org.browser's filter, and the null package shows it
        // passed through unchanged.
        Intent started = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a")));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertNull(started.getPackage());
    }

    @Test
    public void whatsAppLinkTriesWhatsAppThenBusinessElseToast() throws Exception {
        String url = "https://api.whatsapp.com/send?phone=1";
        assertNull(open(link(url)));
        assertEquals("WhatsApp isn't installed on this phone.", ShadowToast.getTextOfLatestToast());
        install("com.whatsapp", null);
        // com.whatsapp is present but has no VIEW activity, so the Business app is expected to
        // take the link.
        install("com.whatsapp.w4b", Intent.ACTION_VIEW);
        assertWired(open(link(url)), "com.whatsapp.w4b", url);
        // Once the plain app can take VIEW, it is preferred over Business.
        install("com.whatsapp", Intent.ACTION_VIEW);
        assertWired(open(link(url)), "com.whatsapp", url);
    }

    @Test
    public void otherLinkTriesChromeThenChooserElseToast() throws Exception {
        String url = "https://example.com/b";
        assertNull(open(link(url)));
        assertEquals("Couldn't open that link. Please install Chrome or WhatsApp.", ShadowToast.getTextOfLatestToast());
        // Only something taking ACTION_CHOOSER lets the chooser fallback resolve.
        install("com.android.intentresolver", Intent.ACTION_CHOOSER);
        Intent chooser = open(link(url));
        assertEquals("Open link with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(url, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
        // Chrome, once able to view https, is preferred over the chooser.
        install("com.android.chrome", Intent.ACTION_VIEW);
        assertWired(open(link(url)), "com.android.chrome", url);
    }

    @Test
    public void intentWithoutLinkShowsToast() {
        // An action that nothing handles gets the generic toast, without the install hint.
        assertNull(open(new Intent("com.alnelio.cbt.NOTHING")));
        assertEquals("Couldn't open that link.", ShadowToast.getTextOfLatestToast());
    }
}
