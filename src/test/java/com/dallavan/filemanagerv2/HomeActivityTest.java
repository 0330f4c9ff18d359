package com.dallavan.filemanagerv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertEquals(9, shortcuts.getAdapter().getItemCount());

        StorageFragment storage = openStorage();
        assertTrue(names(list(storage)).contains("hello.txt"));
    }
}
