package com.selbefen.go_play.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One record whose values are all held as strings, unparsed and unchecked. clipsLogtest can hold
 * further records of the same type, so records can nest to any depth.
 */
public class ClipsLogtest implements Serializable{


	/**
	 * Kept fixed so that instances serialized before a compatible field change can still be
	 * deserialized.
	 */
	private static final long serialVersionUID = -7366220172200254844L;

	
	/**
	 * Only List is declared here, so Java serialization succeeds only if the list object actually
	 * stored is itself serializable. toString does not print this list.
	 */
	private List<ClipsLogtest> clipsLogtest;
	
	/**
	 * The field is named getNum, which is why its accessors read getGetNum and setGetNum.
	 */
	public String getGetNum() {
		return getNum;
	}

	public void setGetNum(String getNum) {
		this.getNum = getNum;
	}



	/**
	 * The upper-case fields below are assigned in their setters without this., because each
	 * parameter differs from its field only in letter case. A parameter spelled exactly like the
	 * field would shadow it.
	 */
	private String getNum; // 原目录文件个数 - 获取文件列表
	private String WOF; // 检查Wi-Fi穿戴配对 （当通道：WOF为1时）
	private String WS; // WiFi开关状态 （当通道：WS为false时）
	private String GVFL; // 查看摄像头是否有已存在的文件作为培训使用GET_VIDEO_FILE_LIST
	private String UNUM; // 摄像头删除之前已有文件个数unseenCount
	private String USIZE; // 摄像头删除之前已使用空间usdCardUserd
	private String SSPACE; // 摄像头删除之前空间大小sdCardSize
	private String DELERR; // 删除文件列表中返回码delErr
	private String VNUM; // 删除成功后摄像头已有的文件个数remianCount
	private String DUNUM; // 删除后的手机已有文件个数
	private String TFER; // 修改夜晚模式是否Fails
	private String RPNUM; // 修改夜晚模式后未读视频个数
	
	private String getStartElectric; //获取开始时的电量
	private String getEndElectric; //获取结束时的电量
	private String productionNum; //生产ID
	private String fodderNum; //生产素材ID
	private String getBackTime; //回传时间

	private String MSA; //夜晚模式测试检查中控修改小时为10点
	private String MDU; //测试端视屏大小：
	private String mixModel; //混响：
	private String saveAlbum; //保存相册：
	private String DSN; //删除时后台返回拍摄总数；
	private String phoneType; //测试端机型

	/**
	 * @return the wOF
	 */
	public String getWOF() {
		return WOF;
	}

	/**
	 * @param wOF
	 *            the wOF to set
	 */
	public void setWOF(String wOF) {
		WOF = wOF;
	}

	/**
	 * @return the wS
	 */
	public String getWS() {
		return WS;
	}

	/**
	 * @param wS
	 *            the wS to set
	 */
	public void setWS(String wS) {
		WS = wS;
	}

	/**
	 * @return the gVFL
	 */
	public String getGVFL() {
		return GVFL;
	}

	/**
	 * @param gVFL
	 *            the gVFL to set
	 */
	public void setGVFL(String gVFL) {
		GVFL = gVFL;
	}

	/**
	 * @return the uNUM
	 */
	public String getUNUM() {
		return UNUM;
	}

	/**
	 * @param uNUM
	 *            the uNUM to set
	 */
	public void setUNUM(String uNUM) {
		UNUM = uNUM;
	}

	/**
	 * @return the uSIZE
	 */
	public String getUSIZE() {
		return USIZE;
	}

	/**
	 * @param uSIZE
	 *            the uSIZE to set
	 */
	public void setUSIZE(String uSIZE) {
		USIZE = uSIZE;
	}

	/**
	 * @return the sSPACE
	 */
	public String getSSPACE() {
		return SSPACE;
	}

	/**
	 * @param sSPACE
	 *            the sSPACE to set
	 */
	public void setSSPACE(String sSPACE) {
		SSPACE = sSPACE;
	}

	/**
	 * @return the dELERR
	 */
	public String getDELERR() {
		return DELERR;
	}

	/**
	 * @param dELERR
	 *            the dELERR to set
	 */
	public void setDELERR(String dELERR) {
		DELERR = dELERR;
	}

	/**
	 * @return the vNUM
	 */
	public String getVNUM() {
		return VNUM;
	}

	/**
	 * @param vNUM
	 *            the vNUM to set
	 */
	public void setVNUM(String vNUM) {
		VNUM = vNUM;
	}

	/**
	 * @return the dUNUM
	 */
	public String getDUNUM() {
		return DUNUM;
	}

	/**
	 * @param dUNUM
	 *            the dUNUM to set
	 */
	public void setDUNUM(String dUNUM) {
		DUNUM = dUNUM;
	}

	/**
	 * @return the tFER
	 */
	public String getTFER() {
		return TFER;
	}

	/**
	 * @param tFER
	 *            the tFER to set
	 */
	public void setTFER(String tFER) {
		TFER = tFER;
	}

	/**
	 * @return the rPNUM
	 */
	public String getRPNUM() {
		return RPNUM;
	}

	/**
	 * @param rPNUM
	 *            the rPNUM to set
	 */
	public void setRPNUM(String rPNUM) {
		RPNUM = rPNUM;
	}

	public String getGetStartElectric() {
		return getStartElectric;
	}

	public void setGetStartElectric(String getStartElectric) {
		this.getStartElectric = getStartElectric;
	}

	public String getGetEndElectric() {
		return getEndElectric;
	}

	public void setGetEndElectric(String getEndElectric) {
		this.getEndElectric = getEndElectric;
	}

	public String getProductionNum() {
		return productionNum;
	}

	public void setProductionNum(String productionNum) {
		this.productionNum = productionNum;
	}

	public String getFodderNum() {
		return fodderNum;
	}

	public void setFodderNum(String fodderNum) {
		this.fodderNum = fodderNum;
	}

	public String getGetBackTime() {
		return getBackTime;
	}

	public void setGetBackTime(String getBackTime) {
		this.getBackTime = getBackTime;
	}

	public String getMSA() {
		return MSA;
	}

	public void setMSA(String mSA) {
		MSA = mSA;
	}

	public String getMDU() {
		return MDU;
	}

	public void setMDU(String mDU) {
		MDU = mDU;
	}

	public String getMixModel() {
		return mixModel;
	}

	public void setMixModel(String mixModel) {
		this.mixModel = mixModel;
	}

	public String getSaveAlbum() {
		return saveAlbum;
	}

	public void setSaveAlbum(String saveAlbum) {
		this.saveAlbum = saveAlbum;
	}

	public String getDSN() {
		return DSN;
	}

	public void setDSN(String dSN) {
		DSN = dSN;
	}

	public String getPhoneType() {
		return phoneType;
	}

	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}

	/**
	 * Returns the stored list itself, so changes made through it also change this record.
	 */
	public List<ClipsLogtest> getClipsLogtest() {
		return clipsLogtest;
	}

	/**
	 * Stores the caller's list reference, so later changes the caller makes to that list show up
	 * here.
	 */
	public void setClipsLogtest(List<ClipsLogtest> clipsLogtest) {
		this.clipsLogtest = clipsLogtest;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Keys equal the field names and come in declaration order. Every value is quoted, and
		// null shows as "null" in quotes. clipsLogtest is left out. phoneType is last with no
		// trailing comma, so a new field must be added before it.
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"getNum\":\"").append(getNum).append("\", ");
		sb.append("\"WOF\":\"").append(WOF).append("\", ");
		sb.append("\"WS\":\"").append(WS).append("\", ");
		sb.append("\"GVFL\":\"").append(GVFL).append("\", ");
		sb.append("\"UNUM\":\"").append(UNUM).append("\", ");
		sb.append("\"USIZE\":\"").append(USIZE).append("\", ");
		sb.append("\"SSPACE\":\"").append(SSPACE).append("\", ");
		sb.append("\"DELERR\":\"").append(DELERR).append("\", ");
		sb.append("\"VNUM\":\"").append(VNUM).append("\", ");
		sb.append("\"DUNUM\":\"").append(DUNUM).append("\", ");
		sb.append("\"TFER\":\"").append(TFER).append("\", ");
		sb.append("\"RPNUM\":\"").append(RPNUM).append("\", ");
		sb.append("\"getStartElectric\":\"").append(getStartElectric).append("\", ");
		sb.append("\"getEndElectric\":\"").append(getEndElectric).append("\", ");
		sb.append("\"productionNum\":\"").append(productionNum).append("\", ");
		sb.append("\"fodderNum\":\"").append(fodderNum).append("\", ");
		sb.append("\"getBackTime\":\"").append(getBackTime).append("\", ");
		sb.append("\"MSA\":\"").append(MSA).append("\", ");
		sb.append("\"MDU\":\"").append(MDU).append("\", ");
		sb.append("\"mixModel\":\"").append(mixModel).append("\", ");
		sb.append("\"saveAlbum\":\"").append(saveAlbum).append("\", ");
		sb.append("\"DSN\":\"").append(DSN).append("\", ");
		sb.append("\"phoneType\":\"").append(phoneType).append("\"");
		sb.append("}");
		return sb.toString();
	}
	
}
