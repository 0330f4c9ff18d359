/*
 * End-to-end checks of copy and move. A row's popup action opens the storage picker, the chooser
 * then browses to a target folder, and its paste button runs the operation. The test then waits
 * for the toast, any dialogs and the return to the storage screen. The helpers at the end drive
 * each step and wait for the listing or path bar to settle before the next one. Results are
 * checked on disk, by existence and content, as well as in the lists.
 */
package com.dallavan.filemanagerv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallavan.filemanagerv2.choosepath.ChoosePathFragment;
import com.dallavan.filemanagerv2.choosepath.DetailFragment;
import com.dallavan.filemanagerv2.choosepath.StorageFragment;
import com.lethre.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Copy / move from the storage screen through the storage picker and the chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyMoveTest extends AppTest {

    @Test
    public void copyThroughTheChooserKeepsTheSourceAndToastsSuccess() {
        StorageFragment storage = openFolderA();
        ChoosePathFragment chooser = chooseFor(storage, "one.txt", R.id.item_copy_to);
        enter(chooser, "b");
        paste(chooser);
        // paste resets the toast, so any toast seen here comes from this copy.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1 item"));
        // After the copy the chooser closes and the storage screen is on top again, still listing
        // the source.
        waitUntil(() -> top() == storage);
        assertTrue(new File(root, "a/one.txt").exists());
        assertTrue(new File(root, "b/one.txt").exists());
        assertTrue(names(list(storage)).contains("one.txt"));
    }

    @Test
    public void moveThroughTheChooserRemovesTheSource() {
        StorageFragment storage = openFolderA();
        ChoosePathFragment chooser = chooseFor(storage, "one.txt", R.id.item_move_to);
        enter(chooser, "b");
        paste(chooser);
        // Waits for the storage screen to come back and its listing to refresh without the moved
        // file.
        waitUntil(() -> top() == storage && !names(list(storage)).contains("one.txt"));
        assertFalse(new File(root, "a/one.txt").exists());
        // The moved file keeps its content "one".
        assertEquals("one", read(new File(root, "b/one.txt")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1 item"));
    }

    @Test
    public void aNameClashAsksToOverwriteOrCancel() {
        // b/one.txt already holds "old", so pasting one.txt into b clashes.
        write(new File(root, "b"), "one.txt", "old");
        StorageFragment storage = openFolderA();

        // cancel: the chooser closes, the target keeps its content
        paste(enter(chooseFor(storage, "one.txt", R.id.item_copy_to), "b"));
        AlertDialog clash = waitForDialog();
        assertEquals(activity.getString(R.string.file_duplicated), title(clash));
        // The negative button cancels the whole paste.
        clash.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> top() == storage);
        assertEquals("old", read(new File(root, "b/one.txt")));

        // overwrite: the clashing item is copied again
        paste(enter(chooseFor(storage, "one.txt", R.id.item_copy_to), "b"));
        // The positive button overwrites, replacing "old" with "one"; the source stays because
        // this is a copy.
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> top() == storage);
        assertEquals("one", read(new File(root, "b/one.txt")));
        assertTrue(new File(root, "a/one.txt").exists());
    }

    @Test
    public void deviceBackInTheChooserEndsTheCopySoATapOpensAFileAgain() {
        StorageFragment storage = openFolderA();
        chooseFor(storage, "one.txt", R.id.item_copy_to);
        // Back closes the chooser; the tap that follows must open the file with an ACTION_VIEW
        // intent instead of being taken by the copy.
        activity.onBackPressed();
        idle();
        assertEquals(storage, top());
        click(list(storage), indexOf(list(storage), "one.txt"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
    }

    @Test
    public void aFolderIsNotCopiedIntoItselfOrItsSubfolder() {
        new File(root, "a/sub").mkdirs();
        start();
        StorageFragment storage = openStorage();
        ChoosePathFragment chooser = chooseFor(storage, "a", R.id.item_copy_to);
        String subfolder = activity.getString(R.string.subfolder);

        // Choosing a itself as the target is refused with a message that starts with the subfolder
        // string.
        paste(enter(chooser, "a"));
        assertTrue(message(waitForDialog()).startsWith(subfolder));
        // The chooser stays open after the refusal, so the next step enters sub from inside a.
        latestDialog().dismiss();

        paste(enter(chooser, "sub"));
        assertTrue(message(waitForDialog()).startsWith(subfolder));
        // Neither refusal created a copy of a.
        assertFalse(new File(root, "a/a").exists());
        assertFalse(new File(root, "a/sub/a").exists());
    }

    @Test
    public void copyFromACategoryGoesToThePickedStoragesRoot() {
        write(new File(root, "DCIM"), "p.jpg", "p");
        start();
        // Position 0 of the file type list opens the category screen that lists p.jpg.
        click(activity.findViewById(R.id.rv_file_type), 0);
        DetailFragment images = top();
        waitUntil(() -> names(files(images)).contains("p.jpg"));
        longPress(files(images), 0);
        // The long press has selected p.jpg, so the screen's handler is called directly with an
        // item from a fresh popup.
        images.onMenuItemClick(popupItem(R.id.item_copy_to));
        idle();
        // Reset before the storage is picked, so the wait below sees the copy's own toast.
        ShadowToast.reset();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("1 item"));
        // The copy lands at the root of the picked storage with its content, and the source stays
        // in DCIM.
        assertEquals("p", read(new File(root, "p.jpg")));
        assertTrue(new File(root, "DCIM/p.jpg").exists());
    }

    /** Home → internal storage → folder a, which holds one.txt next to an empty b/. */
    private StorageFragment openFolderA() {
        // The files exist before start, so the first listing already has them.
        write(new File(root, "a"), "one.txt", "one");
        new File(root, "b").mkdirs();
        start();
        StorageFragment storage = openStorage();
        click(list(storage), indexOf(list(storage), "a"));
        waitUntil(() -> names(list(storage)).contains("one.txt"));
        return storage;
    }

    /** The row's popup action, then internal storage in the storage picker. */
    private ChoosePathFragment chooseFor(StorageFragment storage, String name, int action) {
        RecyclerView list = list(storage);
        int position = indexOf(list, name);
        list.scrollToPosition(position);
        idle();
        // iv_more is the row's menu button; it opens the popup whose action is then run by id.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_more).performClick();
        idle();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(action, 0);
        idle();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        ChoosePathFragment chooser = top();
        // The chooser starts at the storage root, so seeing a means its first listing has loaded.
        waitUntil(() -> names(files(chooser)).contains("a"));
        return chooser;
    }

    /** Taps a folder in the chooser's list; the path bar ends with it once its listing is in. */
    private static ChoosePathFragment enter(ChoosePathFragment chooser, String folder) {
        click(files(chooser), indexOf(files(chooser), folder));
        SwipeRefreshLayout refresh = chooser.requireView().findViewById(R.id.swipe_refresh_layout);
        // The listing is done once the refresh indicator stops.
        waitUntil(() -> !refresh.isRefreshing());
        ViewGroup buttons = chooser.requireView().findViewById(R.id.buttons_path);
        // The last path button has no "  >" suffix, so its text equals the folder name.
        assertEquals(folder, ((TextView) buttons.getChildAt(buttons.getChildCount() - 1)).getText().toString());
        return chooser;
    }

    private static void paste(ChoosePathFragment chooser) {
        ShadowToast.reset();
        // btn_type is the chooser's button that starts the paste.
        chooser.requireView().findViewById(R.id.btn_type).performClick();
        idle();
    }

    /** Waits for an AlertDialog (not the progress dialog) to show. */
    private static AlertDialog waitForDialog() {
        // The progress dialog can be the latest dialog while the copy runs, so only a showing
        // AlertDialog ends the wait.
        waitUntil(() -> latestDialog() instanceof AlertDialog && latestDialog().isShowing());
        return (AlertDialog) latestDialog();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }
}
