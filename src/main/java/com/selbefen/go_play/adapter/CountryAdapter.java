/*
 * Feeds a list view of countries, each row showing a country name and code under an optional
 * first-letter header. The constructor sorts the given list in place by first letter through
 * CountryComparator, and getView relies on that order to show a header only where the letter
 * changes from the row above. getPositionForSection scans the same list to map a letter to the
 * first row starting with it. updateCountries swaps in the list as given, without sorting it.
 */
package com.selbefen.go_play.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selbefen.go_play.R;
import com.selbefen.go_play.bean.CountryBean;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CountryAdapter extends BaseAdapter implements SectionIndexer {
    private List<CountryBean> countries;
    private Context context;

    public CountryAdapter(Context context, List<CountryBean> countries){
        this.context=context;
        this.countries=countries;
        // Collections.sort reorders the caller's own list; the sort is stable, so countries
        // sharing a first letter keep their incoming relative order.
        Collections.sort(countries, new CountryComparator());
    }

    public void updateCountries(List<CountryBean> list){
        this.countries=list;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder viewHolder;
        // Rows are inflated once and then recycled; the holder kept in the view's tag saves
        // repeating the findViewById lookups.
        if(convertView==null){
            viewHolder= new CountryViewHolder();
            convertView=LayoutInflater.from(context).inflate(R.layout.cu_choose_country_item, null);
            viewHolder.letterHeader= convertView.findViewById(R.id.cu_abc);//字母索引标题
            viewHolder.countryName =convertView.findViewById(R.id.country);//国家名称
            viewHolder.countryCode=convertView.findViewById(R.id.country_code);//国家代码
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (CountryViewHolder) convertView.getTag();
        }
        //First 获取下标指定的国家
        CountryBean country = countries.get(position);
        // 获取这个国家的首字母
        String firstLetter = country.getFirstLetter();

        //因为集合是按首字母排序的，
        //所以有重复的首字母的name就没有必要将本身的首字母现实出来。要不首字母就重复显示了

        //正确显示首字母标题
        if (position==0){
            // The header shows on row 0 and wherever the letter differs from the row above: for
            // Albania, Algeria, Belgium it appears on rows 0 and 2 only. Visibility is set in
            // every branch because a recycled row may still carry its previous state.
            viewHolder.letterHeader.setVisibility(View.VISIBLE);
            viewHolder.letterHeader.setText(firstLetter);
        } else {
            // 获取这一个的首字母
            firstLetter=countries.get(position).getFirstLetter();
            //获取上一个国家的首字母
            String oldLetter = countries.get(position - 1).getFirstLetter();
            //判断是否有重复的首字母
            if(firstLetter.equals(oldLetter)){
                viewHolder.letterHeader.setVisibility(View.GONE);
            }else {
                //设置这个国家的首字母
                viewHolder.letterHeader.setVisibility(View.VISIBLE);
                viewHolder.letterHeader.setText(firstLetter);
            }
        }
        //显示国家，国家号码
        viewHolder.countryName.setText(country.getmCountryName());
        viewHolder.countryCode.setText(country.getmCountryCode());
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        int i=0;
        int position=0;
        for(i=0;i<countries.size();i++){
            // section is compared as a char code with the uppercased first letter, so 'B' (66)
            // matches "b...". If nothing matches, the loop falls through and position 0 is
            // returned.
            if (countries.get(i).getFirstLetter().toUpperCase().charAt(0)==section){
                position=i;
                break;
            }
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    public class CountryViewHolder {

        TextView letterHeader;
        TextView countryName;
        TextView countryCode;
    }

    public class CountryComparator implements Comparator {

        @Override
        public int compare(Object country1, Object country2) {
            String countryName1=((CountryBean)country1).getmCountryName();
            String countryName2=((CountryBean)country2).getmCountryName();
            // A country with an empty name compares as an empty letter, which sorts before every
            // non-empty letter.
            String letter1=countryName1.length()>0?((CountryBean)country1).getFirstLetter():"";
            String letter2=countryName2.length()>0?((CountryBean)country2).getFirstLetter():"";
            // Plain String.compareTo, so the order is by char code and case-sensitive: a lowercase
            // letter sorts after every uppercase one.
            return letter1.compareTo(letter2);
        }
    }
}
