/*
 * Robolectric tests of Pay. They fake installed payment apps through the shadow package manager
 * and call Pay's openers and its number and message helpers. Each test then checks the returned
 * code, the started intent or the clipboard. restore() runs after every test to put the default
 * Cfg.SWISH number back.
 */
package app.galterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private final Activity a = Robolectric.setupActivity(Activity.class);
    private final ShadowPackageManager pm = shadowOf(a.getPackageManager());

    @After
    public void restore() {
        // The Swish test sets a bad number, so the default is restored after each test; the other
        // tests expect 46701740605 whatever order the tests run in.
        Cfg.SWISH = "070-174 06 05";
    }

    private void install(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        pm.installPackage(p);
    }

    @Test
    public void swishOpensThePinnedLinkOnlyWhenInstalled() {
        // With the app missing, openSwish answers 1; once the package is installed, it answers 0
        // and starts a VIEW intent aimed at that package.
        assertEquals(1, Pay.openSwish(a, "Tack!"));
        install(Pay.SWISH_PKG);
        assertEquals(0, Pay.openSwish(a, "Tack för boken! <3"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Pay.SWISH_PKG, i.getPackage());
        // The < and > are stripped before encoding, so "Tack för boken! <3" goes out as "Tack för
        // boken! 3". The spaced, dashed "070-174 06 05" becomes 46701740605.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701740605&msg=" + Uri.encode("Tack för boken! 3"),
                i.getDataString());
        // A bad number is refused before anything opens.
        Cfg.SWISH = "12345";
        assertEquals(2, Pay.openSwish(a, "x"));
    }

    @Test
    public void vippsLaunchesWithTheNumberOnTheClipboard() {
        assertEquals(1, Pay.openVipps(a));
        install(Pay.VIPPS_PKGS[1]);
        ComponentName main = new ComponentName(Pay.VIPPS_PKGS[1], Pay.VIPPS_PKGS[1] + ".Main");
        // Vipps is opened through its launcher activity, so the fake package needs an activity
        // with a MAIN/LAUNCHER filter, not just a PackageInfo.
        pm.addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
        assertEquals(0, Pay.openVipps(a));
        assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+46701740606", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void numberRules() {
        // Spaces, dashes and a plus are dropped, a leading 00 is dropped, and a leading 0 becomes
        // 46. The inputs 4770174060, 0701 and null each give an empty string.
        assertEquals("46701740605", Pay.swishNumber("+46 70-174 06 05"));
        assertEquals("46701740605", Pay.swishNumber("0046701740605"));
        assertEquals("46701740605", Pay.swishNumber("070 1740605"));
        assertEquals("", Pay.swishNumber("4770174060"));
        assertEquals("", Pay.swishNumber("0701"));
        assertEquals("", Pay.swishNumber(null));
        assertEquals("+46701740605", Pay.vippsNumber("070-1740605"));
        assertEquals("", Pay.vippsNumber("abc"));
    }

    @Test
    public void messageRulesAndTheDataModelLink() {
        StringBuilder longer = new StringBuilder();
        for (int i = 0; i < 60; i++) longer.append("a#");
        // 60 pairs of "a#" make 120 characters, and the cleaned message is cut to 50.
        assertEquals(50, Pay.cleanMessage(longer.toString()).length());
        assertEquals("Hej, du!", Pay.cleanMessage("  Hej, du! \"<>  "));
        // "<>" cleans to an empty message, so the link has no msg parameter.
        assertEquals("https://app.swish.nu/1/p/sw/?sw=46701740605", Pay.swishUrl("0701740605", "<>"));
        // The data link carries the payment as JSON in its data query parameter. Payee and message
        // are both marked not editable, and quotes are removed from the message.
        String data = Uri.parse(Pay.swishDataUrl("0701740605", "Bok \"1\"")).getQueryParameter("data");
        assertEquals("{\"version\":1,\"payee\":{\"value\":\"46701740605\",\"editable\":false},"
                + "\"message\":{\"value\":\"Bok 1\",\"editable\":false}}", data);
        // A number that fails the rules gives an empty link rather than a partial one.
        assertTrue(Pay.swishDataUrl("1", "x").isEmpty());
    }
}
