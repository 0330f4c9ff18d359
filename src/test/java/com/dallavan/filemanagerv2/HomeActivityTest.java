/*
 * Robolectric checks of the home activity: after start() it lists the internal storage and nine
 * category shortcuts, tapping the storage opens a StorageFragment listing root, and the drawer's
 * share entry starts a chooser wrapping the app's share text.
 */
package com.dallavan.filemanagerv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.filemanagerv2.choosepath.StorageFragment;
import com.lethre.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTest {

    @Test
    public void startShowsStoragesAndShortcutsAndATapBrowsesTheStorage() {
        write(root, "hello.txt", "hi");
        start();
        assertEquals("Internal storage", nameAt(activity.findViewById(R.id.rv_storage), 0));
        RecyclerView shortcuts = activity.findViewById(R.id.rv_file_type);
        // Nine shortcuts, which DetailFragmentTest reaches by position (0 images through 8 the
        // recycle bin).
        assertEquals(9, shortcuts.getAdapter().getItemCount());

        StorageFragment storage = openStorage();
        assertTrue(names(list(storage)).contains("hello.txt"));
    }

    @Test
    public void drawerShareSendsTheAppsShareText() {
        start();
        activity.findViewById(R.id.view_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT, so the test unwraps it
        // before checking the text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
