/*
 * STAND-IN for the maker's native clip library com.selbefen.avclip.AvClipCore, which no registry
 * serves. Written from its callers (clips/VideoClipsFragment.exportClip, activity/AudioClipsActivity)
 * with only the calls they make. It does the work in plain Java (WAV/PCM) and with org.mp4parser
 * isoparser/muxer (MP4). Times are in ms; the last int is a stream mask: 0 all, 1 video, 2 audio,
 * 3 video+audio. Calls return 0 on success, -1 on failure (the callers ignore it).
 *
 * Not rebuilt here (no codec in plain Java): AAC encode/decode and frame-accurate video cuts.
 * The nearest honest thing is done instead:
 * - WAV is cut exactly (out-of-range parts become silence) and audio results are WAV data whatever
 *   the output is named (.m4a/.mp4); the callers rename such files to .wav.
 * - MP4 tracks are cut from the last sync sample at or before the start; an edit list hides the
 *   lead-in (a player that ignores edit lists shows it).
 * - mixAudio weights two 16-bit WAV inputs sample by sample; with a weight of 0 or 1 (all the callers
 *   pass) or a compressed (MP4/AAC) input it copies the input with the larger weight.
 * - joinStreams puts WAV audio into the MP4 as raw PCM ('sowt') instead of AAC.
 * - execute runs only "ffmpeg -f concat -i <list> -c copy <out>", in Java, without a shell.
 */
package com.selbefen.avclip;

import android.util.Log;

import org.mp4parser.Container;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Edit;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AppendTrack;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AvClipCore {
    private static final String TAG = "AvClipCore";

    /** Segment [startMs, startMs+durMs) of in. */
    public int cutClip(String in, String out, int startMs, int durMs, int mask) {
        try {
            Wav w = Wav.open(in);
            if (w != null) {
                if (mask == 1) return -1;
                cutWav(in, w, out, startMs, Math.max(0, durMs));
                return 0;
            }
            List<Track> tracks = new ArrayList<Track>();
            for (Track t : pick(MovieCreator.build(in), mask)) tracks.add(clip(t, startMs / 1000.0, durMs / 1000.0));
            if (tracks.isEmpty() && mask == 2) return silence(out, durMs / 1000.0);
            return write(tracks, out);
        } catch (Exception e) {
            return fail("cutClip " + in, e);
        }
    }

    /** Copies the streams of in chosen by mask; asking a file without sound for audio gives silence. */
    public int copyStreams(String in, String out, int mask) {
        try {
            if (Wav.open(in) != null) return mask == 1 ? -1 : copy(in, out);
            Movie m = MovieCreator.build(in);
            List<Track> tracks = pick(m, mask);
            if (tracks.isEmpty() && mask == 2) return silence(out, seconds(m.getTracks()));
            return write(tracks, out);
        } catch (Exception e) {
            return fail("copyStreams " + in, e);
        }
    }

    /** out = w*a + (1-w)*b. */
    public int mixAudio(String a, String b, String out, float w) {
        try {
            if (w == 0f || w == 1f) return copy(w == 1f ? a : b, out); // the other input is not needed
            Wav wa = Wav.open(a), wb = Wav.open(b);
            if (wa == null || wb == null || wa.bits != 16 || wb.bits != 16) return copy(w > 0.5f ? a : b, out);
            short[] x = wa.pcm16(a), y = wb.pcm16(b);
            int na = x.length / wa.ch, nb = (int) ((long) (y.length / wb.ch) * wa.rate / wb.rate), n = Math.max(na, nb);
            ByteBuffer r = ByteBuffer.allocate(n * wa.ch * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < n; i++) {
                int j = (int) ((long) i * wb.rate / wa.rate);
                for (int c = 0; c < wa.ch; c++) {
                    float s = w * (i < na ? x[i * wa.ch + c] : 0) + (1 - w) * (j * wb.ch < y.length ? y[j * wb.ch + Math.min(c, wb.ch - 1)] : 0);
                    r.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(s))));
                }
            }
            OutputStream o = wavOut(out, wa.fmt, r.capacity());
            try {
                o.write(r.array());
            } finally {
                o.close();
            }
            return 0;
        } catch (Exception e) {
            return fail("mixAudio " + a + " " + b, e);
        }
    }

    /** Video of v with audio of a (mask 3); mask 1 or 2 keeps only that side. */
    public int joinStreams(String v, String a, String out, int mask) {
        try {
            List<Track> tracks = new ArrayList<Track>();
            if (mask != 2) tracks.addAll(tracks(v, 1));
            if (mask != 1) tracks.addAll(tracks(a, 2));
            return write(tracks, out);
        } catch (Exception e) {
            return fail("joinStreams " + v + " " + a, e);
        }
    }

    /** Only "ffmpeg -f concat -i <list> -c copy <out>": the listed files joined without re-encoding. */
    public int execute(String cmd) {
        String[] p = cmd.trim().split("\\s+");
        if (p.length != 8 || !"ffmpeg -f concat -i".equals(p[0] + " " + p[1] + " " + p[2] + " " + p[3])
                || !"-c".equals(p[5]) || !"copy".equals(p[6])) {
            Log.w(TAG, "execute: unsupported command " + cmd);
            return -1;
        }
        try {
            File list = new File(p[4]);
            List<Movie> movies = new ArrayList<Movie>();
            BufferedReader r = new BufferedReader(new FileReader(list));
            try {
                for (String line; (line = r.readLine()) != null; ) {
                    line = line.trim();
                    if (!line.startsWith("file ")) continue;
                    File f = new File(line.substring(5).trim());
                    movies.add(MovieCreator.build((f.isAbsolute() ? f : new File(list.getParentFile(), f.getPath())).getPath()));
                }
            } finally {
                r.close();
            }
            return write(concat(movies), p[7]);
        } catch (Exception e) {
            return fail("execute " + cmd, e);
        }
    }

    private static List<Track> concat(List<Movie> movies) throws IOException {
        List<Track> result = new ArrayList<Track>();
        for (String handler : new String[]{"vide", "soun"}) {
            List<Track> parts = new ArrayList<Track>();
            List<Double> gaps = new ArrayList<Double>();
            for (Movie m : movies) {
                Track found = null;
                for (Track t : m.getTracks()) if (found == null && handler.equals(t.getHandler())) found = t;
                if (found != null) parts.add(found);
                gaps.add(found == null ? seconds(m.getTracks()) : null);
            }
            if (parts.isEmpty()) continue;
            AppendTrack joined = new AppendTrack(parts.toArray(new Track[0]));
            long ts = joined.getTrackMetaData().getTimescale(), base = 0;
            int k = 0;
            // One edit per part keeps each part's own edit list (cut lead-ins) and any gap where a part lacks the stream.
            for (Double gap : gaps) {
                if (gap != null) {
                    joined.getEdits().add(new Edit(-1, ts, 1, gap));
                    continue;
                }
                Track t = parts.get(k++);
                long pts = t.getTrackMetaData().getTimescale();
                if (t.getEdits().isEmpty()) joined.getEdits().add(new Edit(base, ts, 1, t.getDuration() / (double) pts));
                for (Edit e : t.getEdits())
                    joined.getEdits().add(new Edit(e.getMediaTime() < 0 ? -1 : base + e.getMediaTime() * ts / e.getTimeScale(), ts, e.getMediaRate(), e.getSegmentDuration()));
                base += t.getDuration() * ts / pts;
            }
            result.add(joined);
        }
        return result;
    }

    /** Samples from the last sync sample at or before start to the one covering start+dur; an edit skips the lead-in. */
    private static Track clip(Track t, double start, double dur) {
        long ts = t.getTrackMetaData().getTimescale(), lead = 0;
        for (Edit e : t.getEdits()) if (e.getMediaTime() >= 0) { lead = e.getMediaTime() * ts / e.getTimeScale(); break; }
        long from = Math.round(Math.max(0, start) * ts) + lead, to = from + Math.round(Math.max(0, dur) * ts);
        long[] d = t.getSampleDurations(), sync = t.getSyncSamples();
        int first = 0, last = 0;
        long time = 0, firstTime = 0;
        for (int i = 0; i < d.length; i++) {
            if (time <= from && (sync == null || sync.length == 0 || Arrays.binarySearch(sync, i + 1) >= 0)) {
                first = i;
                firstTime = time;
            }
            if (time < to) last = i + 1;
            time += d[i];
        }
        long end = 0;
        for (int i = 0; i < last; i++) end += d[i];
        last = Math.max(last, first + 1);
        ClippedTrack c = new ClippedTrack(t, first, last);
        long skip = Math.min(from, end) - firstTime;
        c.getEdits().add(new Edit(Math.max(0, skip), ts, 1, Math.max(0, Math.min(to, end) - firstTime - skip) / (double) ts));
        return c;
    }

    private static List<Track> tracks(String path, int mask) throws IOException {
        Wav w = Wav.open(path);
        if (w == null) return pick(MovieCreator.build(path), mask);
        return mask == 1 ? Collections.<Track>emptyList() : Collections.<Track>singletonList(new PcmTrack(path, w));
    }

    private static List<Track> pick(Movie m, int mask) {
        List<Track> r = new ArrayList<Track>();
        for (Track t : m.getTracks())
            if (mask == 0 || ((mask & 1) != 0 && "vide".equals(t.getHandler())) || ((mask & 2) != 0 && "soun".equals(t.getHandler()))) r.add(t);
        return r;
    }

    private static double seconds(List<Track> tracks) {
        double max = 0;
        for (Track t : tracks) {
            double s = 0;
            for (Edit e : t.getEdits()) s += e.getSegmentDuration();
            max = Math.max(max, t.getEdits().isEmpty() ? t.getDuration() / (double) t.getTrackMetaData().getTimescale() : s);
        }
        return max;
    }

    private static int write(List<Track> tracks, String out) throws IOException {
        if (tracks.isEmpty()) throw new IOException("no stream for " + out);
        for (int i = 0; i < tracks.size(); i++) tracks.get(i).getTrackMetaData().setTrackId(i + 1);
        final DefaultMp4Builder builder = new DefaultMp4Builder();
        // Movie.getTimescale() (gcd) differs from the builder's (lcm), which scales edit lists wrongly.
        Container c = builder.build(new Movie(tracks) {
            @Override
            public long getTimescale() {
                return builder.getTimescale(this);
            }
        });
        FileOutputStream o = new FileOutputStream(out);
        try {
            c.writeContainer(o.getChannel());
        } finally {
            o.close();
            for (Track t : tracks) t.close();
        }
        return 0;
    }

    private static int copy(String in, String out) throws IOException {
        FileChannel i = new FileInputStream(in).getChannel(), o = new FileOutputStream(out).getChannel();
        try {
            for (long pos = 0, n = i.size(); pos < n; ) pos += i.transferTo(pos, n - pos, o);
        } finally {
            i.close();
            o.close();
        }
        return 0;
    }

    private static int fail(String what, Exception e) {
        Log.w(TAG, what + " failed", e);
        return -1;
    }

    /** Mono 16-bit 8 kHz silence, for a source that has no sound. */
    private static int silence(String out, double seconds) throws IOException {
        byte[] fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).array();
        long n = Math.round(Math.max(0, seconds) * 8000) * 2;
        OutputStream o = wavOut(out, fmt, n);
        try {
            for (long i = 0; i < n; i++) o.write(0);
        } finally {
            o.close();
        }
        return 0;
    }

    private static void cutWav(String in, Wav w, String out, long startMs, long durMs) throws IOException {
        long total = w.len / w.align, n = durMs * w.rate / 1000, first = startMs * w.rate / 1000;
        if (startMs * w.rate % 1000 < 0) first--;
        long pre = Math.min(n, Math.max(0, -first)), copied = Math.max(0, Math.min(first + n, total) - Math.max(first, 0)), post = n - pre - copied;
        int silent = w.bits == 8 ? 0x80 : 0;
        OutputStream o = wavOut(out, w.fmt, n * w.align);
        RandomAccessFile r = new RandomAccessFile(in, "r");
        try {
            for (long i = 0; i < pre * w.align; i++) o.write(silent);
            r.seek(w.off + Math.max(first, 0) * w.align);
            byte[] buf = new byte[65536];
            for (long left = copied * w.align; left > 0; ) {
                int k = r.read(buf, 0, (int) Math.min(buf.length, left));
                if (k < 0) throw new IOException("short read " + in);
                o.write(buf, 0, k);
                left -= k;
            }
            for (long i = 0; i < post * w.align; i++) o.write(silent);
        } finally {
            r.close();
            o.close();
        }
    }

    private static OutputStream wavOut(String out, byte[] fmt, long dataLen) throws IOException {
        OutputStream o = new BufferedOutputStream(new FileOutputStream(out), 65536);
        ByteBuffer h = ByteBuffer.allocate(28 + fmt.length).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes("US-ASCII")).putInt((int) (20 + fmt.length + dataLen)).put("WAVEfmt ".getBytes("US-ASCII"))
                .putInt(fmt.length).put(fmt).put("data".getBytes("US-ASCII")).putInt((int) dataLen);
        o.write(h.array());
        return o;
    }

    /** The fmt and data chunks of a RIFF/WAVE file. */
    private static final class Wav {
        byte[] fmt;
        int ch, rate, bits, align;
        long off, len;

        /** null when the file is not WAV. */
        static Wav open(String path) throws IOException {
            RandomAccessFile r = new RandomAccessFile(path, "r");
            try {
                byte[] id = new byte[12];
                if (r.read(id) != 12 || !"RIFF".equals(new String(id, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(id, 8, 4, "US-ASCII"))) return null;
                Wav w = new Wav();
                byte[] head = new byte[8];
                while (r.read(head) == 8) {
                    long size = ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
                    String name = new String(head, 0, 4, "US-ASCII");
                    if (name.equals("fmt ")) {
                        r.readFully(w.fmt = new byte[(int) size]);
                        ByteBuffer f = ByteBuffer.wrap(w.fmt).order(ByteOrder.LITTLE_ENDIAN);
                        w.ch = f.getShort(2);
                        w.rate = f.getInt(4);
                        w.align = f.getShort(12);
                        w.bits = f.getShort(14);
                        if ((size & 1) != 0) r.skipBytes(1);
                    } else if (name.equals("data")) {
                        w.off = r.getFilePointer();
                        w.len = size == 0 || size > r.length() - w.off ? r.length() - w.off : size; // unfinished recordings
                        return w.fmt == null ? null : w;
                    } else {
                        r.seek(r.getFilePointer() + size + (size & 1));
                    }
                }
                return null;
            } finally {
                r.close();
            }
        }

        short[] pcm16(String path) throws IOException {
            byte[] b = new byte[(int) (len / align * align)];
            RandomAccessFile r = new RandomAccessFile(path, "r");
            try {
                r.seek(off);
                r.readFully(b);
            } finally {
                r.close();
            }
            short[] s = new short[b.length / 2];
            ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
            return s;
        }
    }

    /** WAV data as an MP4 audio track of raw little-endian PCM ('sowt'), 1024 frames a sample. */
    private static final class PcmTrack extends AbstractTrack {
        private final FileChannel channel;
        private final List<Sample> samples = new ArrayList<Sample>();
        private final long[] durations;
        private final AudioSampleEntry entry = new AudioSampleEntry("sowt");
        private final TrackMetaData meta = new TrackMetaData();

        PcmTrack(String path, Wav w) throws IOException {
            super(new File(path).getName());
            entry.setChannelCount(w.ch);
            entry.setSampleSize(w.bits);
            entry.setSampleRate(w.rate);
            entry.setDataReferenceIndex(1);
            meta.setTimescale(w.rate);
            channel = new FileInputStream(path).getChannel();
            ByteBuffer data = channel.map(FileChannel.MapMode.READ_ONLY, w.off, w.len / w.align * w.align);
            long frames = w.len / w.align;
            durations = new long[(int) ((frames + 1023) / 1024)];
            for (int i = 0; i < durations.length; i++) {
                durations[i] = Math.min(1024, frames - i * 1024L);
                Buffer s = data.duplicate(); // Buffer: the ByteBuffer overloads of position/limit are newer than Android's
                s.position(i * 1024 * w.align).limit((int) (i * 1024 * w.align + durations[i] * w.align));
                samples.add(new SampleImpl(((ByteBuffer) s).slice(), entry));
            }
        }

        public List<SampleEntry> getSampleEntries() { return Collections.<SampleEntry>singletonList(entry); }
        public long[] getSampleDurations() { return durations; }
        public TrackMetaData getTrackMetaData() { return meta; }
        public String getHandler() { return "soun"; }
        public List<Sample> getSamples() { return samples; }
        public void close() throws IOException { channel.close(); }
    }
}
