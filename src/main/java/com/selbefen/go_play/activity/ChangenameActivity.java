/*
 * Lets the user give a finished video a new name. init reads three paths from the extras, and
 * setListener wires back, preview and save. Save renames the mixed file into the works folder
 * through renameFile. It then deletes the temp folder, copies three preference entries to the new
 * path and opens FilmsVideoActivity. On a name clash renameFile shows a dialog that runnable
 * dismisses a second later, and the screen stays open.
 */
package com.selbefen.go_play.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.constants.ExtraKeys;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.widget.ShowDialog;

import java.io.File;

public class ChangenameActivity extends AppCompatActivity{

	private ImageView play;
	private EditText editText;
	private Button save;
	private String filePathMix;
	private String filePath;
	private String filePathAudio;
	private String newPath;
	private Context context;
	private ShowDialog showDialog;
	private String typedName;
	Handler handler =new Handler();
	/**
	 * Posted only from renameFile after showDialog is created, so showDialog is set when this
	 * runs.
	 */
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
			showDialog.dismiss();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.changenameactivity_layout);

		init();
		setListener();

	}

	public void init(){
		context= this;
		// getExtras must not be null; the three values are passed on unchanged to PreviewActivity
		// and used by save.
		filePathMix =getIntent().getExtras().getString(ExtraKeys.fileNameMixKey);
		filePath =getIntent().getExtras().getString(ExtraKeys.fileNameKey);
		filePathAudio =getIntent().getExtras().getString(ExtraKeys.fileNameAudioKey);
		LogUtil.error("filePath:"+filePath+", filePathMix:"+filePathMix+", filePathAudio:"+filePathAudio);
		TextView title = (TextView) findViewById(R.id.title_);
		title.setText(R.string.ChangeNameActivity_title);
		play =(ImageView)findViewById(R.id.ChangeNameActivity_play);
		editText =(EditText)findViewById(R.id.ChangeNameActivity_edit);
		save = (Button)findViewById(R.id.ChangeNameActivity_save);
	}

	public void setListener(){

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangenameActivity.this.finish();
			}
		});
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preview gets all three paths plus the bare name of filePath, so
				// "/x/clip.mp4" is sent as "clip.mp4".
				Intent intent = new Intent(ChangenameActivity.this,PreviewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putCharSequence(ExtraKeys.fileNameMixKey,filePathMix);
				bundle.putCharSequence(ExtraKeys.fileNameKey,filePath);
				bundle.putCharSequence(ExtraKeys.fileNameAudioKey,filePathAudio);
				bundle.putString(ExtraKeys.nameKey,new File(filePath).getName());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				typedName = editText.getText().toString();
				// Only an exactly empty string keeps the old path; a typed "trip" becomes
				// worksPath + "trip.mp4", and a single space is not treated as empty.
				if (typedName.equals("")){
					newPath = filePathMix;
				}else {
					newPath = MyApplication.getInstance().getWorksPath()+typedName+".mp4";
					LogUtil.error("newPath:"+newPath);
					// Returning here skips the temp deletion, the preference copy and navigation,
					// so the user can try another name.
					if (!renameFile(filePathMix,newPath))
						return;
				}

				// The temp folder is deleted whether or not a rename took place, unless the name was taken.
				FileUtils.deleteDir(MyApplication.getInstance().getTempsPath());

				// Three entries are keyed by the video path: the bare path, path + "video" and
				// path + "audio". They are copied under newPath once the file has its new name. The
				// old keys are kept.
				String savedValue = PrefUtil.getString2(ChangenameActivity.this,filePathMix,"");
				String savedVideo = PrefUtil.getString2(ChangenameActivity.this, filePathMix + "video", "");
				String savedAudio = PrefUtil.getString2(ChangenameActivity.this, filePathMix + "audio", "");
				PrefUtil.putString(ChangenameActivity.this,newPath,savedValue);
				PrefUtil.putString(ChangenameActivity.this,newPath+"video",savedVideo);
				PrefUtil.putString(ChangenameActivity.this,newPath+"audio",savedAudio);
				Intent intent = new Intent(ChangenameActivity.this,FilmsVideoActivity.class);
				startActivity(intent);
				ChangenameActivity.this.finish();
			}
		});
	}

	/**
	 * Does nothing when the paths are equal. If the target exists, it shows a dialog for one
	 * second, leaves both files as they are and returns false, so the user can type another name.
	 */
	public boolean renameFile(String oldPath,String newPath){
		if(!oldPath.equals(newPath)){//新的文件名和以前文件名不同时,才有必要进行重命名
			File oldFile=new File(oldPath);
			File newFile=new File(newPath);
			if(!newFile.exists()){
				oldFile.renameTo(newFile);
			}else {
				// The delete dialog layout is reused, with its message replaced by the name-taken
				// text in the pressed colour.
				showDialog = new ShowDialog(context,R.style.Dialog,R.layout.filmsvideoactivity_dialog_del_layout);
				showDialog.show();
				TextView textView =(TextView)showDialog.findViewById(R.id.FilmsVideoActivity_dialog_del_message);
				textView.setTextColor(getResources().getColor(R.color.MaterialVideoActivity_dialog_text_pressed));
				textView.setText(R.string.ChangeNameActivity_dialog_message);
				// The 1000 ms delay keeps the message up for one second before runnable dismisses
				// it.
				handler.postDelayed(runnable, 1000);
				return false;
			}
		}
		return true;
	}

}
