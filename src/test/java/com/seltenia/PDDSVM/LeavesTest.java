/*
 * Checks the leave list, the leave form for new and edited leaves with attachments and its failure
 * cases, the leave message thread, and the feedback form. The helpers drive the UI as a user
 * would. pickDate taps a date field and confirms the date picker it opens, and attach answers the
 * file chooser with a file Uri. started reads which screen an activity launched. Saved values are
 * then read back from the server's tables and its file URLs.
 */
package com.seltenia.PDDSVM;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LeavesTest extends SchoolTest {

    private static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next launch
        // in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Taps a date field and picks the date in the picker it opens. */
    private static void pickDate(Activity screen, int field, int year, int month, int day) {
        View view = screen.findViewById(field);
        long now = SystemClock.uptimeMillis();
        // A full touch, down then up, is sent to the field, and the assertion below requires it to
        // open the picker.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the tap opens the date picker", picker.isShowing());
        ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps the upload button and picks the file in the chooser it opens. */
    private static void attach(Activity screen, File file) {
        screen.findViewById(R.id.biUpload).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // Hands the chosen file back to the screen as the chooser's result, as if the user had
        // picked it.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void leaveListDeletesAPendingLeaveAndOpensAttachmentMessagesAndEdit() {
        loginStudent();
        Leave screen = Robolectric.buildActivity(Leave.class).setup().get();
        settle();
        ListView list = (ListView) screen.findViewById(R.id.lvleave);
        // Row 0 is the pending leave with ID 4 and row 2 the leave with ID 1, as the intents
        // checked below show.
        assertEquals(3, list.getAdapter().getCount());
        View dentist = row(list, 0);
        assertEquals("2026-10-05", text(dentist, R.id.tvName));
        assertEquals("Sickness is Pending.", text(dentist, R.id.tvCategory));
        assertEquals("Requested on 2026-09-28.", text(dentist, R.id.tvCreatedDetails));
        View fever = row(list, 2);
        assertEquals("2026-07-06 to 2026-07-08", text(fever, R.id.tvName));
        // Row 2 offers no delete button.
        assertEquals(View.GONE, fever.findViewById(R.id.ibDelete).getVisibility());
        screen.findViewById(R.id.fab).performClick();
        assertEquals(add_leave.class.getName(), started(screen));

        fever.findViewById(R.id.ibDownload).performClick();
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The download asks for the attachment at FileUrl plus the stored file name.
        assertEquals(Common.FileUrl + "leave-doctor-note.txt", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        fever.findViewById(R.id.ibReply).performClick();
        Intent reply = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReplyMessages.class.getName(), reply.getComponent().getClassName());
        assertEquals("1", reply.getStringExtra("leaveid"));
        dentist.findViewById(R.id.ibEdit).performClick();
        assertEquals("4", shadowOf(screen).getNextStartedActivity().getStringExtra("leaveid"));

        // getChildAt(0) is the row the list is showing, not a new copy from getView, so the delete
        // acts on the shown row.
        View shown = list.getChildAt(0);
        shown.findViewById(R.id.ibDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming removes the leave on the server, and the list reloads to two rows with the
        // next leave first.
        assertNull(server.find("leaves", "LeaveID", "4"));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2026-09-14 to 2026-09-15", text(list.getChildAt(0), R.id.tvName));
        // The row the delete hid shows the remaining leave again.
        assertEquals(View.VISIBLE, list.getChildAt(0).getVisibility());

        // reloadFails is given the list and an action that deletes again.
        reloadFails(list, () -> {
            list.getChildAt(0).findViewById(R.id.ibDelete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
    }

    @Test
    public void newLeaveWithAnAttachmentIsUploadedSavedAndListedThenEdited() throws Exception {
        loginStudent();
        // An empty leaveid opens the form for a new leave.
        add_leave form = Robolectric.buildActivity(add_leave.class, new Intent().putExtra("leaveid", "")).setup().get();
        settle();
        Spinner reasons = (Spinner) form.findViewById(R.id.spLeaveReason);
        assertEquals(3, reasons.getCount());
        // Index 2 of the three reasons is Travel, as the list row checks later.
        reasons.setSelection(2);
        pickDate(form, R.id.etFromDate, 2026, 12, 21);
        pickDate(form, R.id.etToDate, 2026, 12, 22);
        // Picking the end date twice keeps the last pick.
        pickDate(form, R.id.etToDate, 2026, 12, 23);
        ((TextView) form.findViewById(R.id.tvContent)).setText("Visiting my uncle in Pune, ~1400 km away.");
        File ticket = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ticket.pdf");
        byte[] bytes = "%PDF-1.4 train ticket Delhi to Pune".getBytes(StandardCharsets.UTF_8);
        Files.write(ticket.toPath(), bytes);
        attach(form, ticket);
        assertEquals("ticket.pdf", text(form.findViewById(android.R.id.content), R.id.txtFileName));
        form.findViewById(R.id.btnSave).performClick();
        settle();
        assertEquals(Leave.class.getName(), started(form));

        // The new leave gets ID 5, after the four seed leaves.
        Map<String, String> saved = server.find("leaves", "LeaveID", "5");
        assertEquals("2026-12-21", saved.get("DateFrom"));
        // The uploaded file, fetched back from the server, must equal the bytes written.
        assertArrayEquals(bytes, fetch(Common.FileUrl + saved.get("AttachmentUrl")));
        Leave screen = Robolectric.buildActivity(Leave.class).setup().get();
        settle();
        View first = row((ListView) screen.findViewById(R.id.lvleave), 0);
        assertEquals("2026-12-21 to 2026-12-23", text(first, R.id.tvName));
        assertEquals("Travel is Pending.", text(first, R.id.tvCategory));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ibDownload).getVisibility());

        // Passing leaveid "5" opens the same form filled from the saved leave.
        add_leave edit = Robolectric.buildActivity(add_leave.class, new Intent().putExtra("leaveid", "5")).setup().get();
        settle();
        assertEquals("Travel", ((Spinner) edit.findViewById(R.id.spLeaveReason)).getSelectedItem());
        assertEquals("2026-12-23", text(edit.findViewById(android.R.id.content), R.id.etToDate));
        pickDate(edit, R.id.etToDate, 2026, 12, 24);
        edit.findViewById(R.id.btnSave).performClick();
        settle();
        // The same saved map is checked after editing, which shows the server changed the row in
        // place rather than adding one.
        assertEquals("2026-12-24", saved.get("DateTo"));
        assertEquals("Visiting my uncle in Pune, \u223C1400 km away.", saved.get("ReaonsforLeave"));
    }

    /** Fills a leave form for one day's leave. */
    private static void fillOneDay(add_leave form) {
        pickDate(form, R.id.etFromDate, 2026, 12, 21);
        pickDate(form, R.id.etToDate, 2026, 12, 21);
        ((TextView) form.findViewById(R.id.tvContent)).setText("Dentist.");
    }

    @Test
    public void leaveFormTellsOfAFailedUploadLoadOrSave() throws Exception {
        loginStudent();
        List<Map<String, String>> leaves = server.rows("leaves");
        add_leave form = Robolectric.buildActivity(add_leave.class, new Intent().putExtra("leaveid", "")).setup().get();
        settle();
        fillOneDay(form);
        File slip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slip.pdf");
        Files.write(slip.toPath(), "%PDF-1.4 slip".getBytes(StandardCharsets.UTF_8));
        attach(form, slip);
        // Deleting the file after it is chosen makes the upload fail. The form toasts and saves
        // nothing, so the table keeps its four rows.
        slip.delete();
        form.findViewById(R.id.btnSave).performClick();
        settle();
        assertEquals("This attachement is not in good format...", ShadowToast.getTextOfLatestToast());
        assertEquals(4, leaves.size());

        // With the server stopped, the new form's load fails, and its progress dialog must still
        // close.
        server.http.stop(0);
        add_leave offline = Robolectric.buildActivity(add_leave.class, new Intent().putExtra("leaveid", "")).setup().get();
        settle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) assertFalse("the loading dialog closes", dialog.isShowing());
        }
        fillOneDay(offline);
        offline.findViewById(R.id.btnSave).performClick();
        settle();
        assertEquals("Enter valid details?", ShadowToast.getTextOfLatestToast());
        // A failed save keeps the user on the form.
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    @Test
    public void leaveMessagesShowAndAPostedReplyIsStored() {
        loginStudent();
        // Leave 3's thread holds two seed messages.
        Intent thread = new Intent().putExtra("leaveid", "3");
        ReplyMessages screen = Robolectric.buildActivity(ReplyMessages.class, thread).setup().get();
        settle();
        ListView list = (ListView) screen.findViewById(R.id.lvReplyMessage);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("The wedding is on the 14th, we return on the 15th night.", text(row(list, 0), R.id.tvRemarks));
        assertEquals("Posted by Sunil Kapoor on 2026-09-02 09:05.", text(row(list, 1), R.id.tvOther));

        // Toasts are reset so that the null below proves the reply was posted with no toast shown.
        ShadowToast.reset();
        ((TextView) screen.findViewById(R.id.etReply)).setText("We are back, I will bring the card tomorrow.");
        screen.findViewById(R.id.ibReplyM).performClick();
        settle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // Reopening the thread loads the new reply as the third row, with the date the server
        // stored for it.
        screen = Robolectric.buildActivity(ReplyMessages.class, thread).setup().get();
        settle();
        list = (ListView) screen.findViewById(R.id.lvReplyMessage);
        assertEquals(3, list.getAdapter().getCount());
        List<Map<String, String>> stored = server.rows("leavemessages");
        assertEquals("We are back, I will bring the card tomorrow.", text(row(list, 2), R.id.tvRemarks));
        assertEquals("Posted by Asha Verma on " + stored.get(stored.size() - 1).get("PostDate") + ".", text(row(list, 2), R.id.tvOther));
    }

    @Test
    public void feedbackRefusesEmptyFieldsAndStoresOneWithAnAttachment() throws Exception {
        loginStudent();
        AddFeedBack form = Robolectric.buildActivity(AddFeedBack.class).setup().get();
        List<Map<String, String>> feedback = server.rows("feedback");
        TextView subject = (TextView) form.findViewById(R.id.etSubject);
        TextView message = (TextView) form.findViewById(R.id.etContent);
        subject.setText("Canteen");
        // A subject alone and a message alone are each refused, so the table keeps its two seed
        // rows.
        form.findViewById(R.id.btnSave).performClick();
        subject.setText("");
        message.setText("Please keep fruit in the canteen.");
        form.findViewById(R.id.btnSave).performClick();
        settle();
        assertEquals(2, feedback.size());

        subject.setText("Canteen");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "menu.png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2};
        // The bytes are written as they are and must come back from the server byte for byte.
        Files.write(photo.toPath(), bytes);
        attach(form, photo);
        form.findViewById(R.id.btnSave).performClick();
        settle();
        assertEquals(3, feedback.size());
        Map<String, String> stored = feedback.get(2);
        assertEquals("Canteen", stored.get("FeedBackSubject"));
        assertEquals("Please keep fruit in the canteen.", stored.get("FeedBackMessage"));
        assertEquals("11", stored.get("CreatedID"));
        assertArrayEquals(bytes, fetch(Common.FileUrl + stored.get("Attachments")));

        subject.setText("Canteen");
        message.setText("Please keep fruit in the canteen.");
        attach(form, photo);
        // As in the leave form, a deleted attachment gives the format toast and adds no row.
        photo.delete();
        form.findViewById(R.id.btnSave).performClick();
        settle();
        assertEquals("This attachement is not in good format...", ShadowToast.getTextOfLatestToast());
        assertEquals(3, feedback.size());

        form = Robolectric.buildActivity(AddFeedBack.class).setup().get();
        // With the server stopped after the form opens, saving fails with a toast and the typed
        // message stays in its field.
        server.http.stop(0);
        ((TextView) form.findViewById(R.id.etSubject)).setText("Canteen");
        ((TextView) form.findViewById(R.id.etContent)).setText("Please keep fruit in the canteen.");
        form.findViewById(R.id.btnSave).performClick();
        settle();
        assertEquals("Enter valid details?", ShadowToast.getTextOfLatestToast());
        assertEquals("Please keep fruit in the canteen.", text(form.findViewById(android.R.id.content), R.id.etContent));
    }
}
