/*
 * Robolectric tests that open the home screen's category shortcuts into DetailFragment lists
 * (images, documents, downloads, favourites and the recycle bin) and check search, view mode,
 * sort, favourites, delete and restore. Each UI test writes files under root, calls start(), opens
 * a shortcut through openShortcut and then polls with waitUntil, because the lists load
 * asynchronously. Tests that move between screens go back with onBackPressed and idle before
 * opening the next shortcut. runFileTask skips the UI: it runs a FileTask on the thread pool and
 * blocks until the finished callback fires. The last test checks FileKindUtils' extension rules
 * directly.
 */
package com.dallavan.filemanagerv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.filemanagerv2.choosepath.DetailFragment;
import com.dallavan.filemanagerv2.choosepath.StorageFragment;
import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.tasks.FileTask;
import com.dallavan.filemanagerv2.utils.FileKindUtils;
import com.dallavan.filemanagerv2.utils.Preferences;
import com.lethre.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest extends AppTest {

    @Test
    public void imagesShortcutListsTheImagesWithSearchViewToggleAndSort() {
        write(root, "a.jpg", "1");
        write(root, "b.png", "2");
        // The PDF is written so that the images shortcut (position 0) has to filter by kind and
        // show only the two pictures.
        write(root, "doc.pdf", "3");
        start();
        DetailFragment images = openShortcut(0);
        waitUntil(() -> names(files(images)).equals(Arrays.asList("a.jpg", "b.png")));

        // The action view is taken before the item is expanded, so the same SearchView can be
        // queried and its buttons clicked later.
        SearchView search = (SearchView) toolbarItem(images, R.id.item_search).getActionView();
        toolbar(images).getMenu().performIdentifierAction(R.id.item_search, 0);
        // Submitting "b" filters the loaded list in place, leaving only b.png.
        search.setQuery("b", true);
        idle();
        assertEquals(Collections.singletonList("b.png"), names(files(images)));
        // While the search is expanded, navigating up closes the search rather than the fragment:
        // the full list comes back and the view returns to its icon.
        navigateUp(images);
        waitUntil(() -> names(files(images)).size() == 2);
        assertTrue(search.isIconified());
        // the search view's own close leaves no progress dialog over the reloaded list
        search.findViewById(R.id.search_button).performClick();
        search.findViewById(R.id.search_close_btn).performClick();
        // The wait also needs the view model to be idle, so a progress dialog left over from the
        // reload would be caught by the next assertion.
        waitUntil(() -> names(files(images)).size() == 2 && !activity.viewModel.isBusy());
        assertFalse(latestDialog() != null && latestDialog().isShowing());

        // The view-type item toggles the stored mode from its unset default of 1 to 0, and the
        // grid drops to a single column.
        images.onMenuItemClick(toolbarItem(images, R.id.item_view_type));
        idle();
        assertEquals(0, Preferences.getInstance().getInt("PREFERENCE_VIEW_MODE", 1));
        assertEquals(1, ((GridLayoutManager) files(images).getLayoutManager()).getSpanCount());

        images.onMenuItemClick(toolbarItem(images, R.id.item_more));
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        waitUntil(() -> names(files(images)).equals(Arrays.asList("b.png", "a.jpg")));
        // With no search open, navigating up removes the fragment itself.
        navigateUp(images);
        idle();
        assertFalse(images.isAdded());
    }

    @Test
    public void documentsPdfFilterListsOnlyThePdfsAndAllListsEveryDocument() {
        write(root, "doc.pdf", "1");
        // The upper-case SCAN.PDF checks that the extension match ignores case, and a.jpg checks
        // that non-documents are left out, giving three entries.
        write(root, "SCAN.PDF", "2");
        write(root, "notes.txt", "3");
        write(root, "a.jpg", "4");
        start();
        DetailFragment documents = openShortcut(5);
        waitUntil(() -> names(files(documents)).size() == 3);
        RecyclerView filters = documents.requireView().findViewById(R.id.rv_document);
        // The chip must be bound on screen before its itemView is read, or the next line would
        // fail with a NullPointerException.
        assertNotNull("the PDF chip is on screen", filters.findViewHolderForAdapterPosition(1));
        View pdf = filters.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("PDF", ((TextView) pdf.findViewById(R.id.tv_type_name)).getText().toString());

        pdf.performClick();
        idle();
        // doc.pdf sorts before SCAN.PDF, so the name order here ignores case (d before s).
        assertEquals(Arrays.asList("doc.pdf", "SCAN.PDF"), names(files(documents)));
        // Chip 0 clears the filter and lists every document again.
        click(filters, 0);
        assertEquals(Arrays.asList("doc.pdf", "notes.txt", "SCAN.PDF"), names(files(documents)));
    }

    @Test
    public void downloadsListsTheFilesOfItsSubfoldersAndATapOpensOne() {
        write(new File(root, "Download"), "a.pdf", "a");
        // The file one level down in Download/Sub is still listed, so the downloads shortcut
        // (position 7) collects files from subfolders as well.
        write(new File(root, "Download/Sub"), "b.txt", "b");
        start();
        DetailFragment downloads = openShortcut(7);
        waitUntil(() -> names(files(downloads)).equals(Arrays.asList("a.pdf", "b.txt")));
        click(files(downloads), 1);
        // A non-image tap starts an ACTION_VIEW whose data URI ends in the tapped file's name.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("b.txt", view.getData().getLastPathSegment());
    }

    @Test
    public void favouriteAddedInStorageIsListedAndRemovedInFavourites() {
        write(root, "a.jpg", "1");
        write(root, "b.png", "2");
        start();
        StorageFragment storage = openStorage();
        longPress(list(storage), indexOf(list(storage), "a.jpg"));
        // The favourite is added through the storage screen's row popup; pressing back then
        // returns home, where the favourites entry sits in the drawer.
        storage.onMenuItemClick(popupItem(R.id.item_add_to_favorite));
        idle();
        activity.onBackPressed();
        idle();

        activity.findViewById(R.id.view_favorite).performClick();
        idle();
        DetailFragment favourites = top();
        waitUntil(() -> names(files(favourites)).equals(Collections.singletonList("a.jpg")));

        longPress(files(favourites), 0);
        // Inside favourites the same menu id removes the entry. The list empties, but the file
        // stays on disk.
        favourites.onMenuItemClick(popupItem(R.id.item_add_to_favorite));
        idle();
        assertTrue(names(files(favourites)).isEmpty());
        assertTrue(new File(root, "a.jpg").exists());
    }

    @Test
    public void deletedImageIsListedInTheRecycleBinWithItsOriginAndRestoredThere() {
        // The image sits in a DCIM subfolder, so its original path differs from the folder the bin
        // and root list.
        File image = write(new File(root, "DCIM"), "a.jpg", "1");
        write(root, "b.png", "2");
        start();
        DetailFragment images = openShortcut(0);
        waitUntil(() -> names(files(images)).size() == 2);
        longPress(files(images), indexOf(files(images), "a.jpg"));
        images.onMenuItemClick(toolbarItem(images, R.id.item_delete));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> names(files(images)).equals(Collections.singletonList("b.png")));
        assertFalse(image.exists());
        activity.onBackPressed();
        idle();

        // Shortcut 8 is the recycle bin, which lists the image recycled above.
        DetailFragment bin = openShortcut(8);
        waitUntil(() -> names(files(bin)).equals(Collections.singletonList("a.jpg")));
        longPress(files(bin), 0);
        bin.onMenuItemClick(popupItem(R.id.item_file_info));
        // The info dialog of a recycled item shows where it came from.
        assertTrue(message(latestDialog()).contains("Original path: " + image.getAbsolutePath()));

        bin.onMenuItemClick(popupItem(R.id.item_restore));
        waitUntil(image::exists);
        // The test waits for the view model to be idle as well as for an empty list, so no restore
        // work is still running when it ends.
        waitUntil(() -> names(files(bin)).isEmpty() && !activity.viewModel.isBusy());
    }

    @Test
    public void addingAFavouriteTwiceReportsTheDuplicate() {
        write(root, "a.jpg", "1");
        start();
        DetailFragment images = openShortcut(0);
        waitUntil(() -> names(files(images)).size() == 1);
        for (int i = 0; i < 2; i++) {
            // Waiting for the previous add to finish before each long press keeps the second add
            // from overlapping the first.
            waitUntil(() -> !activity.viewModel.isBusy());
            longPress(files(images), 0);
            images.onMenuItemClick(popupItem(R.id.item_add_to_favorite));
            idle();
        }
        AlertDialog dialog = null;
        // The last AlertDialog among all shown dialogs is kept, and dialogs of other types are
        // skipped.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog) dialog = (AlertDialog) shown;
        }
        assertTrue(dialog.isShowing());
        assertEquals("File already exists", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The duplicates dialog lists the names it refused, numbered as "1. a.jpg".
        assertTrue(message(dialog).contains("1. a.jpg"));
    }

    @Test
    public void recycleAndRestoreKeepEachOriginalPath() {
        File first = write(new File(root, "one"), "x.txt", "1");
        // Two files named x.txt in different folders: the first recycled keeps its name in the bin
        // and the second gets a "1_" prefix, as the sorted listing shows.
        File second = write(new File(root, "two"), "x.txt", "2");
        start();
        runFileTask(Arrays.asList(first, second), 0);
        File bin = new File(FileTask.getRecycleBinPath());
        assertEquals(Arrays.asList("1_x.txt", "x.txt"), sorted(bin.list()));
        // Deleting folder two succeeds only if recycling emptied it, and its absence forces the
        // restore to recreate it.
        assertTrue(new File(root, "two").delete());

        // A new one/x.txt now occupies the first file's original path.
        write(new File(root, "one"), "x.txt", "taken");
        // Mode 2 restores. bin/1_x.txt goes back to the recreated two/x.txt, but bin/x.txt is
        // refused because one/x.txt exists, so it is reported as failed and stays in the bin.
        List<String> failed = runFileTask(Arrays.asList(new File(bin, "x.txt"), new File(bin, "1_x.txt")), 2);
        assertEquals("2", read(second));
        assertEquals("taken", read(first));
        assertEquals(Collections.singletonList("x.txt"), failed);
        assertTrue(new File(bin, "x.txt").exists());
    }

    @Test
    public void kindsAreByExtensionIgnoringCase() {
        // Upper-case and mixed-case extensions map the same as lower case.
        assertEquals(FileKindUtils.IMAGE, FileKindUtils.getKind("/s/IMG.JPG", false));
        assertEquals(FileKindUtils.IMAGE, FileKindUtils.getKind("/s/a.webp", false));
        assertEquals(FileKindUtils.VIDEO, FileKindUtils.getKind("/s/a.mp4", false));
        assertEquals(FileKindUtils.AUDIO, FileKindUtils.getKind("/s/a.Mp3", false));
        assertEquals(FileKindUtils.DOCUMENT, FileKindUtils.getKind("/s/a.docx", false));
        assertEquals(FileKindUtils.APK, FileKindUtils.getKind("/s/a.apk", false));
        assertEquals(FileKindUtils.ARCHIVE, FileKindUtils.getKind("/s/a.tar.gz", false));
        // A name with no dot has no extension, and a dot in a parent folder's name
        // ("/s.jpg/readme") does not count.
        assertEquals(FileKindUtils.OTHER, FileKindUtils.getKind("/s/jpg", false));
        assertEquals(FileKindUtils.OTHER, FileKindUtils.getKind("/s.jpg/readme", false));
        // The folder flag wins over an extension that would otherwise make it an image.
        assertEquals(FileKindUtils.FOLDER, FileKindUtils.getKind("/s/photos.jpg", true));
    }

    /**
     * Clicks the home shortcut at the given grid position and returns the fragment that is then on
     * top.
     */
    private DetailFragment openShortcut(int position) {
        click(activity.findViewById(R.id.rv_file_type), position);
        return top();
    }

    private static MenuItem toolbarItem(DetailFragment fragment, int id) {
        return toolbar(fragment).getMenu().findItem(id);
    }


    /** Runs a FileTask on the files as DetailFragment does; returns the names reported as failed. */
    private List<String> runFileTask(List<File> files, int mode) {
        ArrayList<FileItem> items = new ArrayList<>();
        for (File file : files) items.add(new FileItem(file));
        List<String> failed = new ArrayList<>();
        // A one-element array lets the anonymous callback set the flag that waitUntil polls.
        boolean[] finished = {false};
        new FileTask(activity, items, mode, 19, new FileTask.Callback() {
            public void onOperationDeleteRestoreAll(int m, int size, int action) {
            }

            public void onDeleteRestoreFinished(int m, int action) {
                finished[0] = true;
            }

            public void onOperationProgress(int m, String fileName, int action) {
            }

            public void onFailedFilesDialog(int m, String names, int action) {
                // Each reported line looks like "1. x.txt". Trimming drops the trailing newline,
                // and cutting after the first ". " keeps only "x.txt".
                for (String line : names.trim().split("\n")) failed.add(line.substring(line.indexOf(". ") + 2));
            }
        }).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        waitUntil(() -> finished[0]);
        return failed;
    }

    /**
     * File.list gives no defined order, so names are sorted before they are compared.
     */
    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }
}
