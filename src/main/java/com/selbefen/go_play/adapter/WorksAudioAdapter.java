/*
 * Feeds a list view of saved audio works, newest first, each row showing a thumbnail, the
 * signed-in account's name and avatar, the creation time, a title and a duration. The constructor
 * sorts the given list in place with WorksDateComparator. getView fills a recycled row; a
 * thumbnail that ImageLoader delivers later is matched back to its row through the thumbnail path
 * stored as the image view's tag. Taps on the tool button pass the row position to the
 * ClickCallback set through setItemClickListener.
 */
package com.selbefen.go_play.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.WorksInfoBean;
import com.selbefen.go_play.callback.ClickCallback;
import com.selbefen.go_play.util.BitmapUtils;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.ImageLoader;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.ParseUtils;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.SDCardHelper;
import com.selbefen.go_play.widget.ThumbImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WorksAudioAdapter extends BaseAdapter {
    private List<WorksInfoBean> works;
    private Context context;
    private ClickCallback clickListener;
    /**
     * Scratch holder for the current row's duration string, overwritten on each getView call.
     */
    private String duration;
    private ListView listView;
    /** 本地头像文件路径. */
    private String headPath = Environment.getExternalStorageDirectory()
            + "/com.selbefen.goplay/myHead/head.jpg";

    public WorksAudioAdapter(Context context, List<WorksInfoBean> works, ListView listView) {
        this.context = context;
        this.works = works;
        this.listView = listView;
        Collections.sort(works, new WorksDateComparator());
    }

    public void setItemClickListener(ClickCallback clickCallback) {
        this.clickListener = clickCallback;
    }

    @Override
    public int getCount() {
        return works.size();
    }

    @Override
    public Object getItem(int position) {
        return works.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        AudioViewHolder holder;
        if (convertView == null) {
            holder = new AudioViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.filmsaudioadapter_item, null);
            holder.accountPicture = (ImageView) convertView.findViewById(R.id.FilmsVideoAdapter_item_account_picture);
            holder.userName = (TextView) convertView.findViewById(R.id.FilmsVideoAdapter_item_user_name);
            holder.time = (TextView) convertView.findViewById(R.id.FilmsVideoAdapter_item_time);
            holder.toolButton = (ImageView) convertView.findViewById(R.id.FilmsVideoAdapter_item_tool);
            holder.thumbnail = (ThumbImageView) convertView.findViewById(R.id.fragment_photo_graph_grid_image);
            holder.title = (TextView) convertView.findViewById(R.id.works_title);
            holder.videoTime = (TextView) convertView.findViewById(R.id.video_time);
            convertView.setTag(holder);
        } else {
            holder = (AudioViewHolder) convertView.getTag();
        }

        WorksInfoBean work = works.get(position);

        final String path = MyApplication.getInstance().getAudioMaterialPath() + work.getThumbnail();
        LogUtil.error("audioPath:" + path);
        // Tagging the view with the path lets the asynchronous callback below find it through
        // listView.findViewWithTag; if the row has since been recycled for another work, its tag
        // no longer matches and the late bitmap is dropped.
        holder.thumbnail.setTag(path);

        Bitmap bitmap = null;
        if (SDCardHelper.fileExists(path)) {
            // loadImageLogged may return a bitmap at once; otherwise null comes back and the
            // callback delivers it later. The size hint is the view's current width and height,
            // which are 0 before its first layout.
            bitmap = ImageLoader.getInstance().loadImageLogged(path, new Point (holder.thumbnail.getWidth(), holder.thumbnail.getHeight()), new ImageLoader.ImageCallback() {
                @Override
                public void onImageLoader(Bitmap bitmap, String imagePath) {
                    ImageView imageView = (ImageView) listView.findViewWithTag(path);
                    if (bitmap!=null && imageView!=null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });

        }
        // Without a bitmap, including when the file is missing, the row shows the default
        // background so a recycled row does not keep another work's picture.
        if (bitmap != null) {
            holder.thumbnail.setImageBitmap(bitmap);
        } else {
            holder.thumbnail.setImageResource(R.drawable.video_background);
        }

        holder.time.setText(DateUtils.formatMinute(Long.valueOf(works.get(position).getWork_createTime())));

        // The name shown is the stored Email when it contains an '@', else the stored Mobile when
        // non-empty; with neither, the label's text is left unchanged.
        if (PrefUtil.getString2(context, "Email", "").contains("@")) {
            holder.userName.setText(PrefUtil.getString2(context, "Email", ""));
        } else if(TextUtils.isEmpty(PrefUtil.getString2(context, "Mobile", ""))){
            LogUtil.error("不做处理，显示默认");
        }else{
            holder.userName.setText(PrefUtil.getString2(context, "Mobile", ""));
        }
        /** 更新用户头像 */
        Bitmap avatar = BitmapUtils.loadBitmap(headPath);
        // The avatar is read from headPath on every row bind; when loading yields null the image
        // view keeps whatever it showed before.
        if (avatar != null) {
            holder.accountPicture.setImageBitmap(avatar);
        }
        if (work.getWork_title() != null && !work.getWork_title().isEmpty()) {
            holder.title.setText(work.getWork_title());
        } else {
            holder.title.setText(R.string.works_no_title);
        }
        // Any RuntimeException while reading or parsing the duration falls back to "00:00", the
        // same text shown for an empty duration.
        try {
            duration = works.get(position).getWork_Duration();
            if (!TextUtils.isEmpty(duration)) {
                holder.videoTime.setText(DateUtils.formatElapsed(ParseUtils.toLong(duration)));
            } else {
                holder.videoTime.setText("00:00");
            }
        } catch (RuntimeException e) {
            holder.videoTime.setText("00:00");
        }

        holder.toolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setItemClickListener must have been called before the first tap, since
                // clickListener is used here without a null check.
                clickListener.click(position);
            }
        });
        return convertView;
    }

    public class WorksDateComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            WorksInfoBean beforeWork = (WorksInfoBean) lhs;
            WorksInfoBean afterWork = (WorksInfoBean) rhs;
            String beforeTime = beforeWork.getWork_createTime();
            String afterTime = afterWork.getWork_createTime();
            return afterTime.compareTo(beforeTime);
        }
    }

    public class AudioViewHolder {
        ImageView accountPicture;
        TextView userName;
        TextView time;
        ImageView toolButton;
        ThumbImageView thumbnail;
        TextView title;
        TextView videoTime;
    }
}
