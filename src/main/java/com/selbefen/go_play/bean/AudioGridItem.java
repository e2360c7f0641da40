package com.selbefen.go_play.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * Value object for one audio grid entry. Gson matches JSON keys to these field names, so renaming
 * a field changes which key it is read from.
 */
public class AudioGridItem implements Serializable{

	/**
	 * Kept fixed so that instances serialized before a compatible field change can still be
	 * deserialized.
	 */
	private static final long serialVersionUID = 3324171400071712845L;

	/**蓝牙地址-连接唯一标识*/
	private String deviceAddress;
	
	/**文件名称*/
	private String fileName;
	
	/**蓝牙名称*/
	private String bleName;
	
	/**菜单地址*/
	private String path;
	
	/**菜单名称*/
	private String coverName;
	
	/**项时间*/
	private long time;
	
	/**项时长*/
	private long duration;
	
	/**
	 * Parses one JSON object into one item, not an array, because the TypeToken is the single
	 * class. A null or empty string gives null, and malformed JSON throws. Missing keys leave
	 * strings null and time and duration at 0.
	 */
	public static AudioGridItem fromData(String str) {
		Type type = new TypeToken<AudioGridItem>() {
		}.getType();

		return new Gson().fromJson(str, type);
	}

	
	/**
	 * @param deviceAddress the deviceAddress to set
	 */
	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}


	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}


	/**
	 * @return the deviceAddress
	 */
	public String getDeviceAddress() {
		return deviceAddress;
	}


	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * @return the bleName
	 */
	public String getBleName() {
		return bleName;
	}
	
	/**
	 * @param bleName the bleName to set
	 */
	public void setBleName(String bleName) {
		this.bleName = bleName;
	}

	/**
	 * @return the duration
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * @param duration the duration to set
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(long time) {
		this.time = time;
	}


	/**
	 * @return the coverName
	 */
	public String getCoverName() {
		return coverName;
	}


	/**
	 * @param coverName the coverName to set
	 */
	public void setCoverName(String coverName) {
		this.coverName = coverName;
	}
	
	

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Writes JSON-shaped text with every value in quotes, numbers included. A null field
		// appears as "null" inside quotes. coverName is the last entry and has no trailing comma,
		// so a new field must go before it.
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"deviceAddress\":\"").append(deviceAddress).append("\", ");
		sb.append("\"bleName\":\"").append(bleName).append("\", ");
		sb.append("\"path\":\"").append(path).append("\", ");
		sb.append("\"time\":\"").append(time).append("\", ");
		sb.append("\"fileName\":\"").append(fileName).append("\",");
		sb.append("\"duration\":\"").append(duration).append("\", ");
		sb.append("\"coverName\":\"").append(coverName).append("\"");
		sb.append("}");
		return sb.toString();
	}	
	
}
