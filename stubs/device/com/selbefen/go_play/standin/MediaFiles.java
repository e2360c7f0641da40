// STAND-IN for the phone's media parser under Robolectric.
package com.selbefen.go_play.standin;

import android.media.MediaMetadataRetriever;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.support.Matrix;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the phone's media parser under Robolectric, whose MediaMetadataRetriever and
 * MediaPlayer know only what is registered with them. Reads each media file's real duration, and
 * for MP4 its size and rotation (WAV from its RIFF header, MP4 from its boxes through mp4parser), and
 * registers them with ShadowMediaMetadataRetriever and ShadowMediaPlayer, so the app computes from
 * the files themselves. A file that is neither WAV nor MP4 is left unregistered.
 */
public final class MediaFiles {
    private MediaFiles() {
    }

    /** Registers the file, or every file below the folder. */
    public static void register(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) register(child);
            return;
        }
        try {
            long durationMs;
            String width = null, height = null, rotation = null;
            byte[] magic = new byte[12];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                if (in.read(magic) < 12) return;
                if (new String(magic, 0, 4, "US-ASCII").equals("RIFF")) {
                    durationMs = wavDuration(in);
                } else if (new String(magic, 4, 4, "US-ASCII").equals("ftyp")) {
                    try (IsoFile iso = new IsoFile(file)) {
                        MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
                        durationMs = mvhd.getDuration() * 1000 / mvhd.getTimescale();
                        for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
                            TrackHeaderBox tkhd = track.getTrackHeaderBox();
                            if (tkhd.getWidth() > 0) {
                                width = String.valueOf((int) tkhd.getWidth());
                                height = String.valueOf((int) tkhd.getHeight());
                                Matrix m = tkhd.getMatrix();
                                rotation = m.equals(Matrix.ROTATE_90) ? "90" : m.equals(Matrix.ROTATE_180) ? "180"
                                        : m.equals(Matrix.ROTATE_270) ? "270" : "0";
                                break;
                            }
                        }
                    }
                } else {
                    return;
                }
            }
            String path = file.getPath();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
            if (width != null) {
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
        } catch (IOException | RuntimeException e) {
            // Not a readable WAV or MP4: stays unknown, as on a phone that cannot parse it.
        }
    }

    /** Walks the RIFF chunks after "WAVE": byte rate from "fmt ", length from "data". */
    private static long wavDuration(RandomAccessFile in) throws IOException {
        long byteRate = 0;
        while (in.getFilePointer() + 8 <= in.length()) {
            byte[] id = new byte[4];
            in.readFully(id);
            long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            String chunk = new String(id, "US-ASCII");
            if (chunk.equals("fmt ")) {
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                in.seek(in.getFilePointer() - 12 + size + (size & 1));
            } else if (chunk.equals("data")) {
                return byteRate == 0 ? 0 : size * 1000 / byteRate;
            } else {
                in.seek(in.getFilePointer() + size + (size & 1));
            }
        }
        return 0;
    }
}
