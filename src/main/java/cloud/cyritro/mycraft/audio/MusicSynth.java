/*
 * Synthesizes ambient music on a daemon thread. Each loop iteration builds one beat from a
 * randomly chosen lead and bass tone, mixes in a delayed echo, spreads it across two channels and
 * writes it to the audio device. start opens the device and launches the thread. stop clears the
 * running flag and joins the thread before disposing the device, so the device is released after
 * the loop has returned unless the join is interrupted.
 */
package cloud.cyritro.mycraft.audio;

import cloud.cyritro.mycraft.settings.GameSettings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.utils.Disposable;

import java.util.Random;

/**
 * Generative ambient music: plucked sine tones from a pentatonic scale over a
 * bass note, with a simple echo. Runs on a dedicated thread, streaming
 * PCM to an {@link AudioDevice}. Toggle via GameSettings.musicEnabled.
 */
public final class MusicSynth implements Disposable {
    private static final int SAMPLE_RATE = 22050;
    private static final float MASTER_GAIN = 0.04f;
    private static final float[] PENT = {220.00f, 261.63f, 293.66f, 329.63f, 392.00f, 440.00f};
    private static final float[] BASS = {110.00f, 130.81f, 146.83f, 164.81f};

    private final GameSettings settings;
    private final Random rng = new Random();
    private Thread worker;
    private AudioDevice device;
    private volatile boolean running;

    public MusicSynth(GameSettings settings) {
        this.settings = settings;
    }

    public void start() {
        if (running) return;
        // If the device cannot be created, the error is logged and running stays false, so start
        // can be tried again.
        if (settings == null || !settings.musicEnabled) return;
        try {
            // stereo
            device = Gdx.audio.newAudioDevice(SAMPLE_RATE, false);
        } catch (Throwable t) {
            Gdx.app.error("MusicSynth", "Audio device unavailable: " + t.getMessage());
            return;
        }
        running = true;
        worker = new Thread(this::loop, "cloudlife-music");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Waits for the worker to finish its current write before the device is
     * disposed.
     */
    public void stop() {
        running = false;
        if (worker != null) {
            try { worker.join(); } catch (InterruptedException ignored) {}
            worker = null;
        }
        if (device != null) {
            device.dispose();
            device = null;
        }
    }

    private void loop() {
        float beatHz = 1.6f;           // ~96 BPM
        float beatLen = 1f / beatHz;
        // One beat is 1/1.6 = 0.625 s, so each buffer holds 22050 × 0.625 ≈ 13781 samples. The
        // stereo buffer is twice that, interleaved left and right.
        int samplesPerBeat = (int) (SAMPLE_RATE * beatLen);
        float t = 0;
        float[] buf = new float[samplesPerBeat];
        float[] stereo = new float[samplesPerBeat * 2];
        // 3969 samples at 22050 Hz is 0.18 s. The buffer persists across beats, so echoes from a
        // beat's tail spill into the next.
        int reverbDelay = 3969; // ~180 ms echo delay
        float[] reverb = new float[reverbDelay];
        int reverbIdx = 0;

        while (running) {
            // While music is off, the thread idles in 100 ms sleeps instead of exiting, so
            // re-enabling music resumes without a restart; an interrupt ends it.
            if (settings == null || !settings.musicEnabled) {
                try { Thread.sleep(100); } catch (InterruptedException e) { break; }
                continue;
            }
            float fLead = PENT[rng.nextInt(PENT.length)];
            float fBass = BASS[rng.nextInt(BASS.length)];
            for (int i = 0; i < samplesPerBeat; i++) {
                float ts = i / (float) SAMPLE_RATE;
                // exp(-4t) falls to about 0.08 by the end of the 0.625 s beat.
                float env = (float) Math.exp(-ts * 4.0f); // exponential pluck decay
                float lead = (float) Math.sin(Math.PI * 2 * fLead * ts) * 0.5f;
                float bass = (float) Math.sin(Math.PI * 2 * fBass * ts) * 0.4f;
                float dry = (lead + bass) * env;
                float wet = reverb[reverbIdx];
                float v = (dry + wet * 0.35f) * MASTER_GAIN;
                // Each slot is read before it is overwritten, so each output sample gets one echo
                // of the dry signal from 3969 samples earlier at 0.6 × 0.35 = 0.21 gain. The echo
                // is not fed back into the buffer.
                reverb[reverbIdx] = dry * 0.6f;
                reverbIdx = (reverbIdx + 1) % reverbDelay;
                buf[i] = v;
            }
            // mono → pseudo-stereo, alternating a louder side each second
            boolean panLeft = (System.currentTimeMillis() / 1000 % 2) == 0;
            for (int i = 0; i < samplesPerBeat; i++) {
                float l = buf[i] * (panLeft ? 1f : 0.7f);
                float r = buf[i] * (panLeft ? 0.7f : 1f);
                stereo[i * 2] = l;
                stereo[i * 2 + 1] = r;
            }

            try {
                // writeSamples blocks until the device has taken the data, which paces the loop in
                // real time.
                device.writeSamples(stereo, 0, stereo.length);
            } catch (Throwable th) {
                // device gone — stop the worker
                break;
            }
            t += beatLen;
            if (t > 180) { t = 0; } // wrap after 3 min
        }
    }

    @Override
    public void dispose() { stop(); }
}
