package rtc.engine.internal.audio.mixing.manager;

import rtc.engine.internal.audio.config.FeatureConfig;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioTransformer;

import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.AudioFileDecoder;
import unnamed.AudioMixingBase;
import unnamed.AudioMixingListener;
import unnamed.AudioPlayer;
import unnamed.LogUtil;

/**
 * Mixes a decoded music file into captured microphone frames and can play the result locally.
 * Setup, pause, resume and teardown run in order on a private handler thread. Frames arrive
 * through onAudioFrameAvailable on the caller's thread, and the object's monitor guards the state
 * the two threads share.
 */
public class AudioMixingManager extends AudioMixingBase
        implements QNAudioFrameListener {
    private enum MixingState {
        INVALID,                    // Init State
        PREPARING,                  // Mixer is preparing to start.
        PLAYING,                    // Mixer is playing
        PAUSED,                     // Mixer is paused.
        RESUMED,                    // Mixer has resumed.
        STOPPED,                    // Mixer has stopped.
        ERROR,                      // Mixer is error.
    }

    public volatile boolean mixing = false;
    public volatile boolean reachedEnd = false;
    public volatile boolean monitoring = false;     // whether monitoring or not.
    public volatile float micVolume = 1.0f;     // Volume of the microphone stream
    public volatile float playVolume = 1.0f;    // Playing volume of the mixing stream.
    public volatile float musicVolume = 1.0f;   // Volume of the music stream
    public volatile float monitorVolume = 1.0f; // Volume of the monitoring stream
    public long mixerHandle = 0;
    public long resamplerHandle = 0;
    public int loopTimes = 0;
    public int loopCount = 0;
    public int decodeFrameSize;
    public int recordFrameSize;
    private MixingState state = MixingState.INVALID;

    public QNAudioFormat audioFormat;
    public AudioEngine audioEngine;
    public QNAudioFrameListener frameListener;
    public Handler handler;
    public AudioFileDecoder audioDecoder;
    public RTCAudioMixer mixer;
    public RTCAudioTransformer resampler;
    public ByteBuffer sourceBuffer;
    public ByteBuffer resampledBuffer;
    public AudioPlayer audioPlayer;
    public AudioMixingListener listener;

    public static final boolean available = FeatureConfig.getInstance().isAudioMixingAvailable();

    public AudioMixingManager(QNAudioFormat audioFormat, AudioEngine audioEngine) {
        this.audioFormat = audioFormat;
        this.audioEngine = audioEngine;

        HandlerThread handlerThread = new HandlerThread("RTCAudioMixingManager");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Each volume is checked on its own, so an out-of-range value is logged and left unchanged
     * while the other one still applies.
     */
    public void setMixingVolume(float micVolume, float musicVolume) {
        if (micVolume < 0.0f || micVolume > 1.0f) {
            LogUtil.error("RTCAudioMixingManager", "Invalid microphone mixing volume : " + micVolume);
        } else {
            this.micVolume = micVolume;
        }

        if (musicVolume < 0.0f || musicVolume > 1.0f) {
            LogUtil.error("RTCAudioMixingManager", "Invalid music mixing volume : " + musicVolume);
        } else {
            this.musicVolume = musicVolume;
        }
    }

    public synchronized void setPlayVolume(float playingVolume) {
        if (playingVolume < 0.0f || playingVolume > 1.0f) {
            LogUtil.error("RTCAudioMixingManager", "Invalid playing volume : " + playingVolume);
            return;
        }
        playVolume = playingVolume;
        // While monitoring, the player runs at monitorVolume, so a new play volume is only stored
        // and takes effect when monitoring is turned off.
        if (!monitoring && audioPlayer != null) {
            audioPlayer.setVolume(playVolume);
        }
    }

    public synchronized void setMonitoring(boolean monitoring) {
        this.monitoring = monitoring;
        if (this.monitoring && audioPlayer != null) {
            audioPlayer.setVolume(monitorVolume);
        } else if (!this.monitoring && audioPlayer != null) {
            audioPlayer.setVolume(playVolume);
        }
    }

    public synchronized long getCurrentPosition() {
        if (audioDecoder != null) {
            return audioDecoder.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public synchronized long getDuration() {
        if (audioDecoder != null) {
            return audioDecoder.getDuration();
        } else {
            return 0;
        }
    }

    public synchronized void seekTo(long position) {
        if (audioDecoder != null) {
            audioDecoder.seekTo(position);
        }
    }

    public synchronized void setListener(AudioMixingListener listener) {
        this.listener = listener;
        if (audioDecoder != null) {
            audioDecoder.setListener(listener);
        }
    }

    public void startMixing(final String filePath, final int loopTimes) {

        if (!available) {
            LogUtil.error("RTCAudioMixingManager", "audio mix module is not available !!!");
            return;
        }

        // The stop is posted before prepareFile on the same handler thread, so the previous
        // session is torn down before the new one is prepared.
        stop();

        handler.post(() -> prepareFile(loopTimes, filePath));
    }

    public void stop() {
        stopAsync(false);
    }

    public void pause() {
        handler.post(() -> pauseMixing());
    }

    public void resume() {
        handler.post(() -> resumeMixing());
    }

    /**
     * Quits only after the tasks already queued on the handler have run.
     */
    public void quit() {
        handler.post(() -> quitThread());
    }

    private void prepareFile(final int loopTimes, final String filePath) {
        register();

        synchronized (this) {
            this.loopTimes = loopTimes;
            this.reachedEnd = false;
            this.state = MixingState.PREPARING;

            if (listener != null) {
                listener.onPreparing();
            }

            if (audioDecoder == null) {
                audioDecoder = new AudioFileDecoder();
                if (listener != null) {
                    audioDecoder.setListener(listener);
                }
            }

            if (mixer == null) {
                mixer = new RTCAudioMixer();
            }

            // The mixer is initialised with 2048, the same figure used to size resampledBuffer
            // below.
            mixerHandle = mixer.init(2048);

            try {
                boolean prepared = audioDecoder.prepare(filePath);

                if (!prepared) {
                    this.mixing = false;
                    this.state = MixingState.ERROR;
                    return;
                }

                MediaFormat format = audioDecoder.getMediaFormat();

                if (resampler == null) {
                    resampler = new RTCAudioTransformer();
                }

                if (format != null) {
                    int recordSampleRate = audioFormat.getSampleRate();
                    int recordChannelCount = audioFormat.getChannels();
                    int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    int bitsPerSample = audioFormat.getBitsPerSample();
                    // These are bytes per second, and both use the record side's bits per sample:
                    // 44100 Hz stereo at 16 bits gives 176400.
                    decodeFrameSize = sampleRate * channelCount * (bitsPerSample / 8);
                    recordFrameSize = recordSampleRate * recordChannelCount * (bitsPerSample / 8);
                    resamplerHandle = resampler.init(sampleRate, channelCount, bitsPerSample,
                            recordSampleRate, recordChannelCount, bitsPerSample);
                    LogUtil.info("RTCAudioMixingManager", "decodeSampleRate: "
                            + sampleRate + " decodeChannelCount: "
                            + channelCount + " recordSampleRate: "
                            + recordSampleRate + " recordChannelCount: "
                            + recordChannelCount);
                    audioPlayer = new AudioPlayer();
                    boolean audioPlayerInit = audioPlayer.init(recordSampleRate,
                            recordChannelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
                                    :
                                    AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    if (audioPlayerInit) {
                        audioPlayer.start();
                        if (monitoring) {
                            audioPlayer.setVolume(monitorVolume);
                        } else {
                            audioPlayer.setVolume(playVolume);
                        }
                    }
                }

                if (resamplerHandle == -1) {
                    this.mixing = false;
                    this.state = MixingState.ERROR;
                    if (listener != null) {
                        listener.onError(22001);
                    }
                    QNRTCNative.a(
                            new PlatformEvent.EventSDKError(22001, "Resampler " +
                                    "init failed"));
                    return;
                }

                // The buffer holds whole resampled frames covering at least 2048 bytes, doubled so
                // leftover bytes fit. A frameSize of 1764 gives 1764 * 2 = 3528, and a capacity of
                // 7056.
                int frameSize = calcResampledSize(audioDecoder.getFrameSize());
                int cap = frameSize * (int) Math.ceil(2048.0 / frameSize);
                resampledBuffer = ByteBuffer.allocateDirect(cap * 2);
                // Starts empty, so the first callback fills it from the decoder.
                resampledBuffer.limit(0);

                LogUtil.debug("RTCAudioMixingManager", "ResampledFrames cap:" + resampledBuffer.capacity());
                this.mixing = true;
            } catch (IOException e) {
                LogUtil.error("RTCAudioMixingManager", "io exception when set file path.");
                this.state = MixingState.ERROR;
                if (listener != null) {
                    listener.onError(22003);
                }
                QNRTCNative.a(
                        new PlatformEvent.EventSDKError(22003, "IO " +
                                "exception when set file path"));
                this.mixing = false;
            }
        }
    }

    /**
     * Scales a decoded byte count by the ratio of the two byte rates. With 176400 decoded and
     * 96000 recorded, 4096 source bytes give about 2229.
     */
    public final int calcResampledSize(int sourceSize) {
        return (int) ((1.0 * sourceSize / decodeFrameSize) * recordFrameSize);
    }

    private void resumeMixing() {
        synchronized (this) {
            // Only a paused session can resume; a stopped or errored one needs startMixing.
            if (this.state != MixingState.PAUSED) {
                LogUtil.warn("RTCAudioMixingManager", "Audio mixing is not paused!");
                return;
            }

            this.mixing = true;
            this.state = MixingState.RESUMED;

            if (listener != null) {
                listener.onResumed();
            }
        }
    }

    private void pauseMixing() {
        synchronized (this) {
            // Mixing stays false until prepareFile succeeds, so a pause posted during preparation
            // is ignored.
            if (!this.mixing) {
                LogUtil.warn("RTCAudioMixingManager", "Audio mixing is not started!");
                return;
            }

            this.mixing = false;
            this.state = MixingState.PAUSED;

            if (listener != null) {
                listener.onPaused();
            }
        }
    }

    public void stopAsync(boolean completed) {
        handler.post(() -> stopMixing(completed));
    }

    private void stopMixing(boolean completed) {
        // This repeats a stop that has already run, such as stopAsync(true) at end of file
        // followed by a user stop.
        if (this.state == MixingState.STOPPED) {
            return;
        }

        if (audioDecoder != null) {
            audioDecoder.stop();
        }

        // Detaches from the engine before the native handles are freed. Frames already in flight
        // are caught by the null and mixing checks inside the lock.
        unregister();

        synchronized (this) {
            if (audioDecoder != null) {
                audioDecoder.release();
                audioDecoder = null;
            }

            if (resampler != null) {
                resampler.destroy(resamplerHandle);
                resampler = null;
            }

            if (mixer != null) {
                mixer.destroy(mixerHandle);
                mixer = null;
            }

            if (resampledBuffer != null) {
                resampledBuffer.clear();
                resampledBuffer = null;
            }

            if (sourceBuffer != null) {
                sourceBuffer.clear();
                sourceBuffer = null;
            }

            if (audioPlayer != null) {
                audioPlayer.release();
                audioPlayer = null;
            }

            loopCount = 0;
            loopTimes = 0;
            mixing = false;

            // A stop with no session ever started gives no callback. The completed flag picks
            // onCompleted only for the end-of-file path.
            if (listener != null && this.state != MixingState.INVALID && this.state != MixingState.STOPPED) {
                if (completed) {
                    listener.onCompleted();
                } else {
                    listener.onStopped();
                }
            }

            this.state = MixingState.STOPPED;
        }
    }

    private void quitThread() {
        handler.getLooper().quit();
        handler = null;
    }


    @Override
    public void onAudioFrameAvailable(ByteBuffer byteBuffer, int position, int limit, int bytesPerSample,
                                      int sampleRate) {
        // This is a fast unlocked check. It is repeated under the lock because stopMixing clears
        // these fields while holding it.
        if (audioDecoder == null || mixer == null || resampler == null || !mixing) {
            return;
        }

        synchronized (this) {
            if (audioDecoder == null || mixer == null || resampler == null || !mixing) {
                return;
            }
            // Pulls and resamples decoded frames until at least position bytes are ready to mix.
            while (resampledBuffer.remaining() < position) {
                if (audioDecoder == null) return;
                ByteBuffer sourceFrames = audioDecoder.readFrame();

                // Rewind the file when looping is requested (-1 loops forever)
                if (sourceFrames == null && (++loopCount < loopTimes || loopTimes == -1)) {
                    audioDecoder.seekTo(0);
                    sourceFrames = audioDecoder.readFrame();
                }

                // At end of file this default pushes the limit up to position, so the loop ends
                // instead of reading forever.
                int resampledLength = position - resampledBuffer.limit();

                if (sourceFrames != null) {
                    state = MixingState.PLAYING;
                    int length = sourceFrames.remaining();
                    // The source buffer is reused when it is large enough, otherwise it is
                    // reallocated to the exact frame length.
                    if (sourceBuffer != null && sourceBuffer.capacity() >= length) {
                        sourceBuffer.clear();
                    } else {
                        sourceBuffer = ByteBuffer.allocateDirect(length);
                    }
                    sourceBuffer.put(sourceFrames);
                    sourceBuffer.flip();

                    resampledLength = resampler.resample(resamplerHandle, sourceBuffer,
                            sourceBuffer.position(), length, resampledBuffer,
                            resampledBuffer.limit());
                    // Without monitoring, the player gets only the music. With monitoring, it gets
                    // the mixed frame further below.
                    if (!monitoring) {
                        if (audioPlayer != null) {
                            audioPlayer.write(resampledBuffer.array(), resampledBuffer.limit(),
                                    resampledLength);
                        }
                    }
                    // The decoder frame is released only after its bytes have been copied into
                    // sourceBuffer.
                    audioDecoder.releaseFrame();
                } else {
                    reachedEnd = true;
                }

                resampledBuffer.limit(resampledBuffer.limit() + resampledLength);
            }

            if (mixer != null) {
                // The mixed result is written back into byteBuffer, so the frame listener and the
                // monitor see mic plus music.
                mixer.mix(mixerHandle, byteBuffer, byteBuffer.position(), micVolume, resampledBuffer, resampledBuffer.position(), musicVolume, byteBuffer, byteBuffer.position(), 16, position);
                // This moves the bytes beyond position to the front. With 3000 ready and 2048
                // used, 952 bytes are kept and the limit becomes 952.
                int overflow = resampledBuffer.remaining() - position;
                resampledBuffer.clear();
                if (overflow > 0) {
                    resampledBuffer.put(resampledBuffer.array(), resampledBuffer.arrayOffset() + resampledBuffer.position() + position, overflow);
                }
                resampledBuffer.flip();

                if (frameListener != null) {
                    frameListener.onAudioFrameAvailable(byteBuffer, position, limit, bytesPerSample, sampleRate);
                }

            }

            if (monitoring) {
                if (audioPlayer != null) {
                    audioPlayer.write(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), position);
                }
            }

            // The stop is posted with completed true so onCompleted fires. Teardown happens on the
            // handler thread, not inside this callback.
            if (reachedEnd) {
                stopAsync(true);
            }
        }
    }

    public void register() {
        this.audioEngine.addAudioMixer(this);
    }

    public void unregister() {
        this.audioEngine.removeAudioMixer(this);
    }
}
