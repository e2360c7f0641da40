/*
 * Shows a searchable list of countries built from a string-array resource and returns the chosen
 * one to the caller. onCreate finds the views, adds the back and text listeners, builds the list,
 * creates the adapter and then the item listener. getCountryList must run before setCountryList,
 * since the adapter is built from list. Typing narrows the adapter to filterList by prefix, on the
 * raw name for Chinese input and on pinyin otherwise. A tap puts the country's name, abbreviation
 * and dialing code into the result with code 100 and finishes.
 */
package com.selbefen.go_play.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.adapter.CountryAdapter;
import com.selbefen.go_play.activity.core.BaseActivity;
import com.selbefen.go_play.bean.CountryBean;
import com.selbefen.go_play.util.ActivityStack;
import com.selbefen.go_play.util.LogUtil;
import com.selbefen.go_play.util.PinyinUtil;

import java.util.ArrayList;
import java.util.List;

public class ChooseCountrysActivity extends BaseActivity {

	private RelativeLayout mBack;
	private EditText mChooseEdit;
	private TextView mSearch;
	private ListView mChooseList;
	private CountryAdapter adapter;
	private List<CountryBean> list;
	/**
	 * One list object is reused for every search: it is cleared and refilled on each edit and
	 * handed to the adapter, so the adapter and the click handler read the same entries.
	 */
	private List<CountryBean> filterList = new ArrayList<CountryBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_choose_countrys);
		init();
		setBackListener();
		setEditListener();
		getCountryList();
		setCountryList();
		setAdapterListener();
	}

	/**
	 * Init the view
	 */
	@Override
	public void init() {
		mBack= findViewById(R.id.cu_back);
		mChooseEdit = findViewById(R.id.cu_edit_search);
		mSearch = findViewById(R.id.cu_icon_search);
		mChooseList = findViewById(R.id.cu_choose_list);
	}
	/**
	 * Set country List items.
	 */
	public void setCountryList() {
		adapter = new CountryAdapter(ChooseCountrysActivity.this, list);
		mChooseList.setAdapter(adapter);
	}

	/**
	 * Set onItemClickListener to get the Data of the country, which top selected.
	 */
	public void setAdapterListener(){
		mChooseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(ChooseCountrysActivity.this, LoginActivity.class);
				// position indexes whichever list the adapter shows: the full list when the
				// search box is empty, filterList otherwise. This must stay in step with
				// afterTextChanged.
				if (ActivityStack.isEmpty(mChooseEdit.getText().toString())) {
					intent.putExtra("countryName", list.get(position).getmCountryName());
					intent.putExtra("countryAbbr",list.get(position).getmAbbr());
					intent.putExtra("countryCode",list.get(position).getmCountryCode());
					LogUtil.error("countryAbbr:"+list.get(position).getmAbbr()+"countryNumber: "+list.get(position).getmCountryCode());
				} else {
					intent.putExtra("countryName", filterList.get(position).getmCountryName());
					intent.putExtra("countryAbbr",filterList.get(position).getmAbbr());
					intent.putExtra("countryCode", filterList.get(position).getmCountryCode());
					LogUtil.error("countryAbbr:"+filterList.get(position).getmAbbr()+"countryNumber: "+filterList.get(position).getmCountryCode());
				}
				// The caller receives result code 100 and reads the extras "countryName",
				// "countryAbbr" and "countryCode", where the code already starts with "+".
				setResult(100, intent);
				ChooseCountrysActivity.this.finish();
			}
		});
	}
	/**
	 * Click the back button to leave this screen.
	 */
	public void setBackListener(){
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChooseCountrysActivity.this.finish();
			}
		});
	}

	public void setEditListener(){
		mChooseEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Clearing here and again in afterTextChanged leaves filterList empty whenever the
				// box is emptied, while the adapter then goes back to the full list.
				filterList.clear();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The search icon is visible only while the box is empty.
				if (s.toString().equals("")){
					mSearch.setVisibility(View.VISIBLE);
				}else {
					mSearch.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String inputName = editable.toString();
				if (!ActivityStack.isEmpty(inputName)) {
					filterList.clear();
					for (CountryBean countryBean : list) {
						// For Chinese input the country name itself must start with the typed
						// text. Otherwise both sides are turned into pinyin, and only the
						// country's pinyin is lowercased before the prefix test.
						if(ActivityStack.isChinese(inputName)){
							if(countryBean.getmCountryName().startsWith(inputName)) {
								filterList.add(countryBean);
							}
						}else {
							String countryPinyinName = PinyinUtil.toPinyin(countryBean.getmCountryName());
							String editName = PinyinUtil.toPinyin(inputName);
							if (countryPinyinName.toLowerCase().startsWith(editName)) {
								filterList.add(countryBean);
							}
						}

					}
					// An edit with no matches gives the adapter an empty filterList, so the list
					// shows nothing.
					adapter.updateCountries(filterList);
					adapter.notifyDataSetChanged();
				} else {
					adapter.updateCountries(list);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	public void getCountryList(){
		String[] countries = getResources().getStringArray(R.array.country_code_list);

		list = new ArrayList<CountryBean>();

		for (String item : countries) {
			// Each resource entry must have the form "name*abbr*code"; the asterisk is escaped
			// because split takes a regex. "X*AB*12" gives name "X", abbreviation "AB" and code
			// "+12". An entry with fewer than three parts throws here.
			String[] parts = item.split("\\*");
			CountryBean data = new CountryBean();
			String countryName = parts[0];
			String countryAbbr = parts[1];
			String countryCode = parts[2];
			data.setmCountryName(countryName);
			LogUtil.error("countryAbbr:"+countryAbbr);
			data.setmAbbr(countryAbbr);
			data.setmCountryCode("+"+countryCode);
			list.add(data);
		}
	}


	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}
}
