/*
 * Describes a video entry for a grid: its file path, display time, name, numeric time and header
 * ID, plus an optional RecordInfoEntity. That entity records the video duration, the recording
 * time and one AudioInfoEntity per audio source. Static helpers use Gson to turn JSON text into a
 * list of items, a single record info or a list of audio entries. The toString methods of the two
 * nested classes write JSON-style text back, and the record info embeds each audio entry's text
 * inside its array. RecordInfoEntity can also be rebuilt from an Android Parcel through its
 * CREATOR.
 */
package com.selbefen.go_play.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class VideoGridItem implements Serializable {
    private static final long serialVersionUID = 4842150346325628985L;
    private int headerId;
    private String name;
    private String path;
    private String time;
    /**
     * Boxed Long, so it can be null even though the constructor takes a primitive. An item parsed
     * from JSON without a timeLong key keeps null here, and unboxing that value would throw.
     */
    private Long timeLong;
    private RecordInfoEntity recordInfo;

    /**
     * The only constructor; it sets four fields and leaves headerId at 0 and recordInfo null, to
     * be filled by the setters.
     */
    public VideoGridItem(String path, String time, String name, long timeLong) {
        this.path = path;
        this.time = time;
        this.name = name;
        this.timeLong = timeLong;
    }

    /**
     * The anonymous TypeToken subclass keeps the generic type ArrayList<VideoGridItem>, so Gson
     * builds VideoGridItem elements instead of generic maps. A null or empty string yields null,
     * and malformed JSON makes Gson throw.
     */
    public static List<VideoGridItem> arrayVideoGridItemFromData(String str) {

        Type listType = new TypeToken<ArrayList<VideoGridItem>>() {
        }.getType();

        return new Gson().fromJson(str, listType);
    }


    public Long getTimeLong() {
        return timeLong;
    }

    public void setTimeLong(Long timeLong) {
        this.timeLong = timeLong;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getHeaderId() {
        return headerId;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Plain debug text in the form VideoGridItem{path='...', ...}, not JSON like the nested
     * classes' output, and recordInfo is not included.
     */
    @Override
    public String toString() {
        return "VideoGridItem{" +
                "path='" + path + '\'' +
                ", time='" + time + '\'' +
                ", headerId=" + headerId + '\'' +
                ", name" + name + '\'' +
                ", name" + timeLong + '}';
    }

    public void setRecordInfo(RecordInfoEntity recordInfo) {
        this.recordInfo = recordInfo;
    }

    public RecordInfoEntity getRecordInfo() {
        return recordInfo;
    }

    /**
     * Static nested and serializable on its own, so it can be stored or parsed apart from any
     * VideoGridItem.
     */
    public static class RecordInfoEntity implements Serializable {
        private static final long serialVersionUID = -4079221421272827964L;
        private String videoDuration;
        private String recordTime;
        private List<AudioInfoEntity> audioInfo;

        /**
         * Parses one JSON object into a RecordInfoEntity; like the list helpers, it returns null
         * for null or empty input.
         */
        public static RecordInfoEntity fromData(String str) {

            Type type = new TypeToken<RecordInfoEntity>() {
            }.getType();

            return new Gson().fromJson(str, type);
        }

        public String getVideoDuration() {
            return videoDuration;
        }

        public void setVideoDuration(String videoDuration) {
            this.videoDuration = videoDuration;
        }

        public void setRecordTime(String recordTime) {
            this.recordTime = recordTime;
        }

        public void setAudioInfo(List<AudioInfoEntity> audioInfo) {
            this.audioInfo = audioInfo;
        }

        public String getRecordTime() {
            return recordTime;
        }

        public List<AudioInfoEntity> getAudioInfo() {
            return audioInfo;
        }

        public RecordInfoEntity() {

        }

        /**
         * Reads videoDuration, then recordTime, then the audio list, so a Parcel passed in must
         * hold them in exactly that order. The list always starts fresh and empty before readList
         * fills it.
         */
        protected RecordInfoEntity(Parcel in) {
            videoDuration = in.readString();
            recordTime = in.readString();
            audioInfo = new ArrayList<AudioInfoEntity>();
            in.readList(audioInfo, List.class.getClassLoader());
        }

        /**
         * Lets Android code rebuild entries from a Parcel. createFromParcel delegates to the
         * protected constructor, and newArray returns an array of the given size with every slot
         * null.
         */
        public static final Parcelable.Creator<RecordInfoEntity> CREATOR = new Parcelable.Creator<RecordInfoEntity>() {
            @Override
            public RecordInfoEntity createFromParcel(Parcel in) {
                return new RecordInfoEntity(in);
            }

            @Override
            public RecordInfoEntity[] newArray(int size) {
                return new RecordInfoEntity[size];
            }
        };

        @Override
        public String toString() {
            // Two entries give "[{...}, {...}]", and an empty or missing list gives "[]".
            String audioInfoStr = "[";
            for (int i = 0; audioInfo != null && i < audioInfo.size(); i++) {
                if (i != 0)
                    audioInfoStr += ", ";
                audioInfoStr += audioInfo.get(i).toString();
            }
            audioInfoStr += "]";

            // Duration and recording time are written as quoted strings, while audioInfo goes in
            // unquoted as the bracketed text built above.
            return "{\"videoDuration\":\"" + videoDuration + "\"," +
                    "\"recordTime\":\"" + recordTime + "\", " +
                    "\"audioInfo\":" + audioInfoStr + "}";
        }

        /**
         * One audio source in a recording: device address, BLE name, file name and a long MT4Time,
         * filled by the setters or by Gson.
         */
        public static class AudioInfoEntity implements Serializable {
            private static final long serialVersionUID = 2812687522858472075L;
            private String deviceAddress;
            private String bleName;
            private String fileName;
            private long MT4Time;

            /**
             * Uses the same TypeToken approach as the VideoGridItem list helper to produce
             * AudioInfoEntity elements; a null or empty string gives null.
             */
            public static List<AudioInfoEntity> arrayAudioInfoEntityFromData(String str) {

                Type listType = new TypeToken<ArrayList<AudioInfoEntity>>() {
                }.getType();

                return new Gson().fromJson(str, listType);
            }

            public void setDeviceAddress(String deviceAddress) {
                this.deviceAddress = deviceAddress;
            }

            public void setFileName(String fileName) {
                this.fileName = fileName;
            }

            public String getDeviceAddress() {
                return deviceAddress;
            }

            public String getBleName() {
                return bleName;
            }

            public void setBleName(String bleName) {
                this.bleName = bleName;
            }

            public String getFileName() {
                return fileName;
            }

            public long getMT4Time() {
                return MT4Time;
            }

            public void setMT4Time(long MT4Time) {
                this.MT4Time = MT4Time;
            }

            /**
             * Quotes every value, including the long MT4Time, so 1200 is written as
             * "MT4Time":"1200"; an unset name, address or file name shows as the text null.
             */
            @Override
            public String toString() {
                return "{\"deviceAddress\":\"" + deviceAddress + "\", " +
                        "\"bleName\":\"" + bleName + "\", " +
                        "\"fileName\":\"" + fileName + "\", " +
                        "\"MT4Time\":\"" + MT4Time + "\"}";
            }
        }
    }
}
