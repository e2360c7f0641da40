package com.selbefen.go_play.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Flat record of string values. logtestList can hold further records of the same type, so records
 * can nest to any depth.
 */
public class Logtest implements Serializable{

	/**
	 * Kept fixed so that instances serialized before a compatible field change can still be
	 * deserialized.
	 */
	private static final long serialVersionUID = 8762701585921286252L;
	
	/**
	 * Only List is declared here, so Java serialization succeeds only if the list object actually
	 * stored is itself serializable. toString does not print this list.
	 */
	private List<Logtest> logtestList;
	
	/**
	 * Every field below is a String that is neither parsed nor checked here, so counts, levels and
	 * versions keep whatever format the caller supplied.
	 */
	private String rid;
	private String uid;
	private String phoneModel;
	private String phoneType;
	private String phoneVersion;
	private String timezone;
	private String appLanguage;
	/**
	 * The spelling phoenmac is carried into the accessor names and the toString key. Renaming the
	 * field changes the key that consumers of that output see.
	 */
	private String phoenmac;
	private String appVersion;
	private String hardID;
	private String hardVersion;
	private String hardNickname;
	private String hardStartElectric;
	private String hardStartSpace;
	private String hardStartNum;
	private String hardEndSpace;
	private String hardEndElectric;
	private String shotNum;
	
	/**
	 * The upper-case fields are assigned in their setters without this., because each parameter
	 * differs from its field only in letter case.
	 */
	private String MT1;
	private String MT2;
	private String ATC;
	private String M702;
	private String M703;
	private String DJFC;
	private String DCA;
	
	private String MT315S;
	private String MT315F;
	private String MT315;
	private String DLT315;
	private String DLT;

	private String M211S;
	private String M211F;
	private String M212S;
	private String M212F;
	private String M212T;
	private String Mc212;
	private String MLT;
	private String MSN;
	private String DSN;
	
	private String MJ;
	private String DAS;
	private String MVS;
	private String MVO;
	
	private String MT4;
	private String LBS;
	private String DAFL;
	private String MAFL;
	
	private String DSV;
	private String DFV;
	private String filename;
	private String MVFL;

	private String gender; // 性别
	
	/**
	 * Coordinates are stored as text with no range or format check.
	 */
	private String longitude; // 经度
	private String latitude; // 纬度

	private String breakNum; // 录像断断次数
	private String videoQuality; //视频质量
	private String soundQuality; //声音质量
	
	/**
	 * 他同人系统时
	 */
	private String SYCM; 
	//Logtest类下的Location
	private String location;
	/**
	 * 激活AP间隔
	 */
	private String RM; 
	/**
	 * MDU is the last field declared and the last entry toString prints.
	 */
	private String MDU; 
	
	
	/**
	 * @return the rid
	 */
	public String getRid() {
		return rid;
	}

	/**
	 * @param rid
	 *            the rid to set
	 */
	public void setRid(String rid) {
		this.rid = rid;
	}

	/**
	 * @return the uid
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * @param uid
	 *            the uid to set
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * @return the phoneModel
	 */
	public String getPhoneModel() {
		return phoneModel;
	}

	/**
	 * @param phoneModel
	 *            the phoneModel to set
	 */
	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}

	/**
	 * @return the phoneType
	 */
	public String getPhoneType() {
		return phoneType;
	}

	/**
	 * @param phoneType
	 *            the phoneType to set
	 */
	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}

	/**
	 * @return the phoneVersion
	 */
	public String getPhoneVersion() {
		return phoneVersion;
	}

	/**
	 * @param phoneVersion
	 *            the phoneVersion to set
	 */
	public void setPhoneVersion(String phoneVersion) {
		this.phoneVersion = phoneVersion;
	}

	/**
	 * @return the timezone
	 */
	public String getTimezone() {
		return timezone;
	}

	/**
	 * @param timezone
	 *            the timezone to set
	 */
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	/**
	 * @return the appLanguage
	 */
	public String getAppLanguage() {
		return appLanguage;
	}

	/**
	 * @param appLanguage
	 *            the appLanguage to set
	 */
	public void setAppLanguage(String appLanguage) {
		this.appLanguage = appLanguage;
	}

	/**
	 * @return the phoenmac
	 */
	public String getPhoenmac() {
		return phoenmac;
	}

	/**
	 * @param phoenmac
	 *            the phoenmac to set
	 */
	public void setPhoenmac(String phoenmac) {
		this.phoenmac = phoenmac;
	}

	/**
	 * @return the appVersion
	 */
	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * @param appVersion
	 *            the appVersion to set
	 */
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * @return the hardID
	 */
	public String getHardID() {
		return hardID;
	}

	/**
	 * @param hardID
	 *            the hardID to set
	 */
	public void setHardID(String hardID) {
		this.hardID = hardID;
	}

	/**
	 * @return the hardVersion
	 */
	public String getHardVersion() {
		return hardVersion;
	}

	/**
	 * @param hardVersion
	 *            the hardVersion to set
	 */
	public void setHardVersion(String hardVersion) {
		this.hardVersion = hardVersion;
	}

	/**
	 * @return the hardNickname
	 */
	public String getHardNickname() {
		return hardNickname;
	}

	/**
	 * @param hardNickname
	 *            the hardNickname to set
	 */
	public void setHardNickname(String hardNickname) {
		this.hardNickname = hardNickname;
	}

	/**
	 * @return the hardStartElectric
	 */
	public String getHardStartElectric() {
		return hardStartElectric;
	}

	/**
	 * @param hardStartElectric
	 *            the hardStartElectric to set
	 */
	public void setHardStartElectric(String hardStartElectric) {
		this.hardStartElectric = hardStartElectric;
	}

	/**
	 * @return the hardStartSpace
	 */
	public String getHardStartSpace() {
		return hardStartSpace;
	}

	/**
	 * @param hardStartSpace
	 *            the hardStartSpace to set
	 */
	public void setHardStartSpace(String hardStartSpace) {
		this.hardStartSpace = hardStartSpace;
	}

	/**
	 * @return the hardStartNum
	 */
	public String getHardStartNum() {
		return hardStartNum;
	}

	/**
	 * @param hardStartNum
	 *            the hardStartNum to set
	 */
	public void setHardStartNum(String hardStartNum) {
		this.hardStartNum = hardStartNum;
	}

	/**
	 * @return the hardEndSpace
	 */
	public String getHardEndSpace() {
		return hardEndSpace;
	}

	/**
	 * @param hardEndSpace
	 *            the hardEndSpace to set
	 */
	public void setHardEndSpace(String hardEndSpace) {
		this.hardEndSpace = hardEndSpace;
	}

	/**
	 * @return the hardEndElectric
	 */
	public String getHardEndElectric() {
		return hardEndElectric;
	}

	/**
	 * @param hardEndElectric
	 *            the hardEndElectric to set
	 */
	public void setHardEndElectric(String hardEndElectric) {
		this.hardEndElectric = hardEndElectric;
	}

	/**
	 * @return the shotNum
	 */
	public String getShotNum() {
		return shotNum;
	}

	/**
	 * @param shotNum
	 *            the shotNum to set
	 */
	public void setShotNum(String shotNum) {
		this.shotNum = shotNum;
	}

	/**
	 * @return the mT1
	 */
	public String getMT1() {
		return MT1;
	}

	/**
	 * @param mT1
	 *            the mT1 to set
	 */
	public void setMT1(String mT1) {
		// Java names are case-sensitive, so mT1 and MT1 are distinct. Renaming the parameter to
		// MT1 would shadow the field and leave it unchanged.
		MT1 = mT1;
	}

	/**
	 * @return the mT2
	 */
	public String getMT2() {
		return MT2;
	}

	/**
	 * @param mT2
	 *            the mT2 to set
	 */
	public void setMT2(String mT2) {
		MT2 = mT2;
	}

	/**
	 * @return the aTC
	 */
	public String getATC() {
		return ATC;
	}

	/**
	 * @param aTC
	 *            the aTC to set
	 */
	public void setATC(String aTC) {
		ATC = aTC;
	}

	/**
	 * @return the m702
	 */
	public String getM702() {
		return M702;
	}

	/**
	 * @param m702
	 *            the m702 to set
	 */
	public void setM702(String m702) {
		M702 = m702;
	}

	/**
	 * @return the m703
	 */
	public String getM703() {
		return M703;
	}

	/**
	 * @param m703
	 *            the m703 to set
	 */
	public void setM703(String m703) {
		M703 = m703;
	}

	/**
	 * @return the dJFC
	 */
	public String getDJFC() {
		return DJFC;
	}

	/**
	 * @param dJFC
	 *            the dJFC to set
	 */
	public void setDJFC(String dJFC) {
		DJFC = dJFC;
	}

	/**
	 * @return the dCA
	 */
	public String getDCA() {
		return DCA;
	}

	/**
	 * @param dCA
	 *            the dCA to set
	 */
	public void setDCA(String dCA) {
		DCA = dCA;
	}

	/**
	 * @return the mT315S
	 */
	public String getMT315S() {
		return MT315S;
	}

	/**
	 * @param mT315S
	 *            the mT315S to set
	 */
	public void setMT315S(String mT315S) {
		MT315S = mT315S;
	}

	/**
	 * @return the mT315F
	 */
	public String getMT315F() {
		return MT315F;
	}

	/**
	 * @param mT315F
	 *            the mT315F to set
	 */
	public void setMT315F(String mT315F) {
		MT315F = mT315F;
	}

	/**
	 * @return the mT315
	 */
	public String getMT315() {
		return MT315;
	}

	/**
	 * @param mT315
	 *            the mT315 to set
	 */
	public void setMT315(String mT315) {
		MT315 = mT315;
	}

	/**
	 * @return the dLT315
	 */
	public String getDLT315() {
		return DLT315;
	}

	/**
	 * @param dLT315
	 *            the dLT315 to set
	 */
	public void setDLT315(String dLT315) {
		DLT315 = dLT315;
	}

	/**
	 * @return the dLT
	 */
	public String getDLT() {
		return DLT;
	}

	/**
	 * @param dLT
	 *            the dLT to set
	 */
	public void setDLT(String dLT) {
		DLT = dLT;
	}

	/**
	 * @return the m211S
	 */
	public String getM211S() {
		return M211S;
	}

	/**
	 * @param m211s
	 *            the m211S to set
	 */
	public void setM211S(String m211s) {
		// The parameter differs from M211S only in its lower-case letters, which is enough for the
		// plain assignment to reach the field.
		M211S = m211s;
	}

	/**
	 * @return the m211F
	 */
	public String getM211F() {
		return M211F;
	}

	/**
	 * @param m211f
	 *            the m211F to set
	 */
	public void setM211F(String m211f) {
		M211F = m211f;
	}

	/**
	 * @return the m212S
	 */
	public String getM212S() {
		return M212S;
	}

	/**
	 * @param m212s
	 *            the m212S to set
	 */
	public void setM212S(String m212s) {
		M212S = m212s;
	}

	/**
	 * @return the m212F
	 */
	public String getM212F() {
		return M212F;
	}

	/**
	 * @param m212f
	 *            the m212F to set
	 */
	public void setM212F(String m212f) {
		M212F = m212f;
	}

	/**
	 * @return the m212T
	 */
	public String getM212T() {
		return M212T;
	}

	/**
	 * @param m212t
	 *            the m212T to set
	 */
	public void setM212T(String m212t) {
		M212T = m212t;
	}

	/**
	 * @return the mc212
	 */
	public String getMc212() {
		return Mc212;
	}

	/**
	 * @param mc212
	 *            the mc212 to set
	 */
	public void setMc212(String mc212) {
		// The field Mc212 and the parameter mc212 differ only in the case of their first letter.
		Mc212 = mc212;
	}

	/**
	 * @return the mLT
	 */
	public String getMLT() {
		return MLT;
	}

	/**
	 * @param mLT
	 *            the mLT to set
	 */
	public void setMLT(String mLT) {
		MLT = mLT;
	}

	/**
	 * @return the mSN
	 */
	public String getMSN() {
		return MSN;
	}

	/**
	 * @param mSN
	 *            the mSN to set
	 */
	public void setMSN(String mSN) {
		MSN = mSN;
	}

	/**
	 * @return the dSN
	 */
	public String getDSN() {
		return DSN;
	}

	/**
	 * @param dSN
	 *            the dSN to set
	 */
	public void setDSN(String dSN) {
		DSN = dSN;
	}

	/**
	 * @return the mJ
	 */
	public String getMJ() {
		return MJ;
	}

	/**
	 * @param mJ
	 *            the mJ to set
	 */
	public void setMJ(String mJ) {
		MJ = mJ;
	}

	/**
	 * @return the dAS
	 */
	public String getDAS() {
		return DAS;
	}

	/**
	 * @param dAS
	 *            the dAS to set
	 */
	public void setDAS(String dAS) {
		DAS = dAS;
	}

	/**
	 * @return the mVS
	 */
	public String getMVS() {
		return MVS;
	}

	/**
	 * @param mVS
	 *            the mVS to set
	 */
	public void setMVS(String mVS) {
		MVS = mVS;
	}

	/**
	 * @return the mVO
	 */
	public String getMVO() {
		return MVO;
	}

	/**
	 * @param mVO
	 *            the mVO to set
	 */
	public void setMVO(String mVO) {
		MVO = mVO;
	}

	/**
	 * @return the mT4
	 */
	public String getMT4() {
		return MT4;
	}

	/**
	 * @param mT4
	 *            the mT4 to set
	 */
	public void setMT4(String mT4) {
		MT4 = mT4;
	}

	/**
	 * @return the lBS
	 */
	public String getLBS() {
		return LBS;
	}

	/**
	 * @param lBS
	 *            the lBS to set
	 */
	public void setLBS(String lBS) {
		LBS = lBS;
	}

	/**
	 * @return the dAFL
	 */
	public String getDAFL() {
		return DAFL;
	}

	/**
	 * @param dAFL
	 *            the dAFL to set
	 */
	public void setDAFL(String dAFL) {
		DAFL = dAFL;
	}

	/**
	 * @return the mAFL
	 */
	public String getMAFL() {
		return MAFL;
	}

	/**
	 * @param mAFL
	 *            the mAFL to set
	 */
	public void setMAFL(String mAFL) {
		MAFL = mAFL;
	}

	/**
	 * @return the dSV
	 */
	public String getDSV() {
		return DSV;
	}

	/**
	 * @param dSV
	 *            the dSV to set
	 */
	public void setDSV(String dSV) {
		DSV = dSV;
	}

	/**
	 * @return the dFV
	 */
	public String getDFV() {
		return DFV;
	}

	/**
	 * @param dFV
	 *            the dFV to set
	 */
	public void setDFV(String dFV) {
		DFV = dFV;
	}

	/**
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * @param filename
	 *            the filename to set
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * @return the mVFL
	 */
	public String getMVFL() {
		return MVFL;
	}

	/**
	 * @param mVFL
	 *            the mVFL to set
	 */
	public void setMVFL(String mVFL) {
		MVFL = mVFL;
	}

	/**
	 * @return the gender
	 */
	public String getGender() {
		return gender;
	}

	/**
	 * @param gender
	 *            the gender to set
	 */
	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * @return the longitude
	 */
	public String getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return the latitude
	 */
	public String getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the breakNum
	 */
	public String getBreakNum() {
		return breakNum;
	}

	/**
	 * @param breakNum
	 *            the breakNum to set
	 */
	public void setBreakNum(String breakNum) {
		this.breakNum = breakNum;
	}

	/**
	 * @return the videoQuality
	 */
	public String getVideoQuality() {
		return videoQuality;
	}

	/**
	 * @param videoQuality
	 *            the videoQuality to set
	 */
	public void setVideoQuality(String videoQuality) {
		this.videoQuality = videoQuality;
	}

	/**
	 * @return the soundQuality
	 */
	public String getSoundQuality() {
		return soundQuality;
	}

	/**
	 * @param soundQuality
	 *            the soundQuality to set
	 */
	public void setSoundQuality(String soundQuality) {
		this.soundQuality = soundQuality;
	}

	/**
	 * @return the sYCM
	 */
	public String getSYCM() {
		return SYCM;
	}

	/**
	 * @param sYCM
	 *            the sYCM to set
	 */
	public void setSYCM(String sYCM) {
		SYCM = sYCM;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @param location
	 *            the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @return the rM
	 */
	public String getRM() {
		return RM;
	}

	/**
	 * @param rM
	 *            the rM to set
	 */
	public void setRM(String rM) {
		RM = rM;
	}

	/**
	 * @return the mDU
	 */
	public String getMDU() {
		return MDU;
	}

	/**
	 * @param mDU
	 *            the mDU to set
	 */
	public void setMDU(String mDU) {
		MDU = mDU;
	}

	/**
	 * @return the logtestList
	 */
	public List<Logtest> getLogtestList() {
		// Returns the stored list itself, so changes made through it also change this record.
		return logtestList;
	}

	/**
	 * @param logtestList
	 *            the logtestList to set
	 */
	public void setLogtestList(List<Logtest> logtestList) {
		// Stores the caller's list reference, so later changes the caller makes to that list show
		// up here.
		this.logtestList = logtestList;
	}

	/**
	 * Prints every field except logtestList, in declaration order, with the field name as the key.
	 * Every value is quoted, and null shows as "null" in quotes. A field added to the class
	 * appears here only if a line for it is added too.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"rid\":\"").append(rid).append("\", ");
		sb.append("\"uid\":\"").append(uid).append("\", ");
		sb.append("\"phoneModel\":\"").append(phoneModel).append("\", ");
		sb.append("\"phoneType\":\"").append(phoneType).append("\", ");
		sb.append("\"phoneVersion\":\"").append(phoneVersion).append("\", ");
		sb.append("\"timezone\":\"").append(timezone).append("\", ");
		sb.append("\"appLanguage\":\"").append(appLanguage).append("\", ");
		sb.append("\"phoenmac\":\"").append(phoenmac).append("\", ");
		sb.append("\"appVersion\":\"").append(appVersion).append("\", ");
		sb.append("\"hardID\":\"").append(hardID).append("\", ");
		sb.append("\"hardVersion\":\"").append(hardVersion).append("\", ");
		sb.append("\"hardNickname\":\"").append(hardNickname).append("\", ");
		sb.append("\"hardStartElectric\":\"").append(hardStartElectric).append("\", ");
		sb.append("\"hardStartSpace\":\"").append(hardStartSpace).append("\", ");
		sb.append("\"hardStartNum\":\"").append(hardStartNum).append("\", ");
		sb.append("\"hardEndSpace\":\"").append(hardEndSpace).append("\", ");
		sb.append("\"hardEndElectric\":\"").append(hardEndElectric).append("\", ");
		sb.append("\"shotNum\":\"").append(shotNum).append("\", ");

		sb.append("\"MT1\":\"").append(MT1).append("\", ");
		sb.append("\"MT2\":\"").append(MT2).append("\", ");
		sb.append("\"ATC\":\"").append(ATC).append("\", ");
		sb.append("\"M702\":\"").append(M702).append("\", ");
		sb.append("\"M703\":\"").append(M703).append("\", ");
		sb.append("\"DJFC\":\"").append(DJFC).append("\", ");
		sb.append("\"DCA\":\"").append(DCA).append("\", ");
		
		sb.append("\"MT315S\":\"").append(MT315S).append("\", ");
		sb.append("\"MT315F\":\"").append(MT315F).append("\", ");
		sb.append("\"MT315\":\"").append(MT315).append("\", ");
		sb.append("\"DLT315\":\"").append(DLT315).append("\", ");
		sb.append("\"DLT\":\"").append(DLT).append("\", ");
		
		sb.append("\"M211S\":\"").append(M211S).append("\", ");
		sb.append("\"M211F\":\"").append(M211F).append("\", ");
		sb.append("\"M212S\":\"").append(M212S).append("\", ");
		sb.append("\"M212F\":\"").append(M212F).append("\", ");
		sb.append("\"M212T\":\"").append(M212T).append("\", ");
		sb.append("\"Mc212\":\"").append(Mc212).append("\", ");
		sb.append("\"MLT\":\"").append(MLT).append("\", ");
		sb.append("\"MSN\":\"").append(MSN).append("\", ");
		sb.append("\"DSN\":\"").append(DSN).append("\", ");
		
		sb.append("\"MJ\":\"").append(MJ).append("\", ");
		sb.append("\"DAS\":\"").append(DAS).append("\", ");
		sb.append("\"MVS\":\"").append(MVS).append("\", ");
		sb.append("\"MVO\":\"").append(MVO).append("\", ");
		sb.append("\"MT4\":\"").append(MT4).append("\", ");
		sb.append("\"LBS\":\"").append(LBS).append("\", ");
		sb.append("\"DAFL\":\"").append(DAFL).append("\", ");
		sb.append("\"MAFL\":\"").append(MAFL).append("\", ");
		
		sb.append("\"DSV\":\"").append(DSV).append("\", ");
		sb.append("\"DFV\":\"").append(DFV).append("\", ");
		sb.append("\"filename\":\"").append(filename).append("\", ");
		sb.append("\"MVFL\":\"").append(MVFL).append("\", ");

		sb.append("\"gender\":\"").append(gender).append("\", ");
		sb.append("\"longitude\":\"").append(longitude).append("\", ");
		sb.append("\"latitude\":\"").append(latitude).append("\", ");

		sb.append("\"breakNum\":\"").append(breakNum).append("\", ");
		sb.append("\"videoQuality\":\"").append(videoQuality).append("\", ");
		sb.append("\"soundQuality\":\"").append(soundQuality).append("\", ");

		sb.append("\"SYCM\":\"").append(SYCM).append("\", ");
		sb.append("\"location\":\"").append(location).append("\", ");
		sb.append("\"RM\":\"").append(RM).append("\", ");
		// This is the only entry without a trailing comma, so a field added after MDU needs its
		// line placed before this one.
		sb.append("\"MDU\":\"").append(MDU).append("\"");
		sb.append("}");
		
		return sb.toString();
	}
	
	
}
