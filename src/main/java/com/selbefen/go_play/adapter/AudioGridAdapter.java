/*
 * Builds the rows of the audio material list. getView reuses row views and shows the cached cover,
 * or a placeholder while ImageLoader fetches it. Each row is marked pending or local by checking
 * the file on storage and the stored name of the file being downloaded. The tool button passes the
 * row's position to the ClickCallback set through setClickListener. The list view is kept so a
 * bitmap that arrives late can find its row by tag.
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
import com.selbefen.go_play.bean.AudioGridItem;
import com.selbefen.go_play.callback.ClickCallback;
import com.selbefen.go_play.constants.AppConfig;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.ImageLoader;
import com.selbefen.go_play.util.PrefUtil;

import java.util.List;

/**
 * Rows of the audio materials list: cover picture, date, duration, whether the recording is
 * already on the phone, and a tool button handed to the ClickCallback.
 */
public class AudioGridAdapter extends BaseAdapter {
    private Context context;
    private List<AudioGridItem> items;
    /**
     * Used by late cover callbacks to find the row that still shows a given cover path.
     */
    private ListView listView;
    private ClickCallback clickListener;

    public AudioGridAdapter(Context context, List<AudioGridItem> items, ListView listView) {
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
            // The view is inflated without a parent and later reused for other positions, so every
            // field below is set on each call.
            convertView = LayoutInflater.from(context).inflate(R.layout.material_grid_item, null);
        }
        AudioGridItem item = items.get(position);
        ImageView cover = (ImageView) convertView.findViewById(R.id.material_item_thumbnail);
        // The tag records which cover this recycled row shows now, and the callback looks for
        // exactly this path.
        final String coverPath = MyApplication.getInstance().getAudioMaterialPath() + item.getCoverName();
        cover.setTag(coverPath);
        Bitmap bitmap = null;
        // A load is attempted only when the item names a cover and that file exists; otherwise the
        // placeholder is shown at once.
        if (item.getCoverName() != null && FileUtils.fileExists(coverPath)) {
            // A non-null return is shown straight away; when the bitmap is not ready, the
            // placeholder stays until the callback delivers it.
            bitmap = ImageLoader.getInstance().loadImageLogged(coverPath, new Point(cover.getWidth(), cover.getHeight()), new ImageLoader.ImageCallback() {
                @Override
                public void onImageLoader(Bitmap bitmap, String imagePath) {
                    // Found by tag: if the row was reused for another item in the meantime, view
                    // is null and the bitmap is dropped.
                    ImageView view = (ImageView) listView.findViewWithTag(coverPath);
                    if (bitmap != null && view != null) {
                        view.setImageBitmap(bitmap);
                    }
                }
            });
        }
        if (bitmap != null) {
            cover.setImageBitmap(bitmap);
        } else {
            cover.setImageResource(R.drawable.audiopreview_audio);
        }
        ((TextView) convertView.findViewById(R.id.material_item_time)).setText(DateUtils.formatMinute(item.getTime()));
        ((TextView) convertView.findViewById(R.id.material_item_duration)).setText(DateUtils.formatElapsed(item.getDuration() * 1000));
        // Same rule as the fetch count: pending while missing locally or being downloaded.
        String local = MyApplication.getInstance().getAudioMaterialPath() + item.getDeviceAddress() + "/" + item.getFileName();
        // The row is pending when <audio folder>/<deviceAddress>/<fileName> does not exist, or
        // when its name equals the stored downloading name; the "" default means no download is
        // recorded.
        boolean pending = !FileUtils.fileExists(local) || PrefUtil.getString2(context, AppConfig.downloadingFile, "").equals(item.getFileName());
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
