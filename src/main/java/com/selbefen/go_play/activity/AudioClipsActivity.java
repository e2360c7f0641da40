/*
 * Lets the user trim a recorded audio file that has been loaded into the shared MusicPlayService,
 * preview the chosen range, name the result and save it as a work. onCreate reads the source path
 * and cover name from the intent, loads the file into the service, wires the listeners, and then
 * init sets the range to the whole duration. The range slider keeps mClipStartTime and
 * mClipEndTime in milliseconds, and the play toggle starts updateThread, which polls the position
 * every 100 ms and stops playback at the end of the range. The finish button checks free space and
 * then runs execVideoMix on a worker thread, which posts HANDLER_ENCODING_END to the main-thread
 * handler; the handler saves a database record, appends a log line and opens FilmsAudioActivity.
 * The isMix flag and the dialog field are shared by the handler, onResume and onStop.
 */
package com.selbefen.go_play.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.avclip.AvClipCore;
import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.MyApplication;
import com.selbefen.go_play.bean.AudioWorksInfoBean;
import com.selbefen.go_play.constants.AppConfig;
import com.selbefen.go_play.service.MusicPlayService;
import com.selbefen.go_play.util.DateUtils;
import com.selbefen.go_play.util.FileUtils;
import com.selbefen.go_play.util.ImageLoader;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.NetworkUtil;
import com.selbefen.go_play.util.PrefUtil;
import com.selbefen.go_play.util.SDCardHelper;
import com.selbefen.go_play.util.TimeUtils;
import com.selbefen.go_play.widget.LoadingDialog;
import com.selbefen.go_play.widget.SeekBarPressure;
import com.selbefen.go_play.widget.SeekBarPressure.OnSeekBarChangeListener;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioClipsActivity extends AppCompatActivity {
	/**
	 * Holds the rename box text. It is read on the worker thread in execVideoMix and read again by
	 * the handler to name the database record.
	 */
	private String newName;
	private ImageView mBack;
	private EditText mRename;	
	private SeekBar mAudioMixProgressbar;
	private ImageView mPlayToggle;
	private ImageView mAudioPicture;
	private ImageView mVideoPlay;//播放
	private TextView mClipsStartTime;
	private TextView mClipsEndTime;
	private SeekBarPressure seekBarPressure;
	private Button mClipsFinish;
	private TextView mVideoTimeText;
	private TextView mVideoTimeDuration;
	private TextView mRenameCount;
	private TextView mRenameLimit;
	
	private String mAudioThumbnailPath;
	private String mCoverName;
	private String mAudioFilePath;
	/**
	 * Temporary directory; init creates it when it is missing.
	 */
	private String mTempPath = MyApplication.getInstance().getTempsPath();
	/**
	 * These two timestamps and their difference are read only by the log line in execVideoMix.
	 */
	private long mVideoTimestamp = 0;
	private long mAudioTimestamp = 0;
	
	private AvClipCore avClipCore = new AvClipCore();
	/**
	 * Message codes that the handler switches on. execVideoMix and onResume send ENCODING_START,
	 * and the worker thread sends ENCODING_END.
	 */
	public final static int HANDLER_ENCODING_START = 100;
	public final static int HANDLER_ENCODING_PROGRESS = 101;
	public final static int HANDLER_ENCODING_END = 102;
	public final static int HANDLER_PREVIEW_START = 103;
	public final static int HANDLER_PREVIEW_END = 104;
	
	/**
	 * The trim range in milliseconds. init sets it to 0..duration, and the slider callback
	 * overwrites it with seconds multiplied by 1000.
	 */
	private int mClipStartTime = 0;
	private int mClipEndTime = 0;
	/**
	 * Stays false until the slider first reports a change. It decides between cutting and copying
	 * whole, and nothing resets it.
	 */
	private boolean isClipsMode = false;
	/**
	 * The service's own player, kept only to attach the completion listener.
	 */
	private MediaPlayer mMediaPlayer = null;	
	private DbUtils mDbUtils;
	private MusicPlayService mService;
	private String worksFilePath = "";
	/**
	 * The single loading dialog. It is non-null only while shown.
	 */
	private Dialog dialog; 
	private long mPreviewStartTime = 0;
	String mGetBackTime;
	/**
	 * The service must be loaded with the file before setListener and init, because both read
	 * getDuration from it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioclipsactivity_layout);
	
		mService = MyApplication.getInstance().getmService();
		LogUtil.error("mService:" + mService);
		// Assumes MyApplication already holds a bound service; the player is taken here so
		// setListener can attach a completion callback.
		mMediaPlayer = mService.getPlayer();
		mDbUtils = DbUtils.create(this, "audioWorksInfo");
		((TextView)findViewById(R.id.title_)).setText(R.string.AudioClipsActivity_title);
		mBack = (ImageView)findViewById(R.id.back);
		mPlayToggle = (ImageView)findViewById(R.id.iv_audio_image);
		mAudioPicture = (ImageView)findViewById(R.id.iv_audio_picture);
		mVideoPlay = (ImageView)findViewById(R.id.iv_video_play);
		mAudioMixProgressbar = (SeekBar)findViewById(R.id.cb_audio_mix_mode);
		mClipsStartTime = (TextView)findViewById(R.id.tv_video_clips_start);
		mClipsEndTime = (TextView)findViewById(R.id.tv_video_clips_end);
		mRenameCount = (TextView)findViewById(R.id.video_clips_rename_count);
		mRenameLimit = (TextView)findViewById(R.id.video_clips_rename_count_);
		seekBarPressure = (SeekBarPressure)findViewById(R.id.activity_clips_seekbar);
		mClipsFinish = (Button)findViewById(R.id.bt_clips_finish);
		mVideoTimeText = (TextView)findViewById(R.id.tv_video_time);
		mVideoTimeDuration = (TextView)findViewById(R.id.tv_video_duration);
		mRename = (EditText)findViewById(R.id.ed_rename);
		// Installs the character filter before any listeners are added to the box.
		blockSpecialCharacters(mRename);
		mAudioMixProgressbar.setEnabled(false);
		Bundle extras = getIntent().getExtras();
		mAudioFilePath = extras.getString("recordInfo");
		mCoverName = extras.getString("recordInfoName");
		mService.load(mAudioFilePath);
		LogUtil.error("mAudioFilePath:"+mAudioFilePath + mService.getDuration());
		setListener();
		init();
	}

	private void init() {
		File destDir = new File(mTempPath);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		
		// The cover image path is the audio material directory followed by the cover name from the
		// intent.
		mAudioThumbnailPath = MyApplication.getInstance().getAudioMaterialPath()
				+ mCoverName;
		LogUtil.error("mAudioThumbnailPath : " + mAudioThumbnailPath);
		
		mAudioPicture.setTag(mAudioThumbnailPath);
		// Drops any cached bitmap for this path so an updated cover is loaded again rather than
		// served from the cache.
		ImageLoader.getInstance().removeCache(mAudioThumbnailPath);
		ImageLoader.getInstance().loadImageLogged(mAudioThumbnailPath,
				new Point(mAudioPicture.getWidth(), mAudioPicture.getHeight()),
				new ImageLoader.ImageCallback() {
					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						if (bitmap != null) {
							mAudioPicture.setImageBitmap(bitmap);
						}
					}
				});
		// The progress bar works in milliseconds, the same unit as the service position that
		// updateThread writes into it.
		mAudioMixProgressbar.setMax(mService.getDuration());
		mVideoTimeDuration.setText(TimeUtils.formatHms(mService.getDuration()));
		mClipStartTime = 0;
		// With no trimming, the range runs from 0 to the full duration. For a 95000 ms file the
		// labels show the formatted values of 0 and 95000.
		mClipEndTime = mService.getDuration();
		mClipsStartTime.setText(DateUtils.formatDuration(mClipStartTime));
		mClipsEndTime.setText(DateUtils.formatDuration(mClipEndTime));
	}
	@Override
	public void onResume() {
		super.onResume();
		// Acts only when the activity is finishing while a save is marked in progress. It clears
		// isMix before sending, so the handler's isMix test does not block the message.
		if (AudioClipsActivity.this.isFinishing() && isMix) {
			isMix = false;
			handler.sendEmptyMessage(HANDLER_ENCODING_START);
		}
	}
	/**
	 * Creates a dialog only when none is shown, so repeated start messages do not stack dialogs.
	 */
	public void setShowDialog(int resStr) {
		if (dialog == null) {
			dialog = LoadingDialog.createLoadingDialog(this,getResources().getString(resStr));
			dialog.show();
		}
	}
	
	private void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
			// Nulling the field lets the next setShowDialog build a fresh dialog.
			dialog = null;
		}
	}
	
	/**
	 * Shows the play icon, zeroes the time text and progress, pauses if playing, then seeks. A
	 * negative seekTime skips the seek; for example, 5000 seeks to 5 s.
	 */
	private void resetPlayback(int seekTime) {
		if (!mVideoPlay.isShown()) {
			mVideoPlay.setVisibility(View.VISIBLE);
		}
		mVideoTimeText.setText(TimeUtils.formatHms(0));
		mAudioMixProgressbar.setProgress(0);
		if (mService.isPlaying()) {
			mService.pause();
			mService.pause();
		}
		if (seekTime >= 0) {			
			mService.seek(seekTime);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the edit-mode flag, the same as the back icon, before default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			AppConfig.inEditMode = false;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void setListener() {
		mBack.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				AppConfig.inEditMode = false;
				finish();
			}
		});
		
		mRename.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				seekBarPressure.setIscg(true);
				// Tapping the name box pauses playback and stops the polling runnable, so the
				// position does not keep moving while the user types.
				if (mService.isPlaying()) {
					mService.pause();
					mVideoPlay.setVisibility(View.VISIBLE);
					handler.removeCallbacks(updateThread);
				}
				
			}
		});
		
		mRename.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    boolean handled = false;
			    // Only the Done action hides the keyboard and is consumed. Other actions return
			    // false and fall through to default handling.
			    if (actionId == EditorInfo.IME_ACTION_DONE) {
			    	InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);  
			    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);	
			        handled = true;
			    }
			    return handled;
			}
		});
		
		mRename.addTextChangedListener(new TextWatcher() {  
            @Override  
            public void onTextChanged(CharSequence s, int start, int before, int count) {  
                LogUtil.error("s:"+s +", count:" + count);
                int number = s.length();
                mRenameCount.setText(number+"");
            }  
        
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
                LogUtil.error("beforeTextChangeds:"+s +", beforeTextChangedcount:" + count);  
            }  
        
            @Override  
            public void afterTextChanged(Editable s) {  
                // If the char before the cursor is one isEmojiCharacter rejects, the two chars
                // ending at the cursor are deleted, which is the length of a surrogate pair. end >
                // 1 keeps end - 2 from going negative; with the cursor at 3, delete(1, 3) runs.
                int end = mRename.getSelectionStart();
                if(end > 1){
                	char last = s.charAt(end - 1);
                	if(isEmojiCharacter(last)){
                		Editable edit = mRename.getText();//获取EditText的文字
                		edit.delete(end - 2, end);
                	}
                }
                //限制长度
                if (s.length() > 10) {
                	s.delete(10, s.length());
                	mRenameCount.setTextColor(getResources().getColor(R.color.MaterialVideoActivity_dialog_text_pressed));
                	mRenameLimit.setTextColor(getResources().getColor(R.color.MainActivity_layout_text_normal));
                }  
            }  
        });  
		
		// The slider works in whole seconds: 95000 ms gives 95.
		seekBarPressure.setDuration(mService.getDuration()/1000);
		seekBarPressure.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBarPressure seekBar, double minValue, double maxValue) {
				LogUtil.error("progressLow:"+minValue + ", progressHigh:"+ maxValue);
				// Slider seconds become milliseconds with truncation: 12.3456 s gives 12345 ms.
				mClipStartTime = (int)(minValue*1000);
				mClipEndTime = (int)(maxValue*1000);
				mClipsStartTime.setText(DateUtils.formatDuration(mClipStartTime));
				mClipsEndTime.setText(DateUtils.formatDuration(mClipEndTime));
				// Any slider change switches the save from a plain copy to a cut.
				setClipsMode();
				if (mService.isPlaying()) {
					mService.pause();
				}
			}

			@Override
			public void onProgressBefore() {

			}

			@Override
			public void onProgressAfter() {
				// When the drag ends, playback is rewound to the new range start, so the next play
				// begins there.
				resetPlayback(mClipStartTime);
			}
		});
		
		
		// When the player reaches the end of the file, the play icon is restored, polling stops
		// and the time text and progress return to zero.
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mVideoPlay.setVisibility(View.VISIBLE);
				handler.removeCallbacks(updateThread);
				mVideoTimeText.setText(TimeUtils.formatHms(0));
				mAudioMixProgressbar.setProgress(0);
			}
		});		
		
		mPlayToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mService.isPlaying()) {
					mService.pause();
					mVideoPlay.setVisibility(View.VISIBLE);
					handler.removeCallbacks(updateThread);
				} else {
					// Sets the progress maximum to the full duration, then resumes from wherever
					// resetPlayback last seeked and starts polling at once with post.
					previewVideo(mClipStartTime, mService.getDuration());
					mVideoPlay.setVisibility(View.GONE);
					mService.resume();
					mService.setVolumeOn(true);
					handler.post(updateThread);
				}
			}
		});
		
		mClipsFinish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				try {
					// Available space (in MB) must be at least twice the file size in whole
					// megabytes. For a 30,000,000-byte file, fewer than 60 MB available shows the
					// toast and aborts; integer division makes files under 1,000,000 bytes need 0
					// MB.
					long romAvailableSize = SDCardHelper.getDataAvailableMb();
					File file = new File(mAudioFilePath);
					long fileSize = SDCardHelper.getFileSize(file);
					
					LogUtil.error("romAvailableSize:" + romAvailableSize +
							", fileSize:" + fileSize +
							", fileSize:" + (fileSize / 1000000) * 3);
					if (romAvailableSize < (fileSize / 1000000) * 2) {
						Toast.makeText(AudioClipsActivity.this, getResources().getString(R.string.AudioClipsActivity_dialog_strong_error), Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
				execVideoMix();
			}
		});
	}
	
	  /**
	   * 过滤EditText中的表情
	   */
	  private static boolean isEmojiCharacter(char codePoint){   
	      // Returns true for any char outside the listed ranges. For a Java char these are
	      // 0x1–0x8, 0xB, 0xC, 0xE–0x1F, the surrogate halves 0xD800–0xDFFF, 0xFFFE and 0xFFFF.
	      return !((codePoint == 0x0) ||   
	              (codePoint == 0x9) ||   
	              (codePoint == 0xA) ||   
	              (codePoint == 0xD) ||   
	              ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||   
	              ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||   
	              ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF)));      
	  }

	
	/** 
     * 禁止EditText输入特殊字符
     * @param editText 
     */  
    public static void blockSpecialCharacters(EditText editText){  
        // If the inserted chunk contains any listed character, the whole chunk is replaced with
        // "", so pasting "ab!c" inserts nothing; returning null keeps the input as typed.
        // setFilters replaces the view's existing filter array.
        InputFilter filter = new InputFilter(){  
            @Override  
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
                LogUtil.error("source : " + source);  
               // The character class includes ASCII punctuation, full-width Chinese punctuation
               // and the space.
               String specialChars="[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？ ]";//要过滤掉的字符  
               Pattern pattern = Pattern.compile(specialChars);  
               Matcher matcher = pattern.matcher(source.toString());  
               if(matcher.find()) return "";  
               return null;  
            }  
        };  
        editText.setFilters(new InputFilter[]{filter});  
    }
	
	/**
	 * The progress maximum becomes finishTime; updateThread only shows positions below it.
	 */
	public void previewVideo(long startTime, long finishTime) {
		mPreviewStartTime = startTime;
		mAudioMixProgressbar.setMax((int) finishTime);
		mVideoTimeText.setVisibility(View.VISIBLE);
		mAudioMixProgressbar.setVisibility(View.VISIBLE);
	}

	private void setClipsMode() {
		isClipsMode = true;
	}
	
	/**
	 * Set while a save is running. The start message shows the dialog only when this is false, and
	 * the end message clears it.
	 */
	private boolean isMix = false;
	public void execVideoMix() {
		// The dialog is requested on the main thread before the worker starts.
		handler.sendEmptyMessage(HANDLER_ENCODING_START);
		
		// The range is captured before the thread starts, so later slider moves do not affect this
		// save. A 5000..20000 range gives a start of 5000 and a length of 15000.
		final long timestampClipStart = mClipStartTime;
		final long clipLength = mClipEndTime - timestampClipStart;
		LogUtil.error("mVideoTimestamp:" + mVideoTimestamp + 
				", mAudioTimestamp:" + mAudioTimestamp + 
				", mVideoTimestamp - mAudioTimestamp:" + (mVideoTimestamp - mAudioTimestamp));
		new Thread(new Runnable() {
			@Override
			public void run() {
				 newName = mRename.getText().toString();					
					// An empty name falls back to a compact timestamp of the current time. Either
					// way the path is the works directory followed by the name and ".mp4".
					if (TimeUtils.isNullOrEmpty(newName)) {
						worksFilePath = String.format("%s%s" + ".mp4", MyApplication.getInstance()
								.getAudioWorksPath(), DateUtils.formatCompactTime(DateUtils.currentTimeMillis()));
					} else {
					worksFilePath = String.format("%s%s" + ".mp4", MyApplication.getInstance().getAudioWorksPath(), newName);		
					}
					if(isClipsMode){
					// The cutter receives the source, the destination, the start and length in
					// milliseconds, and 2.
					avClipCore.cutClip(mAudioFilePath, worksFilePath, (int)timestampClipStart, (int)clipLength, 2);
					}else {
						// With an untouched range, the whole source file is copied.
						FileUtils.copyFile(mAudioFilePath, worksFilePath);
						
					}
					// the finished work is stored under a .wav name
					String wavPath = worksFilePath.substring(0, worksFilePath.lastIndexOf(".")) + ".wav";
					File worksFile = new File(worksFilePath);
					worksFile.renameTo(new File(wavPath));
								
					// The handler reads the renamed path under the "works_video_file" key.
					Message message = new Message();
					message.what = HANDLER_ENCODING_END;
					Bundle bundle = new Bundle();	
					bundle.putString("works_video_file", wavPath);
					message.setData(bundle);					
					handler.sendMessage(message);
			}
		}).start();
	}
	/**
	 * A Handler built with no looper argument binds to the creating thread's looper, so these
	 * cases run on the UI thread even when the message comes from the worker.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case	 HANDLER_ENCODING_START:	
				// The dialog is skipped while finishing or when a save is already flagged.
				if(!AudioClipsActivity.this.isFinishing() && !isMix){
					isMix = true;
					setShowDialog(R.string.video_mix_encoding);
				}
				break;
			case HANDLER_ENCODING_END:
				String audioFileName = mAudioFilePath.substring(mAudioFilePath.lastIndexOf("/") + 1);		
				String worksVideoFile = msg.getData().getString("works_video_file");
				String worksFileName = worksVideoFile.substring(worksVideoFile.lastIndexOf("/") + 1);
				
				// The record pairs the source file name with the work name. A typed name "song"
				// becomes "song.wav"; otherwise the name after the last '/' of the renamed path is
				// used.
				AudioWorksInfoBean workInfo = new AudioWorksInfoBean(audioFileName == null ? "" : audioFileName, (!TimeUtils.isNullOrEmpty(newName) ? (newName + ".wav") : worksFileName));
				try {
					mDbUtils.saveBindingId(workInfo);
				} catch (DbException e) {
					// A database failure is only printed; the flow still logs, closes the dialog
					// and opens the works list.
					e.printStackTrace();
				}
				isMix = false;
				recordLog();
				closeDialog();
				Intent intent = new Intent(AudioClipsActivity.this, FilmsAudioActivity.class);
				AudioClipsActivity.this.startActivity(intent);
				// Signals that the list of works has changed.
				AppConfig.worksChanged = true;
				break;
			case HANDLER_PREVIEW_START:
				setShowDialog(R.string.video_priview_encoding);	
				break;
			case HANDLER_PREVIEW_END:
				closeDialog();
				break;
			default:
				break;
			}
		}
		
	};
	/**
	 * The last position polled by updateThread, in milliseconds.
	 */
	long currentTime = 0;
	/**
	 * Collects preference values, connection states and free space, then passes them as strings to
	 * appendClipsLogtest. The preference keys are used exactly as written, including trailing
	 * spaces.
	 */
	public void recordLog() {
		
		PrefUtil.getInt2(this, "Definition", 1);
		
		String getBackTime = PrefUtil.getString2(this, "getBackTime ", "");		
		String hardEndElectric = PrefUtil.getString2(this, "hardEndElectric1 ", "");
		if(getBackTime == ""){
			mGetBackTime = "";			
		}else{
			// The stored value is parsed as epoch milliseconds; a non-numeric string makes
			// Long.valueOf throw NumberFormatException.
			mGetBackTime = DateUtils.formatDateTime(Long.valueOf(getBackTime));
		}
		 
		// 是否打开 Wifi1 or 2
		String WIFI = getBooleanToString(NetworkUtil.isWifiConnected(this));
		String WBLT = getBooleanToString(MyApplication.getInstance().getGoPlayDevice().isConnected());
		
		String GVFL =  PrefUtil.getString2(this, "GVFL", "");
		String UNUM = PrefUtil.getString2(this, "UNUM", "");
		long usDataSize = SDCardHelper.getDataAvailableMb();
		int VNUM = PrefUtil.getInt2(this, "VNUM", 0);
		int  DUNUM= PrefUtil.getInt2(this, "DUNUM", 0);
		
		int TFER = PrefUtil.getInt2(this, "TFER", 0);
		
		// The video and audio production counts are summed into a string: 3 and 4 give "7".
		String NUAL = "" + (PrefUtil.getInt2(this, "productionNumVideo ", 0) + PrefUtil.getInt2(this, "productionNumAudio ", 0));
		
		int TAFT = PrefUtil.getInt2(this, "fodderNum ", 0);
		String TAFU = ""+ TAFT;
		// The name runs from after the last '/' up to the last '.', so /a/b/rec.wav gives "rec".
		String audioName = mAudioFilePath.substring(mAudioFilePath.lastIndexOf("/") + 1, mAudioFilePath.lastIndexOf("."));
		String userId = PrefUtil.getString2(this, "uploadUserId", "");
		
		
		SDCardHelper.appendClipsLogtest("", WIFI, WBLT, GVFL, UNUM, "",
				""+usDataSize, "", VNUM+"", DUNUM+"", TFER+"", "", "", hardEndElectric, NUAL, TAFU, "", ""
				, userId, "", "1",	audioName, "android");

	}
	
	/**
	 * Encodes flags for the log line: "1" for true and "2" for false.
	 */
	public String getBooleanToString(boolean value) {
		if(value){
			return "1";
		}else{
			return "2";
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		// Leaving the screen pauses playback, stops polling and dismisses any loading dialog.
		super.onStop();
		if(mService.isPlaying()){			
			mService.pause();
			mVideoPlay.setVisibility(View.VISIBLE);
			handler.removeCallbacks(updateThread);
		}
		closeDialog();
	}
	Runnable updateThread = new Runnable() {
		@Override
		public void run() {			
			currentTime = mService.getPosition();
			LogUtil.error("progress : " + currentTime + ", mPreviewStartTime : " + mPreviewStartTime);
			// Progress is written only for positions strictly between 0 and the bar's maximum.
			if (currentTime > 0 && currentTime < mAudioMixProgressbar.getMax()) {				
				mVideoTimeText.setText(TimeUtils.formatHms(currentTime));
				mAudioMixProgressbar.setProgress((int) currentTime);
			}
			// Once the position passes the range end, playback is paused and rewound to the range
			// start; for a 5000..20000 range, position 20100 returns to 5000. Otherwise the
			// runnable reschedules itself every 100 ms.
			if (currentTime > mClipEndTime) {
				mService.pause();
				mService.pause();
				
				mVideoPlay.setVisibility(View.VISIBLE);		
				resetPlayback(mClipStartTime);
				mVideoTimeText.setText(TimeUtils.formatHms(0));
				mAudioMixProgressbar.setProgress(0);
				mVideoPlay.setVisibility(View.VISIBLE);
				handler.removeCallbacks(updateThread);
			} else {
				handler.postDelayed(updateThread, 100);
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
}
