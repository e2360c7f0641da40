/*
 * Shows a full-screen delete/cancel menu for one item of a caller's list, with one constructor for
 * each item kind: grid video, grid audio, video works and audio works. Each constructor inflates
 * the same layout and builds a Timer with a task that closes the result dialog. It then wires the
 * delete button to remove the item's file, update the list and adapter, show a ShowDialog with
 * success or error text, schedule that dialog's close 2000 ms later and dismiss the menu. Every
 * constructor ends with init(), which sets up the window, the cancel button and closing on a tap
 * above the menu. The click handler and the task share isClick, showDialog, timer and timerTask.
 */
package com.selbefen.go_play.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.adapter.AudioGridAdapter;
import com.selbefen.go_play.adapter.VideoGridAdapter;
import com.selbefen.go_play.adapter.WorksAudioAdapter;
import com.selbefen.go_play.adapter.WorksVideoAdapter;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.AudioGridItem;
import com.selbefen.go_play.bean.AudioWorksInfoBean;
import com.selbefen.go_play.bean.VideoGridItem;
import com.selbefen.go_play.bean.WorksInfoBean;
import com.selbefen.go_play.callback.CountCallback;
import com.selbefen.go_play.constants.DeviceCommands;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.util.BluetoothCommands;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.ImageLoader;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.SDCardHelper;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SelectPicPopupWindow extends PopupWindow
{
	private TextView del;
	private TextView cancel;
	/**
	 * Root of the inflated menu; init() installs it as the content and uses its pop_layout child
	 * to decide which taps close the menu.
	 */
	private View mMenuView;

	/**
	 * Created only by the works-audio constructor, which opens the "audioWorksInfo" database; the
	 * other constructors leave it null.
	 */
	private DbUtils mDbUtils;
	/**
	 * Its own background thread runs timerTask, which closes showDialog 2000 ms after a delete
	 * tap.
	 */
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Set on the first delete tap and not cleared anywhere in this class, so each popup deletes at
	 * most one item and schedules timerTask once; a java.util.TimerTask cannot be scheduled a
	 * second time.
	 */
	private boolean isClick;

	/**
	 * 删除作品后回调剩余数量
	 */
	private CountCallback callBackCount;
	/**
	 * Assigned in the delete handler before timerTask is scheduled, so the task closes the dialog
	 * created by that same tap.
	 */
	private ShowDialog showDialog;

	/**
	 * position indexes list and must still point at the same item when delete is tapped; the
	 * handler reads that index several times and then removes it.
	 */
	public SelectPicPopupWindow(final Activity context, final VideoGridAdapter adapter, final List<VideoGridItem> list, final int position, final DownloadManager downloadManager) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.preview_share_popwindow, null);

		del = mMenuView.findViewById(R.id.FilmVideoActivity_pop_del);
		cancel = mMenuView.findViewById(R.id.FilmVideoActivity_pop_cancel);

		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				showDialog.dismiss();
			}
		};

		del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isClick) {
					isClick = true;

					showDialog = new ShowDialog(context, R.style.Dialog, R.layout.filmsvideoactivity_dialog_del_layout);
					showDialog.show();

					TextView showMessage = showDialog.findViewById(R.id.FilmsVideoActivity_dialog_del_message);
					String path = list.get(position).getPath();

					//刪除素材
					if (list.get(position).getRecordInfo() != null && list.get(position).getRecordInfo().getAudioInfo() != null && list.get(position).getRecordInfo().getAudioInfo().size() >= 1) {
						String deviceAddress = list.get(position).getRecordInfo().getAudioInfo().get(0).getDeviceAddress();
						String bleName = list.get(position).getRecordInfo().getAudioInfo().get(0).getFileName();

						// Example: material root "/m/", address "dev1" and file "take1.wav" give
						// "/m/dev1/take1.wav".
						String materialPath = MyApplication.getInstance().getMaterialPath() + deviceAddress + "/" + bleName;
						if (!FileUtils.fileExists(materialPath)) {
							// The name must contain a dot: "take1.wav" becomes "take1", which is
							// appended to the device command, or written to the failure log when
							// the device is not connected; with no dot, substring(0, -1) throws.
							String materialFileName = bleName.substring(0, bleName.lastIndexOf("."));
							if (MyApplication.getInstance().isGoPlayConnected()) {
								BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam106 + materialFileName);
							} else {
								// 记录告警文件
								SDCardHelper.writeFailLog(materialFileName);
							}
						}

						// Checked again after the device step: an absent audio file shows the
						// missing-audio toast, while a present one with no matching .inf file
						// under the material root shows the missing-info toast.
						if (FileUtils.fileExists(materialPath)) {
							String infoFilePath = MyApplication.getInstance().getMaterialPath() + FileUtils.getFileName(path, false) + ".inf";
							LogUtil.error("infoFilePath:" + infoFilePath);
							if (!FileUtils.fileExists(infoFilePath)) {
								//素材信息文件已被删除
								Toast.makeText(context, R.string.material_file_fail, Toast.LENGTH_SHORT).show();
							}
						} else {
							//素材音频文件被删除
							Toast.makeText(context, R.string.material_audio_fail, Toast.LENGTH_SHORT).show();
						}
						try {
							// Any download registered under the audio file name is removed; a
							// DbException is only printed and the deletion goes on.
							if(downloadManager.getDownloadInfo(bleName)!=null){
								downloadManager.removeDownload(downloadManager.getDownloadInfo(bleName));
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
					}

					// The item's own file is deleted whether or not material cleanup ran; only on
					// success are its image cache entry and list entry removed and the media
					// scanner notified.
					File file = new File(path);
					if (file.delete()) {
						showMessage.setText(R.string.FilmVideoActivity_dialog_del);
						ImageLoader.getInstance().removeCache(path);
						list.remove(position);
						FileUtils.notifyMediaScan(context, file);
					} else {
						showMessage.setText(R.string.FilmVideoActivity_dialog_del_error);
					}

					// Runs on both outcomes; after a failure the list is unchanged, so the grid
					// shows the same items.
					adapter.notifyDataSetChanged();

					// The result dialog stays up for 2000 ms while the menu itself closes at once.
					timer.schedule(timerTask, 2000);
					dismiss();
				}
			}

		});

		init();
	}

	public SelectPicPopupWindow(final Activity context, final AudioGridAdapter adapter, final List<AudioGridItem> list, final int position, final DownloadManager downloadManager) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.preview_share_popwindow, null);

		del = mMenuView.findViewById(R.id.FilmVideoActivity_pop_del);
		cancel = mMenuView.findViewById(R.id.FilmVideoActivity_pop_cancel);

		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				showDialog.dismiss();
			}
		};

		del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isClick) {
					isClick = true;

					showDialog = new ShowDialog(context, R.style.Dialog, R.layout.filmsvideoactivity_dialog_del_layout);
					showDialog.show();

					TextView showMessage = showDialog.findViewById(R.id.FilmsVideoActivity_dialog_del_message);
					String path = list.get(position).getPath();

					if (list.get(position) != null) {
						String deviceAddress = list.get(position).getDeviceAddress();
						String bleName = list.get(position).getFileName();

						// Built from the audio material root rather than the video one.
						String materialPath = MyApplication.getInstance().getAudioMaterialPath() + deviceAddress + "/" + bleName;

						// Unlike the video variant, the device command or failure log runs for
						// every audio item without checking whether the material file exists; the
						// same dot rule applies.
						String materialFileName = bleName.substring(0, bleName.lastIndexOf("."));
						if (MyApplication.getInstance().isGoPlayConnected()) {
							BluetoothCommands.sendCommand(DeviceCommands.cmdSetParam106 + materialFileName);
						} else {
							// 记录告警文件
							SDCardHelper.writeFailLog(materialFileName);
						}

						LogUtil.error("infoFilePath:" + path);
						File file = new File(path);
						// The entry leaves the list when its .inf file at path is deleted.
						if (file.delete()) {
							showMessage.setText(R.string.FilmVideoActivity_dialog_del);
							list.remove(position);
							FileUtils.notifyMediaScan(context, file);
						} else {
							showMessage.setText(R.string.FilmVideoActivity_dialog_del_error);
						}

						adapter.notifyDataSetChanged();
						timer.schedule(timerTask, 2000);

						// The material audio file is removed after the list update and only if
						// FileUtils reports it writable; the outcome of this delete changes no
						// message.
						File materialFile = new File(materialPath);
						if (FileUtils.isWritable(materialFile)) {
							if (materialFile.delete()) {
								FileUtils.notifyMediaScan(context, materialFile);
							}
						}
					}
					dismiss();
				}
			}

		});

		init();
	}

	/**
	 * Works video: the file and its list entry are removed. The callback passed to count() must be set
	 * before delete is tapped, or getCount throws.
	 */
	public SelectPicPopupWindow(Activity context, WorksVideoAdapter adapter, List<WorksInfoBean> worksInfoList, int position) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.preview_share_popwindow, null);
		del = mMenuView.findViewById(R.id.FilmVideoActivity_pop_del);
		cancel = mMenuView.findViewById(R.id.FilmVideoActivity_pop_cancel);

		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				showDialog.dismiss();
			}
		};

		del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (!isClick) {
					isClick = true;
					// The file is deleted before the dialog appears, and on success the item is
					// removed by object rather than by index.
					WorksInfoBean worksInfoBean = worksInfoList.get(position);
					boolean deleted = new File(worksInfoBean.getFilePath()).delete();

					showDialog = new ShowDialog(context, R.style.Dialog, R.layout.filmsvideoactivity_dialog_del_layout);
					showDialog.show();

					TextView showMessage = showDialog.findViewById(R.id.FilmsVideoActivity_dialog_del_message);
					if (deleted) {
						showMessage.setText(R.string.FilmVideoActivity_dialog_del);
						worksInfoList.remove(worksInfoBean);
						adapter.notifyDataSetChanged();
						// The remaining count is reported after the list shrinks: for example 5
						// works become 4, and onCount(4) is called.
						callBackCount.onCount(worksInfoList.size());
					} else {
						showMessage.setText(R.string.FilmVideoActivity_dialog_del_error);
					}

					timer.schedule(timerTask, 2000);

					dismiss();
				}
			}

		});

		init();
	}

	public SelectPicPopupWindow(Activity context, WorksAudioAdapter adapter, List<WorksInfoBean> worksInfoList, int position) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.preview_share_popwindow, null);
		del = mMenuView.findViewById(R.id.FilmVideoActivity_pop_del);
		cancel = mMenuView.findViewById(R.id.FilmVideoActivity_pop_cancel);

		// Holds AudioWorksInfoBean rows; only this constructor opens the database.
		mDbUtils = DbUtils.create(context, "audioWorksInfo");

		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				showDialog.dismiss();
			}
		};

		del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (!isClick) {
					isClick = true;

					WorksInfoBean worksInfoBean = worksInfoList.get(position);
					boolean deleted = new File(worksInfoBean.getFilePath()).delete();

					showDialog = new ShowDialog(context, R.style.Dialog, R.layout.filmsvideoactivity_dialog_del_layout);
					showDialog.show();

					TextView showMessage = showDialog.findViewById(R.id.FilmsVideoActivity_dialog_del_message);
					if (deleted) {
						showMessage.setText(R.string.FilmVideoActivity_dialog_del);

						try {
							// Removes every row whose audioWorkName equals the work's title, so
							// rows sharing that title go together; a DbException is only printed
							// and the list is still updated.
							mDbUtils.delete(AudioWorksInfoBean.class, WhereBuilder.b("audioWorkName", "=", worksInfoBean.getWork_title()));
						} catch (DbException e) {
							e.printStackTrace();
						}

						worksInfoList.remove(worksInfoBean);
						adapter.notifyDataSetChanged();
						callBackCount.onCount(worksInfoList.size());
					} else {
						showMessage.setText(R.string.FilmVideoActivity_dialog_del_error);
					}

					timer.schedule(timerTask, 2000);

					dismiss();
				}
			}

		});

		init();
	}

	/**
	 * Shared window setup, called last by each constructor once mMenuView, del and cancel exist.
	 */
	public void init() {
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		this.setContentView(mMenuView);
		// Full-screen and focusable, so the popup takes key and touch input; the ColorDrawable
		// fills the whole window behind the menu content.
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(dw);
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// A release above pop_layout's top edge closes the menu: with the top at 1200 px,
				// a release at y 300 dismisses and a release at y 1500 does not. Returning true
				// consumes every touch on the root.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

	}

	/**
	 * Stores the callback that both works constructors call with the remaining list size after a
	 * successful delete.
	 */
	public void count(CountCallback callBackCount) {
		this.callBackCount = callBackCount;
	}

}
