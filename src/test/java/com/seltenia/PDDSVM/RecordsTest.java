/*
 * Robolectric tests of the student's record screens: exam terms and the report card, fee receipts,
 * issued books and book availability. Each test logs the seed student in, builds one screen, calls
 * settle() so the server's replies reach the list, and then builds rows straight from the
 * ListView's adapter to check their texts. Detail popups are flattened to text by popup(), and
 * title searches go through search(). Each test except the first ends with reloadFails, which
 * stops the server and reruns a reload.
 */
package com.seltenia.PDDSVM;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordsTest extends SchoolTest {

    @Test
    public void examinationListsTermsAndOpensTheStudentsReportCard() throws Exception {
        // Every screen below is opened after this login, so each test starts with it.
        loginStudent();
        Examination exam = Robolectric.buildActivity(Examination.class).setup().get();
        // Without this settle() the replies would not yet have reached the adapter, and the counts
        // below would not match.
        settle();
        ListView list = (ListView) exam.findViewById(R.id.lvExaminationList);
        // The seed student has two terms, and row 1 is the Annual Exam, so row 0 is the term whose
        // report card is checked below.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Annual Exam", text(row(list, 1), R.id.tvTermName));

        // The download button is expected to start an ACTION_VIEW intent rather than fetch the
        // file itself.
        row(list, 0).findViewById(R.id.ibDownload).performClick();
        Intent view = shadowOf(exam).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A browser sends the URL's Œ percent-encoded.
        String page = new Scanner(new URL(new URI(view.getData().toString()).toASCIIString()).openStream(), "UTF-8").useDelimiter("\\A").next();
        // Passing the page as the message prints the whole HTML when the check fails.
        assertTrue(page, page.contains("Half Yearly Exam") && page.contains("Asha Verma"));
        // The exact cell markup is matched: Mathematics, 91 out of a maximum of 100.
        assertTrue(page, page.contains("<td>Mathematics</td><td>100</td><td>91</td>"));
        // The footer totals 328 marks out of 400.
        assertTrue(page, page.contains("<th>Total</th><th>400</th><th>328</th>"));
    }

    @Test
    public void feeHistoryShowsReceiptsWithTheirHeadsAndMonths() {
        loginStudent();
        FeeHistory fees = Robolectric.buildActivity(FeeHistory.class).setup().get();
        settle();
        ListView list = (ListView) fees.findViewById(R.id.lvFeeHistoryList);
        assertEquals(2, list.getAdapter().getCount());
        View second = row(list, 1);
        // The fields are joined with spaces, and the expected figures add up: 150 previous + 2100
        // fee - 150 concession + 50 fine = 2150 total, and 2150 paid leaves 0.
        assertEquals("2026-07-06 150 2100 150 50 2150 2150 0", text(second, R.id.tvDate) + " " + text(second, R.id.tvPrevbalance) + " "
                + text(second, R.id.tvFee) + " " + text(second, R.id.tvConcession) + " " + text(second, R.id.tvFine) + " "
                + text(second, R.id.tvTotal) + " " + text(second, R.id.tvPaid) + " " + text(second, R.id.tvBalance));

        View first = row(list, 0);
        // Row 0 shows the labels "Fee Head" and "Fee Month" instead of values, and clicking each
        // label opens a details popup.
        assertEquals("Fee Head Fee Month", text(first, R.id.tvFeeHead) + " " + text(first, R.id.tvFeeCycle));
        first.findViewById(R.id.tvFeeHead).performClick();
        // One table row per fee head, written as name|amount.
        assertEquals("Tuition Fee|Rs. 1500;Transport Fee|Rs. 600;Computer Fee|Rs. 200;", popup());
        first.findViewById(R.id.tvFeeCycle).performClick();
        assertEquals("April;May;June;", popup());
    }

    @Test
    public void issuedBooksShowAllThenOneMonthsThroughThePicker() {
        loginStudent();
        IssuedBook books = Robolectric.buildActivity(IssuedBook.class).setup().get();
        settle();
        ListView list = (ListView) books.findViewById(R.id.lvIssuedBook);
        // Before any month is picked, the list holds all three issued books.
        assertEquals(3, list.getAdapter().getCount());
        View returned = row(list, 0);
        // Row 0 is a returned book, so it shows a received date and a fine of 20.
        assertEquals("The Jungle Book 2026-04-06 2026-04-24 20", text(returned, R.id.tvTitle) + " " + text(returned, R.id.tvIssedDate) + " "
                + text(returned, R.id.tvReceivedDate) + " " + text(returned, R.id.tvFineAmount));
        // Only the visibility of tablerow3 on row 1 is checked here, not its text.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tablerow3).getVisibility());

        // The fab opens the month picker, which becomes the latest dialog.
        books.findViewById(R.id.fab).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 12; i++) picker.findViewById(R.id.btnUp).performClick();
        for (int i = 0; i < 6; i++) picker.findViewById(R.id.btnDown).performClick();
        assertEquals("July", ((TextView) picker.findViewById(R.id.txtMiddle)).getText().toString());
        // Confirming starts a reload for the chosen month, and settle() delivers its result.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The July filter leaves two of the three books, in this order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Wings of Fire", text(row(list, 0), R.id.tvTitle));
        assertEquals("Panchatantra Stories 2026-07-22", text(row(list, 1), R.id.tvTitle) + " " + text(row(list, 1), R.id.tvReceivedDate));

        // The same picker flow runs again with the server stopped, this time accepting whatever
        // month is showing.
        reloadFails(list, () -> {
            books.findViewById(R.id.fab).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
    }

    @Test
    public void bookAvailabilityCountsSearchesAndTellsWhenCopiesComeBack() {
        loginStudent();
        CheckBookAvailability books = Robolectric.buildActivity(CheckBookAvailability.class).setup().get();
        settle();
        ListView list = (ListView) books.findViewById(R.id.lvBookAvailable);
        // The unfiltered list has four titles.
        assertEquals(4, list.getAdapter().getCount());
        View wings = row(list, 0);
        // Wings of Fire has 3 copies and 3 issued, so 3 - 3 = 0 are available, and the row shows a
        // Next Availability link.
        assertEquals("Wings of Fire Total Books : 3 Issued : 3 Available : 0", text(wings, R.id.tvTitle) + " " + text(wings, R.id.tvTotalBook) + " "
                + text(wings, R.id.tvIssued) + " " + text(wings, R.id.tvAvailable));
        assertEquals("Next Availability", text(wings, R.id.tvNextAvailability));
        wings.findViewById(R.id.tvNextAvailability).performClick();
        // Each popup row is date|copies: 2 copies return on 2026-07-17 and 1 on 2026-07-22, which
        // makes up the 3 issued.
        assertEquals("2026-07-17|2;2026-07-22|1;", popup());

        // The upper-case query still finds "The Jungle Book", so the search is expected to ignore
        // case.
        search(books, "JUNGLE");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("The Jungle Book", text(row(list, 0), R.id.tvTitle));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.tablerow3).getVisibility());
        search(books, "atlas");
        assertEquals(1, list.getAdapter().getCount());
        // With no match, the list still has one row, carrying this text in the title field, and
        // tablerow2 is hidden.
        assertEquals("No Recrods.", text(row(list, 0), R.id.tvTitle));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.tablerow2).getVisibility());

        reloadFails(list, () -> search(books, "wings"));
    }

    /**
     * Opens the search dialog, types the name into txtName, confirms, and settles so that the
     * results reach the list before the caller checks it.
     */
    private static void search(CheckBookAvailability books, String name) {
        books.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txtName)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The open details popup's table as "cell|cell;" per row; then OK closes it. */
    private static String popup() {
        // Lets the popup opened by the caller's click be shown before the dialogs are searched.
        settle();
        AlertDialog shown = null;
        // The loop keeps the last AlertDialog found, so the newest one is read when a test opens
        // several popups.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) shown = (AlertDialog) dialog;
        }
        // If no AlertDialog was shown, shown is still null and this line throws, which fails the
        // test.
        TableLayout table = (TableLayout) shown.findViewById(R.id.tbDetails);
        StringBuilder rows = new StringBuilder();
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Every cell must be a TextView, or the cast throws. For example, the cells
                // "Tuition Fee" and "Rs. 1500" become "Tuition Fee|Rs. 1500;".
                rows.append(c > 0 ? "|" : "").append(((TextView) row.getChildAt(c)).getText());
            }
            rows.append(';');
        }
        // The text is already collected at this point, because this click closes the dialog it was
        // read from.
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return rows.toString();
    }
}
