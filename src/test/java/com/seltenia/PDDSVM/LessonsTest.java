/*
 * Tests the homework, class-work, notice-board and SMS screens as a logged-in student. Each test
 * builds the activity, reads its list through rows() and compares the rows with the expected
 * texts. filter() drives the date dialog to narrow a list to one day. download() taps a row's
 * button, then checks that the DownloadManager request points at Common.FileUrl plus the file name
 * and that fetching it returns the server's bytes. Most tests end by handing a list and a
 * re-filter action to reloadFails.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of a list is laid out. */
@Config(qualifiers = "h2000dp")
public class LessonsTest extends SchoolTest {

    /** The list's rows as shown: the visible texts, and "[download]" where the button shows. */
    private static List<String> rows(Activity screen, int listId) {
        // settle() runs first, and the list is read only after it returns, so each assertion sees
        // the rows as they stand at that point.
        settle();
        ListView list = (ListView) screen.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // Only laid-out child views are walked, not the adapter, so rows never laid out would be
        // missing; the tall-screen qualifier on the class exists for this reason.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            StringBuilder shown = new StringBuilder();
            for (int c = 0; c < row.getChildCount(); c++) {
                View view = row.getChildAt(c);
                // Any child that is not a TextView, such as the download image button, is reported
                // by the fixed text "[download]". A TextView contributes its current text.
                CharSequence text = view instanceof TextView ? ((TextView) view).getText() : "[download]";
                // Hidden or gone children and empty texts are skipped. A row whose button is
                // hidden therefore has no "[download]" part, and an empty text never leaves a
                // doubled separator.
                if (view.getVisibility() != View.VISIBLE || text.length() == 0) continue;
                // The separator goes only between parts because an empty builder gets no prefix,
                // so parts "A" and "B" join as "A | B".
                shown.append(shown.length() == 0 ? "" : " | ").append(text);
            }
            // A row whose children are all skipped still adds an empty string, keeping one entry
            // per laid-out child.
            rows.add(shown.toString());
        }
        return rows;
    }

    /** Picks a day in the date dialog behind the floating button and applies it. */
    private static void filter(Activity screen, int year, int month, int day) {
        // The floating button opens the date dialog, and the most recently shown dialog is taken
        // to be that one.
        screen.findViewById(R.id.fab).performClick();
        // The caller's month is 1-based, while DatePicker.updateDate expects 0-based months, so
        // the next line passes month - 1 (7 becomes 6).
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(year, month - 1, day);
        // The positive button applies the picked day to the list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps a row's download button; the queued URL must be FileUrl + name and the stand-in must answer it with that file. */
    private void download(Activity screen, int listId, int row, String name) throws Exception {
        ((ListView) screen.findViewById(listId)).getChildAt(row).findViewById(R.id.ibDownload).performClick();
        // The click's effects are allowed to finish before the download queue is read.
        settle();
        DownloadManager dm = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // Index 0 is the first request queued with the manager; each test in this class calls
        // download at most once, so it is the request from this tap.
        String url = shadowOf(shadowOf(dm).getRequest(0)).getUri().toString();
        // The expected URL is Common.FileUrl with the file name appended directly, with no
        // separator or encoding added here.
        assertEquals(Common.FileUrl + name, url);
        // Fetching the queued URL must return exactly the bytes the server holds under that name.
        assertArrayEquals(server.files.get(name), fetch(url));
    }

    @Test
    public void homeworkListsTheClassEntriesFiltersADayAndDownloadsAnAttachment() throws Exception {
        loginStudent();
        HomeWork screen = Robolectric.buildActivity(HomeWork.class).setup().get();
        // There are three entries over two days, listed in date order. Only the first has an
        // attachment, so only its row ends in "[download]".
        assertEquals(asList(
                "2026-07-14 | Mathematics | Solve questions 1 to 10 of the fractions worksheet. | Posted By Anita Sharma on 14 Jul 2026 09:15:00 | [download]",
                "2026-07-14 | English | Write a paragraph of ten lines on the monsoon. | Posted By Rahul Mehta on 14 Jul 2026 11:40:00",
                "2026-07-15 | Science | Learn the parts of a plant for Friday's test. | Posted By Kavita Joshi on 15 Jul 2026 10:05:00"),
                rows(screen, R.id.lvHomeworkList));
        // Row 0 is the only row with a visible download button.
        download(screen, R.id.lvHomeworkList, 0, "fractions-worksheet.txt");

        // Filtering to the later day leaves just its single entry.
        filter(screen, 2026, 7, 15);
        assertEquals(asList("2026-07-15 | Science | Learn the parts of a plant for Friday's test. | Posted By Kavita Joshi on 15 Jul 2026 10:05:00"),
                rows(screen, R.id.lvHomeworkList));
        // The re-filter action passed to reloadFails selects the first day again.
        reloadFails((ListView) screen.findViewById(R.id.lvHomeworkList), () -> filter(screen, 2026, 7, 14));
    }

    @Test
    public void classWorkListsTheClassEntriesFiltersADayAndDownloadsAnAttachment() throws Exception {
        loginStudent();
        class_work screen = Robolectric.buildActivity(class_work.class).setup().get();
        // Two entries on different days; only the first carries an attachment.
        assertEquals(asList(
                "2026-07-14 | Geography | Mark the rivers of India on the outline map. | Posted By Deepak Nair on 14 Jul 2026 10:30:00 | [download]",
                "2026-07-16 | Mathematics | Classroom exercise 4.2, questions 1 to 6. | Posted By Anita Sharma on 16 Jul 2026 09:10:00"),
                rows(screen, R.id.lvclass_workList));
        // Row 0 is again the row with the attachment.
        download(screen, R.id.lvclass_workList, 0, "india-rivers-map.txt");

        // Filtering to the second entry's day drops the first entry.
        filter(screen, 2026, 7, 16);
        assertEquals(asList("2026-07-16 | Mathematics | Classroom exercise 4.2, questions 1 to 6. | Posted By Anita Sharma on 16 Jul 2026 09:10:00"),
                rows(screen, R.id.lvclass_workList));
        reloadFails((ListView) screen.findViewById(R.id.lvclass_workList), () -> filter(screen, 2026, 7, 14));
    }

    @Test
    public void noticeBoardListsTheSessionsNoticesAndDownloadsAnAttachment() throws Exception {
        loginStudent();
        NoticeBoard screen = Robolectric.buildActivity(NoticeBoard.class).setup().get();
        // Notices show a category text before the title, and only the first notice carries an
        // attachment.
        assertEquals(asList(
                "Annual Day | Annual Day rehearsals | Rehearsals for Annual Day start on 20 July after the fourth period. | Posted By Principal on 10 Jul 2026 11:00:00 | [download]",
                "Class Notice | Library period | Class VI-A goes to the library every Wednesday from this week. | Posted By Rahul Mehta on 13 Jul 2026 08:45:00"),
                rows(screen, R.id.lvNoticeList));
        // Notices get no date filter here; only the attachment download is checked.
        download(screen, R.id.lvNoticeList, 0, "annual-day-circular.txt");
    }

    @Test
    public void smsCenterListsTheStudentsMessagesAndFiltersADay() {
        loginStudent();
        SMSCenter screen = Robolectric.buildActivity(SMSCenter.class).setup().get();
        // SMS rows have no download button, so each row is just the message and its poster line.
        assertEquals(asList(
                "Asha was absent today. Please send a leave note. | Posted By Rahul Mehta on 2026/7/14",
                "Parent-teacher meeting on Saturday 18 July at 10 am. | Posted By Principal on 2026/7/16",
                "The fee for July is due by 20 July. | Posted By Accounts Office on 2026/7/16"),
                rows(screen, R.id.lv_SMSLIST));

        // Two messages share this day, and both remain after filtering.
        filter(screen, 2026, 7, 16);
        assertEquals(asList(
                "Parent-teacher meeting on Saturday 18 July at 10 am. | Posted By Principal on 2026/7/16",
                "The fee for July is due by 20 July. | Posted By Accounts Office on 2026/7/16"),
                rows(screen, R.id.lv_SMSLIST));
        // A day without messages is picked next.
        filter(screen, 2026, 7, 15);
        // With no matching messages, the list shows one row reading "No Records." instead of being
        // empty, so rows() returns a single entry.
        assertEquals(asList("No Records."), rows(screen, R.id.lv_SMSLIST));
        reloadFails((ListView) screen.findViewById(R.id.lv_SMSLIST), () -> filter(screen, 2026, 7, 16));
    }
}
