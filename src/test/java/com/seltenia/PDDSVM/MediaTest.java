/*
 * Tests the photo gallery, the tutorial video search and the school material search as a logged-in
 * student. Gallery image sizes are compared against the server's image files, which stored()
 * decodes with ImageIO. Spinner contents are turned into strings by items(). Video rows start
 * vnd.youtube: intents, while file rows queue downloads that must match the server's bytes.
 */
package com.seltenia.PDDSVM;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.SpinnerAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

public class MediaTest extends SchoolTest {

    @Test
    public void galleryShowsFolderThumbnailsAndAFoldersPhotos() throws Exception {
        loginStudent();
        PhotoGallery gallery = Robolectric.buildActivity(PhotoGallery.class).setup().get();
        settle();
        GridView folders = (GridView) gallery.findViewById(R.id.gridView);
        // Two folders, matching the first two gallery_folders rows in order.
        assertEquals(2, folders.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            Map<String, String> folder = server.rows("gallery_folders").get(i);
            ImageItem item = (ImageItem) folders.getAdapter().getItem(i);
            assertEquals(folder.get("FolderName"), item.getTitle());
            BufferedImage stored = stored(folder.get("Image"));
            assertEquals(Common.thumb_w, item.getImage().getWidth());
            // Thumbnails are scaled to width Common.thumb_w with the same aspect ratio, using
            // integer arithmetic that multiplies first. For example, a 400x300 image with thumb_w
            // 200 gives 300*200/400 = 150.
            assertEquals(stored.getHeight() * Common.thumb_w / stored.getWidth(), item.getImage().getHeight());
        }

        // Position 1 opens the second folder, and the intent it starts is used to build
        // DetailsGallery.
        folders.performItemClick(null, 1, 1);
        Intent open = shadowOf(gallery).getNextStartedActivity();
        DetailsGallery details = Robolectric.buildActivity(DetailsGallery.class, open).setup().get();
        settle();
        assertEquals("Sports Day", ((TextView) details.findViewById(R.id.tvFolderName)).getText().toString());
        GridView photos = (GridView) details.findViewById(R.id.gridView);
        assertEquals(2, photos.getAdapter().getCount());
        ImageItem jump = (ImageItem) photos.getAdapter().getItem(1);
        assertEquals("Long jump", jump.getTitle());
        assertEquals(Common.full_h, jump.getImage().getHeight());
        // Full photos are scaled to height Common.full_h with proportional width. For example,
        // full_h 600 and an 800x400 image give 600*800/400 = 1200.
        assertEquals(Common.full_h * stored("gallery-sports-jump.png").getWidth() / stored("gallery-sports-jump.png").getHeight(), jump.getImage().getWidth());

        // Tapping a photo opens a dialog showing that photo's title and description.
        photos.performItemClick(null, 1, 1);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Long jump", ((TextView) shown.findViewById(R.id.title)).getText().toString());
        assertEquals("Asha Verma jumps 3.2 m.", ((TextView) shown.findViewById(R.id.tvdesc)).getText().toString());
    }

    @Test
    public void tutorialSubjectLeadsToSubSubjectsAndVideos() {
        loginStudent();
        OnmouseclickTutorial tutorial = Robolectric.buildActivity(OnmouseclickTutorial.class).setup().get();
        settle();
        // The floating button opens the search dialog, in which the sub-subject spinner starts out
        // with the first subject's entries.
        tutorial.findViewById(R.id.fab).performClick();
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner subject = (Spinner) search.findViewById(R.id.spSubject);
        Spinner subSubject = (Spinner) search.findViewById(R.id.spSubSubject);
        assertEquals("[Mathematics, Science]", items(subject.getAdapter()));
        assertEquals("[Fractions, Geometry]", items(subSubject.getAdapter()));

        // Choosing the second subject and settling refills the sub-subject spinner with that
        // subject's entries.
        subject.setSelection(1);
        settle();
        assertEquals("[Plants, Magnets]", items(subSubject.getAdapter()));
        subSubject.setSelection(1);
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        ListView list = (ListView) tutorial.findViewById(R.id.lvonmouseclick_tutorial);
        assertEquals(1, list.getAdapter().getCount());
        // A null convertView makes the adapter build the row view directly, so it can be checked
        // without the list laying it out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Poles of a magnet", ((TextView) row.findViewById(R.id.tvTitleName)).getText().toString());
        row.findViewById(R.id.ibURLIcon).performClick();
        // The icon starts an intent whose data is "vnd.youtube:" followed by the video id.
        assertEquals("vnd.youtube:mgPole05", shadowOf(tutorial).getNextStartedActivity().getDataString());

        // The reload action reopens the dialog and searches again with the same selections.
        reloadFails(list, () -> {
            tutorial.findViewById(R.id.fab).performClick();
            search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        });
    }

    @Test
    public void schoolMaterialListsItemsOfTypeAndCategoryAndOpensThem() throws Exception {
        loginStudent();
        TutorialBySchool material = Robolectric.buildActivity(TutorialBySchool.class).setup().get();
        settle();
        // This screen shows its search dialog on start, so no floating-button click is needed.
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner type = (Spinner) search.findViewById(R.id.spSubject);
        Spinner category = (Spinner) search.findViewById(R.id.spSubSubject);
        assertEquals("[Class Notes, Revision]", items(category.getAdapter()));

        type.setSelection(0);
        category.setSelection(0);
        // The first type and the first category together match two items.
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        ListView list = (ListView) material.findViewById(R.id.lvonmouseclick_tutorial);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Plants notes", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("Posted by Sunil Kapoor on 2026-04-17.", ((TextView) row.findViewById(R.id.tvCreatedDetails)).getText().toString());
        // For a file item, the download button queues a request for Common.FileUrl plus the file
        // name.
        row.findViewById(R.id.ibDownload).performClick();
        settle();
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        String queued = shadowOf(shadowOf(dm).getRequest(0)).getUri().toString();
        assertEquals(Common.FileUrl + "learning-plants-notes.txt", queued);
        assertArrayEquals(server.files.get("learning-plants-notes.txt"), fetch(queued));

        // Type index 4 selects video items; on these rows the same download button starts a
        // vnd.youtube: intent instead of queuing a download.
        type.setSelection(4);
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, list.getAdapter().getCount());
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Fractions explained", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        row.findViewById(R.id.ibDownload).performClick();
        assertEquals("vnd.youtube:frAdd01", shadowOf(material).getNextStartedActivity().getDataString());
    }

    private BufferedImage stored(String name) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(server.files.get(name)));
    }

    private static String items(SpinnerAdapter adapter) {
        StringBuilder out = new StringBuilder("[");
        // Each item's toString is joined with ", " inside brackets, matching the expected strings;
        // an empty adapter gives "[]".
        for (int i = 0; i < adapter.getCount(); i++) out.append(i > 0 ? ", " : "").append(adapter.getItem(i));
        return out.append("]").toString();
    }
}
