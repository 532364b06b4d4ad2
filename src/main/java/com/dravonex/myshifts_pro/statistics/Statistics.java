/*
 * Totals one user's month by shift type. onCreate reads the month, year and user from the intent
 * (falling back to today and the stored user) and prepares the database. FillView then walks every
 * day of that month, looks up that day's shift and its type, and sums days and minutes per type
 * into two maps keyed by type id. The rows it builds go to a StatisticsAdapter. FillView runs
 * again whenever UsersList hands back another user under request code 2. ShiftMinutes and Minutes
 * are static so the arithmetic needs no activity.
 */
package com.dravonex.myshifts_pro.statistics;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dravonex.myshifts_pro.R;
import com.dravonex.myshifts_pro.db.DBHandler_Shifts;
import com.dravonex.myshifts_pro.helpers.LocaleHelper;
import com.dravonex.myshifts_pro.models.myCategory;
import com.dravonex.myshifts_pro.models.myShift;
import com.dravonex.myshifts_pro.models.myStatistics;
import com.dravonex.myshifts_pro.models.myUser;
import com.dravonex.myshifts_pro.users.UsersList;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * One row per shift type that a user worked in a month: its code in its colours, its title, and
 * the days and hours worked. Started from MainMenu (current month, user in pref user_id) or from
 * Shifts with int extras month (1-12), year and user.
 */
public class Statistics extends Activity {
    /**
     * Indexed by UserID - 1, so user 1 maps to user1 and user 10 to user10.
     */
    private static final int[] USER_ICONS = {R.drawable.user1, R.drawable.user2, R.drawable.user3, R.drawable.user4,
            R.drawable.user5, R.drawable.user6, R.drawable.user7, R.drawable.user8, R.drawable.user9, R.drawable.user10};

    int UserID;
    int SelectedMonth;
    int SelectedYear;
    DBHandler_Shifts db_shifts;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics);

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setTitle(getResources().getString(R.string.app_name));
            bar.setDisplayHomeAsUpEnabled(true);
        }

        Calendar today = Calendar.getInstance();
        Intent intent = getIntent();
        // The extra is 1-based, while Calendar.MONTH is 0-based, hence the +1 on the fallback.
        SelectedMonth = intent.getIntExtra("month", today.get(Calendar.MONTH) + 1);
        SelectedYear = intent.getIntExtra("year", today.get(Calendar.YEAR));
        // The stored user id is a string preference, so it is parsed; "1" is used when none is
        // stored.
        UserID = intent.getIntExtra("user", Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", "1")));

        db_shifts = DBHandler_Shifts.getInstance(this);
        // Run before any query below.
        DBHandler_Shifts.InitDB(db_shifts.getWritableDatabase());

        ListView list = (ListView) findViewById(R.id.StatisticsList);
        // With no rows, the empty view shows instead of a blank list.
        list.setEmptyView(findViewById(R.id.empty));

        findViewById(R.id.btn_users).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Statistics.this, UsersList.class);
                i.putExtra("select_record", true);
                i.putExtra("caller", "Statistics");
                // Request code 2 is the one onActivityResult accepts.
                startActivityForResult(i, 2);
            }
        });

        FillView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // A result with no id extra falls back to user 1.
            UserID = data.getIntExtra("id", 1);
            FillView();
        }
    }

    void FillView() {
        // Ids outside 1 to 10 show the first icon. For example, UserID 3 gives USER_ICONS[2].
        findViewById(R.id.btn_users).setBackgroundResource(UserID >= 1 && UserID <= 10 ? USER_ICONS[UserID - 1] : R.drawable.user1);

        myUser user = db_shifts.getUser(UserID);
        ActionBar bar = getActionBar();
        if (bar != null) {
            // getMonths() is 0-based, so month 3 picks the third name (March in an English
            // locale).
            bar.setSubtitle(new DateFormatSymbols().getMonths()[SelectedMonth - 1] + " " + SelectedYear
                    + " (" + user.Epon + " " + user.Ono + ")");
        }

        // Walks the month day by day, as exportDatabaseToCSV does, and sums per shift type.
        LinkedHashMap<Integer, myCategory> categories = new LinkedHashMap<>();
        // Insertion order keeps the types in the order they first occur in the month. Element 0 of
        // each array counts days and element 1 sums minutes.
        LinkedHashMap<Integer, int[]> sums = new LinkedHashMap<>();
        for (int day = 1; day <= db_shifts.GetMaxDays(SelectedMonth, SelectedYear); day++) {
            myShift shift = db_shifts.getShiftByDate(day, SelectedMonth, SelectedYear, UserID);
            // A day with no shift adds nothing.
            if (shift == null) continue;
            myCategory category = db_shifts.getCategory(shift.Shift);
            // A shift whose type lookup yields id -1 is left out of the totals.
            if (category.id == -1) continue;
            if (!sums.containsKey(category.id)) {
                categories.put(category.id, category);
                sums.put(category.id, new int[2]);
            }
            sums.get(category.id)[0]++;
            // A type with the "exclude hours" flag still counts its days but adds 0 minutes.
            sums.get(category.id)[1] += ShiftMinutes(category);
        }

        ArrayList<myStatistics> rows = new ArrayList<>();
        for (myCategory category : categories.values()) {
            int[] sum = sums.get(category.id);
            String text = sum[0] + " " + getResources().getString(R.string.days) + ", "
                    + String.format(Locale.US, "%d:%02d", sum[1] / 60, sum[1] % 60) + " " + getResources().getString(R.string.hours);
            rows.add(new myStatistics(category.id, category.Code, category.Title, text, category.FColor, category.BColor));
        }
        ((ListView) findViewById(R.id.StatisticsList)).setAdapter(new StatisticsAdapter(this, R.layout.list_row_shiftlist, rows));
    }

    /**
     * Minutes worked in one shift of this type: StartTime to StopTime (past midnight when the stop
     * comes first), less the break when Flags bit 2 is set; none when Flags bit 1 ("exclude
     * hours") is set.
     */
    static int ShiftMinutes(myCategory category) {
        // Bit 1 wins over everything else: such a type contributes no time at all.
        if ((category.Flags & 1) == 1) return 0;
        int minutes = Minutes(category.StartTime, category.StopTime);
        // Example: Day 06:00 to 15:00 is 540 minutes, less a 10:00 to 11:00 break of 60, which
        // gives 480.
        if ((category.Flags & 2) == 2) minutes -= Minutes(category.BStartTime, category.BStopTime);
        return minutes;
    }

    static int Minutes(String from, String to) {
        // Both times are "HH:MM" strings, split into hour and minute.
        String[] f = from.split(":"), t = to.split(":");
        int minutes = Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]) - Integer.parseInt(f[0]) * 60 - Integer.parseInt(f[1]);
        // A negative span means the shift crosses midnight, so a day is added. Example: 22:00 to
        // 06:00 is 360 - 1320 = -960, plus 1440 gives 480. Equal times give 0, not 24 hours.
        return minutes < 0 ? minutes + 1440 : minutes;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes, returning to MainMenu or Shifts, whichever started this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
