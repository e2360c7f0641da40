/*
 * Shows a four-page guide in a ViewPager, picking Chinese or English images by the device
 * language, with a row of dots marking the current page. Two timers drive auto-advance:
 * advanceTimer fires every five seconds, and each firing schedules a one-shot task on mTimer that
 * posts the next page number to handler, which turns the pager on the main thread. Touching the
 * pager stops auto-advance. Reaching the last page shows the button and, five seconds later, marks
 * the guide as seen and opens AdviceWebtutorialActivity; the button does the same at once.
 */
package com.selbefen.go_play.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.selbefen.go_play.R;
import com.selbefen.go_play.adapter.ImagePagerAdapter;
import com.selbefen.go_play.util.LanguageUtils;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.PrefUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivityOne extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	// 定义ViewPager对象
	private ViewPager vp;
	// 定义ViewPager适配器
	private ImagePagerAdapter vpAdapter;
	// 定义一个ArrayList来存放View
	private List<View> views;
	private boolean isCircle = false;
	// 底部小点的图片
	private ImageView[] dots;
	// 记录当前选中位置
	private int currentIndex;

	private Button button;
	private int switchCount = 0;
	public Message message;
	private Timer advanceTimer;
	/**
	 * Page the next auto-advance starts from; onPageSelected resets it to the shown page and each
	 * mTimer task adds one.
	 */
	private int count = 0;
	private Context mContext;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (switchCount <= views.size() - 1) {
					vp.setCurrentItem(msg.arg1);
				} else {
					isCircle = false;
				}

				break;
				case 2:
					// Case 2 is the delayed message posted by onPageSelected on the last page;
					// removing what=2 messages elsewhere is what stops this launch.
					PrefUtil.putBoolean(SplashActivityOne.this, "is_first", true);
					Intent intent = new Intent();
					intent.setClass(SplashActivityOne.this, AdviceWebtutorialActivity.class);
					startActivity(intent);
					// Both timers are cancelled so no queued task posts to handler after finish.
					mTimer.cancel();
					advanceTimer.cancel();
					finish();
				default:
					break;
			}
		}
	};
	/**
	 * The two arrays must have equal length: the view loop indexes englishPics with pics.length, and the
	 * dots use the same count.
	 */
	private int[] pics = { R.drawable.guide0, R.drawable.guide1, R.drawable.guide2, R.drawable.guide3 };
	private int[] englishPics = { R.drawable.english_guide0, R.drawable.english_guide1, R.drawable.english_guide2, R.drawable.english_guide3 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		mContext = this;
		button = findViewById(R.id.button);
		// 初始化引导页视图列表
		views = new ArrayList<View>();
		LayoutParams mParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		for (int i = 0; i < pics.length; i++) {
			ImageView imageView = new ImageView(this);
			if (LanguageUtils.isChinese(this)) {
				imageView.setBackgroundResource(pics[i]);
			} else {
				imageView.setBackgroundResource(englishPics[i]);
			}
			imageView.setLayoutParams(mParams);
			views.add(imageView);
		}
		vp = findViewById(R.id.viewpager);
		// 初始化Adapter
		vpAdapter = new ImagePagerAdapter(views);
		vp.setAdapter(vpAdapter);
		// 绑定回调
		vp.setOnPageChangeListener(this);

		// 初始化底部小点
		initDots();

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeMessages(2);
				mTimer.cancel();
				advanceTimer.cancel();
				PrefUtil.putBoolean(SplashActivityOne.this, "is_first", true);
				Intent intent = new Intent();
				intent.setClass(SplashActivityOne.this, AdviceWebtutorialActivity.class);
				startActivity(intent);
				finish();
			}
		});
		advanceTimer = new Timer();
		TimerTask advanceTask = new TimerTask() {

			@Override
			public void run() {
				timerTask();
				LogUtil.error("time1" + count);

			}
		};
		// Timing example: advanceTask runs at 2, 7 and 12 seconds, each adding 3 seconds through
		// mTimer, so pages 1, 2 and 3 appear near 5, 10 and 15 seconds; the last page then queues
		// the exit for about 20 seconds.
		advanceTimer.schedule(advanceTask, 2000, 5 * 1000);
		vp.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the first touch matters: cancelling advanceTimer ends auto-advance for
				// good, since a cancelled Timer cannot be scheduled again; returning false lets
				// the pager still handle the swipe.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					advanceTimer.cancel();
					isCircle = false;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
				}

				return false;
			}
		});
	}

	private void timerTask() {
		// This runs on mTimer's thread, so the page change is posted to handler to reach the pager on
		// the main thread. Leaving the guide may cancel mTimer while advanceTimer runs this; then no
		// page change is scheduled.
		try {
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					LogUtil.error(count);
					// The message carries the next page, so handler does not read count when it handles
					// it. With 4 pages, messages are sent only while count is 0, 1 or 2.
					if (count < views.size() - 1) {
						handler.obtainMessage(1, count + 1, 0).sendToTarget();
						switchCount = switchCount + 1;
					}
					count = count + 1;
				}
			}, 3 * 1000);
		} catch (IllegalStateException e) {
		}
	}

	private void initDots() {
		LinearLayout dotsLayout = findViewById(R.id.ll);
		// dotsLayout must have at least pics.length children.
		dots = new ImageView[pics.length];
		// 循环取得小点图片
		for (int i = 0; i < pics.length; i++) {
			dots[i] = (ImageView) dotsLayout.getChildAt(i);
			dots[i].setEnabled(true);// 都设为未选中
			dots[i].setOnClickListener(this);
			dots[i].setTag(i);// 设置位置tag，方便取出与当前位置对应

		}
		currentIndex = 0;
		// Dot enabled state is inverted: the disabled dot marks the selected page.
		dots[currentIndex].setEnabled(false);// 设置为选中状态
	}

	/**
	 * 设置当前view
	 * 
	 * @param position
	 */
	private void setCurView(int position) {
		if (position < 0 || position >= pics.length) {
			return;
		}

		vp.setCurrentItem(position);
	}

	/**
	 * 设置当前指示点
	 * 
	 * @param position
	 */
	private void setCurDot(int position) {
		// The currentIndex check makes a second call for the same page do nothing, which happens
		// on a dot click because setCurView also triggers onPageSelected.
		if (position < 0 || position > pics.length - 1 || currentIndex == position) {
			return;
		}

		dots[position].setEnabled(false);
		dots[currentIndex].setEnabled(true);

		currentIndex = position;
	}

	// 当滑动状态改变时调用
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	// 当前页面被滑动时调用
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		LogUtil.error("onPageScrolled+position" + position);
	}

	// 当新的页面被选中时调用
	@Override
	public void onPageSelected(int position) {
		// 设置底部小点选中状态单
		setCurDot(position);
		LogUtil.error("onPageSelected+position" + position);
		// Each arrival on the last page queues a fresh exit message; moving to any other page
		// removes pending ones, so swiping back within five seconds cancels the exit.
		if (position == views.size() - 1) {
			button.setVisibility(View.VISIBLE);
			// 创建消息
			message = new Message();
			// 设置消息标志
			message.what = 2;

			handler.sendMessageDelayed(message, 5 * 1000);

		} else {
			// Page 0 leaves the button's visibility as it was.
			if(position != 0){
				button.setVisibility(View.INVISIBLE);
			}
			handler.removeMessages(2);
		}
		// Syncing count to the selected page makes a manual swipe the starting point of the next
		// auto-advance.
		count = position;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Removing what=2 and cancelling both timers keeps the guide from opening the tutorial
		// after back has closed it.
		handler.removeMessages(2);
		mTimer.cancel();
		advanceTimer.cancel();
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.error("onStart called.");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtil.error("onRestart called.");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Timers cancelled here cannot be restarted, so after onRestart the pages no longer
		// advance on their own, and a pending exit from the last page is dropped until that page
		// is selected again.
		handler.removeMessages(2);
		mTimer.cancel();
		advanceTimer.cancel();
		LogUtil.error("onStop called.");
	}

	/**
	 * Runs the delayed one-shot tasks that timerTask schedules; it is created with the activity,
	 * so handler and the button can cancel it before any task was scheduled.
	 */
	public Timer mTimer = new Timer();

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Each dot's tag is its index, set in initDots.
		int position = (Integer) v.getTag();
		setCurView(position);
		setCurDot(position);
	}

}
