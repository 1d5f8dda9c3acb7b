/*
 * Builds a fixed set of short sound effects once, at construction, and plays them on demand. Each
 * recipe passes a per-sample function to synthesize, which samples it at SAMPLE_RATE over the
 * effect's length, clamps it, and packs 16-bit mono PCM behind a WAV header. fromPcm writes those
 * bytes to a local file and loads it as a Sound stored in the enum map. play checks the settings
 * flag on every call, and dispose releases all loaded sounds. All noise voices draw from one
 * seeded generator, so each effect's noise depends on the order in which effects are built.
 */
package cloud.cyritro.mycraft.audio;

import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Disposable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Random;

/**
 * Procedural sound effects.
 * Each effect is generated once into 16-bit PCM WAV bytes (linear
 * envelopes + sine / noise voices), written to a file in the local
 * "sfx" folder, and loaded as a libGDX Sound.
 */
public final class SfxSynth implements Disposable {

    private static final int SAMPLE_RATE = 22050;
    /**
     * Volume passed to every play call.
     */
    private static final float MASTER_GAIN = 0.1f;

    public enum Sfx { WALK, JUMP, PLACE, BREAK, DOOR, BIRD, BUZZ }

    private final EnumMap<Sfx, Sound> sounds = new EnumMap<>(Sfx.class);
    private final GameSettings settings;

    public SfxSynth(GameSettings settings) {
        this.settings = settings;
        // If any build step throws, the remaining effects are never added, and play quietly does
        // nothing for kinds missing from the map.
        try {
            sounds.put(Sfx.WALK,  fromPcm(walk()));
            sounds.put(Sfx.JUMP,  fromPcm(jump()));
            sounds.put(Sfx.PLACE, fromPcm(place()));
            sounds.put(Sfx.BREAK, fromPcm(breakBlock()));
            sounds.put(Sfx.DOOR,  fromPcm(door()));
            sounds.put(Sfx.BIRD,  fromPcm(bird()));
            sounds.put(Sfx.BUZZ,  fromPcm(buzz()));
        } catch (Exception e) {
            Gdx.app.error("SfxSynth", "Failed to build SFX", e);
        }
    }

    public void play(Sfx kind) {
        // A null settings object means every sound stays silent.
        if (settings == null || !settings.audioEnabled) return;
        Sound s = sounds.get(kind);
        if (s != null) s.play(MASTER_GAIN);
    }

    // ---- Recipes ----

    private static byte[] walk() {
        return synthesize(0.12f, (t, len) -> {
            float env = env(t, len, 0.005f, 0.03f, 0.06f);
            return noise(t) * env * 0.6f;
        });
    }

    private static byte[] jump() {
        return synthesize(0.18f, (t, len) -> {
            // f slides linearly from 220 Hz at the start towards 140 Hz at the end of the 0.18 s
            // clip.
            float f = 220f - (t / len) * 80f;
            float env = env(t, len, 0.005f, 0.05f, 0.1f);
            return (float) Math.sin(t * f * 2 * Math.PI) * env;
        });
    }

    private static byte[] place() {
        return synthesize(0.18f, (t, len) -> {
            float f = 90f;
            float env = env(t, len, 0.002f, 0.05f, 0.1f);
            float thud = ((float) Math.sin(t * f * 2 * Math.PI)) * 0.6f + noise(t) * 0.4f;
            return thud * env;
        });
    }

    private static byte[] breakBlock() {
        return synthesize(0.22f, (t, len) -> {
            float f = 140f - (t / len) * 60f;
            float env = env(t, len, 0.002f, 0.05f, 0.15f);
            float crack = ((float) Math.sin(t * f * 2 * Math.PI)) * 0.3f + noise(t) * 0.7f;
            return crack * env;
        });
    }

    private static byte[] door() {
        return synthesize(0.3f, (t, len) -> {
            // sin(t * 12) runs at 12 radians per second, so f wobbles between 80 and 140 Hz.
            float f = 110f + (float) Math.sin(t * 12) * 30f;
            float env = env(t, len, 0.01f, 0.06f, 0.2f);
            float creak = ((float) Math.sin(t * f * 2 * Math.PI)) * 0.7f + noise(t) * 0.2f;
            return creak * env;
        });
    }

    private static byte[] bird() {
        return synthesize(0.4f, (t, len) -> {
            // Fast vibrato moves f between 1200 and 2400 Hz.
            float f = 1800f + (float) Math.sin(t * 28) * 600f;
            float env = env(t, len, 0.02f, 0.08f, 0.25f);
            return (float) Math.sin(t * f * 2 * Math.PI) * env * 0.4f;
        });
    }

    private static byte[] buzz() {
        return synthesize(0.4f, (t, len) -> {
            float f = 250f + (float) Math.sin(t * 60) * 30f;
            float env = env(t, len, 0.02f, 0.1f, 0.25f);
            // The second term uses f * 3π, so it sits at 1.5 times f rather than twice f.
            float saw = ((float) Math.sin(t * f * 2 * Math.PI)) * 0.6f
                    + ((float) Math.sin(t * f * 3 * Math.PI)) * 0.3f;
            return saw * env;
        });
    }

    /** Linear attack/sustain/release envelope over total len. */
    private static float env(float t, float total, float attack, float sustain, float release) {
        // The fade length is whatever remains of total after attack and sustain. For walk, total
        // 0.12 leaves r = 0.085. At t = 0.0775 this gives 1 - (0.0775 - 0.035) / 0.085 = 0.5.
        if (t < attack) return t / attack;
        if (t < attack + sustain) return 1f;
        float r = total - attack - sustain;
        // If attack plus sustain fill the whole length, there is no time left to fade, so the
        // output is 0.
        if (r <= 0) return 0f;
        return Math.max(0, 1f - ((t - attack - sustain) / r));
    }

    /**
     * A fixed seed makes the generated noise repeat identically on every run.
     */
    private static final Random NOISE = new Random(54321);
    private static float noise(float t) {
        return (NOISE.nextFloat() * 2f - 1f);
    }

    private interface VoiceFn { float sample(float t, float len); }

    private static byte[] synthesize(float seconds, VoiceFn voice) {
        // For example, 0.4 s gives 8820 samples, so the buffer holds 44 header bytes plus 17640
        // data bytes.
        int samples = (int) (seconds * SAMPLE_RATE);
        ByteBuffer buf = ByteBuffer.allocate(44 + samples * 2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        writeWavHeader(buf, samples, 1);
        for (int i = 0; i < samples; i++) {
            float t = i / (float) SAMPLE_RATE;
            float v = voice.sample(t, seconds);
            // Clamping keeps v * Short.MAX_VALUE inside the short range, so the cast cannot wrap
            // around.
            v = Math.max(-1f, Math.min(1f, v));
            buf.putShort((short) (v * Short.MAX_VALUE));
        }
        return buf.array();
    }

    /**
     * Writes exactly 44 bytes, which matches the 44 reserved in synthesize. The RIFF size field,
     * 36 + dataSize, equals the total file length minus 8.
     */
    static void writeWavHeader(ByteBuffer buf, int samples, int channels) {
        int byteRate = SAMPLE_RATE * channels * 2;
        int dataSize = samples * channels * 2;
        buf.put((byte) 'R').put((byte) 'I').put((byte) 'F').put((byte) 'F');
        buf.putInt(36 + dataSize);
        buf.put((byte) 'W').put((byte) 'A').put((byte) 'V').put((byte) 'E');
        buf.put((byte) 'f').put((byte) 'm').put((byte) 't').put((byte) ' ');
        buf.putInt(16);
        // Format code 1 means uncompressed PCM.
        buf.putShort((short) 1);
        buf.putShort((short) channels);
        buf.putInt(SAMPLE_RATE);
        buf.putInt(byteRate);
        buf.putShort((short) (channels * 2));
        buf.putShort((short) 16);
        buf.put((byte) 'd').put((byte) 'a').put((byte) 't').put((byte) 'a');
        buf.putInt(dataSize);
    }

    static Sound fromPcm(byte[] wav) throws IOException {
        FileHandle dir = Gdx.files.local("sfx");
        if (!dir.exists()) dir.mkdirs();
        // Each call writes a file named after its content, because newSound loads from a FileHandle,
        // not from bytes. Later runs overwrite the same files instead of adding new ones.
        FileHandle fh = dir.child("sfx-" + Integer.toHexString(Arrays.hashCode(wav)) + ".wav");
        fh.writeBytes(wav, false);
        return Gdx.audio.newSound(fh);
    }

    @Override
    public void dispose() {
        for (Sound s : sounds.values()) s.dispose();
        // Clearing the map makes any later play call find no sound and do nothing.
        sounds.clear();
    }
}
