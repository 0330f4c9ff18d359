/*
 * Tests of write access on a removable volume. Before each test, a shadow StorageVolume is
 * registered on a folder beside root, marked removable and given a filesystem UUID. Each test
 * starts a write on the card (rename, new folder or copy). Instead of writing, the screen starts
 * ACTION_OPEN_DOCUMENT_TREE, and the test answers it through receiveResult with a tree URI. A
 * grant naming the card's root finishes the pending operation, while a grant for another tree
 * shows the grantfailed toast and changes nothing. Two tests check that a cancelled or refused
 * new-folder request leaves the later request of another operation to be granted and completed.
 */
package com.dallavan.filemanagerv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.filemanagerv2.choosepath.ChoosePathFragment;
import com.dallavan.filemanagerv2.choosepath.StorageFragment;
import com.lethre.filemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * SD-card write access: renaming on a removable volume without a grant asks for one.
 */
@RunWith(RobolectricTestRunner.class)
public class SdCardAccessTest extends AppTest {
    /**
     * The same UUID names the mount folder, marks the volume, and forms the tree id of the grant
     * that matches it.
     */
    private static final String UUID = "1A2B-3C4D";
    private File sd;

    /** A removable volume, mounted on a folder next to the internal storage. */
    @Before
    public void addRemovableVolume() {
        // The card folder is a sibling of root, so it appears as its own storage and not inside
        // the internal listing.
        sd = new File(root.getParentFile(), "sdcard-" + UUID);
        sd.mkdirs();
        StorageManager manager = (StorageManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.STORAGE_SERVICE);
        // Marking the volume removable and giving it an fs UUID is what makes writes on it ask for
        // a document-tree grant.
        shadowOf(manager).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid(UUID).build());
    }

    @Test
    public void renameOnTheCardAsksForAccessAndTheGrantFinishesIt() {
        Intent request = renameOnCard();
        // The tree id is the card's UUID followed by a percent-encoded colon, which names the
        // volume's root; granting it lets the rename run.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, grant(UUID + "%3A"));
        waitUntil(() -> new File(sd, "y.txt").exists());
        assertFalse(new File(sd, "x.txt").exists());
    }

    @Test
    public void aCancelledNewFolderLeavesTheGrantToTheRename() {
        StorageFragment storage = openCard();
        toolbar(storage).getMenu().performIdentifierAction(R.id.item_new_folder, 0);
        idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // a new folder whose access request is refused
        toolbar(storage).getMenu().performIdentifierAction(R.id.item_new_folder, 0);
        idle();
        refuseAccess(newFolder("n"));
        // Even after the refused request for "n", the rename's own request still completes when
        // granted, and the folder is never created.
        shadowOf(activity).receiveResult(renameOnCard(storage), Activity.RESULT_OK, grant(UUID + "%3A"));
        waitUntil(() -> new File(sd, "y.txt").exists());
        assertFalse(new File(sd, "n").exists());
    }

    @Test
    public void aRefusedNewFolderInTheChooserLeavesTheGrantToTheCopy() {
        write(root, "one.txt", "one");
        start();
        StorageFragment storage = openStorage();
        RecyclerView list = list(storage);
        list.findViewHolderForAdapterPosition(indexOf(list, "one.txt")).itemView.findViewById(R.id.iv_more).performClick();
        idle();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.item_copy_to, 0);
        idle();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        ChoosePathFragment chooser = top();
        toolbar(chooser).getMenu().performIdentifierAction(R.id.item_new_folder, 0);
        idle();
        refuseAccess(newFolder("n"));

        // Confirming the chooser starts the copy's own access request, and granting it completes
        // the copy onto the card.
        chooser.requireView().findViewById(R.id.btn_type).performClick();
        idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, grant(UUID + "%3A"));
        waitUntil(() -> new File(sd, "one.txt").exists());
        assertFalse(new File(sd, "n").exists());
    }

    @Test
    public void aGrantForAnotherFolderIsRefused() {
        Intent request = renameOnCard();
        // "primary" is not the card's tree, so the grant is refused with a toast, and x.txt is
        // neither renamed nor removed.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, grant("primary%3A"));
        idle();
        assertEquals(activity.getString(R.string.grantfailed), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(sd, "x.txt").exists());
        assertFalse(new File(sd, "y.txt").exists());
    }

    private Intent renameOnCard() {
        return renameOnCard(openCard());
    }

    /** Home → the card (second storage), which holds x.txt. */
    private StorageFragment openCard() {
        // x.txt is written before start() so the card's first listing already holds it.
        write(sd, "x.txt", "x");
        start();
        // Position 1 of the storage list is the card, since the internal storage comes first.
        click(activity.findViewById(R.id.rv_storage), 1);
        StorageFragment storage = top();
        // The list binds asynchronously, so the wait first needs an adapter before it reads names.
        waitUntil(() -> list(storage).getAdapter() != null && names(list(storage)).contains("x.txt"));
        return storage;
    }

    /**
     * x.txt's rename to y.txt; returns the access request the screen started, with nothing
     * renamed yet.
     */
    private Intent renameOnCard(StorageFragment storage) {
        RecyclerView list = list(storage);
        list.findViewHolderForAdapterPosition(indexOf(list, "x.txt")).itemView.findViewById(R.id.iv_more).performClick();
        idle();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.item_rename, 0);
        idle();
        AlertDialog rename = (AlertDialog) latestDialog();
        findEditText(rename.getWindow().getDecorView()).setText("y.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The started access request, with x.txt still present and no toast shown, proves the
        // rename is waiting for the grant.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        assertTrue(new File(sd, "x.txt").exists());
        assertNull(ShadowToast.getTextOfLatestToast());
        return request;
    }

    /** Names a new folder in the open dialog; returns the access request it starts. */
    private Intent newFolder(String name) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button does not create the folder on the card; it starts an access request,
        // which is returned here.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The volume's access request cancelled, then the explanation that follows it. */
    private void refuseAccess(Intent request) {
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static Intent grant(String treeId) {
        // The flags mirror those of a document-tree picker result that grants read and write
        // access to the tree.
        return new Intent()
                .setData(Uri.parse("content://com.android.externalstorage.documents/tree/" + treeId))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Depth-first search of the dialog's view tree for the first EditText, returning null when
     * there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
