/*
 * Drives the LicenseManager returned by get() through activate and deactivate, with end dates set
 * relative to the current clock: 30 days ahead, one day back, or null for no end. removeLicence
 * deactivates after every test, so a licence stored by one test does not reach the next. The last
 * test checks that a portal verify call fails with an error whose cause chain mentions decrypt,
 * and that running LicenseTask then leaves the stored key, end date and active state unchanged.
 */
package zaldetra.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zaldetra.api.PortalApi;
import zaldetra.schedule.LicenseTask;
import zaldetra.storage.AppData;

/** Licence job: the state is set only as the licence server's yes reaches it, through activate. */
class LicenseManagerTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;
    private final LicenseManager manager = LicenseManager.get();

    @AfterEach
    void removeLicence() throws Exception {
        manager.deactivate();
    }

    @Test
    void futureLicenceIsProUntilRemovedThenFree() throws Exception {
        // DAY is a long, so 30 * DAY is computed as a long: 2,592,000,000, which would overflow an
        // int.
        manager.activate("LIC-1", "user@example.com", new Date(System.currentTimeMillis() + 30 * DAY));
        assertTrue(manager.isActiveKey());
        assertTrue(manager.canTry());
        assertFalse(manager.isLifetimeLicense());

        manager.deactivate();
        assertFalse(manager.isActiveKey());
        assertFalse(manager.canTry());
        // After deactivate, the stored licence key is the empty string, not null.
        assertEquals("", AppData.get().license);
    }

    @Test
    void expiredLicenceIsNotPro() throws Exception {
        // An end date one day in the past counts as expired, so the key is not active right after
        // activation.
        manager.activate("LIC-1", "user@example.com", new Date(System.currentTimeMillis() - DAY));
        assertFalse(manager.isActiveKey());
        assertFalse(manager.canTry());
    }

    @Test
    void licenceWithoutEndIsLifetime() throws Exception {
        manager.activate("LIC-1", "user@example.com", null);
        assertTrue(manager.isLifetimeLicense());
        assertTrue(manager.isActiveKey());
    }

    @Test
    void portalCallsStopAtTheLoginAndLeaveTheLicence() throws Exception {
        long end = System.currentTimeMillis() + 30 * DAY;
        manager.activate("LIC-2", "user@example.com", new Date(end));

        Exception e = assertThrows(Exception.class, () -> PortalApi.get().verify("LIC-2").sync());
        String messages = "";
        // Messages of the whole cause chain are joined because "decrypt" may sit in a wrapped
        // cause rather than in the top exception.
        for (Throwable t = e; t != null; t = t.getCause()) messages += t.getMessage();
        assertTrue(messages.contains("decrypt"), messages);

        // The task's verification fails the same way: it neither renews nor removes the licence.
        new LicenseTask().run();
        assertTrue(manager.isActiveKey());
        assertEquals("LIC-2", AppData.get().license);
        // The end date is stored as epoch milliseconds, equal to the value passed to activate.
        assertEquals(end, AppData.get().endDate);
    }
}
