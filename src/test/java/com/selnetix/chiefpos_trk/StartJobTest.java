/*
 * Checks two launch paths through AppRun: a fresh run with no stored login, and one started with a
 * stored member's phone number and password. Both must end on MainActivity with HomeFragment as
 * the current page.
 */
package com.selnetix.chiefpos_trk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnetix.chiefpos_trk.Activity.MainActivity;
import com.selnetix.chiefpos_trk.TabFragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launcher, language, splash with its version check, login or guest, home page. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void guestReachesTheHomePageWithPlaceholders() {
        AppRun run = AppRun.withServer();
        run.launch();
        assertEquals(MainActivity.class, run.current().getClass());
        assertTrue(run.page() instanceof HomeFragment);
        String screen = run.screenText();
        // The full-width dashes stand where a member's own values would show, so their presence
        // marks the page as the guest's.
        assertTrue(screen, screen.contains("－－"));
        assertTrue(screen, screen.contains("春季會員日 全館點數加倍"));
    }

    @Test
    public void storedMemberIsLoggedInAgainOnTheWayToHome() {
        AppRun run = AppRun.launchedAs("0912345678", "1234");
        assertEquals(MainActivity.class, run.current().getClass());
        assertTrue(run.page() instanceof HomeFragment);
        // The member's name on the home page shows that the stored credentials led to a real login
        // and not to the guest view.
        assertTrue(run.screenText(), run.screenText().contains("王小明"));
    }
}
