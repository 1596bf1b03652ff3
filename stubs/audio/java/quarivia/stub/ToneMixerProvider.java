// Stand-in for a sound card's mixer, for tests and the example on a machine without audio hardware:
// a microphone that captures a sine tone (Hz from system property quarivia.tone, default 1000) and a
// speaker that keeps what it plays (speakerBytes(), of one line too); both run at the pace of their sample rate.
package quarivia.stub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Supplies Java Sound with one simulated mixer whose lines run on a clock computed from
 * System.nanoTime and the sample rate instead of on hardware. getLine takes the first usable
 * 16-bit mono little-endian signed PCM format from the request, or else 8000 Hz, and builds a Mic
 * or a Speaker. Opening a line registers it with the shared MIXER and notifies its listeners. A
 * Mic's read generates sine samples for the frames its clock has passed, dropping the oldest once
 * more than a buffer's worth is waiting. A Speaker's write waits for room and copies each accepted
 * byte into its own Kept record and the shared ALL record, which speakerBytes returns as copies.
 */
public class ToneMixerProvider extends MixerProvider {
    static final AudioFormat.Encoding PCM = AudioFormat.Encoding.PCM_SIGNED;
    static final int ANY = AudioSystem.NOT_SPECIFIED;
    static final AudioFormat[] FORMATS = {
        new AudioFormat(8000, 16, 1, true, false), new AudioFormat(16000, 16, 1, true, false),
        new AudioFormat(48000, 16, 1, true, false), new AudioFormat(PCM, ANY, 16, 1, 2, ANY, false)};
    static final DataLine.Info MIC = new DataLine.Info(TargetDataLine.class, FORMATS, 2, ANY);
    static final DataLine.Info SPEAKER = new DataLine.Info(SourceDataLine.class, FORMATS, 2, ANY);
    static final Mixer.Info INFO = new Mixer.Info("Quarivia Test Mixer", "quarivia",
        "tone microphone and recording speaker for tests", "1") {};
    static final ToneMixer MIXER = new ToneMixer();
    static final Kept ALL = new Kept(960_000); // 5 to 10 s at 48000 Hz

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return MIXER;
        throw new IllegalArgumentException("no such mixer: " + info);
    }

    /** A copy of the last bytes written to any speaker line (at least 5 s of 48000 Hz). */
    public static byte[] speakerBytes() { return ALL.bytes(); }

    /** A copy of the last bytes written to one speaker line (at least 5 s of 8000 Hz). */
    public static byte[] speakerBytes(Line speaker) { return ((Speaker) speaker).kept.bytes(); }

    public static void clearSpeaker() { synchronized (ALL) { ALL.len = 0; } }

    /** The last bytes written to speakers: when full, the older half goes. */
    static final class Kept {
        final byte[] rec;
        int len;
        Kept(int size) { rec = new byte[size]; }
        synchronized byte[] bytes() { return java.util.Arrays.copyOf(rec, len); }
        synchronized void keep(byte[] b, int off, int n) {
            int half = rec.length / 2;
            if (n > half) { off += n - half; n = half; }
            if (len + n > rec.length) { System.arraycopy(rec, len - half, rec, 0, half); len = half; }
            System.arraycopy(b, off, rec, len, n);
            len += n;
        }
    }

    static boolean usable(AudioFormat f) {
        return f.getEncoding().equals(PCM) && f.getSampleSizeInBits() == 16 && f.getChannels() == 1
            && !f.isBigEndian() && f.getSampleRate() > 0;
    }

    /** Controls and listeners shared by the mixer and its lines. */
    abstract static class Base implements Line {
        final List<LineListener> listeners = new CopyOnWriteArrayList<>();
        volatile boolean open;
        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type t) { return false; }
        @Override public Control getControl(Control.Type t) { throw new IllegalArgumentException("no control " + t); }
        @Override public void addLineListener(LineListener l) { listeners.add(l); }
        @Override public void removeLineListener(LineListener l) { listeners.remove(l); }
        void fire(LineEvent.Type t, long pos) { for (LineListener l : listeners) l.update(new LineEvent(this, t, pos)); }
    }

    static class ToneMixer extends Base implements Mixer {
        final List<Line> lines = new CopyOnWriteArrayList<>();
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { open = true; }
        @Override public void close() { open = false; }
        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {SPEAKER}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[] {MIC}; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info i) { return i.matches(SPEAKER) ? getSourceLineInfo() : new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info i) { return i.matches(MIC) ? getTargetLineInfo() : new Line.Info[0]; }
        @Override public boolean isLineSupported(Line.Info i) { return i.matches(SPEAKER) || i.matches(MIC); }
        @Override public int getMaxLines(Line.Info i) { return isLineSupported(i) ? ANY : 0; }
        @Override public Line[] getSourceLines() { return lines.stream().filter(l -> l instanceof SourceDataLine).toArray(Line[]::new); }
        @Override public Line[] getTargetLines() { return lines.stream().filter(l -> l instanceof TargetDataLine).toArray(Line[]::new); }
        @Override public boolean isSynchronizationSupported(Line[] l, boolean sync) { return false; }
        @Override public void synchronize(Line[] l, boolean sync) { throw new IllegalArgumentException("no synchronization"); }
        @Override public void unsynchronize(Line[] l) { throw new IllegalArgumentException("no synchronization"); }

        @Override public Line getLine(Line.Info info) throws LineUnavailableException {
            AudioFormat f = FORMATS[0];
            if (info instanceof DataLine.Info)
                for (AudioFormat g : ((DataLine.Info) info).getFormats()) if (usable(g)) { f = g; break; }
            if (info.matches(SPEAKER)) return new Speaker(f);
            if (info.matches(MIC)) return new Mic(f);
            throw new IllegalArgumentException("line not supported: " + info);
        }
    }

    /** A data line whose device clock runs at the sample rate while started; dev counts its frames. */
    abstract static class Dl extends Base implements DataLine {
        AudioFormat fmt;
        int buf;               // bytes
        volatile boolean active;
        long dev, pos, t;      // device frames, frames moved by read/write, nanoTime of frame dev

        Dl(AudioFormat f) { fmt = f; }

        public void open(AudioFormat f) throws LineUnavailableException { open(f, ANY); }

        public synchronized void open(AudioFormat f, int bufferSize) throws LineUnavailableException {
            if (!usable(f)) throw new IllegalArgumentException("unsupported format " + f);
            if (open) return;
            fmt = f;
            buf = bufferSize > 0 ? Math.max(2, bufferSize & ~1) : (int) f.getSampleRate() & ~1; // 0.5 s
            dev = pos = 0;
            open = true;
            MIXER.lines.add(this);
            fire(LineEvent.Type.OPEN, 0);
        }

        @Override public void open() throws LineUnavailableException { open(fmt); }

        @Override public synchronized void close() {
            if (!open) return;
            stop();
            open = false;
            MIXER.lines.remove(this);
            fire(LineEvent.Type.CLOSE, dev);
        }

        @Override public synchronized void start() {
            if (!open || active) return;
            t = System.nanoTime();
            active = true;
            fire(LineEvent.Type.START, dev);
        }

        @Override public synchronized void stop() {
            if (!active) return;
            tick();
            active = false;
            fire(LineEvent.Type.STOP, dev);
        }

        /** Moves the device clock on to now; limit caps it (frames). */
        void tick(long limit) {
            if (!active) return;
            double rate = fmt.getSampleRate();
            long f = (long) ((System.nanoTime() - t) * rate / 1e9);
            t += (long) (f * 1e9 / rate);
            dev = Math.min(limit, dev + f);
        }

        abstract void tick();

        /** Sleeps for up to the time of frames (at most 20 ms); true when the thread is interrupted. */
        boolean pause(long frames) {
            LockSupport.parkNanos(Math.min(20_000_000L, (long) (frames * 1e9 / fmt.getSampleRate())));
            return Thread.currentThread().isInterrupted();
        }

        @Override public boolean isRunning() { return active; }
        @Override public boolean isActive() { return active; }
        @Override public AudioFormat getFormat() { return fmt; }
        @Override public int getBufferSize() { return buf; }
        @Override public float getLevel() { return ANY; }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public synchronized long getLongFramePosition() { tick(); return dev; }
        @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / fmt.getSampleRate()); }
    }

    /** Microphone: captures a sine tone into a buffer of buf bytes; read() waits for captured frames. */
    static class Mic extends Dl implements TargetDataLine {
        double tone;

        Mic(AudioFormat f) { super(f); }
        @Override public Line.Info getLineInfo() { return MIC; }

        @Override public synchronized void open(AudioFormat f, int bufferSize) throws LineUnavailableException {
            tone = Double.parseDouble(System.getProperty("quarivia.tone", "1000"));
            super.open(f, bufferSize);
        }

        @Override void tick() { tick(Long.MAX_VALUE); pos = Math.max(pos, dev - buf / 2); } // overrun drops the oldest

        @Override public synchronized int available() { tick(); return open ? (int) (dev - pos) * 2 : 0; }
        @Override public synchronized void flush() { tick(); pos = dev; }
        @Override public void drain() {}

        @Override public int read(byte[] b, int off, int len) {
            if (len % 2 != 0) throw new IllegalArgumentException("not a whole number of frames: " + len);
            int done = 0;
            while (true) {
                synchronized (this) {
                    tick();
                    long n = open ? Math.min((len - done) / 2, dev - pos) : 0;
                    for (; n > 0; n--, pos++) {
                        int s = (int) Math.round(8000 * Math.sin(2 * Math.PI * tone * pos / fmt.getSampleRate()));
                        b[off + done++] = (byte) s;
                        b[off + done++] = (byte) (s >> 8);
                    }
                    if (done == len || !active) return done;
                }
                if (pause((len - done) / 2)) return done;
            }
        }
    }

    /** Speaker: plays its buffer of buf bytes at the sample rate; write() waits for room and keeps the bytes. */
    static class Speaker extends Dl implements SourceDataLine {
        final Kept kept = new Kept(160_000);
        Speaker(AudioFormat f) { super(f); }
        @Override public Line.Info getLineInfo() { return SPEAKER; }

        @Override void tick() { tick(pos); } // cannot play past what was written
        @Override public synchronized int available() { tick(); return open ? buf - (int) (pos - dev) * 2 : 0; }
        @Override public synchronized void flush() { tick(); pos = dev; }

        @Override public void drain() {
            while (true) {
                synchronized (this) { tick(); if (!active || dev >= pos) return; }
                if (pause(Long.MAX_VALUE)) return;
            }
        }

        @Override public int write(byte[] b, int off, int len) {
            if (len % 2 != 0) throw new IllegalArgumentException("not a whole number of frames: " + len);
            int done = 0;
            while (true) {
                synchronized (this) {
                    int n = Math.min(len - done, available());
                    ALL.keep(b, off + done, n);
                    kept.keep(b, off + done, n);
                    pos += n / 2;
                    done += n;
                    if (done == len || !active) return done;
                }
                if (pause((len - done) / 2)) return done;
            }
        }
    }
}
