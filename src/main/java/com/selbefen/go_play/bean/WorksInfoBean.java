/*
 * Describes one finished work: file path, title, creation time, thumbnail, source material, audio
 * mix mode, duration and a list of places it was shared to. fromData builds it from JSON through
 * Gson. toString writes a JSON-style object back, appending the share list only when it has
 * entries. Every String field starts as an empty string, so a bean that was never filled writes
 * empty values rather than null.
 */
package com.selbefen.go_play.bean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class WorksInfoBean implements Serializable {
    private static final long serialVersionUID = -3755656245180035719L;

    /**
     * The class has an implicit no-argument constructor, so Gson runs these initializers, and keys
     * missing from the JSON stay empty strings.
     */
    private String filePath = "";
    private String work_title = "";
    private String work_createTime = "";
    private String thumbnail = "";
    private String source_material = "";
    private String audio_mixMode = "";
    /**
     * Has no default, unlike the strings above, so it is null until set or parsed; toString
     * handles both null and empty.
     */
    private List<ShareWorksBean> share_works;
    private String work_Duration = "";

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getWork_title() {
        return work_title;
    }

    public void setWork_title(String work_title) {
        this.work_title = work_title;
    }

    public String getWork_createTime() {
        return work_createTime;
    }

    public void setWork_createTime(String work_createTime) {
        this.work_createTime = work_createTime;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getSource_material() {
        return source_material;
    }

    public void setSource_material(String source_material) {
        this.source_material = source_material;
    }

    public String getAudio_mixMode() {
        return audio_mixMode;
    }

    public void setAudio_mixMode(String audio_mixMode) {
        this.audio_mixMode = audio_mixMode;
    }

    public String getWork_Duration() {
        return work_Duration;
    }

    public void setWork_Duration(String work_Duration) {
        this.work_Duration = work_Duration;
    }
    /**
     * Parses one JSON object; Gson returns null for a null or empty string and throws on malformed
     * text.
     */
    public static WorksInfoBean fromData(String str) {
        Type type = new TypeToken<WorksInfoBean>() {
        }.getType();
        return new Gson().fromJson(str, type);
    }

    @Override
    public String toString() {
        // work_Duration is not part of this text; only the six fields listed here are written.
        String str = "{\"filePath\":\"" + filePath + "\", " +
                "\"work_title\":\"" + work_title + "\", " +
                "\"work_createTime\":\"" + work_createTime + "\", " +
                "\"thumbnail\":\"" + thumbnail + "\", " +
                "\"source_material\":\"" + source_material + "\", " +
                "\"audio_mixMode\":\"" + audio_mixMode + "\"";
        // Two share entries make the tail read , [{...}, {...}]}, with the array following the
        // last field and no key name. A null or empty list adds nothing.
        if (null != share_works && share_works.size() > 0){
            str += ", [";
            for (int i = 0; i < share_works.size(); i++){
                if (i > 0)
                    str += ", ";
                str += share_works.get(i).toString();
            }
            str += "]";
        }
        str += "}";
        return str;
    }

    public List<ShareWorksBean> getShare_works() {
        return share_works;
    }

    public void setShare_works(List<ShareWorksBean> share_works) {
        this.share_works = share_works;
    }

    /**
     * Pairs a platform with a share URL. toString separates keys from values with =, giving
     * {"platform"="p", "url"="u"} for platform p and URL u.
     */
    public static class ShareWorksBean implements Serializable {
        private String platform;
        private String url;

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return "{\"platform\"=\"" + platform + "\", \"url\"=\"" + url + "\"}";
        }
    }
}
