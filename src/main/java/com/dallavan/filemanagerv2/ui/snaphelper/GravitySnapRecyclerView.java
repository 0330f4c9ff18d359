package com.dallavan.filemanagerv2.ui.snaphelper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The app's snapping list (the storages row on the home screen), built on the gravitysnaphelper library.
 */
public class GravitySnapRecyclerView extends com.github.rubensousa.gravitysnaphelper.GravitySnapRecyclerView {

    public GravitySnapRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
