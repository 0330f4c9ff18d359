package com.dallavan.filemanagerv2.tasks;

import com.dallavan.filemanagerv2.models.FileItem;

import java.util.ArrayList;

/**
 * Callbacks of a running copy or move. The int argument is the action code (17 copy, 18 move,
 * 21 restore).
 */
public interface TaskCallback {

    interface Listener {
        void onShowDuplicate(String fileName, ArrayList<FileItem> duplicated, int action);

        void onCopyMoveFinished(int action);

        void onInsufficientSpace(int action);

        void onCopyMoveAllSucceeded(int count, int action);

        void onFailedFiles(String names, int action);

        void onPercentUpdate(String fileName, int action);

        void onSubfolderError(FileItem item, int action);
    }
}
