/*
 * Shows a list of two expandable entries, each taking its title and description from two parallel
 * lists of string resource ids. Tapping an entry's header stores its position and redraws the
 * list, and getView uses that position together with the row's current selected state to open or
 * close it, so at most one entry is open at a time. Inside an open entry, two option rows each
 * show a toast and open BuyCompleteActivity. BleReceiver gets this activity as its context while
 * it is in the foreground.
 */
package com.selbefen.go_play.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;
import com.selbefen.go_play.broadcastReceiver.BleReceiver;
import com.selbefen.go_play.util.LogUtil;

import java.util.ArrayList;

public class NewFunctionActivity extends BaseActivity {

	private RelativeLayout mBack;
	private ListView listview;
	private ArrayList<Integer> titles;
	private ArrayList<Integer> descriptions;
	private TextView tv_sheyutime;
	private MyAdapter adapter;
	/**
	 * Position of the last tapped header, or -1 when none is pending. getView resets it to -1 when
	 * a tap closes an open row.
	 */
	public int clickPosition = -1;
	public Boolean flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newfunction);
		init();
		setListener();
	}

	@Override
	public void init() {
		mBack = findViewById(R.id.back);
		listview = findViewById(R.id.listview);
		tv_sheyutime = findViewById(R.id.tv_sheyutime);
		titles = new ArrayList<Integer>();
		descriptions = new ArrayList<Integer>();
		// Titles and descriptions are read by the same position, so descriptions must stay at
		// least as long as titles, which getCount uses.
		titles.add(R.string.NewFunction_quanpian);
		titles.add(R.string.NewFunction_pinjie);
		descriptions.add(R.string.NewFunction_hide);
		descriptions.add(R.string.NewFunction_pinjie_text);
		adapter = new MyAdapter();
		listview.setAdapter(adapter);	
	}

	public void setListener() {
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				NewFunctionActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		BleReceiver.setContext(this);
	}

	@Override
	protected void onPause() {// 置于后台使用，清空蓝牙上下文，该文件中蓝牙不涉及任何操作
		super.onPause();
		BleReceiver.clearContext(this);

	}
	
	class MyViewHolder {
		TextView tv_test;
		TextView tv_jieshao;
		RelativeLayout rl_newfunction;
		RelativeLayout rl_sanyue;
		RelativeLayout rl_yinian;
		ImageView iv_edit;
		View itemView;
		ImageView iv_money;
		TextView tv_time;
		LinearLayout ll_hide;

		public MyViewHolder(View itemView) {
			this.itemView = itemView;
			this.tv_test = itemView.findViewById(R.id.tv_test);
			this.tv_jieshao = itemView.findViewById(R.id.tv_jieshao);
			this.rl_newfunction = itemView.findViewById(R.id.rl_newfunction);
			this.rl_sanyue = itemView.findViewById(R.id.rl_sanyue);
			this.rl_yinian = itemView.findViewById(R.id.rl_yinian);
			this.iv_edit = itemView.findViewById(R.id.iv_edit);
			this.iv_money = itemView.findViewById(R.id.iv_money);
			this.tv_time = itemView.findViewById(R.id.tv_time);
			this.ll_hide = itemView.findViewById(R.id.ll_hide);
		}
	}
	
	
	class MyAdapter extends BaseAdapter implements View.OnClickListener { 
											
		@Override
		public int getCount() {
			// Both rows are read from titles and descriptions at the same index, so the row count
			// comes from titles alone.
			return titles.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MyViewHolder holder = null;
			// Recycled rows keep their holder in the view tag, so findViewById runs only once for
			// each inflated row.
			if (convertView == null) {
				convertView = View.inflate(NewFunctionActivity.this, R.layout.activity_newfunction_item, null);
				holder = new MyViewHolder(convertView);
				convertView.setTag(holder);
			}else {
				holder = (MyViewHolder) convertView.getTag();
			}

			holder.tv_test.setText(titles.get(position));
			holder.tv_jieshao.setText(descriptions.get(position));
			// Example: tapping row 0 sets clickPosition 0, and row 0 is not selected, so it opens.
			// Tapping it again finds it selected, so it closes and clickPosition goes back to -1.
			// Tapping row 1 while row 0 is open sends row 0 to the else branch, which closes it,
			// while row 1 opens.
			if(clickPosition == position){//点击
				LogUtil.info("--------------------");
				// The open or closed state is read from the row view's selected flag, so toggling
				// depends on the view that was last bound at this position.
				if(holder.iv_edit.isSelected()){
				holder.iv_edit.setSelected(false);
				holder.iv_money.setSelected(false);
				holder.ll_hide.setVisibility(View.GONE);
				Log.e("listview", "if执行");
				clickPosition = -1;
				
				}else{
					holder.iv_edit.setSelected(true);
					holder.iv_money.setSelected(true);
					holder.ll_hide.setVisibility(View.VISIBLE);
					Log.e("listview", "else执行");
				}
			}else{//未点击
				LogUtil.info("====================");
				holder.ll_hide.setVisibility(View.GONE);
				holder.iv_edit.setSelected(false);
				holder.iv_money.setSelected(false);
				Log.e("listview", "状态改变");
			}
			// The adapter itself handles both option rows, and onClick tells them apart by view
			// id.
			holder.rl_sanyue.setOnClickListener(this);
			holder.rl_yinian.setOnClickListener(this);
			// A new listener is made on each bind so it captures this row's final position;
			// notifyDataSetChanged then runs getView again for every row, which applies the
			// toggle.
			holder.rl_newfunction.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clickPosition = position;
					adapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_sanyue:
				Toast.makeText(NewFunctionActivity.this, "三个月", Toast.LENGTH_SHORT).show();
				// Both options open the same activity and differ only in the toast text.
				startActivity(new Intent(NewFunctionActivity.this, BuyCompleteActivity.class));
				break;
			case R.id.rl_yinian:
				Toast.makeText(NewFunctionActivity.this, "一年", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(NewFunctionActivity.this, BuyCompleteActivity.class));
				break;

			default:
				break;
			}

		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
