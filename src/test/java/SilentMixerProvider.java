/*
 * Supplies javax.sound.sampled with one mixer, built as a dynamic proxy. The mixer offers a single
 * SourceDataLine, also a proxy, which drops the written bytes and sleeps for their play time. Both
 * proxies dispatch on the method name, and any method they do not list gets a zero or null value
 * from defaultValue. Each getMixer call builds a new mixer, and each getLine call builds a new
 * line with its own format.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in sound device for the tests: this machine has no audio device, so MicroEmulator's MIDI
 * player could not open a line. The mixer hands out one output line that plays nothing and only
 * lets the time of the written sound pass.
 */
public class SilentMixerProvider extends MixerProvider {
    /**
     * An anonymous subclass, because Mixer.Info's constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "no sound device", "1") { };
    static final Line.Info LINE = new Line.Info(SourceDataLine.class);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * The info argument is ignored, so any request gets this mixer.
     */
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getMixerInfo": return INFO;
                // With no argument all source lines are listed; with one, a single entry comes
                // back only if it matches SourceDataLine.
                case "getSourceLineInfo": return args == null || LINE.matches((Line.Info) args[0]) ? new Line.Info[] {LINE} : new Line.Info[0];
                // Builds an empty array of the method's own return type, so Line.Info[] and Line[]
                // callers both get the right type.
                case "getTargetLineInfo": case "getSourceLines": case "getTargetLines": return method.getReturnType().cast(java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0));
                case "isLineSupported": return LINE.matches((Line.Info) args[0]);
                case "getLine": return line();
                // -1 is AudioSystem.NOT_SPECIFIED, which means no line limit.
                case "getMaxLines": return -1;
                default: return defaultValue(method.getReturnType());
            }
        });
    }

    static SourceDataLine line() {
        // A one-element array lets the handler replace the format; the default is 44100 Hz, 16-bit
        // stereo, signed little-endian, 4 bytes a frame.
        AudioFormat[] format = {new AudioFormat(44100, 16, 2, true, false)};
        return (SourceDataLine) Proxy.newProxyInstance(SourceDataLine.class.getClassLoader(), new Class<?>[] {SourceDataLine.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "open":
                    // An open call without arguments keeps the default format.
                    if (args != null) {
                        format[0] = (AudioFormat) args[0];
                    }
                    return null;
                case "write":
                    // Sleep time is bytes * 1000 / (frame rate * frame size): 4096 bytes at 44100
                    // * 4 bytes a second gives 23 ms, and the full count is reported as written.
                    Thread.sleep((long) ((int) args[2] * 1000L / (format[0].getFrameRate() * format[0].getFrameSize())));
                    return args[2];
                case "getFormat": return format[0];
                // A fixed 4096 means a writer always sees room in the buffer.
                case "getBufferSize": case "available": return 4096;
                case "getLineInfo": return LINE;
                case "isOpen": return true;
                case "getControls": return new javax.sound.sampled.Control[0];
                default: return defaultValue(method.getReturnType());
            }
        });
    }

    /**
     * Covers boolean, int, long and float; every other type, including void, gets null.
     */
    static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        return null;
    }
}
