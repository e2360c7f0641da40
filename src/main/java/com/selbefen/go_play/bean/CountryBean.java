package com.selbefen.go_play.bean;

import com.selbefen.go_play.util.PinyinUtil;

import java.io.Serializable;

public class CountryBean implements Serializable{

	private static final long serialVersionUID = 4671345062900365146L;
	
	/** 国家名称 */
	private String mCountryName;

	/** 国际区号 */
	private String mCountryCode;

	/** 名称首字母 */
	private String firstLetter;

	/** 国家简称 */
	private String mAbbr;
	
	/**
	 * @return the mAbbr
	 */
	public String getmAbbr() {
		return mAbbr;
	}

	/**
	 * @param mAbbr the mAbbr to set
	 */
	public void setmAbbr(String mAbbr) {
		this.mAbbr = mAbbr;
	}

	/**
	 * @return the firstLetter
	 */
	public String getFirstLetter() {
		return firstLetter;
	}

	/**
	 * @param firstLetter the firstLetter to set
	 */
	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}

	/**
	 * @return the mCountryName
	 */
	public String getmCountryName() {
		return mCountryName;
	}

	/**
	 * @param mCountryName
	 *            the mCountryName to set
	 */
	public void setmCountryName(String mCountryName) {
		this.mCountryName = mCountryName;
		// firstLetter is derived from the name each time the name is set, so a value stored
		// earlier through setFirstLetter is overwritten. The initials string must not be empty,
		// because substring(0, 1) throws on an empty string.
		setFirstLetter(PinyinUtil.toPinyinInitials(
				getmCountryName()).substring(0, 1));
	}

	/**
	 * @return the mCountryCode
	 */
	public String getmCountryCode() {
		return mCountryCode;
	}

	/**
	 * @param mCountryCode
	 *            the mCountryCode to set
	 */
	public void setmCountryCode(String mCountryCode) {
		this.mCountryCode = mCountryCode;
	}
	
}
