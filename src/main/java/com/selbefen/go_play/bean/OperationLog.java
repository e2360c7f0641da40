/*
 * Collects one usage record of the app and its recording hardware. The record covers project
 * settings such as duration, split mode, quality and mix mode, along with app and phone details,
 * location, hardware ID, times, battery readings and work counts. All of it lives in the nested
 * UserActions, and the outer class adds no state. Callers fill a UserActions through its setters,
 * then read it back through getters or turn it into text with toString, which writes one
 * JSON-style object followed by a comma so records can be written one after another. The nested
 * userActionInfo list is kept alongside but never written by toString.
 */
package com.selbefen.go_play.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Has no instance fields; in the shown code it only encloses UserActions, and its serialVersionUID
 * fixes the serialized form of this outer type.
 */
public class OperationLog implements Serializable {
    private static final long serialVersionUID = -3376957405662905009L;

    /**
     * Static nested, so a UserActions can be created and serialized without any OperationLog
     * instance; every field is private and reached only through the getters and setters below.
     */
    public static class UserActions implements Serializable {
        private static final long serialVersionUID = 2812687522858472075L;
        /**
         * Stored as free text; toString writes it in quotes, and an unset value comes out as the
         * text null, as in "gender":"null".
         */
        private String gender;
        /*
         *音视频工程的时长
         */
        private long videoDur;
        /*
         * 工程画面分割模式
         */
        private int breakNum;
        /*
         * 工程视频清晰度
         */
        private int videoQuality;
        /*
         * 音频混音模式
         */
        private int mixModel;
        /*
         * 作品输出是否下载至参数库或系统相册
         */
        private int saveAlbum;
        /*
         * 整个APP应用最后使用的系统语言
         */
        private String appLanguage;
        /*
         * App版本号
         */
        private int appVersion;
        /*
         *录制时间
         */
        private String workTime;

        /*
         *录制视频运行情况开始时间
         */
        private String hardStartTime;
        /*
         * 录制视频运行情况结束时间
         */
        private String hardEndTime;
        /*
         * 硬件机身唯一ID
         */
        private String hardID;
        /*
         * 硬件版本
         */
        private String hardVersion;
        /*
         * 硬件正常返回时间
         */
        private String getBackTime;
        /*
         * 硬件返回的实时电量
         */
        private String hardEndelectric;
        /*
         *轨数
         */
        private int track;
        /*
         *声音质量
         */
        private int soundQuality;
        /*
        * 录制模式
         */
        private int recMode;
        /*
        * 作品总数
         */
        private int productionNum;
        /*
        * 在作品中使用素材数量
         */
        private int fodderNum;//在作品中使用素材数量
        /**
         * Phone system version as free text, with no checks in its setter; toString writes it
         * under the key phoneVersion.
         */
        private String phoneVersion;
        /*
         * 地区时区ID
         */
        private String timezone;
        /*
         * 地区经度
         */
        private String longitude;
        /*
         * 地区纬度
         */
        private String latitude;
        private String phoneModel;// 当前使用手机的型号
        /**
         * User identifier; toString writes it first after the fixed phoneType entry, and it stays
         * null until setUserid is called.
         */
        private String userid;

        /**
         * Static, so it reads the class constant without an instance; Java serialization reads the
         * field itself and does not call this method.
         */
        public static long getSerialVersionUID() {
            return serialVersionUID;
        }

        /**
         * A list of further records of the same type held inside a record. The getter and setter
         * pass the same list object in and out without copying, so a change made through either
         * reference shows up in both. toString leaves this list out entirely.
         */
        private List<UserActions> userActionInfo;

        public List<UserActions> getUserActionInfo() {
            return userActionInfo;
        }

        /**
         * Accepts null, and nothing here checks the elements, so the list may even contain this
         * same record.
         */
        public void setUserActionInfo(List<UserActions> userActionInfo) {
            this.userActionInfo = userActionInfo;
        }

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public String getPhoneModel() {
            return phoneModel;
        }

        public void setPhoneModel(String phoneModel) {
            this.phoneModel = phoneModel;
        }

        public String getPhoneVersion() {
            return phoneVersion;
        }

        public void setPhoneVersion(String phoneVersion) {
            this.phoneVersion = phoneVersion;
        }

        public String getTimezone() {
            return timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public long getVideoDur() {
            return videoDur;
        }

        public void setVideoDur(long videoDur) {
            this.videoDur = videoDur;
        }

        public int getBreakNum() {
            return breakNum;
        }

        public void setBreakNum(int breakNum) {
            this.breakNum = breakNum;
        }

        public int getVideoQuality() {
            return videoQuality;
        }

        public void setVideoQuality(int videoQuality) {
            this.videoQuality = videoQuality;
        }

        public int getMixModel() {
            return mixModel;
        }

        public void setMixModel(int mixModel) {
            this.mixModel = mixModel;
        }

        public int getSaveAlbum() {
            return saveAlbum;
        }

        public void setSaveAlbum(int saveAlbum) {
            this.saveAlbum = saveAlbum;
        }

        public String getAppLanguage() {
            return appLanguage;
        }

        public void setAppLanguage(String appLanguage) {
            this.appLanguage = appLanguage;
        }

        public int getAppVersion() {
            return appVersion;
        }

        public void setAppVersion(int appVersion) {
            this.appVersion = appVersion;
        }

        public String getWorkTime() {
            return workTime;
        }

        public void setWorkTime(String workTime) {
            this.workTime = workTime;
        }

        public String getHardStartTime() {
            return hardStartTime;
        }

        public void setHardStartTime(String hardStartTime) {
            this.hardStartTime = hardStartTime;
        }

        public String getHardEndTime() {
            return hardEndTime;
        }

        public void setHardEndTime(String hardEndTime) {
            this.hardEndTime = hardEndTime;
        }

        public String getHardID() {
            return hardID;
        }

        public void setHardID(String hardID) {
            this.hardID = hardID;
        }

        public String getHardVersion() {
            return hardVersion;
        }

        public void setHardVersion(String hardVersion) {
            this.hardVersion = hardVersion;
        }

        public String getGetBackTime() {
            return getBackTime;
        }

        public void setGetBackTime(String getBackTime) {
            this.getBackTime = getBackTime;
        }

        public String getHardEndelectric() {
            return hardEndelectric;
        }

        public void setHardEndelectric(String hardEndelectric) {
            this.hardEndelectric = hardEndelectric;
        }

        public int getTrack() {
            return track;
        }

        public void setTrack(int track) {
            this.track = track;
        }

        public int getSoundQuality() {
            return soundQuality;
        }

        public void setSoundQuality(int soundQuality) {
            this.soundQuality = soundQuality;
        }

        public int getRecMode() {
            return recMode;
        }

        public void setRecMode(int recMode) {
            this.recMode = recMode;
        }

        public int getProductionNum() {
            return productionNum;
        }

        public void setProductionNum(int productionNum) {
            this.productionNum = productionNum;
        }

        public int getFodderNum() {
            return fodderNum;
        }

        public void setFodderNum(int fodderNum) {
            this.fodderNum = fodderNum;
        }

        @Override
        public String toString() {
            // Builds the text by plain concatenation in a fixed key order, starting with the
            // constant "phoneType":"1", which has no matching field. Every value, numeric ones
            // included, is wrapped in quotes, so breakNum 2 becomes "breakNum":"2" and videoDur
            // 15000 becomes "videoDur":"15000"; values go in unchanged, with no escaping. The
            // result ends with "},", so joining two records gives {...},{...}. A caller building a
            // JSON array would need to drop the last comma and add brackets.
            return "{" + "\"phoneType\":\"1\", " + "\"userid\":\"" + userid + "\", " + "\"gender\":\"" + gender + "\", " + "\"phoneModel\":\"" + phoneModel + "\", " + "\"phoneVersion\":\"" + phoneVersion + "\", " + "\"timezone\":\"" + timezone + "\", " + "\"longitude\":\"" + longitude + "\", " + "\"latitude\":\"" + latitude + "\", " + "\"videoDur\":\"" + videoDur + "\", " + "\"breakNum\":\"" + breakNum + "\", " + "\"videoQuality\":\"" + videoQuality + "\", " + "\"mixModel\":\"" + mixModel + "\", " + "\"saveAlbum\":\"" + saveAlbum + "\", " + "\"appLanguage\":\"" + appLanguage + "\", " + "\"appVersion\":\"" + appVersion + "\", " + "\"workTime\":\"" + workTime + "\", " + "\"hardStartTime\":\"" + hardStartTime + "\", " + "\"hardEndTime\":\"" + hardEndTime + "\", " + "\"hardID\":\"" + hardID + "\", " + "\"hardVersion\":\"" + hardVersion + "\", " + "\"getBackTime\":\"" + getBackTime + "\", " + "\"hardEndelectric\":\"" + hardEndelectric + "\", " + "\"track\":\"" + track + "\", " + "\"soundQuality\":\"" + soundQuality + "\", " + "\"recMode\":\"" + recMode + "\", " + "\"productionNum\":\"" + productionNum + "\", " + "\"fodderNum\":\"" + fodderNum + "\"},";

        }
    }
}
