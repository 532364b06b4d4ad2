/*
 * Drives the users screens under Robolectric as a person would. Each test starts from a fresh
 * database and a built MainMenu, then opens UsersList from a tile or from another screen. It
 * checks what ends up in the list rows, the database and the preferences. Screens are chained with
 * Host helpers: startFor takes the caller and the activity class it launched, and feedBack takes
 * the caller and the finished screen before the caller's view is checked.
 */
package com.dravonex.myshifts_pro;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dravonex.myshifts_pro.categories.CategoryList;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myPaternAnal;
import com.dravonex.myshifts_pro.models.myUser;
import com.dravonex.myshifts_pro.paterns.PaternList;
import com.dravonex.myshifts_pro.shifts.Shifts;
import com.dravonex.myshifts_pro.users.UserEditor;
import com.dravonex.myshifts_pro.users.UsersList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dravonex.myshifts_pro.Host.feedBack;
import static com.dravonex.myshifts_pro.Host.idle;
import static com.dravonex.myshifts_pro.Host.openTile;
import static com.dravonex.myshifts_pro.Host.rows;
import static com.dravonex.myshifts_pro.Host.startFor;
import static com.dravonex.myshifts_pro.Host.tapRow;

/** Users: UsersList and UserEditor, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    DBHandler_Shifts db;
    MainMenu menu;

    @Before
    public void setUp() {
        db = Host.freshDb();
        Host.firstRunDone();
        // MainMenu seeds the ten users.
        menu = Robolectric.buildActivity(MainMenu.class).setup().get();
    }



    // The sixth tile lists the ten users.
    @Test
    public void listsTheTenUsers() {
        // Tile indexes are zero-based, so 5 is the sixth tile.
        UsersList list = openTile(menu, 5, UsersList.class);
        List<String> rows = rows(list, R.id.UsersList);
        assertEquals(10, rows.size());
        // Rows are compared as the strings Host.rows builds, with the id in brackets and the name
        // joined by "|". User 10 is last, so the order follows the id and not the text.
        assertEquals("(1)|User 1", rows.get(0));
        assertEquals("(10)|User 10", rows.get(9));
        assertEquals("Users", list.getActionBar().getSubtitle().toString());
    }

    // Rename user 2 and link it to user 1; its shift types and pattern are then user 1's.
    @Test
    public void editsAUserAndLinksItToAnother() {
        // Night gets 1 as its last argument and Mine gets 2. After user 2 is linked to user 1 only
        // Night is listed, which is how the test tells the two owners apart.
        db.addCategory(new myCategory(0, "Night", "N", 0, 0xFF000000, 0xFFFFFFFF, "22:00", "06:00", 0, "", "", 1));
        db.addCategory(new myCategory(0, "Mine", "M", 0, 0xFF000000, 0xFFFFFFFF, "08:00", "16:00", 0, "", "", 2));
        // This single pattern entry is why PaternList later shows Night for the linked user.
        db.addPaternAnal(new myPaternAnal(0, 1, 1));
        UsersList list = openTile(menu, 5, UsersList.class);

        // Row 1 is user 2, since rows are zero-based.
        tapRow(list, R.id.UsersList, 1);
        UserEditor edit = startFor(list, UserEditor.class);
        ((EditText) edit.findViewById(R.id.user_epon)).setText("Smith");
        ((EditText) edit.findViewById(R.id.user_ono)).setText("Anna");
        Button select = edit.findViewById(R.id.another_user_select);
        // The select button stays hidden until the another_user box is ticked.
        assertEquals(View.INVISIBLE, select.getVisibility());
        edit.findViewById(R.id.another_user).performClick();
        assertEquals(View.VISIBLE, select.getVisibility());
        select.performClick();
        // In select mode it is the same UsersList activity, told apart only by its subtitle.
        UsersList other = startFor(edit, UsersList.class);
        assertEquals("Select user", other.getActionBar().getSubtitle().toString());
        tapRow(other, R.id.UsersList, 0);
        feedBack(edit, other);
        // The chosen user's name is put into the button label, with a space before the closing
        // bracket.
        assertEquals("Select user (User 1 )", select.getText().toString());
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        feedBack(list, edit);

        assertEquals("(2)|Smith|Anna", rows(list, R.id.UsersList).get(1));
        myUser u = db.getUser(2);
        // Bit 0 of Flags marks the link, and Int1 holds the linked user's id.
        assertEquals(1, u.Flags & 1);
        assertEquals(1, u.Int1);

        // Both screens built next read the current user from user_id, which is stored as a string,
        // so they run as user 2.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("user_id", "2").commit();
        CategoryList types = Robolectric.buildActivity(CategoryList.class).setup().get();
        // Opening the types list for a linked user shows this toast.
        assertEquals("Using the data of another user", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("N|Night|22:00 - 06:00"), rows(types, R.id.CategoryList));
        PaternList pattern = Robolectric.buildActivity(PaternList.class).setup().get();
        assertEquals(Arrays.asList("N|Night|22:00 - 06:00"), rows(pattern, R.id.PaternList));
    }

    // UserEditor's rules: picking the user itself clears the link; unticking saves it unlinked.
    @Test
    public void linkToItselfOrUntickedIsNoLink() {
        // User 3 starts already linked to user 1, so the editor opens ticked and shows User 1 on
        // the button.
        db.updateUser(new myUser(3, -1, "User 3", "", "", 1, 0, 1));
        UsersList list = openTile(menu, 5, UsersList.class);
        tapRow(list, R.id.UsersList, 2);
        UserEditor edit = startFor(list, UserEditor.class);
        CheckBox linked = edit.findViewById(R.id.another_user);
        assertTrue(linked.isChecked());
        assertEquals("Select user (User 1 )", ((Button) edit.findViewById(R.id.another_user_select)).getText().toString());

        edit.findViewById(R.id.another_user_select).performClick();
        UsersList other = startFor(edit, UsersList.class);
        // Row 2 is user 3 itself, and picking it unticks the box and hides the button.
        tapRow(other, R.id.UsersList, 2);
        feedBack(edit, other);
        assertFalse(linked.isChecked());
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.another_user_select).getVisibility());
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        assertEquals(0, db.getUser(3).Flags & 1);
        // Once the link is cleared, getUserExtraID resolves user 3 to its own id.
        assertEquals(3, db.getUserExtraID(Host.app(), 3));
    }

    // The calendar's users button picks a user by a row tap; the calendar takes its id.
    @Test
    public void picksAUserForTheCalendar() {
        Shifts calendar = Robolectric.buildActivity(Shifts.class).setup().get();
        calendar.findViewById(R.id.btn_users).performClick();
        UsersList pick = startFor(calendar, UsersList.class);
        tapRow(pick, R.id.UsersList, 3);
        // Row 3 carries id 4, and it comes back in the "id" extra of the list's result.
        assertEquals(4, shadowOf(pick).getResultIntent().getIntExtra("id", 0));
        feedBack(calendar, pick);
        // The calendar saves the picked id as the string "4" and puts the user's name in its
        // title.
        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(calendar).getString("user_id", ""));
        assertTrue(Host.texts(calendar.getWindow().getDecorView()).contains("my Work Shifts (User 4 )"));
    }
}
