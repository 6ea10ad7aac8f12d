/*
 * Checks the attendance list, the attendance grid, the school calendar list and the school
 * calendar grid against the server's seed rows. marks and events rebuild, from the server's
 * tables, the rows each list should show. They use the same "date|mark|text" shape that rows reads
 * off a list, so expected and shown rows compare as lists. step drives the month picker through
 * its arrow buttons, and go steps a grid screen until its title shows a given month.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class CalendarsTest extends SchoolTest {

    /**
     * Gives the current month as 1 to 12, because Calendar.MONTH counts from 0.
     */
    private static final int NOW = Calendar.getInstance().get(Calendar.MONTH) + 1;

    private String ym(int month) {
        // Gives the date prefix of a month in the school's year; for month 3 it is "<Year>-03-",
        // which the startsWith and string comparisons below match against.
        return String.format("%s-%02d-", server.school().get("Year"), month);
    }

    /** The seed's marks of asha (UserID 101) in a month, as Attendance shows them. */
    private List<String> marks(int month) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> m : server.rows("attendance")) {
            if (m.get("UserID").equals("101") && m.get("Date").startsWith(ym(month))) {
                // substring(8) is the day after "YYYY-MM-", and parsing it drops the leading zero,
                // so "-06" becomes "6". The trailing space must match the shown row exactly.
                rows.add(Integer.parseInt(m.get("Date").substring(8)) + "|" + m.get("Mark") + "|Marked By Sunil Kapoor(" + m.get("Session") + " Session) ");
            }
        }
        // An empty month shows a single "No Records." row with its other two columns blank.
        return rows.isEmpty() ? Arrays.asList("No Records.||") : rows;
    }

    /** The seed's events touching a month, as SchoolCalendar shows them. */
    private List<String> events(int month) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> e : server.rows("events")) {
            String start = e.get("StartDate"), end = e.get("EndDate");
            // An event touches the month when it starts before day "32" and ends on or after day
            // "01". The comparison works because the dates are zero-padded text. For example, an
            // event from the 28th of one month to the 2nd of the next is listed in both months.
            if (start.compareTo(ym(month) + "32") < 0 && end.compareTo(ym(month) + "01") >= 0) {
                // A one-day event shows one date, and a longer one shows "start - end".
                rows.add((start.equals(end) ? start : start + " - " + end) + "|" + e.get("Type") + "|" + e.get("Name"));
            }
        }
        // For events, "No Records." sits in the middle column, unlike the empty attendance row.
        return rows.isEmpty() ? Arrays.asList("|No Records.|") : rows;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // tvMessage and tvMarkBy are joined with no separator, so the third column is their
            // concatenation.
            rows.add(text(row, R.id.tvDate) + "|" + text(row, R.id.tvMarksAs) + "|" + text(row, R.id.tvMessage) + text(row, R.id.tvMarkBy));
        }
        return rows;
    }

    private static AlertDialog picker(Activity screen) {
        // The fab opens the month picker, and the newest dialog is taken to be that picker.
        screen.findViewById(R.id.fab).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a picker arrow so many times and returns the three rows it then shows. */
    private static String step(AlertDialog picker, int button, int times) {
        for (int i = 0; i < times; i++) picker.findViewById(button).performClick();
        // The three labels are the months above, at and below the picker's choice, joined with
        // "/".
        return text(picker.getWindow().getDecorView(), R.id.txtUP) + "/" + text(picker.getWindow().getDecorView(), R.id.txtMiddle)
                + "/" + text(picker.getWindow().getDecorView(), R.id.txtDown);
    }

    private static void apply(AlertDialog picker) {
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps the arrow until the title starts with the month. */
    private static void go(Activity screen, int arrow, String month) {
        // Stops after 12 taps at most, so a month that never appears can't loop forever.
        for (int i = 0; i < 12 && !text(screen.getWindow().getDecorView(), R.id.title).startsWith(month); i++) {
            screen.findViewById(arrow).performClick();
            settle();
        }
    }

    /** The mark of a day's cell, as the grid shows it. */
    private static TextView cell(GridView grid, String day) {
        // Only the grid's laid-out child views are searched, so the day must be on a visible cell.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text(grid.getChildAt(i), R.id.date).equals(day)) return (TextView) grid.getChildAt(i).findViewById(R.id.tvMessage);
        }
        // Throws instead of returning null so that the failure names the missing day.
        throw new AssertionError("no cell for day " + day);
    }

    private static String tap(TextView cell) {
        cell.performClick();
        // Tapping a marked cell shows a dialog, and its tvMessage text is returned.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return text(dialog.getWindow().getDecorView(), R.id.tvMessage);
    }

    @Test
    public void attendanceListsAMonthsMarksAndItsPickerStopsAtJanuaryAndDecember() {
        loginStudent();
        Attendance screen = Robolectric.buildActivity(Attendance.class).setup().get();
        settle();
        ListView list = (ListView) screen.findViewById(R.id.lvAttendance);
        assertEquals(marks(NOW), rows(list));

        AlertDialog picker = picker(screen);
        // Twelve up-taps from any month stop at January. February shows above it and the empty
        // filler at index 0 below, so up moves to earlier months.
        assertEquals("February/January/", step(picker, R.id.btnUp, 12));
        apply(picker);
        // January's second row is the absence on the 6th, in the marker text the seed produces.
        assertEquals("6|Absent|Marked By Sunil Kapoor(Morning Session) ", rows(list).get(1));
        assertEquals(marks(1), rows(list));

        picker = picker(screen);
        // Twelve down-taps stop at December, with the " " filler at index 13 above it and November
        // below.
        assertEquals(" /December/November", step(picker, R.id.btnDown, 12));
        apply(picker);
        assertEquals(marks(12), rows(list));

        picker = picker(screen);
        // One up-tap from December puts November in the middle.
        assertEquals("December/November/October", step(picker, R.id.btnUp, 1));
        apply(picker);
        // November has no attendance marks in the seed.
        assertEquals(Arrays.asList("No Records.||"), rows(list));

        // reloadFails is given the list and an action that reloads it by applying the picker
        // again.
        reloadFails(list, () -> apply(picker(screen)));
    }

    @Test
    public void attendanceCalendarMarksDaysFollowsTheMonthAndShowsAMarksDetails() {
        loginStudent();
        CalendarView screen = Robolectric.buildActivity(CalendarView.class).setup().get();
        settle();
        GridView grid = (GridView) screen.findViewById(R.id.gridview);

        // Moving forward to January crosses into the next year when the current month is later
        // than January.
        go(screen, R.id.next, "January");
        int year = screen.month.get(Calendar.YEAR);
        assertEquals("January " + year, text(screen.getWindow().getDecorView(), R.id.title));
        // getDayOfWeek counts Monday as 1 through Sunday as 7, so % 7 makes Sunday 0, the grid's
        // first column. For example, a month that starts on a Wednesday puts "1" at index 3 of
        // adapter.days.
        assertEquals(LocalDate.of(year, 1, 1).getDayOfWeek().getValue() % 7, Arrays.asList(screen.adapter.days).indexOf("1"));
        assertEquals("Present", cell(grid, "5").getText().toString());
        assertEquals("", cell(grid, "7").getText().toString());
        TextView absent = cell(grid, "6");
        assertEquals(Color.parseColor("#C62828"), ((ColorDrawable) absent.getBackground()).getColor());
        // The detail text starts with a newline, followed by the mark and session, the marker and
        // the remark.
        assertEquals("\nAbsent (Morning Session)\nMarked By Sunil Kapoor\nFever", tap(absent));

        // Going back from January reaches December of the year before.
        screen.findViewById(R.id.previous).performClick();
        settle();
        assertEquals("December " + (year - 1), text(screen.getWindow().getDecorView(), R.id.title));
        assertEquals(LocalDate.of(year - 1, 12, 1).getDayOfWeek().getValue() % 7, Arrays.asList(screen.adapter.days).indexOf("1"));
        assertEquals("Leave", cell(grid, "2").getText().toString());
        assertEquals("", cell(grid, "5").getText().toString());
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView mark = (TextView) grid.getChildAt(i).findViewById(R.id.tvMessage);
            // performClick returns false when no click listener ran, so a blank cell must ignore
            // taps.
            if (mark.length() == 0) assertFalse("a day without a mark opens a January mark", mark.performClick());
        }
    }

    @Test
    public void schoolCalendarListsAMonthsEventsAndItsPickerStopsAtJanuaryAndDecember() {
        loginStudent();
        SchoolCalendar screen = Robolectric.buildActivity(SchoolCalendar.class).setup().get();
        settle();
        ListView list = (ListView) screen.findViewById(R.id.lvSchoolCalendar);
        assertEquals(events(NOW), rows(list));

        AlertDialog picker = picker(screen);
        assertEquals("February/January/", step(picker, R.id.btnUp, 12));
        apply(picker);
        // These are January's seed events; the first one runs over several days.
        assertEquals(Arrays.asList("2026-01-12 - 2026-01-16|Exam|Unit Test I", "2026-01-26|Holiday|Republic Day"), rows(list));
        TextView type = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvMarksAs);
        // The Exam type badge has its own background color and white text.
        assertEquals(Color.parseColor("#6A1B9A"), ((ColorDrawable) type.getBackground()).getColor());
        assertEquals(Color.WHITE, type.getCurrentTextColor());

        picker = picker(screen);
        assertEquals(" /December/November", step(picker, R.id.btnDown, 12));
        apply(picker);
        assertEquals(events(12), rows(list));

        reloadFails(list, () -> apply(picker(screen)));
    }

    @Test
    public void schoolCalendarGridMarksEventDaysAndShowsAnEventsDetails() {
        loginStudent();
        SchoolCalendar_CalView screen = Robolectric.buildActivity(SchoolCalendar_CalView.class).setup().get();
        settle();
        GridView grid = (GridView) screen.findViewById(R.id.gridview);

        go(screen, R.id.previous, "October");
        // A multi-day event marks every day in its range, including the days between its start and
        // end, such as the 21st.
        for (String day : new String[] {"19", "21", "23"}) assertEquals("Holiday", cell(grid, day).getText().toString());
        assertEquals("", cell(grid, "24").getText().toString());
        // Tapping any day in the range shows the event's name and its full range.
        assertEquals("\nDiwali Break (2026-10-19 to 2026-10-23)", tap(cell(grid, "20")));

        screen.findViewById(R.id.next).performClick();
        settle();
        // The 20th of November has no event, so stepping to a new month clears the old marks.
        assertEquals("", cell(grid, "20").getText().toString());
        screen.findViewById(R.id.next).performClick();
        settle();
        // Two steps on from October reach December, which has its own Function and Holiday days.
        assertEquals("Function", cell(grid, "12").getText().toString());
        assertEquals("Holiday", cell(grid, "24").getText().toString());
    }
}
