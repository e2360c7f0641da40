/*
 * Runs the app self-update flow. checkUpdate requests the upgrade URL and stores the returned
 * link, version, md5 and description in fields and preferences; a non-empty version then leads to
 * showUpdateDialog. That dialog appears only when the server version differs from the installed
 * one. Confirming it first calls installIfDownloaded, which sets apkPath and installs a cached APK
 * whose MD5 matches. If that fails, it calls downloadApk, which downloads to the same path.
 */
package com.selbefen.go_play.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.download.DownloadInfo;
import com.selbefen.go_play.download.DownloadManager;
import com.selbefen.go_play.download.DownloadRequestCallBack;
import com.selbefen.go_play.widget.ShowDialog;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class AppUpdater {
	private Context context;
	private DownloadManager downloadManager;
	private String newLink;
	private String newVersion;
	private String description;
	/**
	 * Set only in installIfDownloaded; downloadApk uses it as the target file, so it relies on the
	 * install check running first, as the confirm button does.
	 */
	private String apkPath;
	private String downloadDir;
	private String versionName;
	/**
	 * Looked up in showUpdateDialog before showDescription writes the split description lines into
	 * them.
	 */
	private TextView descriptionView1;
	private TextView descriptionView2;
	private TextView descriptionView3;
	/**
	 * Static, so it is shared by every instance; installIfDownloaded compares against the saved
	 * preference copy, not this field.
	 */
	public static String newMd5;

	public AppUpdater(Context context) {
		this.context = context;
		this.downloadManager = MyApplication.getInstance().getDownloadManager();
		this.versionName = MyApplication.getInstance().getVersionName(context);

	}

	public void checkUpdate() {
		LogUtil.error("appUpdate*******start");
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("from", "acmeapp"));
		HttpHelper.requestAsync(MyApplication.getInstance()
				.getSoftUpgradeUrl(), params, new HttpHelper.ResponseCallback() {

			@Override
			public void responseBack(String body) {
				if (body == null || body.isEmpty()) {
					return;
				}
				Map<String, Object> heads = JsonUtil.parseJsonToMap(body);
				// Code 0 shows a network-error toast, code 1 reads the data block, and any other
				// value is ignored.
				int code = (Integer) heads.get("code");
				if (code == 0) {
					Toast.makeText(context, R.string.about_soft_network_error,
							Toast.LENGTH_SHORT).show();
				} else if (code == 1) {
					Map<String, Object> data = JsonUtil.parseDataToMap(body);
					newLink = (String) data.get("link");
					// Each value is also written to preferences; installIfDownloaded later reads
					// the md5 from there.
					PrefUtil.putString(context, "app_new_address",
							newLink);

					newVersion = (String) data.get("version");
					PrefUtil.putString(context,
							"app_new_version", newVersion);

					newMd5 = (String) data.get("md5");
					PrefUtil.putString(context, "app_new_md5",
							newMd5);

					description = (String) data.get("description");
					PrefUtil.putString(context, "app_new_descrption",
							description);

					LogUtil.error("mNewAppVersion:" + newVersion + ", MD5:" + newMd5
							+ ", mAppDescription:" + description);

					if (!TextUtils.isEmpty(newVersion)) {
						showUpdateDialog();
					}

				}
			}
		});
	}

	public void showUpdateDialog() {
		LogUtil.error("mNewAppVersion:" + newVersion + ", appVersionName:"
				+ versionName);
		// Plain string inequality: installed "1.2" with server "1.3" shows the dialog, while equal
		// strings show nothing.
		if (!versionName.equals(newVersion)) {
			final ShowDialog dialog = new ShowDialog(context, R.style.Dialog,
					R.layout.dialog_app_update);
			// Not cancelable, so only the two buttons below close it.
			dialog.setCancelable(false);
			dialog.show();
			TextView textView = dialog
					.findViewById(R.id.dialog_app_update_tv1);
			textView.setText(context
					.getString(R.string.dialog_app_update_version_name) + newVersion);
			descriptionView1 = dialog
					.findViewById(R.id.dialog_app_update_tv2);
			descriptionView2 = dialog
					.findViewById(R.id.dialog_app_update_tv3);
			descriptionView3 = dialog
					.findViewById(R.id.dialog_app_update_tv4);

			showDescription(description);

			dialog.findViewById(R.id.dialog_app_update_btn_ok)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// newLink stays null when no response with code 1 has arrived.
							if (newLink == null) {
								showErrorDialog(context,
										R.string.update_soft_new_fail);
							} else {
								boolean downloadedAndInstalled = installIfDownloaded();
								if (!downloadedAndInstalled) {
									downloadApk(newLink, newVersion);
								}
							}
						}
					});
			dialog.findViewById(R.id.dialog_app_update_btn_cancel)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		}
	}

	public void showDescription(String description) {
		if (description != null) {
			// Splits on "/": for example, "a/b" fills the first two views, while four or more
			// parts match no branch and leave every view unchanged.
			String[] items = description.split("\\/");
			if (items.length == 1 && items[0] != null) {
				descriptionView1.setText(items[0]);
			}
			if (items.length == 2 && items[0] != null && items[1] != null) {
				descriptionView1.setText(items[0]);
				descriptionView2.setText(items[1]);
			}
			if (items.length == 3 && items[0] != null && items[1] != null
					&& items[2] != null) {
				descriptionView1.setText(items[0]);
				descriptionView2.setText(items[1]);
				descriptionView3.setText(items[2]);
			}
		}
	}

	public void downloadApk(String link, String version) {
		// The version string is the download key, so an earlier entry for the same version is
		// removed before re-adding; a DbException there is only printed, and addDownload still
		// runs.
		DownloadInfo downloadInfo = downloadManager.getDownloadInfo(version);
		if (downloadInfo != null) {
			try {
				downloadManager.removeDownload(downloadInfo);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		try {
			downloadManager.addDownload(link, version, apkPath, true, true,
					true, new DownloadRequestCallBack() {
						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
							super.onLoading(total, current, isUploading);
							LogUtil.error("是否正在下载：" + isUploading);
						}

						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							super.onSuccess(responseInfo);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							super.onFailure(error, msg);
							// An exception code of 0 is reported as a timeout, and every other
							// code as a general update failure.
							if (error.getExceptionCode() == 0) {
								showErrorDialog(context,
										R.string.update_sockettime_out);
							} else {
								showErrorDialog(context,
										R.string.update_soft_new_fail);
							}
						}

					});
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public boolean installIfDownloaded() {
		// For version "1.3" this gives a path under external storage ending in
		// "/Download/acme_go-play_1.3.apk".
		downloadDir = Environment.getExternalStorageDirectory() + "/Download/";
		SDCardHelper.ensureDirectory(downloadDir);
		apkPath = downloadDir + "acme_go-play_" + newVersion + ".apk";

		boolean isInstalledOrDownloading = false;

		if (new File(apkPath).exists()) {
			String savedMd5 = PrefUtil.getString2(context,
					"app_new_md5", "");
			// Installs only when the file's MD5 matches the saved one; a mismatch or an empty
			// default returns false, so the caller downloads again.
			if (savedMd5.equals(FileUtils.getFileMd5(new File(apkPath)))) {
				downloadManager.installAPK(apkPath);
				isInstalledOrDownloading = true;
			}
		}
		return isInstalledOrDownloading;
	}

	/**
	 * Static, so download callbacks and other callers can report an error with just a context and
	 * a string resource.
	 */
	public static void showErrorDialog(final Context context,
			int errorResource) {
		final ShowDialog dialog = new ShowDialog(
				context, R.style.Dialog, R.layout.fail_layout);
		dialog.show();
		dialog.setCancelable(false);
		ImageView cancel = dialog.findViewById(R.id.cancel);
		TextView textView = dialog.findViewById(R.id.message_tips);
		textView.setText(context.getResources().getText(errorResource));
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
	}

}
