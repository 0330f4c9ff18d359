/*
 * Builds the launcher from fragment_home: a horizontal row of storage roots, a three-column grid
 * of the nine shortcuts and the recent-files list, plus the drawer's rows. It creates the
 * CopyMoveController that every screen opened from here shares. A tap on a storage, shortcut or
 * drawer row ends in showFragment, which puts the screen on top of this one, and onBackPressed
 * sends back presses to the drawer, the destination chooser or the controller in that order.
 */
package com.dallavan.filemanagerv2.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.dallavan.filemanagerv2.adapters.FileListAdapter;
import com.dallavan.filemanagerv2.adapters.FileTypeAdapter;
import com.dallavan.filemanagerv2.choosepath.ChoosePathFragment;
import com.dallavan.filemanagerv2.choosepath.DetailFragment;
import com.dallavan.filemanagerv2.choosepath.StorageFragment;
import com.dallavan.filemanagerv2.databinding.FragmentHomeBinding;
import com.dallavan.filemanagerv2.models.FileItem;
import com.dallavan.filemanagerv2.models.FileType;
import com.dallavan.filemanagerv2.models.StorageModel;
import com.dallavan.filemanagerv2.utils.FileNavigator;
import com.dallavan.filemanagerv2.utils.Preferences;
import com.dallavan.filemanagerv2.utils.store.RecentsStore;
import com.lethre.filemanager.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher: storages, category shortcuts, recent files and the drawer. The screens it opens
 * are added to view_container with a back-stack entry and read viewModel from here.
 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Public so the screens added to view_container can reach the shared controller.
     */
    public CopyMoveController viewModel;

    private FragmentHomeBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences is set up before anything reads it, such as the controller's sort and
        // view-mode settings.
        Preferences.init(this);
        binding = DataBindingUtil.setContentView(this, R.layout.fragment_home);
        // A new controller is built on every onCreate, so its state does not outlive a recreated
        // activity.
        viewModel = new CopyMoveController(this);

        binding.toolbar.setNavigationIcon(R.drawable.ic_menu);
        binding.toolbar.setNavigationOnClickListener(v -> binding.drawerLayout.openDrawer(GravityCompat.START));

        // one row per storage root; a tap browses it
        ArrayList<StorageModel> storages = viewModel.storages.getValue();
        ArrayList<FileItem> storageItems = new ArrayList<>();
        for (StorageModel model : storages) {
            FileItem item = new FileItem(new File(model.path));
            // The row shows the storage's display name instead of the folder name.
            item.setName(model.name);
            storageItems.add(item);
        }
        FileListAdapter storageAdapter = new FileListAdapter(this, storageItems, true);
        storageAdapter.setPickMode(true);
        storageAdapter.setListener((position, item, anchor) -> showFragment(StorageFragment.newInstance(storages.get(position))));
        binding.rvStorage.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        binding.rvStorage.setAdapter(storageAdapter);

        // the shortcut at position p opens DetailFragment with extra_shortcut_position p
        int[] names = CopyMoveController.SHORTCUT_TITLES;
        // Icons follow SHORTCUT_TITLES' order; the loop runs over the nine titles, so this array
        // must hold at least nine.
        int[] icons = {R.drawable.ic_image, R.drawable.ic_video, R.drawable.ic_audio, R.drawable.ic_archive,
                R.drawable.ic_apk, R.drawable.ic_document, R.drawable.ic_favourite, R.drawable.ic_download,
                R.drawable.ic_recycle_bin};
        ArrayList<FileType> types = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            FileType type = new FileType();
            type.icon = icons[i];
            type.name = getString(names[i]);
            type.extension = "";
            types.add(type);
        }
        // Nine tiles fill three rows of three.
        binding.rvFileType.setLayoutManager(new GridLayoutManager(this, 3));
        binding.rvFileType.setAdapter(new FileTypeAdapter(types, (position, type) -> openShortcut(position), this));

        FileListAdapter recentAdapter = new FileListAdapter(this, new ArrayList<>(), true);
        recentAdapter.setPickMode(true);
        recentAdapter.setListener((position, item, anchor) -> {
            File file = new File(item.getPath());
            // Files the app cannot open only show a no-access message and stay out of the recent
            // list.
            if (!FileNavigator.canOpen(file)) {
                FileNavigator.showNoAccess(this, file);
                return;
            }
            // Recording the file and refreshing the LiveData redraws the list through the observer
            // below.
            RecentsStore.add(item);
            viewModel.refreshRecents();
            // Falls back to an app chooser when no built-in viewer handles the file.
            if (!FileNavigator.openInternally(item, file, this)) {
                FileNavigator.openWith(file, this, false);
            }
        });
        binding.rvRecentFile.setLayoutManager(new LinearLayoutManager(this));
        binding.rvRecentFile.setAdapter(recentAdapter);
        // Every refreshRecents call reaches the adapter through this observer.
        viewModel.recentFiles.observe(this, recentAdapter::setItems);
        binding.ivDeleteRecent.setOnClickListener(v -> {
            RecentsStore.clear();
            viewModel.refreshRecents();
        });

        // drawer rows
        String versionName;
        try {
            // The app's own package is looked up; if that fails the version shows an empty name.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
        String versionText = getString(R.string.version) + " " + versionName;
        // The version text sits inside the viewVersion row, so it is found there by id.
        TextView tvVersion = binding.viewVersion.findViewById(R.id.tv_version);
        tvVersion.setText(versionText);
        binding.viewFavorite.setOnClickListener(v -> {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
            // 6 is the favourites position in SHORTCUT_TITLES.
            openShortcut(6);
        });
        binding.viewRecycleBin.setOnClickListener(v -> {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
            // 8 is the recycle-bin position in SHORTCUT_TITLES.
            openShortcut(8);
        });
        binding.viewShare.setOnClickListener(v -> {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        });
        binding.viewFeedback.setOnClickListener(v -> {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
            // A mailto address limits the chooser to mail apps.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_email)));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // Without a mail app startActivity throws, and a toast is shown instead.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
            }
        });
        binding.viewVersion.setOnClickListener(v -> {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
            Toast.makeText(this, versionText, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * An open drawer closes first; then the screen in front goes back as its toolbar back does.
     */
    @Override
    public void onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().findFragmentById(R.id.view_container) instanceof ChoosePathFragment) {
            viewModel.cancelChoosePath();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Any other screen on top goes back through the controller, which asks to exit once
            // nothing is left to undo.
            viewModel.navigateBack();
        } else {
            // Only the home screen is left, so the default behaviour finishes the activity.
            super.onBackPressed();
        }
    }

    private void openShortcut(int position) {
        Bundle bundle = new Bundle();
        // The position is read by DetailFragment from this key.
        bundle.putInt("extra_shortcut_position", position);
        showFragment(DetailFragment.newInstance(bundle));
    }

    private void showFragment(Fragment fragment) {
        // add keeps the home screen underneath instead of replacing it, and the back-stack entry
        // is what onBackPressed counts.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.view_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
