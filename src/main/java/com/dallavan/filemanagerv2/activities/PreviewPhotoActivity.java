/*
 * Pages horizontally through a list of image paths, one full-screen page at a time, and acts on
 * the photo in front. position follows the page the snap helper settles on, and the title, share,
 * details, delete and favourite actions all build their item from paths at that position. Delete
 * runs a FileTask with this activity as its callback; when it finishes, onDeleteRestoreFinished
 * drops the pages whose file is gone and keeps position inside the shorter list.
 */
package com.dallavan.filemanagerv2.activities;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.filemanagerv2.databinding.ActivityPreviewListPhotoBinding;
import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.tasks.FileTask;
import com.dallavan.filemanagerv2.utils.DialogUtils;
import com.dallavan.filemanagerv2.utils.FileOperationUtils;
import com.dallavan.filemanagerv2.utils.store.FavouritesStore;
import com.lethre.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Swipes through photos ("extra_photo_list", else the single "extra_photo_path"), starting at
 * "extra_position". A delete made here returns RESULT_OK so the calling list reloads.
 */
public class PreviewPhotoActivity extends AppCompatActivity implements FileTask.Callback {
    private ActivityPreviewListPhotoBinding binding;
    /**
     * The same list object is handed to the adapter, so removals here change what it shows after a
     * notify.
     */
    private ArrayList<String> paths;
    private PhotoAdapter adapter;
    /**
     * Index in paths of the page in front.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_preview_list_photo);
        paths = getIntent().getStringArrayListExtra("extra_photo_list");
        if (paths == null) {
            paths = new ArrayList<>();
            paths.add(getIntent().getStringExtra("extra_photo_path"));
        }
        // Starts on the first page when no position is passed.
        position = getIntent().getIntExtra("extra_position", 0);

        binding.toolbar.setNavigationIcon(R.drawable.ic_back);
        binding.toolbar.setNavigationOnClickListener(v -> finish());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // Snaps each fling to exactly one page.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        adapter = new PhotoAdapter(paths);
        binding.rvImages.setLayoutManager(layoutManager);
        binding.rvImages.setAdapter(adapter);
        snapHelper.attachToRecyclerView(binding.rvImages);
        binding.rvImages.scrollToPosition(position);
        binding.rvImages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Position is read only once scrolling settles, not in the middle of a swipe.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                View page = snapHelper.findSnapView(layoutManager);
                // findSnapView returns null when no page is laid out, and position then stays as
                // it was.
                if (page != null) {
                    position = layoutManager.getPosition(page);
                    showTitle();
                }
            }
        });
        showTitle();

        binding.ivShare.setOnClickListener(v ->
                FileOperationUtils.share(this, new ArrayList<>(Collections.singletonList(currentItem()))));
        binding.ivDetail.setOnClickListener(v -> DialogUtils.showDetailsDialog(this, currentItem()));
        binding.ivDelete.setOnClickListener(v -> {
            FileItem item = currentItem();
            // The dialog's choice selects mode 0 for the recycle bin or 1 otherwise; 19 is passed
            // on as the action code, and results come back to this activity.
            DialogUtils.showDeleteDialog(this, item.getName(), false, toRecycleBin ->
                    new FileTask(this, new ArrayList<>(Collections.singletonList(item)), toRecycleBin ? 0 : 1, 19, this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        });
        binding.ivAddToFavorite.setOnClickListener(v -> {
            ArrayList<FileItem> items = new ArrayList<>(Collections.singletonList(currentItem()));
            // A photo already in favourites is not added a second time.
            if (!FavouritesStore.findDuplicates(items).isEmpty()) {
                Toast.makeText(this, getString(R.string.file_duplicated), Toast.LENGTH_SHORT).show();
            } else {
                FavouritesStore.add(items);
                Toast.makeText(this, getString(R.string.add_favorite) + " " + getString(R.string.operation_successfully), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private FileItem currentItem() {
        // A new FileItem is built from the path on each call.
        return new FileItem(new File(paths.get(position)));
    }

    private void showTitle() {
        binding.toolbar.setTitle(new File(paths.get(position)).getName());
    }

    @Override
    public void onOperationDeleteRestoreAll(int mode, int size, int action) {
    }

    /**
     * The pages whose file is gone are dropped; with none left the preview closes.
     */
    @Override
    public void onDeleteRestoreFinished(int mode, int action) {
        // The result is set as soon as a delete finishes, so the caller reloads even if no file
        // was removed.
        setResult(RESULT_OK);
        // Walking backwards keeps the indices still to be checked in place while items are
        // removed.
        for (int i = paths.size() - 1; i >= 0; i--) {
            if (!new File(paths.get(i)).exists()) {
                paths.remove(i);
            }
        }
        if (paths.isEmpty()) {
            finish();
            return;
        }
        adapter.notifyDataSetChanged();
        // Example: with three pages at position 2 and the last one deleted, two remain and
        // position becomes 1.
        position = Math.min(position, paths.size() - 1);
        binding.rvImages.scrollToPosition(position);
        showTitle();
    }

    @Override
    public void onOperationProgress(int mode, String fileName, int action) {
    }

    @Override
    public void onFailedFilesDialog(int mode, String failedNames, int action) {
        // The failed names are appended to the failure message.
        DialogUtils.showMessage(this, getString(R.string.error), getString(R.string.operation_unsuccessfully) + failedNames);
    }

    /**
     * One full-screen page per photo. Large photos are decoded at a power-of-two fraction of their
     * size, at most 2048 pixels a side.
     */
    private static class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.Holder> {
        private final List<String> paths;

        PhotoAdapter(List<String> paths) {
            this.paths = paths;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // The first decode only fills outWidth and outHeight and returns no bitmap.
            String path = paths.get(position);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = 1;
            // Halves until both sides fit: 5000x3000 gives 2500x1500 at 2, still too wide, then
            // 1250x750 at 4, so sampleSize is 4.
            while (options.outWidth / sampleSize > 2048 || options.outHeight / sampleSize > 2048) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // inSampleSize is a power of two here, as the loop only doubles it.
            options.inSampleSize = sampleSize;
            // When the file cannot be decoded, decodeFile returns null and the page is left empty.
            holder.photo.setImageBitmap(BitmapFactory.decodeFile(path, options));
        }

        @Override
        public int getItemCount() {
            return paths.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            final ImageView photo;

            Holder(View itemView) {
                super(itemView);
                // The holder looks up the image view once, when the page is created.
                photo = itemView.findViewById(R.id.iv_photo);
            }
        }
    }
}
