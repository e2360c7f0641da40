/*
 * Pairs an audio file name with a work name in a serializable value object, whose integer id is
 * marked with the xUtils database @Id annotation.
 */
package com.selbefen.go_play.bean;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;

public class AudioWorksInfoBean implements Serializable{

	private static final long serialVersionUID = -8432973490530420141L;
	
	/**
	 * Neither constructor sets this, so it stays 0 on a new object.
	 */
	@Id
	private int id;
	
	/**
	 * 音频文件名称
	 * */
	private String audioFileName;
	
	/**
	 * 音频作品名
	 * */
	private String audioWorkName;

	/**
	 * Leaves both names null.
	 */
	public AudioWorksInfoBean() {
	}
	public AudioWorksInfoBean(String audioFileName, String audioWorkName) {
		this.audioFileName = audioFileName;
		this.audioWorkName = audioWorkName;
	}
	public String getAudioFileName() {
		return audioFileName;
	}

	public void setAudioFileName(String audioFileName) {
		this.audioFileName = audioFileName;
	}

	public String getAudioWorkName() {
		return audioWorkName;
	}

	public void setAudioWorkName(String audioWorkName) {
		this.audioWorkName = audioWorkName;
	}
	
}
