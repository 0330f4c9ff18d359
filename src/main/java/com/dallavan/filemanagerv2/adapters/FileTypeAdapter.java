/*
 * Shows FileType chips in a RecyclerView and highlights the last picked one. A click stores the
 * position and redraws every chip, so the old highlight clears. It then reports the pick to the
 * listener.
 */
package com.dallavan.filemanagerv2.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dallavan.filemanagerv2.models.FileType;
import com.lethre.filemanager.R;

import java.util.ArrayList;

/**
 * The chips of a type row. The last picked chip is highlighted (none before the first pick).
 */
public class FileTypeAdapter extends RecyclerView.Adapter<FileTypeAdapter.Holder> {

    public interface Listener {
        void onItemClick(int position, FileType type);
    }

    private final ArrayList<FileType> types;
    private final Listener listener;
    private final Context context;
    /**
     * -1 matches no position, so no chip is highlighted until the first click.
     */
    private int selectedPosition = -1;

    public FileTypeAdapter(ArrayList<FileType> types, Listener listener, Context context) {
        this.types = types;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_file_type, parent, false);
        Holder holder = new Holder(view);
        view.setOnClickListener(v -> {
            // Read at click time because holders are recycled; NO_POSITION means the chip is
            // leaving, and the click is ignored.
            int position = holder.getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            selectedPosition = position;
            // The highlight is updated before the listener runs, and a full refresh is used
            // because the previously picked chip must also be redrawn.
            notifyDataSetChanged();
            listener.onItemClick(position, types.get(position));
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        FileType type = types.get(position);
        holder.ivTypeIcon.setImageResource(type.icon);
        holder.tvTypeName.setText(type.name);
        // Other chips get back the layout's original background; otherwise a recycled view would
        // keep the highlight.
        holder.itemView.setBackground(position == selectedPosition
                ? new ColorDrawable(ContextCompat.getColor(context, R.color.colorSelected)) : holder.background);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        private final ImageView ivTypeIcon;
        private final TextView tvTypeName;
        private final Drawable background;

        Holder(View view) {
            super(view);
            // Captured before any bind sets a background, so it is the one from the layout.
            background = view.getBackground();
            ivTypeIcon = view.findViewById(R.id.iv_type_icon);
            tvTypeName = view.findViewById(R.id.tv_type_name);
        }
    }
}
