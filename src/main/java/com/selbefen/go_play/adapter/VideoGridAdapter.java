/*
 * Builds the rows of the video material list. getView reuses row views and shows the thumbnail
 * from ImageLoader or a placeholder, the stored time string, and the duration from the record
 * info. It also shows whether the first sound entry of the record info is already on the phone.
 * The tool button reports the row position to the ClickCallback set through setClickListener. The
 * list view is kept so a thumbnail that arrives late can find its row by tag.
 */
package com.selbefen.go_play.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.VideoGridItem;
import com.selbefen.go_play.callback.ClickCallback;
import com.selbefen.go_play.constants.AppConfig;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.ImageLoader;
import com.selbefen.go_play.util.ParseUtils;
import com.selbefen.go_play.util.PrefUtil;

import java.util.List;

/**
 * Rows of the video materials list: thumbnail, date, duration, whether the recorded sound track is
 * already on the phone, and a tool button handed to the ClickCallback.
 */
public class VideoGridAdapter extends BaseAdapter {
    private Context context;
    private List<VideoGridItem> items;
    /**
     * Used by late thumbnail callbacks to find the row that still shows a given video path.
     */
    private ListView listView;
    private ClickCallback clickListener;

    public VideoGridAdapter(Context context, List<VideoGridItem> items, ListView listView) {
        this.context = context;
        this.items = items;
        this.listView = listView;
    }

    public void setClickListener(ClickCallback clickCallback) {
        this.clickListener = clickCallback;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are reused for other positions, so every field below is rewritten on each call.
            convertView = LayoutInflater.from(context).inflate(R.layout.material_grid_item, null);
        }
        VideoGridItem item = items.get(position);
        final String path = item.getPath();
        ImageView thumbnail = (ImageView) convertView.findViewById(R.id.material_item_thumbnail);
        // The tag marks which video this reused row shows now.
        thumbnail.setTag(path);
        // A thumbnail is requested for the video path of every row; until a bitmap is available,
        // the placeholder shows.
        Bitmap bitmap = ImageLoader.getInstance().loadImage(path, new Point(thumbnail.getWidth(), thumbnail.getHeight()), new ImageLoader.ImageCallback() {
            @Override
            public void onImageLoader(Bitmap bitmap, String imagePath) {
                // If the row was reused for another video in the meantime, no view has this tag
                // and the bitmap is dropped.
                ImageView view = (ImageView) listView.findViewWithTag(path);
                if (bitmap != null && view != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        });
        if (bitmap != null) {
            thumbnail.setImageBitmap(bitmap);
        } else {
            thumbnail.setImageResource(R.drawable.video_background);
        }
        ((TextView) convertView.findViewById(R.id.material_item_time)).setText(item.getTime());
        // The record info may be null; the duration then shows 0, and because pending stays false,
        // the state reads local.
        VideoGridItem.RecordInfoEntity info = item.getRecordInfo();
        ((TextView) convertView.findViewById(R.id.material_item_duration)).setText(
                DateUtils.formatElapsed(info == null ? 0 : ParseUtils.toLong(info.getVideoDuration())));
        // Same rule as the fetch count: the track is pending while it is missing locally or is the
        // file being downloaded.
        boolean pending = false;
        // Only the first sound entry is checked; CameraActivity writes exactly one.
        if (info != null && info.getAudioInfo() != null && info.getAudioInfo().size() > 0) {
            VideoGridItem.RecordInfoEntity.AudioInfoEntity audio = info.getAudioInfo().get(0);
            // The path is the material folder, then the entry's device address, a slash and its
            // file name, e.g. <material>/<serial>/<name>.wav.
            String local = MyApplication.getInstance().getMaterialPath() + audio.getDeviceAddress() + "/" + audio.getFileName();
            // The row is pending when that file is absent, or when it is the file whose name is
            // stored as being downloaded.
            pending = !FileUtils.fileExists(local) || PrefUtil.getString2(context, AppConfig.downloadingFile, "").equals(audio.getFileName());
        }
        ((TextView) convertView.findViewById(R.id.material_item_state)).setText(pending ? R.string.material_item_pending : R.string.material_item_local);
        convertView.findViewById(R.id.material_item_tool).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position this row was bound to in this call.
                clickListener.click(position);
            }
        });
        return convertView;
    }
}
