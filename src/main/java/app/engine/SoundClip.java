/*
 * Loads a WAV resource fully into a static AudioTrack and controls its playback, looping, rate and
 * volume. The constructor reads the header and sample bytes, builds the track and writes them
 * once; later calls replay that data from memory. The playing flag is set by start and restart and
 * cleared by stop and release, and pause and resume act only while it is set, without changing it.
 */
package app.engine;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.calnedor.puzzlemagicfree.GameUtils;

import java.io.IOException;
import java.io.InputStream;

public class SoundClip
{
    private final Context context;

    private final int resId;

    private final boolean looping;

    private boolean playing;

    private AudioTrack track;

    public float speed;

    private int dataSize;

    private int bytesPerSample;

    private int channelCount;

    private int sampleRate;

    private float volume;

    private final float initialVolume;

    public SoundClip(final Context context, final int resId)
    {
        this(context, resId, 1.0f, true);
    }

    public SoundClip(final Context context, final int resId, final boolean looping)
    {
        this(context, resId, 1.0f, looping);
    }

    public SoundClip(final Context context, final int resId, final float volume, final boolean looping)
    {
        this.context = context;

        this.resId = resId;

        // Runs before the fields below are set, so it takes looping as a parameter, and before
        // setVolume, which needs the track.
        this.loadData(looping);

        this.speed = 1;

        this.looping = looping;

        this.playing = false;

        
        this.volume = volume;
        
        this.initialVolume = volume;

        this.setVolume(this.volume);
    }

    private void loadData(final boolean looping)
    {
        this.bytesPerSample = 2;

        final Resources resources = this.context.getResources();

        final InputStream inputStream = resources.openRawResource(this.resId);

        WavHeader header = null;

        byte[] samples = {};

        try
        {
            header = WavHeader.read(inputStream);

            samples = readSamples(header, inputStream);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        this.channelCount = (header.stereo == true) ? 2 : 1;

        this.sampleRate = header.sampleRate;

        // Buffer size in bytes equals the sample data length, since static mode needs the whole
        // clip to fit.
        this.track = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, header.channelConfig(), AudioFormat.ENCODING_PCM_16BIT, samples.length, AudioTrack.MODE_STATIC);

        this.track.write(samples, 0, samples.length);

        this.dataSize = samples.length;

        // A frame is one 16-bit sample per channel: 40000 stereo bytes give 40000 / (2 * 2) =
        // 10000 frames; a loop count of -1 repeats without end.
        if (looping)
        {
            // Loop end is given in frames, not bytes
            this.track.setLoopPoints(0, samples.length / (this.channelCount * this.bytesPerSample), -1);
        }
    }

    public static byte[] readSamples(final WavHeader header, final InputStream inputStream) throws IOException
    {
        // Sized from header.dataSize and filled with a single read call starting at the stream's
        // current position, just past the header.
        final byte[] samples = new byte[header.dataSize];

        inputStream.read(samples, 0, samples.length);

        return samples;
    }

    public void setPan(final int pan)
    {
        GameUtils.fadeTrackVolume(this.track, pan, this.volume, 0.0f);
    }

    public synchronized void pause()
    {
        if (this.playing)
        {
            this.track.pause();
        }
    }

    public synchronized void resume()
    {
        if (this.playing)
        {
            this.track.play();
        }
    }

    public synchronized void release()
    {
        if (this.playing)
        {
            this.track.stop();
        }
        
        this.track.release();

        this.playing = false;
    }

    public synchronized void setSpeed(final float speed)
    {
        this.applySpeed(speed);
    }

    /**
     * Rewinds to the start by stopping and reloading the static data, applies the loop points
     * again, then plays.
     */
    public synchronized void restart()
    {
        this.track.stop();

        this.track.reloadStaticData();

        if (this.looping)
        {
            this.track.setLoopPoints(0, this.dataSize / (this.channelCount * this.bytesPerSample), -1);
        }

        this.track.play();

        this.playing = true;
    }

    public synchronized void rewindIfStopped()
    {
        if (!this.playing)
        {
            this.track.reloadStaticData();
        }
    }

    public synchronized void applySpeed(final float speed)
    {
        this.speed = speed;

        // Rate in Hz scales the file's rate: 44100 Hz at speed 1.5 plays at 66150 Hz, which also
        // raises the pitch.
        this.track.setPlaybackRate((int) (this.sampleRate * this.speed));
    }

    /**
     * Clamps to 0..1, so 1.3 becomes 1, before storing and applying.
     */
    public void setVolume(final float volume)
    {
        float v = volume;

        if (v > 1.0f)
        {
            v = 1.0f;
        }
        else if (v < 0)
        {
            v = 0;
        }

        this.volume = v;

        GameUtils.setTrackVolume(this.track, this.volume);
    }

    public synchronized void start()
    {
        this.track.play();

        this.playing = true;
    }

    public synchronized void stop()
    {
        if (this.playing)
        {
            // Pauses rather than stops, so restart or rewindIfStopped is needed to play from the
            // beginning; start alone resumes where it left off.
            this.track.pause();

            this.playing = false;
        }
    }
}
