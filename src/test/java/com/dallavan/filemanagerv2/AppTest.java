/*
 * Shared base for Robolectric UI tests. Each test makes its files under the emulated external
 * storage, starts HomeActivity and drives it by clicking real views. It waits for results by
 * running the main looper between short real-time sleeps. Helpers read lists through their
 * adapters, treat the last fragment as the top screen, and deliver popup items and toolbar clicks
 * the way a user's tap would.
 */
package com.dallavan.filemanagerv2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.filemanagerv2.activities.HomeActivity;
import com.dallavan.filemanagerv2.adapters.FileListAdapter;
import com.dallavan.filemanagerv2.choosepath.StorageFragment;
import com.dallavan.filemanagerv2.models.FileItem;
import com.lethre.filemanager.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the app is started as a user starts it (HomeActivity) on files the test makes
 * under the emulated external storage.
 */
public abstract class AppTest {
    protected HomeActivity activity;
    protected File root;

    /**
     * Runs before each test, so every test starts with the storage directory present.
     */
    @Before
    public void makeStorage() {
        root = Environment.getExternalStorageDirectory();
        root.mkdirs();
    }

    protected HomeActivity start() {
        // setup() takes the activity through create, start, resume and becoming visible; idle then
        // runs the tasks these steps posted.
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Advances the main looper's clock by 100 ms, running every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets background work finish and its results reach the main thread. */
    protected static void waitUntil(BooleanSupplier condition) {
        // At most 300 rounds of a 10 ms real sleep, which gives background threads about three
        // seconds before the assertion fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static File write(File dir, String name, String text) {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    protected static void click(RecyclerView list, int position) {
        // Scrolling and idling first lays the row out; without this,
        // findViewHolderForAdapterPosition returns null for an off-screen row and the click
        // throws.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    protected static String nameAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
    }

    protected static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's items, so rows that are off screen are included.
        for (FileItem item : ((FileListAdapter) list.getAdapter()).getItems()) names.add(item.getName());
        return names;
    }

    protected static int indexOf(RecyclerView list, String name) {
        return names(list).indexOf(name);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The most recently added fragment is taken as the screen on top.
        return (T) fragments.get(fragments.size() - 1);
    }

    /** Taps the internal storage on home and waits for its listing. */
    protected StorageFragment openStorage() {
        // Position 0 of the storage list is the internal storage.
        click(activity.findViewById(R.id.rv_storage), 0);
        StorageFragment fragment = top();
        // Waits for both the adapter and a non-empty listing, since the listing is loaded in the
        // background.
        waitUntil(() -> list(fragment).getAdapter() != null && !names(list(fragment)).isEmpty());
        return fragment;
    }

    protected static RecyclerView list(StorageFragment fragment) {
        return fragment.requireView().findViewById(R.id.recycler_view);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** An item of the "more actions" popup, whose clicks go to the screen's onMenuItemClick. */
    protected MenuItem popupItem(int id) {
        // The popup is only inflated and never shown; it exists to get a MenuItem with the right
        // id to pass to onMenuItemClick.
        PopupMenu popup = new PopupMenu(activity, activity.findViewById(R.id.view_container));
        popup.inflate(R.menu.menu_actions);
        return popup.getMenu().findItem(id);
    }

    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void longPress(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
    }

    /** The file list of the chooser and the category screen. */
    protected static RecyclerView files(Fragment fragment) {
        return fragment.requireView().findViewById(R.id.rv_file);
    }

    protected static Toolbar toolbar(Fragment fragment) {
        return fragment.requireView().findViewById(R.id.toolbar);
    }

    /** The toolbar's navigation (back / close) button. */
    protected static void navigateUp(Fragment fragment) {
        Toolbar toolbar = toolbar(fragment);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button can't be found by id, so it is found as the ImageButton
            // showing the toolbar's navigation icon.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    protected static String read(File file) {
        try {
            // Decoded with the platform's default charset, the same one FileWriter in write uses.
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
