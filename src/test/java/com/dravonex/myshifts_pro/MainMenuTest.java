/*
 * Checks that opening MainMenu on an empty database seeds ten users, the tenth named "User 10",
 * and that MainApplication.instance() returns the running application.
 */
package com.dravonex.myshifts_pro;

import com.dravonex.myshifts_pro.db.DBHandler_Shifts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Before
    public void setUp() {
        Host.freshDb();
    }

    @Test
    public void startSeedsTheTenUsers() {
        // Without firstRunDone, setup runs the full first start, which is when the users get
        // seeded.
        Robolectric.buildActivity(MainMenu.class).setup();
        DBHandler_Shifts db = DBHandler_Shifts.getInstance(Host.app());
        assertEquals(10, db.getUsersCount());
        assertEquals("User 10", db.getUser(10).Epon);
        // instance() hands out the running application, not a new unattached one.
        assertSame(Host.app(), MainApplication.instance());
    }
}
