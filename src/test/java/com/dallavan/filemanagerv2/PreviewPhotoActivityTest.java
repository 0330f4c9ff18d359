/*
 * Tests of PreviewPhotoActivity launched from the images list. The launching intent is captured
 * from the home activity's shadow, and the preview is then built by Robolectric from that same
 * intent, so its extras are the only link between the two screens. A row tap passes the list of
 * sibling photo paths, while a thumbnail tap passes one path with its size and date. After a
 * delete, the preview sets RESULT_OK, and the test hands that result back to the home activity to
 * check that the list reloads. png() writes real decodable images so the pager has pictures to
 * show.
 */
package com.dallavan.filemanagerv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.filemanagerv2.activities.PreviewPhotoActivity;
import com.dallavan.filemanagerv2.choosepath.DetailFragment;
import com.dallavan.filemanagerv2.utils.store.FavouritesStore;
import com.lethre.filemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PreviewPhotoActivityTest extends AppTest {

    @Test
    public void deleteInThePreviewRemovesTheShownPhotoAndTheListReloads() {
        File a = png("a.png");
        File b = png("b.png");
        DetailFragment images = openImages();
        click(files(images), 1);
        // A row tap starts the preview for a result and passes every listed photo path in list
        // order.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath()),
                started.intent.getStringArrayListExtra("extra_photo_list"));

        PreviewPhotoActivity preview = Robolectric.buildActivity(PreviewPhotoActivity.class, started.intent).setup().get();
        RecyclerView pages = preview.findViewById(R.id.rv_images);
        assertEquals(2, pages.getAdapter().getItemCount());
        // The preview opens at the tapped row, position 1, so the toolbar shows b.png.
        assertEquals("b.png", title(preview));
        pages.smoothScrollToPosition(0);
        // Scrolling the pager updates the title asynchronously, so the test waits for it.
        waitUntil(() -> "a.png".equals(title(preview)));

        preview.findViewById(R.id.iv_delete).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete is confirmed, the pager drops the shown page, leaving only b.png on
        // disk and on screen.
        waitUntil(() -> pages.getAdapter().getItemCount() == 1);
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertEquals("b.png", title(preview));
        // The preview reports RESULT_OK so its launcher knows a file changed.
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        // Hands the preview's result back to the activity that started it; the images list is then
        // expected to reload without a.png.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitUntil(() -> names(files(images)).equals(Collections.singletonList("b.png")));
    }

    @Test
    public void thumbnailOpensThatPhotoAloneAndItsButtonsActOnIt() {
        png("a.png");
        File b = png("b.png");
        DetailFragment images = openImages();
        files(images).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_icon).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A thumbnail tap passes a single path plus its size and modification time. The -1
        // defaults make a missing extra fail the comparison.
        assertEquals(b.getAbsolutePath(), started.intent.getStringExtra("extra_photo_path"));
        assertEquals(b.length(), started.intent.getLongExtra("extra_size", -1));
        assertEquals(b.lastModified(), started.intent.getLongExtra("extra_date_modified", -1));

        PreviewPhotoActivity preview = Robolectric.buildActivity(PreviewPhotoActivity.class, started.intent).setup().get();
        // With a single path, the pager holds only that photo.
        assertEquals(1, ((RecyclerView) preview.findViewById(R.id.rv_images)).getAdapter().getItemCount());
        preview.findViewById(R.id.iv_add_to_favorite).performClick();
        // The favourite button stores the shown photo's path.
        assertEquals(b.getAbsolutePath(), FavouritesStore.getAll().get(0).getPath());

        preview.findViewById(R.id.iv_share).performClick();
        Intent send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share sends the photo with its PNG MIME type, wrapped in a chooser like the other share
        // intents.
        assertEquals("image/png", send.getType());

        preview.findViewById(R.id.iv_detail).performClick();
        idle();
        String details = ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(details.contains(b.getAbsolutePath()));
    }

    private DetailFragment openImages() {
        start();
        click(activity.findViewById(R.id.rv_file_type), 0);
        DetailFragment images = top();
        waitUntil(() -> names(files(images)).size() == 2);
        return images;
    }

    private static String title(Activity preview) {
        CharSequence title = ((Toolbar) preview.findViewById(R.id.toolbar)).getTitle();
        // The toolbar title can be null before a page is shown, and this returns null rather than
        // throwing.
        return title == null ? null : title.toString();
    }

    /** A real 4x4 PNG, so the preview decodes a picture. */
    private File png(String name) {
        File file = new File(root, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The PNG format is lossless, so the quality value of 100 has no effect on the output.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
        return file;
    }
}
