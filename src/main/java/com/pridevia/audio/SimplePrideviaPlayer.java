package com.pridevia.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.pridevia.android.service.AudioPlaybackService;
import com.pridevia.android.service.GameService;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * This class is sort of a MediaPlayer implementation that pull audio data over HTTP stream from an
 * Icecast server.
 */
public class SimplePrideviaPlayer {
	/**
	 * Players are recycled: releaseInternal() parks at most one finished instance in
	 * cachedInstance, and getPlayerForURI() hands it out again. Its buffers and decoder are kept,
	 * and init() gives it a fresh worker thread.
	 */
	protected static final String TAG = SimplePrideviaPlayer.class.getSimpleName();
	/**
	 * This constant determines how much audio (bytes) is pre-buffered before start fading in (i.e., start playing) 
	 * for non erratic networks.
	 */
	static final int INITIAL_LOW_WATER_MARK_HIGH_SPEED = 20000;

	/**
	 * This constant determines how much audio (bytes) is pre-buffered before start fading in
	 * (i.e., start playing) for all other networks.
	 */
	static final int INITIAL_LOW_WATER_MARK_OTHER = 80000;

	/**
	 * This constant determines the number of milliseconds to retry after loss of connection as long
	 * as {@link #timeOfFirstIOError} + {@link #MAX_RETRY_TIME} &gt; {@link System#currentTimeMillis()}.
	 */
	static final int MAX_RETRY_TIME = 100000;

	/**
	 * This constant determines the number of milliseconds to sleep between retries for pre-buffering.
	 */
	static final int RETRY_DELAY = 1000;

	/**
	 * The size of the local pcm buffer in shorts (each short is two bytes).
	 */
	static final int PCM_BUFFER_SIZE = 44100;

	/**
	 * The size of the local mp3 buffer in bytes.
	 */
	static final int MP3_BUFFER_SIZE = 265000;

	/**
	 * The upper bound of {@link #lowWaterMark} in bytes.
	 */
	static final int MAX_LOW_WATER_MARK = 150000;

	/**
	 * This constant determines the window size in millis for fade in operations. 
	 */
	static final int FADE_IN_TIME = 750;

	/**
	 * This constant determines the window size in millis for fade out operations. 
	 */
	static final int FADE_OUT_TIME = 500;

	/**
	 * This constant determines the window size in millis for long fade out operations. 
	 */
	static final int FADE_OUT_TIME_LONG = 1000;

	/**
	 * Network block size in bytes.
	 */
	static final int NETWORK_BLOCK_SIZE = 1400;

	/**
	 * The maximum time in milliseconds the implementation waits before timeout for
	 * {@link IcecastHTTPChannel#connect(int)}.
	 */
	static final int NETWORK_CONNECT_TIMEOUT = 5000;

	/**
	 * The maximum time in milliseconds the implementation waits before timeout for
	 * {@link IcecastHTTPChannel#read(ByteBuffer, int)}.
	 */
	static final int NETWORK_READ_TIMEOUT = 5000;

	protected final Object stateMutex = new Object();

	private static Object cacheMutex = new Object();
	private static SimplePrideviaPlayer cachedInstance = null;
	protected final GameService gameService;
	private MP3Decoder decoder;
	private final ByteBuffer mp3StreamBuffer;
	private final ShortBuffer rawPCMBuffer;
	private Handler handler;
	protected URI uri;
	private AudioTrack track = null;
	protected boolean isStartupSignalRequired;
	protected InternalPlayerState currentState;
	protected int currentBufferFill;
	protected int lowWaterMark;
	private IcecastHTTPChannel channel;
	/**
	 * The worker thread which deals with any network I/O and rendering of the audio content.
	 */
	private Thread worker;

	protected OnCompletionListener onCompletionListener;
	protected OnPreparingListener onPreparingListener;
	protected OnPreparedListener onPreparedListener;
	protected OnBufferingUpdateListener onBufferingUpdateListener;
	protected OnErrorListener onErrorListener;
	protected OnMuteListener onMuteListener;
	protected OnUnmuteListener onUnmuteListener;

	private int fadeWindow;

	/**
	 * This state variable is positive between 0 and {@link #fadeWindow} during fading in.
	 */
	private int framesLeftForFadeIn;

	/**
	 * FADE_IN and FADE_OUT are internal detail, so callers see both as PLAYING.
	 */
	public PlayerState getState() {
		PlayerState state;
		switch (currentState) {
			case IDLE:
				state = PlayerState.IDLE;
				break;
			case PREPARING:
				state = PlayerState.PREPARING;
				break;
			case FADE_IN:
			case PLAYING:
			case FADE_OUT:
				state = PlayerState.PLAYING;
				break;
			case ERROR:
				state = PlayerState.ERROR;
				break;
			case END:
				state = PlayerState.END;
				break;
			default:
				state = PlayerState.ERROR;
				break;
		}
		return state;
	}

	/**
	 * This can exceed 100. The fill is bounded by MP3_BUFFER_SIZE, not by the mark: 30000 bytes
	 * against a mark of 20000 reports 150. lowWaterMark is always one of the positive constants,
	 * so the division never hits zero.
	 */
	public int getCurrentBufferFillPercent() {
		return currentBufferFill * 100 / lowWaterMark;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener onBufferingUpdateListener) {
		this.onBufferingUpdateListener = onBufferingUpdateListener;
	}

	public void setOnErrorListener(OnErrorListener onErrorListener) {
		this.onErrorListener = onErrorListener;
	}

	public void setOnPreparingListener(OnPreparingListener onPreparingListener) {
		this.onPreparingListener = onPreparingListener;
	}

	public void setOnPreparedListener(OnPreparedListener onPreparedListener) {
		this.onPreparedListener = onPreparedListener;
	}

	public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
		this.onCompletionListener = onCompletionListener;
	}

	public void setOnMuteListener(OnMuteListener onMuteListener) {
		this.onMuteListener = onMuteListener;
	}

	public void setOnUnmuteListener(OnUnmuteListener onUnmuteListener) {
		this.onUnmuteListener = onUnmuteListener;
	}

	private enum InternalPlayerState {
		IDLE, PREPARING, FADE_IN, PLAYING, FADE_OUT, ERROR, END
	}

	public enum PlayerState {
		IDLE, PREPARING, PLAYING, ERROR, END
	}

	public interface OnErrorListener {
		void onError(SimplePrideviaPlayer player);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(SimplePrideviaPlayer player, int percent);
	}

	public interface OnPreparingListener {
		void onPreparing(SimplePrideviaPlayer simplePrideviaPlayer);
	}

	public interface OnPreparedListener {
		void onPrepared(SimplePrideviaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(SimplePrideviaPlayer mp);
	}

	public interface OnMuteListener {
		void onMute(SimplePrideviaPlayer mp);
	}

	public interface OnUnmuteListener {
		void onUnmute(SimplePrideviaPlayer mp);
	}

	/**
	 * Runs on the worker thread as its last step. The track is always released. The decoder is
	 * kept and reset only when this instance becomes the cached one; otherwise it is released,
	 * because no later getPlayerForURI() can reach this instance.
	 */
	private void releaseInternal() {
		if(channel!=null) {
			try {
				channel.close();
			}
			catch (IOException e) {
				;
			}
			channel = null;
		}

		boolean doFinalize = true;
		synchronized (cacheMutex) {
			if (cachedInstance == null) {
				Log.v(TAG, "keeping player instance in cache " + this);
				cachedInstance = this;
				doFinalize = false;
			}
			else {
				Log.v(TAG, "finalize player instance " + this);
			}

			if (track != null) {
				track.release();
				track = null;
			}

			if (doFinalize) {
				if (decoder != null) {
					decoder.release();
					decoder = null;
				}
			}
			else {
				if (decoder != null) {
					decoder.reset();
				}
				currentState = InternalPlayerState.IDLE;
				currentBufferFill = 0;
			}
		}
	}

	public static SimplePrideviaPlayer getPlayerForURI(URI uri, Handler handler, GameService gameService) {
		SimplePrideviaPlayer player;
		// The cache is emptied under the lock, so two concurrent callers never receive the same
		// instance.
		synchronized (cacheMutex) {
			player = cachedInstance;
			cachedInstance = null;
		}
		if (player == null) {
			player = new SimplePrideviaPlayer(uri, handler, gameService);
			Log.v(TAG, "creating new player instance " + player);
		}
		else {
			player.handler = handler;
			player.init(uri);
			Log.v(TAG, "reusing player instance " + player);
		}
		return player;
	}

	/**
	 * When nothing is playing, the listener is called at once on the caller's thread, not posted
	 * through the handler.
	 */
	public void mute(AudioPlaybackService.MuteListener listener) {
		if (isPreparingPlayingOrFading()) {
			new TrackMuter(track, listener).go();
		}
		else {
			listener.onBegin();
			listener.onEnd();
		}
	}

	public void unmute(AudioPlaybackService.MuteListener listener) {
		// Unlike mute(), this fades up in every state except IDLE, including END and ERROR.
		if (InternalPlayerState.IDLE != currentState) {
			new TrackUnmuter(track, listener).go();
		}
		else {
			listener.onBegin();
			listener.onEnd();
		}
	}

	/**
	 * Start the playback of the player. The player fades in the audio output.  
	 * <p>
	 * This method has no effect if the player is already preparing, playing or fading.
	 */
	public void play() {
		synchronized (stateMutex) {
			if (!isPreparingPlayingOrFading()) {
				currentState = InternalPlayerState.PREPARING;
				// Wakes the worker that waits in the IDLE case.
				stateMutex.notify();
			}
		}
	}

	/**
	 * Stop the playback of the player. The player fades out the audio being played.
	 * <p>
	 * This method has no effect unless the player is preparing, playing or fading.
	 */
	public void stop() {
		stop(false);
	}

	/**
	 * Stop the playback of the player. The player fades out the audio being played.
	 * <p>
	 * This method has no effect unless the player is preparing, playing or fading.
	 * @param longFadeOut if fade out should last a second instead of the default time
	 */
	public void stop(boolean longFadeOut) {
		synchronized (stateMutex) {
			if (isPreparingPlayingOrFading()) {
				// While preparing there is no audible output to fade. Closing the channel
				// asynchronously makes a blocked read return, so the worker reaches END.
				if (InternalPlayerState.PREPARING == currentState) {
					currentState = InternalPlayerState.END;
					IcecastHTTPChannel activeChannel = channel;
					if (activeChannel != null) {
						activeChannel.safeAsyncClose();
					}
				}
				else {
					// TrackStopper sets END when its fade finishes; the worker then leaves its
					// loop.
					currentState = InternalPlayerState.FADE_OUT;
					new TrackStopper(track, longFadeOut).go();
				}
				stateMutex.notify();
			}
		}
	}

	protected void init(URI uri) {
		resetForRetry();
		this.uri = uri;
		isStartupSignalRequired = true;
		timeOfFirstIOError = -1;
		worker = new Thread(new Worker());
		// The worker is started while this thread holds stateMutex. Its IDLE branch must take the
		// same lock to notify, so that notify cannot come before the wait below and be lost.
		synchronized (stateMutex) {
			worker.start();
			try {
				stateMutex.wait();
			}
			catch (InterruptedException e) {
				Log.e(TAG, "interrupted", e);
			}
			finally {
				// Cleared only after the wait returns, so later passes through IDLE send no extra
				// notify.
				isStartupSignalRequired = false;
			}
		}
	}

	private void resetForRetry() {
		mp3StreamBuffer.clear();
		rawPCMBuffer.clear();
		IcecastHTTPChannel oldChannel = channel;
		if (oldChannel != null) {
			oldChannel.safeAsyncClose();
			channel = null;
		}
		currentState = InternalPlayerState.IDLE;
		// Networks not reported as NON_ERRATIC start with four times the pre-buffer: 80000 bytes
		// instead of 20000.
		lowWaterMark = gameService != null && GameService.Bandwidth.NON_ERRATIC == gameService.getBandwith()
				? INITIAL_LOW_WATER_MARK_HIGH_SPEED
				: INITIAL_LOW_WATER_MARK_OTHER;
		currentBufferFill = 0;
	}

	private SimplePrideviaPlayer(URI uri, Handler handler, GameService gameService) {
		this.gameService = gameService;
		this.handler = handler;
		mp3StreamBuffer = ByteBuffer.allocateDirect(MP3_BUFFER_SIZE);
		rawPCMBuffer = ShortBuffer.allocate(PCM_BUFFER_SIZE);
		decoder = new MP3Decoder();
		init(uri);
	}

	private boolean isPreparingPlayingOrFading() {
		return InternalPlayerState.PREPARING == currentState
				|| InternalPlayerState.PLAYING == currentState
				|| InternalPlayerState.FADE_IN == currentState
				|| InternalPlayerState.FADE_OUT == currentState;
	}

	protected long timeOfFirstIOError;

	private void handleStateTransition(Handler handler, InternalPlayerState oldState, int oldBufferFill) throws InterruptedException, IOException {
		// implement retrying for fail over
		if (oldState != currentState && (oldState != InternalPlayerState.FADE_IN || currentState != InternalPlayerState.PLAYING)) {
			long waitTime = 0;
			if (InternalPlayerState.ERROR == currentState
					&& (InternalPlayerState.PLAYING == oldState
							|| InternalPlayerState.PREPARING == oldState || InternalPlayerState.FADE_IN == oldState)) {
				// The retry window is measured from the first error in a series. Reaching FADE_IN
				// or PLAYING resets it to -1, so a stream that recovers gets a full MAX_RETRY_TIME
				// (100 s) again.
				if (timeOfFirstIOError < 0) {
					timeOfFirstIOError = System.currentTimeMillis();
				}
				long timeLeft = timeOfFirstIOError + MAX_RETRY_TIME - System.currentTimeMillis();
				if (timeLeft > 0) {
					Log.v(TAG, "retrying after " + RETRY_DELAY + " time left: " + timeLeft);
					resetForRetry();
					// The failed state is replaced before the switch below, so a retried error
					// reports onPreparing instead of onError.
					currentState = InternalPlayerState.PREPARING;
					waitTime = RETRY_DELAY;
				}
			}

			Log.i(TAG, "state transition from " + oldState + " to " + currentState);
			switch (currentState) {
				case PREPARING: {
					// The listener is read once into a local, so the null check and the posted
					// call see the same object even if a setter runs meanwhile.
					final OnPreparingListener preparingListener = onPreparingListener;
					if (preparingListener != null) {
						final SimplePrideviaPlayer player = this;
						handler.post(new Runnable() {
							@Override
							public void run() {
								preparingListener.onPreparing(player);
							}
						});
					}
					break;
				}
				case PLAYING:
				case FADE_IN: {
					// reset error serial
					timeOfFirstIOError = -1;
					final OnPreparedListener preparedListener = onPreparedListener;
					if (preparedListener != null) {
						final SimplePrideviaPlayer player = this;
						handler.post(new Runnable() {
							@Override
							public void run() {
								preparedListener.onPrepared(player);
							}
						});
					}
					break;
				}
				case ERROR: {
					final OnErrorListener errorListener = onErrorListener;
					if (errorListener != null) {
						final SimplePrideviaPlayer player = this;
						handler.post(new Runnable() {
							@Override
							public void run() {
								errorListener.onError(player);
							}
						});
					}
					break;
				}
				case END: {
					final OnCompletionListener completionListener = onCompletionListener;
					if (completionListener != null) {
						final SimplePrideviaPlayer player = this;
						handler.post(new Runnable() {
							@Override
							public void run() {
								completionListener.onCompletion(player);
							}
						});
					}
					break;
				}
			}

			if (waitTime > 0) {
				synchronized (stateMutex) {
					// play() or stop() notify the mutex and cut this pause short. The pause is
					// skipped if the state already moved away from PREPARING.
					if (InternalPlayerState.PREPARING == currentState) {
						Log.v(TAG, "pause for " + waitTime + " millis");
						stateMutex.wait(waitTime);
					}
				}
				Log.v(TAG, "retry now ...");
			}
		}
		// handle buffer update listener
		if (oldBufferFill != currentBufferFill) {
			final OnBufferingUpdateListener bufferingListener = onBufferingUpdateListener;
			if (bufferingListener != null) {
				final int fill = getCurrentBufferFillPercent();
				final SimplePrideviaPlayer player = this;
				handler.post(new Runnable() {
					@Override
					public void run() {
						bufferingListener.onBufferingUpdate(player, fill);
					}
				});
			}
		}
	}

	private void readSomeData(final ByteBuffer mp3StreamBuffer, boolean blockingRead) {
		if (channel == null) {
			try {
				// When timeOfFirstIOError is -1, the time left is about minus the current epoch
				// time, so this loop only waits after an error has started a retry window.
				while (InternalPlayerState.PREPARING == currentState
						&& timeOfFirstIOError + MAX_RETRY_TIME - System.currentTimeMillis() > 0
						&& gameService != null && GameService.Bandwidth.TOO_LOW == gameService.getBandwith()) {
					Log.v(TAG, "sleeping for " + RETRY_DELAY + " millis to wait for a good connection");
					synchronized (stateMutex) {
						stateMutex.wait(RETRY_DELAY);
					}
				}
				// Bandwidth of connection is too low for streaming
				if(gameService != null && GameService.Bandwidth.TOO_LOW == gameService.getBandwith()) {
					throw new IOException("insufficinet bandwidth");
				}
				channel = new IcecastHTTPChannel(uri);
				channel.connect(NETWORK_CONNECT_TIMEOUT);
			}
			catch (Exception e) {
				onErrorEvent(e);
			}
		}
		// Starting at 1 makes the first read use the full timeout when blocking is asked for.
		// Later reads use timeout 0 and drain whatever is already available, until a read returns
		// 0 bytes or the state leaves the active set.
		int bytesRead = 1;
		while (isPreparingPlayingOrFading() && bytesRead > 0) {
			try {
				bytesRead = channel.read(mp3StreamBuffer, blockingRead && bytesRead==1 ? NETWORK_READ_TIMEOUT : 0);
				if (bytesRead < 0) {
					throw new IOException("channel.read() returned -1 (eof) - remote socket must have been closed");
				}
				currentBufferFill = mp3StreamBuffer.position();
				// ready to start?
				if (InternalPlayerState.PREPARING == currentState && currentBufferFill > lowWaterMark) {
					synchronized (stateMutex) {
						if (InternalPlayerState.PREPARING == currentState) {
							currentState = InternalPlayerState.FADE_IN;
							stateMutex.notify();
						}
					}
				}
			}
			catch (IOException e) {
				onErrorEvent(e);
			}
		}
	}

	/**
	 * @return true if some audio was decoded
	 */
	private boolean playSomeMusic(ByteBuffer mp3StreamBuffer, ShortBuffer rawPCMBuffer,
			MP3Decoder decoder) {
		boolean decodedSomeThing = false;
		// mp3StreamBuffer stays in write mode between calls. It is flipped for decoding and
		// compacted afterwards, so undecoded bytes move to the front and the next read appends
		// after them.
		mp3StreamBuffer.flip();
		try {
			int shortsDecoded = decoder.decode(mp3StreamBuffer, rawPCMBuffer);
			decodedSomeThing |= (shortsDecoded > 0);
		}
		catch (IOException e) {
			onErrorEvent(e);
		}
		finally {
			mp3StreamBuffer.compact();
		}

		if (decodedSomeThing && isPreparingPlayingOrFading()) {
			// The track is created lazily because the sample rate and channel count are only known
			// after the first successful decode.
			if (track == null) {
				int rate = decoder.getSampleRate();
				int channels = decoder.getNumChannels();
				// The floor is PCM_BUFFER_SIZE * 4 = 176400 bytes, which is 88200 16-bit samples,
				// twice the capacity of rawPCMBuffer.
				int bufferSize = Math.max(PCM_BUFFER_SIZE * 4, AudioTrack.getMinBufferSize(
						rate, channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT));
				Log.i(TAG, "starting AudioTrack with sampe rate: " + rate + " num channels: "
						+ channels + " systemBufferSize: " + bufferSize);
				// The fade window is samplesPerSecond * numberOfChannels * FADE_IN_TIME / 1000.
				fadeWindow = (int) (((double) rate) * (channels * FADE_IN_TIME) / 1000);
				framesLeftForFadeIn = fadeWindow;	
				
				track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
				
			}

			boolean oldStartedState = AudioTrack.PLAYSTATE_PLAYING == track.getPlayState();
			rawPCMBuffer.flip();
			try {
				while(rawPCMBuffer.hasRemaining()) {
					if (currentState == InternalPlayerState.FADE_IN && framesLeftForFadeIn > 0) {
						int framesToFade = Math.min(framesLeftForFadeIn, rawPCMBuffer.remaining());
						int offset = rawPCMBuffer.arrayOffset() + rawPCMBuffer.position();
						Log.v(TAG, "fade in: framesToFade=" + framesToFade
								+ " framesLeftForFadeInOut=" + framesLeftForFadeIn + " x:" + (fadeWindow
							- framesLeftForFadeIn) / (float) fadeWindow);
						short[] frames = new short[rawPCMBuffer.remaining()];
						rawPCMBuffer.get(frames, 0, rawPCMBuffer.remaining());
						while (framesToFade-- > 0) {
							// the player fades in using a quadratic ramp
							float x = (float) (fadeWindow - framesLeftForFadeIn--) / (float) fadeWindow;
							frames[offset] = (short) (frames[offset] * x * x);
							offset++;
						}
						// After the get above the buffer is empty, so compact, put and flip write
						// the faded copy back as the readable content.
						rawPCMBuffer.compact();
						rawPCMBuffer.put(frames);
						rawPCMBuffer.flip();
					}
	
					if (!oldStartedState) {
						// play with fade in
						track.play();
						// The fade is applied to the samples themselves, so the track runs at full
						// volume. This also undoes a volume left low by an earlier mute.
						track.setStereoVolume(1, 1);
						oldStartedState = true;
					}
					// We assume that AudioTrack's buffer is larger than rawPCMBuffer.
					track.write(
							rawPCMBuffer.array(),
							rawPCMBuffer.arrayOffset() + rawPCMBuffer.position(),
							rawPCMBuffer.remaining());
					// Marks everything as written, so the compact in the finally block leaves the
					// buffer empty and in write mode.
					rawPCMBuffer.position(rawPCMBuffer.limit());
				}
			}
			finally {
				rawPCMBuffer.compact();
			}
		}
		return decodedSomeThing;
	}

	private void onErrorEvent(Exception e) {
		Log.e(TAG, "unrecoverable error", e);
		synchronized (stateMutex) {
			// this error signal shall not lead to death if stop() was called before
			if (InternalPlayerState.END != currentState) {
				currentState = InternalPlayerState.ERROR;
				stateMutex.notify();
			}
		}
	}

	/**
	 * This is the thread that does all the work. It is both reading from the wire and writing to
	 * the audio output.
	 */
	private class Worker implements Runnable {
		public void run() {
			// All network I/O and decoding happen on this thread. Other threads only change
			// currentState under stateMutex and notify it.
			boolean died = false;
			int oldBufferFill = currentBufferFill;
			do {
				try {
					// keep io out of synchronized block
					switch (currentState) {
						case PREPARING:
							readSomeData(mp3StreamBuffer, true);
							handleStateTransition(handler, InternalPlayerState.PREPARING, oldBufferFill);
							break;
						case PLAYING:
						case FADE_IN:
						case FADE_OUT:
							InternalPlayerState oldState = currentState;
							boolean decodedSomething = playSomeMusic(mp3StreamBuffer, rawPCMBuffer, decoder);
							// starved out?
							if (!decodedSomething && currentBufferFill < lowWaterMark) {
								synchronized (stateMutex) {
									if (isPreparingPlayingOrFading()) {
										// Each starvation doubles the pre-buffer up to the cap:
										// 20000, 40000, 80000, 150000.
										lowWaterMark = Math.min(MAX_LOW_WATER_MARK, 2 * lowWaterMark);
										Log.i(TAG, "starved out ... increasing the low water mark to: "
												+ lowWaterMark);
										currentState = InternalPlayerState.PREPARING;
										stateMutex.notify();
										AudioTrack trackCopy = track;
										if (trackCopy != null) {
											trackCopy.pause();
										}
									}
								}
							}
							synchronized (stateMutex) {
								if (InternalPlayerState.FADE_IN == currentState && framesLeftForFadeIn <= 0) {
									currentState = InternalPlayerState.PLAYING;
									stateMutex.notify();
								}
								else if (InternalPlayerState.FADE_OUT == currentState && framesLeftForFadeIn <= 0) {
									currentState = InternalPlayerState.END;
									stateMutex.notify();
								}
							}
							handleStateTransition(handler, oldState, oldBufferFill);
							// The second transition check compares against the state after the
							// first one, so a change made by the read below is reported once.
							oldState = currentState;
							if (isPreparingPlayingOrFading()) {
								readSomeData(mp3StreamBuffer, !decodedSomething);
							}
							handleStateTransition(handler, oldState, oldBufferFill);
							break;
						case IDLE:
							synchronized (stateMutex) {
								if (isStartupSignalRequired) {
									// this signal state is used to signal init() that the worker
									// was started successfully
									stateMutex.notify();
								}
								// Re-checked under the lock, so a play() or stop() that ran before
								// this point is not missed by the wait.
								if (InternalPlayerState.IDLE == currentState) {
									stateMutex.wait();
								}
							}
							handleStateTransition(handler, InternalPlayerState.IDLE, oldBufferFill);
							break;
						case END:
							died = true;
							break;
						case ERROR:
							died = true;
							break;
						default:
							Log.e(TAG, "unexpected state, let the worker die: " + currentState);
							died = true;
							break;
					}
				}
				catch (InterruptedException e) {
					Log.e(TAG, "unexpected exception, let the worker die", e);
					died = true;
				}
				catch (IOException e) {
					Log.e(TAG, "IO exception, let the worker die", e);
					died = true;
				}
			}
			while (!died);

			final AudioTrack currentTrack = track;
			if (currentTrack != null && AudioTrack.PLAYSTATE_PLAYING == currentTrack.getPlayState()) {
				// fade out may still be going on -- wait before releasing the track
				int sleepTime = 2 * PCM_BUFFER_SIZE * 1000 / currentTrack.getSampleRate();
				Log.v(TAG, "sleeping " + sleepTime + " millis to ensure fade out");
				try {
					Thread.sleep(sleepTime);
				}
				catch (InterruptedException e) {
					Log.i(TAG, "error in worker thread", e);
				}
			}
			releaseInternal();
		}
	}

	private abstract class TrackFadeIn implements Runnable {
		long startTime;
		AudioTrack track;

		TrackFadeIn(AudioTrack t) {
			this.track = t;
		}

		public void go() {
			// The start time is taken in go(), before the thread starts, so any thread start-up
			// delay counts toward the fade.
			startTime = SystemClock.uptimeMillis();
			new Thread(this).start();
		}

		protected void onFadeBegin() {
			;
		}

		protected void onFadeDone() {
			;
		}

		@Override
		public void run() {
			try {
				onFadeBegin();
				if (track != null) {
					float volume;
					do {
						long currentTime = SystemClock.uptimeMillis();
						// The gain is min(1, elapsed / 750 ms) squared, updated about every 10 ms
						// until it reaches 1.
						volume = Math.min(1, (currentTime - startTime) / (float) FADE_IN_TIME);
						// we use a quadratic ramp here ...
						volume = volume * volume;
						track.setStereoVolume(volume, volume);
						if (volume < 1) {
							Thread.sleep(10);
						}
					}
					while (volume < 1);
				}
			}
			catch (Exception e) {
				Log.w(TAG, "unexpected exception in TrackStarter", e);
			}
			finally {
				onFadeDone();
			}
		}
	}

	private class TrackUnmuter extends TrackFadeIn {
		private AudioPlaybackService.MuteListener listener;

		TrackUnmuter(AudioTrack t, AudioPlaybackService.MuteListener listener) {
			super(t);
			this.listener = listener;
		}

		@Override
		protected void onFadeBegin() {
			// Unmuting always starts from silence, whatever volume the track had. There is no track
			// before the first decode, nor after the player ended.
			if (track != null) {
				track.setStereoVolume(0, 0);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onBegin();
				}
			});
		}

		@Override
		protected void onFadeDone() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onEnd();
				}
			});
		}
	}

	private abstract class TrackFadeOut implements Runnable {
		long startTime;
		long fadeOutTime;
		AudioTrack track;

		TrackFadeOut(AudioTrack t, long fadeOutTime) {
			this.track = t;
			this.fadeOutTime = fadeOutTime;
		}

		public void go() {
			startTime = SystemClock.uptimeMillis();
			new Thread(this).start();
		}

		protected void onFadeBegin() {
			;
		}

		protected void onFadeDone() {
			;
		}

		@Override
		public void run() {
			try {
				onFadeBegin();
				if (track != null) {
					float volume;
					do {
						long currentTime = SystemClock.uptimeMillis();
						// The gain is (1 - elapsed / fadeOutTime) squared. Halfway through a 500
						// ms fade it is 0.25, and the loop ends at exactly 0.
						volume = 1 - Math.min(1, (currentTime - startTime) / (float) fadeOutTime);
						// we use a quadratic ramp here ...
						volume = volume * volume;
						track.setStereoVolume(volume, volume);
						if (volume > 0) {
							Thread.sleep(10);
						}
					}
					while (volume > 0);
				}
			}
			catch (Exception e) {
				Log.w(TAG, "unexpected exception in TrackStopper", e);
			}
			finally {
				onFadeDone();
			}
		}
	}

	private class TrackStopper extends TrackFadeOut {
		TrackStopper(AudioTrack t, boolean longFadeOut) {
			super(t, longFadeOut ? FADE_OUT_TIME_LONG : FADE_OUT_TIME);
		}

		@Override
		protected void onFadeDone() {
			synchronized (stateMutex) {
				// This sets END unconditionally, overriding whatever state the worker reached
				// during the fade.
				currentState = InternalPlayerState.END;
				stateMutex.notify();
			}
		}
	}

	private class TrackMuter extends TrackFadeOut {

		private AudioPlaybackService.MuteListener listener;

		TrackMuter(AudioTrack t, AudioPlaybackService.MuteListener listener) {
			super(t, FADE_OUT_TIME);
			this.listener = listener;
		}

		@Override
		protected void onFadeBegin() {
			super.onFadeBegin();
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onBegin();
				}
			});
		}

		@Override
		protected void onFadeDone() {
			super.onFadeDone();
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onEnd();
				}
			});
		}
	}
}
