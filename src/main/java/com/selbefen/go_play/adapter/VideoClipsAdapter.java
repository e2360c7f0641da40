package com.selbefen.go_play.adapter;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbefen.go_play.util.DisplayUtils;

import java.util.ArrayList;

/**
 * Thumbnail strip of the video editor: one 60dp wide picture per JPEG path, all of equal width.
 * The editor adds paths from a worker thread and announces them afterwards with
 * notifyItemInserted, so the strip counts only the items announced so far.
 */
public class VideoClipsAdapter extends RecyclerView.Adapter<VideoClipsAdapter.ThumbHolder> {
    private final ArrayList<String> paths;
    private int shown;

    /** The strip spans screenWidth; each item keeps its fixed 60dp, which the editor's time math assumes. */
    public VideoClipsAdapter(ArrayList<String> paths, int screenWidth) {
        this.paths = paths;
        shown = paths.size();
        // Counted as each insertion is announced; the strip lays the new items out afterwards.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                shown += itemCount;
            }
        });
    }

    @Override
    public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(new ViewGroup.LayoutParams(
                DisplayUtils.dpToPx(parent.getContext(), 60), ViewGroup.LayoutParams.MATCH_PARENT));
        return new ThumbHolder(image);
    }

    @Override
    public void onBindViewHolder(ThumbHolder holder, int position) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        ((ImageView) holder.itemView).setImageBitmap(BitmapFactory.decodeFile(paths.get(position), options));
    }

    @Override
    public int getItemCount() {
        return shown;
    }

    static class ThumbHolder extends RecyclerView.ViewHolder {
        ThumbHolder(ImageView view) {
            super(view);
        }
    }
}
