/*
 * Lists the audio works found under the app's audio works path and opens one for preview when
 * tapped. setData() scans asynchronously; its callback stores the list, saves its size in
 * preferences, builds the adapter and shows a language-specific empty view when nothing was found.
 * Per-item actions go through the adapter's ClickCallback into a SelectPicPopupWindow, whose
 * CountCallback shows the empty view again when the count reaches zero. Going back, by key or by
 * the back icon, starts MainActivity.
 */
package com.selbefen.go_play.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.adapter.WorksAudioAdapter;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.WorksInfoBean;
import com.selbefen.go_play.callback.ClickCallback;
import com.selbefen.go_play.callback.CountCallback;
import com.selbefen.go_play.constants.ExtraKeys;
import com.selbefen.go_play.util.ImageLoader;
import com.selbefen.go_play.util.LanguageUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.MaterialScanner;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.widget.SelectPicPopupWindow;

import java.util.List;

public class FilmsAudioActivity extends AppCompatActivity {

	private Context mContext;
	private ListView listView;
	private ImageView mBack;
	private MaterialScanner scanner;
	private WorksAudioAdapter adapter;
	private List<WorksInfoBean> videoList;
	private RelativeLayout mEmptyen, mEmpty;

	private SelectPicPopupWindow selectPicPopupWindow;
	/**
	 * Time of the last list tap in milliseconds; with 0 the first tap is never treated as a double
	 * click.
	 */
	public long lastTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_works);
		MyApplication.getInstance().bindMusicService();
		init();
		setListener();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoader.getInstance().clearCache();
	}

	public void init() {
		mContext = this;
		TextView  title_ = (TextView) findViewById(R.id.title_);
		title_.setText(R.string.Films_audio_title);
		mBack = (ImageView) findViewById(R.id.back);
		listView = (ListView) findViewById(R.id.FileVideoActivity_listView);
		mEmpty = (RelativeLayout) findViewById(R.id.works_empty);
		mEmptyen = (RelativeLayout) findViewById(R.id.works_emptyen);
		setData();
	}

	public void setListener() {
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LogUtil.error("adapter.getDuration() : " + ((WorksInfoBean) adapter.getItem(position)).getWork_Duration());
				// A work whose duration is "0" only gets the file_break toast. Other taps pass the
				// double-click guard and open AudioPreviewActivity with the file path and
				// thumbnail.
				if (((WorksInfoBean) adapter.getItem(position)).getWork_Duration().equals("0")) {
					Toast.makeText(mContext, R.string.file_break, Toast.LENGTH_SHORT).show();
				} else {
					if (isDoubleClick())
						return;
					Intent intent = new Intent(mContext, AudioPreviewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putCharSequence(ExtraKeys.fileNameKey, videoList.get(position).getFilePath());
					bundle.putCharSequence(ExtraKeys.fileNameThumbnailKey, videoList.get(position).getThumbnail());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * True when this tap comes within 500 ms of the previous one, e.g. taps at 1000 and 1300 ms
	 * differ by 300, so the second is ignored. lastTime is updated on every call, so a burst of
	 * fast taps keeps being rejected.
	 */
	public boolean isDoubleClick() {

		long currentTime = System.currentTimeMillis();
		boolean tooSoon = (currentTime - lastTime) < 500;
		lastTime = System.currentTimeMillis();

		return tooSoon;
	}

	public void setData() {
		// adapter and videoList are only assigned inside scanComplete, so both stay null until the
		// scan ends.
		scanner = new MaterialScanner(mContext, MyApplication.getInstance().getAudioWorksPath());
		scanner.scanAudioWorks(new MaterialScanner.WorksScanCallback() {
			@Override
			public void scanComplete(final List<WorksInfoBean> videoGridList) {
				PrefUtil.putInt(mContext, "productionNumAudio ",videoGridList.size());
				videoList = videoGridList;
				adapter = new WorksAudioAdapter(mContext, videoGridList, listView);
				// With no works, the Chinese or the English empty view is shown depending on the
				// language.
				if (adapter.getCount() == 0) {
					if (LanguageUtils.isChinese(FilmsAudioActivity.this)) {
						mEmpty.setVisibility(View.VISIBLE);
					} else {
						mEmptyen.setVisibility(View.VISIBLE);
					}
				} else {
					mEmpty.setVisibility(View.GONE);
				}
				listView.setAdapter(adapter);
				if (adapter != null) {
					adapter.setItemClickListener(new ClickCallback() {

						@Override
						public void click(int position) {
							// Each tap builds a new popup for that position, anchored to the
							// bottom of FileVideoActivity_pop, and hands it the adapter and the
							// same list the activity holds.
							selectPicPopupWindow = new SelectPicPopupWindow(FilmsAudioActivity.this, adapter, videoGridList, position);
							selectPicPopupWindow.showAtLocation((View) findViewById(R.id.FileVideoActivity_pop), Gravity.BOTTOM, 0, 0);
							if (selectPicPopupWindow != null) {
								selectPicPopupWindow.count(new CountCallback() {

									@Override
									public void onCount(int count) {
										// When the popup reports a count of 0, the empty view for
										// the current language is shown.
										if (count == 0) {
											if (LanguageUtils.isChinese(FilmsAudioActivity.this)) {
												mEmpty.setVisibility(View.VISIBLE);
											} else {
												mEmptyen.setVisibility(View.VISIBLE);
											}
										}
									}
								});
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() finishes this activity; MainActivity is then started explicitly.
		super.onBackPressed();
		startActivity(new Intent(this, MainActivity.class));
	}
}
