/*
 * Shows one video theme as a tile with an icon, a selection marker and the theme's display name,
 * and keeps its look in step with the current selection. Each tile is registered elsewhere as an
 * Observer. When notified with the chosen theme, it compares that theme against its own and
 * switches between the checked drawable with the main colour and the normal drawable with the home
 * text colour.
 */
package com.selbefen.go_play.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.bean.VideoThemeBean;
import com.selbefen.go_play.util.ThemeUtils;

import java.util.Observable;
import java.util.Observer;

public class ThemeView extends RelativeLayout implements Observer {
    private BitmapImageView mIcon;
    private ImageView mSelectedIcon;
    private TextView mTitle;
    private VideoThemeBean mTheme;

    /**
     * The layout is inflated into this view, so the findViewById calls that follow find its
     * children. The theme must be non-null, because its display name is read at once.
     */
    public ThemeView(Context context, VideoThemeBean theme) {
        super(context);
        mTheme = theme;
        LayoutInflater.from(context).inflate(R.layout.item_video_clips_theme, this);
        mIcon = (BitmapImageView) findViewById(R.id.iv_video_theme_img);
        mSelectedIcon = (ImageView) findViewById(R.id.iv_video_theme_background);
        mTitle = (TextView) findViewById(R.id.tv_video_theme_title);
        mTitle.setText(mTheme.themeDisplayName);
    }

    public BitmapImageView getIcon() {
        return mIcon;
    }
    @Override
    public void update(Observable observable, Object data) {
        // A null notification leaves the tile's current selected or unselected look unchanged.
        if (data ==null||mTheme==null){
            return;
        }
        Resources resources = getResources();
        // Only the string form of the notified value is compared, so any object whose toString
        // yields a theme name can drive the selection.
        if (ThemeUtils.isSameTheme(mTheme.themeName, data.toString())) {
            mSelectedIcon.setImageResource(R.drawable.iv_video_theme_checked);
            ColorStateList colorStateList = resources.getColorStateList(R.color.main_color);
            mTitle.setTextColor(colorStateList);
        } else {
            mSelectedIcon.setImageResource(R.drawable.iv_video_theme_normal);
            ColorStateList colorStateList = resources.getColorStateList(R.color.home_text_color);
            mTitle.setTextColor(colorStateList);
        }
    }
}
