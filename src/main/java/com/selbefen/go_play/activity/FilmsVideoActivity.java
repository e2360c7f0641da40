/*
 * Lists the video works under the app's works path and opens one in PreviewActivity when tapped.
 * setData() scans asynchronously; its callback stores the list, saves its size in preferences,
 * builds a WorksVideoAdapter and shows a language-specific empty view when the list is empty. The
 * adapter's ClickCallback opens a SelectPicPopupWindow for one item, and that popup's
 * CountCallback shows the empty view when the count reaches zero. Going back, by key or by the
 * back icon, ends this screen and starts MainActivity.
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
import com.selbefen.go_play.adapter.WorksVideoAdapter;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.WorksInfoBean;
import com.selbefen.go_play.callback.ClickCallback;
import com.selbefen.go_play.callback.CountCallback;
import com.selbefen.go_play.constants.ExtraKeys;
import com.selbefen.go_play.util.ImageLoader;
import com.selbefen.go_play.util.LanguageUtils;
import com.selbefen.go_play.util.MaterialScanner;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.widget.SelectPicPopupWindow;

import java.util.List;

public class FilmsVideoActivity extends AppCompatActivity {
	
	private Context mContext;
	private WorksVideoAdapter adapter;
	private List<WorksInfoBean> videoList;
	public static final int INT = 11;
	private MaterialScanner scanner;
	private ListView listView;
	private RelativeLayout mEmptyen,mEmpty;
	private ImageView mBack;
	private RelativeLayout mPopupAnchor;
	private SelectPicPopupWindow selectPicPopupWindow;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_works);
        init();
        setListener();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		ImageLoader.getInstance().clearCache();
	}
    
	public  void init(){
		mContext = this;
		TextView  title_ = (TextView) findViewById(R.id.title_);
		title_.setText(R.string.Films_video_title);
		mBack = (ImageView) findViewById(R.id.back);
		listView = (ListView) findViewById(R.id.FileVideoActivity_listView);
		mEmpty = (RelativeLayout) findViewById(R.id.works_empty);
		mEmptyen = (RelativeLayout) findViewById(R.id.works_emptyen);
		mPopupAnchor=(RelativeLayout) findViewById(R.id.FileVideoActivity_pop);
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
				// A work whose duration is "0" only gets the file_break toast. Others open
				// PreviewActivity with the file path under fileNameMixKey and the title under
				// nameKey; unlike the audio list, no double-click guard applies.
				if (((WorksInfoBean) adapter.getItem(position)).getWork_Duration().equals("0")) {
					Toast.makeText(mContext, R.string.file_break, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(mContext, PreviewActivity.class);
					Bundle bundle = new Bundle();
					bundle.putCharSequence(ExtraKeys.fileNameMixKey, videoList.get(position).getFilePath());
					bundle.putString(ExtraKeys.nameKey, videoList.get(position).getWork_title());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}
	
	public void setData() {
		// adapter and videoList are only assigned inside scanComplete, so both stay null until the
		// scan of the works path ends.
		scanner = new MaterialScanner(mContext,MyApplication.getInstance().getWorksPath());
		scanner.scanVideoWorks(new MaterialScanner.WorksScanCallback() {
			@Override
			public void scanComplete(final List<WorksInfoBean> videoGridList) {
				// Stores the scanned count under the key exactly as written, trailing space
				// included.
				PrefUtil.putInt(mContext, "productionNumVideo ",videoGridList.size());
				videoList = videoGridList;
				adapter = new WorksVideoAdapter(mContext, videoGridList, listView);
				// With no works, the Chinese or the English empty view is shown depending on the
				// language.
				if (adapter.getCount() == 0) {
					if (LanguageUtils.isChinese(FilmsVideoActivity.this)) {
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
							// bottom of FileVideoActivity_pop, with the adapter and the list this
							// activity holds.
							selectPicPopupWindow = new SelectPicPopupWindow(FilmsVideoActivity.this,adapter,videoGridList,position);
							selectPicPopupWindow.showAtLocation((View) findViewById(R.id.FileVideoActivity_pop), Gravity.BOTTOM, 0, 0);
							if (selectPicPopupWindow!=null) {
								selectPicPopupWindow.count(new CountCallback() {

									@Override
									public void onCount(int count) {
										// A reported count of 0 brings back the empty view for the
										// current language.
										if (count==0) {
											if (LanguageUtils.isChinese(FilmsVideoActivity.this)) {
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
		startActivity(new Intent(this,MainActivity.class));
	}
}
