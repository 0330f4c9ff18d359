/*
 * Robolectric tests of StorageFragment, opened from home through openStorage. Each test builds a
 * tree of files under root, calls start(), and then works the screen through toolbar menus (menu),
 * the selection's "more actions" popup (action), dialogs (ok), the path bar and the search view.
 * Listings reload asynchronously, so each step after navigation waits on the listed names, and
 * settle waits for the view model to stop being busy. Listings put folders first and then files by
 * name, for example "dir", "a.txt", "b.txt". pickFromPopupWindow reaches the androidx popup menu
 * through the latest popup window's ListView.
 */
package com.dallavan.filemanagerv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dallavan.filemanagerv2.activities.PreviewPhotoActivity;
import com.dallavan.filemanagerv2.adapters.FileListAdapter;
import com.dallavan.filemanagerv2.choosepath.StorageFragment;
import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.tasks.FileTask;
import com.dallavan.filemanagerv2.utils.store.RecentsStore;
import com.lethre.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The storage screen (StorageFragment) driven from home: browse, search, new folder, select,
 * rename, delete, share, details, open, recents and sort.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageFragmentTest extends AppTest {

    @Test
    public void browseIntoFoldersThroughPathBarAndBackWithRefreshAndEmptyView() {
        write(new File(root, "a/b"), "deep.txt", "d");
        write(new File(root, "a"), "x.txt", "x");
        new File(root, "a/empty").mkdirs();
        write(root, "top.txt", "t");
        start();
        StorageFragment f = openStorage();
        RecyclerView list = list(f);
        // Folders come before files, so "a" precedes top.txt.
        assertEquals(Arrays.asList("a", "top.txt"), names(list));

        tap(list, "a");
        waitUntil(() -> names(list).equals(Arrays.asList("b", "empty", "x.txt")));
        LinearLayout bar = f.requireView().findViewById(R.id.buttons_path);
        // The path bar holds one button for root plus one for "a".
        assertEquals(2, bar.getChildCount());
        assertEquals("a", ((TextView) bar.getChildAt(1)).getText().toString());

        tap(list, "empty");
        // An empty list cannot be waited for by its names, so the test waits for the view model
        // instead.
        settle();
        assertTrue(names(list).isEmpty());
        View empty = f.requireView().findViewById(R.id.view_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Button 1 of the path bar jumps back to "a", and the empty view is hidden again.
        bar.getChildAt(1).performClick();
        waitUntil(() -> names(list).equals(Arrays.asList("b", "empty", "x.txt")));
        assertEquals(View.GONE, empty.getVisibility());

        // Inside a subfolder, navigating up goes to the parent folder instead of leaving the
        // screen.
        navigateUp(f);
        waitUntil(() -> names(list).equals(Arrays.asList("a", "top.txt")));

        write(root, "new.txt", "n");
        SwipeRefreshLayout swipe = f.requireView().findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        waitUntil(() -> names(list).equals(Arrays.asList("a", "new.txt", "top.txt")));
    }

    @Test
    public void searchFindsOnlyUnderTheCurrentFolderAndClosingListsTheFolderAgain() {
        write(new File(root, "docs/sub"), "report2.txt", "r");
        write(new File(root, "docs"), "report.txt", "r");
        write(root, "report_outside.txt", "r");
        start();
        StorageFragment f = openStorage();
        RecyclerView list = list(f);
        tap(list, "docs");
        waitUntil(() -> names(list).equals(Arrays.asList("sub", "report.txt")));

        // The search looks through docs and its subfolders, but not the root, so
        // report_outside.txt is not found.
        SearchView search = search(f, "report");
        waitUntil(() -> names(list).equals(Arrays.asList("report.txt", "report2.txt")));

        // With text in the box, SearchView's close button first clears the query; a second click
        // on the empty box closes the search.
        search.findViewById(R.id.search_close_btn).performClick();
        search.findViewById(R.id.search_close_btn).performClick();
        idle();
        waitUntil(() -> names(list).equals(Arrays.asList("sub", "report.txt")));
        assertEquals(View.GONE, f.requireView().findViewById(R.id.root_layout).getVisibility());

        // A second search after closing works again, narrowing to report2.txt.
        search(f, "report2");
        waitUntil(() -> names(list).equals(Arrays.asList("report2.txt")));
    }

    @Test
    public void newFolderIsCreatedAndListedAndAnExistingNameIsRefused() {
        write(root, "f.txt", "f");
        start();
        StorageFragment f = openStorage();
        menu(f, R.id.item_new_folder);
        ok("made");
        assertTrue(new File(root, "made").isDirectory());
        // The new folder is listed ahead of the existing file.
        waitUntil(() -> names(list(f)).equals(Arrays.asList("made", "f.txt")));

        menu(f, R.id.item_new_folder);
        ok("made");
        // Creating a folder that already exists is refused with the folder_exist toast.
        assertEquals(activity.getString(R.string.folder_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressStartsSelectionAndSelectAllSelectsEveryRow() {
        write(root, "a.txt", "a");
        write(root, "b.txt", "b");
        write(root, "c.txt", "c");
        start();
        StorageFragment f = openStorage();
        longPress(list(f), "b.txt");
        // The toolbar title counts the selected rows.
        assertEquals("1 selected", toolbar(f).getTitle().toString());

        action(f, R.id.item_select_all);
        assertEquals("3 selected", toolbar(f).getTitle().toString());
        // The adapter's selection holds every row, not just the visible ones.
        assertEquals(3, ((FileListAdapter) list(f).getAdapter()).getSelection().size());

        // a selection ended by its close button starts the next one unselected
        navigateUp(f);
        longPress(list(f), "a.txt");
        action(f, R.id.item_select_all);
        assertEquals("3 selected", toolbar(f).getTitle().toString());
    }

    @Test
    public void aTapOnARowsIconActsAsTheTapOnTheRow() {
        write(new File(root, "Folder1"), "inside.txt", "i");
        start();
        StorageFragment f = openStorage();
        RecyclerView list = list(f);
        int position = indexOf(list, "Folder1");
        // A tap on the icon of a folder row opens that folder, just as a tap on the row would.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_icon).performClick();
        waitUntil(() -> names(list).equals(Arrays.asList("inside.txt")));
    }

    @Test
    public void renameRenamesOnDiskAndRefusesAListedName() {
        write(root, "a.txt", "a");
        write(root, "b.txt", "b");
        start();
        StorageFragment f = openStorage();
        RecyclerView list = list(f);
        longPress(list, "a.txt");
        action(f, R.id.item_rename);
        ok("c.txt");
        waitUntil(() -> names(list).equals(Arrays.asList("b.txt", "c.txt")));
        assertTrue(new File(root, "c.txt").exists());
        assertFalse(new File(root, "a.txt").exists());

        longPress(list, "c.txt");
        // c.txt is selected again, and renaming it to the listed b.txt must be refused and leave
        // the disk unchanged.
        assertRenameRefused(f, "b.txt");
        assertEquals(Arrays.asList("b.txt", "c.txt"), diskNames(root));
    }

    @Test
    public void deleteGoesToTheRecycleBinOrForGoodWhenChecked() {
        write(root, "keep.txt", "k");
        write(root, "bin.txt", "b");
        write(root, "gone.txt", "g");
        start();
        StorageFragment f = openStorage();
        RecyclerView list = list(f);
        longPress(list, "bin.txt");
        action(f, R.id.item_delete);
        // ok(null) presses OK without typing anything, and by default the delete moves the file
        // into the recycle bin.
        ok(null);
        waitUntil(() -> names(list).equals(Arrays.asList("gone.txt", "keep.txt")));
        assertFalse(new File(root, "bin.txt").exists());
        assertTrue(new File(FileTask.getRecycleBinPath(), "bin.txt").exists());

        longPress(list, "gone.txt");
        action(f, R.id.item_delete);
        // Checking the dialog's checkbox makes the delete permanent, so nothing reaches the bin.
        find(latestDialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        ok(null);
        waitUntil(() -> names(list).equals(Arrays.asList("keep.txt")));
        assertFalse(new File(root, "gone.txt").exists());
        assertFalse(new File(FileTask.getRecycleBinPath(), "gone.txt").exists());
    }

    @Test
    public void shareSendsOneFileOrSeveral() {
        File a = write(root, "a.txt", "a");
        File b = write(root, "b.txt", "b");
        start();
        StorageFragment f = openStorage();
        RecyclerView list = list(f);
        longPress(list, "a.txt");
        // With one row selected, share sends ACTION_SEND with a single stream URI.
        menu(f, R.id.item_share);
        Intent send = sent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(a.getName(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // During a selection a tap adds b.txt, so share switches to ACTION_SEND_MULTIPLE, with the
        // URIs in selection order.
        tap(list, "b.txt");
        menu(f, R.id.item_share);
        send = sent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<String> shared = new ArrayList<>();
        for (Uri uri : send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) shared.add(uri.getLastPathSegment());
        assertEquals(Arrays.asList(a.getName(), b.getName()), shared);
    }

    @Test
    public void detailsShowNameAndPathAndSizeAndARecycledItemItsOriginalPath() {
        File info = write(root, "info.txt", "12345");
        start();
        StorageFragment f = openStorage();
        longPress(list(f), "info.txt");
        action(f, R.id.item_file_info);
        String details = message();
        assertTrue(details, details.contains("info.txt"));
        assertTrue(details, details.contains(info.getAbsolutePath()));
        // The size is formatted exactly as Formatter shows 5 bytes, so the test does not depend on
        // the locale's units.
        assertTrue(details, details.contains(Formatter.formatFileSize(activity, 5)));

        // the app moves it (still selected) to the recycle bin; the bin (home shortcut 8) shows
        // where it came from
        action(f, R.id.item_delete);
        ok(null);
        waitUntil(() -> !info.exists());
        // Waiting for the delete to finish before leaving keeps the bin from listing a half-moved
        // file.
        settle();
        navigateUp(f);
        click(activity.findViewById(R.id.rv_file_type), 8);
        Fragment bin = top();
        RecyclerView binList = bin.requireView().findViewById(R.id.rv_file);
        // The bin's list binds asynchronously, so the wait needs an adapter before it looks for
        // the name.
        waitUntil(() -> binList.getAdapter() != null && names(binList).contains("info.txt"));
        binList.findViewHolderForAdapterPosition(indexOf(binList, "info.txt")).itemView
                .findViewById(R.id.iv_more).performClick();
        // The row's more button shows an androidx PopupMenu, which the popup window's ListView has
        // to reach.
        pickFromPopupWindow(R.id.item_detail);
        details = message();
        assertTrue(details, details.contains(activity.getString(R.string.original_path) + ": " + info.getAbsolutePath()));
    }

    @Test
    public void tapOpensATextFileAnImageOverItsSiblingsAndRefusesAnUnreadableFile() throws Exception {
        write(root, "note.txt", "n");
        File p1 = write(root, "p1.jpg", "1");
        File p2 = write(root, "p2.jpg", "2");
        // unreadable for any user (root included): a link to nothing
        Files.createSymbolicLink(new File(root, "locked.txt").toPath(), new File(root, "missing").toPath());
        start();
        StorageFragment f = openStorage();
        RecyclerView list = list(f);
        tap(list, "note.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("note.txt", view.getData().getLastPathSegment());

        // An image tap opens the preview with every image of the folder in list order and the
        // tapped one's position, here 1 for p2. note.txt and locked.txt are not included.
        tap(list, "p2.jpg");
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewPhotoActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(Arrays.asList(p1.getAbsolutePath(), p2.getAbsolutePath()),
                preview.getStringArrayListExtra("extra_photo_list"));
        assertEquals(1, preview.getIntExtra("extra_position", -1));

        tap(list, "locked.txt");
        // The broken link cannot be read, so the tap shows no_access and starts nothing.
        assertEquals(activity.getString(R.string.no_access), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openingAFileRecordsItInRecentsShownOnHome() {
        File seen = write(root, "seen.txt", "s");
        write(root, "other.txt", "o");
        start();
        StorageFragment f = openStorage();
        // Opening a file records its absolute path in RecentsStore.
        tap(list(f), "seen.txt");
        List<String> recents = new ArrayList<>();
        for (FileItem item : RecentsStore.getAll()) recents.add(item.getPath());
        assertEquals(Arrays.asList(seen.getAbsolutePath()), recents);

        navigateUp(f);
        // Navigating up from root pops the storage screen, leaving the back stack empty, and the
        // recents list on home shows the opened file.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(Arrays.asList("seen.txt"), names(activity.findViewById(R.id.rv_recent_file)));
    }

    @Test
    public void sortNameZToAReordersTheListingWithFoldersFirst() {
        write(root, "a.txt", "a");
        write(root, "c.txt", "c");
        write(root, "b.txt", "b");
        new File(root, "dir").mkdirs();
        start();
        StorageFragment f = openStorage();
        // The default order is folders first, then names A to Z.
        assertEquals(Arrays.asList("dir", "a.txt", "b.txt", "c.txt"), names(list(f)));
        menu(f, R.id.item_more);
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        waitUntil(() -> names(list(f)).equals(Arrays.asList("dir", "c.txt", "b.txt", "a.txt")));
    }

    // Rules.

    @Test
    public void renameRefusesInvalidNames() {
        write(root, "keep.txt", "k");
        start();
        StorageFragment f = openStorage();
        longPress(list(f), "keep.txt");
        // Refused names include empty and blank ones, "." and "..", both slashes, and the
        // characters : * ? " < > |. Each must add exactly one toast.
        for (String bad : new String[]{"", "  ", ".", "..", "a/b", "a\\b", "a:b", "a*b", "a?b", "a\"b", "a<b", "a>b", "a|b"}) {
            assertRenameRefused(f, bad);
        }
        assertEquals(Arrays.asList("keep.txt"), diskNames(root));
    }

    @Test
    public void searchCoversTheFolderShownAfterGoingBackAndSkipsTheRecycleBin() {
        write(new File(root, "docs/sub"), "r_sub.txt", "r");
        write(new File(root, "docs"), "r_docs.txt", "r");
        write(new File(root, "other"), "r_other.txt", "r");
        write(root, "r_root.txt", "r");
        // A matching file inside the recycle bin folder must never appear in the search results.
        write(new File(FileTask.getRecycleBinPath()), "r_bin.txt", "r");
        start();
        StorageFragment f = openStorage();
        RecyclerView list = list(f);
        tap(list, "docs");
        waitUntil(() -> names(list).contains("sub"));
        tap(list, "sub");
        waitUntil(() -> names(list).equals(Arrays.asList("r_sub.txt")));
        navigateUp(f);
        // Going down to sub and back up leaves docs as the shown folder, which the next search has
        // to use.
        waitUntil(() -> names(list).equals(Arrays.asList("sub", "r_docs.txt")));
        SearchView search = search(f, "r_");
        // The search covers docs and its subfolder sub, not the folder last opened.
        waitUntil(() -> names(list).equals(Arrays.asList("r_docs.txt", "r_sub.txt")));

        search.findViewById(R.id.search_close_btn).performClick();
        search.findViewById(R.id.search_close_btn).performClick();
        waitUntil(() -> names(list).equals(Arrays.asList("sub", "r_docs.txt")));
        ((LinearLayout) f.requireView().findViewById(R.id.buttons_path)).getChildAt(0).performClick();
        waitUntil(() -> names(list).equals(Arrays.asList("docs", "other", "r_root.txt")));
        search(f, "r_");
        // From root the search finds matches at every depth, sorted by name, but never the
        // recycled r_bin.txt.
        waitUntil(() -> names(list).equals(Arrays.asList("r_docs.txt", "r_other.txt", "r_root.txt", "r_sub.txt")));
    }

    @Test
    public void backReturnsToTheFolderAboveThePathBarChoiceAtItsScrollPosition() {
        // Forty folders, d00 to d39, make the grid long enough to scroll.
        for (int i = 0; i < 40; i++) new File(root, String.format("d%02d", i)).mkdirs();
        new File(root, "d21/inner/deeper").mkdirs();
        start();
        StorageFragment f = openStorage();
        RecyclerView list = list(f);
        ((GridLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(20, 0);
        idle();
        tap(list, "d21");
        waitUntil(() -> names(list).equals(Arrays.asList("inner")));
        tap(list, "inner");
        waitUntil(() -> names(list).equals(Arrays.asList("deeper")));
        tap(list, "deeper");
        settle();

        LinearLayout bar = f.requireView().findViewById(R.id.buttons_path);
        // The bar shows root, d21, inner and deeper.
        assertEquals(4, bar.getChildCount());
        // Choosing d21 in the bar lists inner. The next back then goes to the folder above d21,
        // which is root.
        bar.getChildAt(1).performClick();
        waitUntil(() -> names(list).equals(Arrays.asList("inner")));
        navigateUp(f);
        waitUntil(() -> names(list).size() == 40);
        idle();
        // Coming back to root restores the scroll so d20 is again the first visible row.
        assertEquals(20, ((GridLayoutManager) list.getLayoutManager())
                .findFirstVisibleItemPosition());
        navigateUp(f);
        // One more back from root leaves the storage screen.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    // Helpers.

    private void settle() {
        // Waits for background work to end when no change in the listed names can show it.
        waitUntil(() -> !activity.viewModel.isBusy());
    }

    private static void menu(Fragment f, int id) {
        toolbar(f).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** An item of the selection's "more actions" popup. */
    private static void action(Fragment f, int id) {
        // Opens the selection's "more actions" popup, then picks the item from the popup menu.
        menu(f, R.id.item_more_actions);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static SearchView search(Fragment f, String query) {
        MenuItem item = toolbar(f).getMenu().findItem(R.id.item_search);
        assertTrue("the search icon is on screen", item.isVisible());
        SearchView search = (SearchView) item.getActionView();
        // The view is expanded before the query is set, and submitting it with true runs the
        // search.
        search.findViewById(R.id.search_button).performClick();
        search.setQuery(query, true);
        idle();
        return search;
    }

    private static void tap(RecyclerView list, String name) {
        click(list, indexOf(list, name));
    }

    private static void longPress(RecyclerView list, String name) {
        longPress(list, indexOf(list, name));
    }

    /** Types text (when given) into the latest dialog's field and presses OK. */
    private static void ok(String text) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        // With null, no text is typed and only OK is pressed, as for the delete confirmation.
        if (text != null) find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** An item of the latest androidx PopupMenu (shown in a popup window; Robolectric has no shadow of it). */
    private static void pickFromPopupWindow(int id) {
        // The ListView is found inside the latest popup window, and only the entry whose item id
        // matches is clicked.
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) menu.performItemClick(null, i, 0);
        }
        idle();
    }

    private static String message() {
        return message(latestDialog());
    }

    private Intent sent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void assertRenameRefused(StorageFragment f, String name) {
        // Counting toasts before and after means each refusal must add exactly one toast, even
        // when its text repeats the previous one.
        int toasts = ShadowToast.shownToastCount();
        action(f, R.id.item_rename);
        ok(name);
        assertEquals(name, toasts + 1, ShadowToast.shownToastCount());
        // Refusals for different reasons share the please_use_a_different_name text, so only that
        // part is checked.
        assertTrue(name, ShadowToast.getTextOfLatestToast().contains(activity.getString(R.string.please_use_a_different_name)));
    }

    private static List<String> diskNames(File dir) {
        List<String> names = new ArrayList<>();
        // Names starting with a dot are left out, so only visible entries are compared.
        for (String name : dir.list()) if (!name.startsWith(".")) names.add(name);
        // A null comparator sorts the names in their natural order.
        names.sort(null);
        return names;
    }

    /**
     * Depth-first search returning the first view of the requested type, or null if the tree has
     * none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
