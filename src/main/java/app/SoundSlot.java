/*
 * Plays 4-bit compressed sample data through a fixed pool of eight worker threads, each streaming
 * decoded 16-bit mono PCM into an AudioTrack it reuses. Each SoundSlot holds the encoded bytes,
 * rate and loop flag and is registered in a static map under a rising handle. start attaches a
 * slot to an idle worker, while pause, destroy and setVolume reach every worker whose current slot
 * is that one. initPlaybackThreads must run before any of these, because they dereference every
 * pool entry. Each worker waits on its own monitor until attach or setPaused notifies it, then
 * decodes and writes chunks until it sees drained.
 */
package app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.HashMap;

public final class SoundSlot
{
	/**
	 * Maps handle to slot; keys are autoboxed Integers taken from idCounter.
	 */
	private static HashMap soundsById = new HashMap();
	
	/**
	 * start only claims a worker whose slot is null, so at most eight slots play at once.
	 */
	private static PlaybackThread[] playbackThreads = new PlaybackThread[8];

	/**
	 * Pre-incremented in create, so the first handle is 1; releaseAll resets it, so handles repeat
	 * after that.
	 */
	private static int idCounter = 0;
	private byte[] samples;
	int sampleRate;
	int handle, refCount;
	private boolean looping, paused;

	public static SoundSlot create(int sampleRate, byte[] samples, boolean looping)
	{
		// Workers keep exactly one track and buffer per rate, and selectTrack treats every rate
		// other than 22050 as 44100.
		if(sampleRate != 22050 && sampleRate != 44100)
			throw new RuntimeException("Don't support rate " + sampleRate);

		// The handle and the map key are both read after the increment, so they are always equal.
		SoundSlot soundSlot = new SoundSlot(++idCounter, sampleRate, samples, looping);
		soundsById.put(idCounter, soundSlot);
		return soundSlot;
	}

	public static void destroy(SoundSlot sound)
	{
		// With paused false, syncThreads calls setPaused(false) on each worker holding this slot,
		// which marks it drained; on its next pass the worker detaches and drops its decoder and
		// slot.
		sound.paused = false;
		sound.syncThreads();
		soundsById.remove(sound.getHandle());
	}

	public static void releaseAll()
	{
		// Clears the registry and handle counter, then stops every worker, joining it and
		// releasing its tracks.
		soundsById.clear();
		idCounter = 0;

		for(int i=0; i < playbackThreads.length; i++)
			playbackThreads[i].stopThread();

		Runtime.getRuntime().gc();
	}

	/**
	 * The samples array is stored as given, not copied.
	 */
	SoundSlot(int handle, int sampleRate, byte[] samples, boolean looping) {
		this.handle = handle;
		this.sampleRate = sampleRate;
		this.samples = samples;
		this.looping = looping;
	}

	int getHandle()
	{
		return handle;
	}

	/**
	 * Only workers already holding this slot are changed, and the track picks up the new target
	 * after its next write. For example, volume 50 gives a target of 0.50005.
	 */
	public void setVolume(float volume)
	{
		for(int i=0; i < playbackThreads.length; i++)
		{
			PlaybackThread pl = playbackThreads[i];
			if(pl.getSound() == this)
				pl.setTargetVolume(0.010001f * volume);
		}
	}

	public boolean isPaused()
	{
		return paused;
	}

	/**
	 * refCount goes up in attach and down in detach.
	 */
	public boolean hasRefs()
	{
		return refCount > 0;
	}

	// Pause every thread that is playing this slot
	public void pause()
	{
		paused = true;
		syncThreads();
	}

	public void start()
	{
		// if the flag was set, resume the threads that still hold this slot
		// otherwise, attach this slot to the first free thread
		boolean wasPaused = paused;
		paused = false;
		// When not paused, the loop claims at most one idle worker; if all eight are busy, nothing
		// plays.
		for(int i=0; i < playbackThreads.length; i++)
		{
			PlaybackThread pl = playbackThreads[i];

			if(wasPaused)
			{
				if(pl.getSound() == this)
					pl.attach(this);
			}
			else if(pl.getSound() == null)
			{
				pl.attach(this);
				// Starting the same slot twice claims two separate workers.
				break;
			}
		}
	}

	/**
	 * Pushes this slot's paused flag to every worker currently holding it.
	 */
	public void syncThreads()
	{
		for(int i=0; i < playbackThreads.length; i++)
		{
			PlaybackThread pl = playbackThreads[i];
			if(pl.getSound() == this)
				pl.setPaused(paused);
		}
	}

	/**
	 * Creates and starts all eight workers.
	 */
	public static void initPlaybackThreads()
	{
		for(int i=0; i < playbackThreads.length; i++)
		{
			playbackThreads[i] = new PlaybackThread();
			playbackThreads[i].startThread();
		}
	}

	//Actual playback thread
	public static class PlaybackThread implements Runnable
	{
		/**
		 * The platform's minimum buffer for mono 16-bit output at each rate serves both as the
		 * track buffer size and, rounded, as the decode chunk size.
		 */
		private static final int minBufferSize22 = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		private static final int minBufferSize44 = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

		/**
		 * Milliseconds computed as 1000 * bytes / rate, so 4096 bytes at 22050 gives 185. Used as
		 * the sleep once a decoder runs out.
		 */
		private static final int chunkMs22 = 1000 * minBufferSize22 / 22050;
		private static final int chunkMs44 = 1000 * minBufferSize44 / 44100;

		private Thread thread;
		private boolean running = true;
		private AudioTrack track22, track44;
		private AudioTrack currentTrack;

		// Allocate 16bit audio buffers
		private byte[] buffer22 = new byte[minBufferSize22 / 4 * 4];
		/**
		 * Rounded down to a multiple of 4 because decode writes four bytes per input byte; 4098
		 * becomes 4096.
		 */
		private byte[] buffer44 = new byte[minBufferSize44 / 4 * 4];
		private byte[] currentBuffer;

		private SoundSlot sound;

		/**
		 * Both start at 0, so a worker stays silent until setVolume gives it a non-zero target.
		 */
		private float volume, targetVolume;
		/**
		 * drained tells run to detach after the current pass.
		 */
		private boolean drained, paused;

		/**
		 * Built in attach only when absent, so resuming a paused worker keeps its decode position.
		 * detach clears it unless the worker is paused.
		 */
		AdpcmDecoder decoder;

		public void setTargetVolume(float targetVolume)
		{
			this.targetVolume = targetVolume;
		}

		/**
		 * notify needs the monitor, so it runs inside synchronized; it wakes the wait in run.
		 */
		public void attach(SoundSlot sound)
		{
			this.sound = sound;

			if(decoder == null)
				decoder = new AdpcmDecoder(getSamples(sound), isLooping(sound));

			incrementRefCount(sound);
			paused =  false;

			synchronized (this) {
				notify();
			}
		}

		public void setPaused(boolean paused)
		{
			boolean wasPaused = this.paused;
			this.paused = paused;

			// drained is set unless the worker was paused and stays paused, so a second pause
			// leaves the flag alone.
			if(decoder != null && !(paused && wasPaused)){
				drained = true;
			}

			synchronized (this) {
				notify();
			}
		}

		/**
		 * Creates each rate's track lazily and reuses it for later slots. The early return holds
		 * while a track is current; detach clears it so the next slot's rate is chosen afresh. API
		 * 23 and above use the builder, older ones the legacy constructor.
		 */
		private void selectTrack() {

			if(currentTrack != null)
				return;

			if(getSampleRate(sound) == 22050)
			{
				if(track22 == null)
				{
					if (Build.VERSION.SDK_INT >= 23)
					{
						AudioAttributes audioAttributes = new AudioAttributes.Builder()
								.setUsage(AudioAttributes.USAGE_MEDIA)
								.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
								.build();

						track22 = AudioTrackFactory.newBuilder()
								.setAudioAttributes(audioAttributes)
								.setAudioFormat(new AudioFormat.Builder().setSampleRate(22050).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
								.setBufferSizeInBytes(minBufferSize22)
								.setTransferMode(AudioTrack.MODE_STREAM)
								.build();
					}
					else
					{
						//noinspection deprecation
						track22 = new AudioTrack(
								AudioManager.STREAM_MUSIC,
								22050,
								AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT,
								minBufferSize22,
								AudioTrack.MODE_STREAM);
					}
				}
				currentBuffer = buffer22;
				currentTrack = track22;
			}
			else
			{
				if(track44 == null)
				{
					if (Build.VERSION.SDK_INT >= 23)
					{
						AudioAttributes audioAttributes = new AudioAttributes.Builder()
								.setUsage(AudioAttributes.USAGE_MEDIA)
								.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
								.build();

						track44 = AudioTrackFactory.newBuilder()
								.setAudioAttributes(audioAttributes)
								.setAudioFormat(new AudioFormat.Builder().setSampleRate(44100).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
								.setBufferSizeInBytes(minBufferSize44)
								.setTransferMode(AudioTrack.MODE_STREAM)
								.build();
					}
					else {
						//noinspection deprecation
						track44 = new AudioTrack(
								AudioManager.STREAM_MUSIC,
								44100,
								AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT,
								minBufferSize44,
								AudioTrack.MODE_STREAM);
					}
				}
				currentBuffer = buffer44;
				currentTrack = track44;
			}

			// A track that failed to initialize is not played; drained is set so run detaches
			// instead of writing.
			if (currentTrack.getState() != AudioTrack.STATE_UNINITIALIZED)
			{
				currentTrack.play();
				currentTrack.setStereoVolume(volume, volume);
			}
			else
			{
				//java.lang.IllegalStateException: play() called on uninitialized AudioTrack.
				drained = true;
			}
		}

		public void startThread()
		{
			// Daemon thread with a requested stack size, so it does not keep the process alive.
			thread = new Thread(null, this, "PlayThread", 0x4000);
			thread.setDaemon(true);
			thread.start();
		}

		/**
		 * Clears running and wakes the worker so its wait returns and the loop ends, then joins
		 * it. Tracks are released on the caller's thread afterwards.
		 */
		public void stopThread()
		{
			running = false;
			try {
				synchronized (this) {
					notify();
				}
				thread.join();
			}catch(Exception e){}

			try {
				releaseTracks();
			}catch(Exception e){e.printStackTrace(System.err);}
		}

		private void releaseTracks()
		{
			currentTrack = null;

			// Each track is stopped and released in its own try, so a failure on one does not skip
			// the other.
			if(track22 != null)
			{
				try {
					track22.stop();
					track22.release();
				}catch(Exception e){e.printStackTrace(System.err);}
				track22 = null;
			}

			if(track44 != null)
			{
				try {
					track44.stop();
					track44.release();
				}catch(Exception e){e.printStackTrace(System.err);}
				track44 = null;
			}

			if(decoder != null)
			{
				decoder.clearInput();
				decoder = null;
			}

			buffer44 = buffer22 = currentBuffer = null;
			sound = null;
			thread = null;
		}

		// This is called in a loop till we stop playing it
		private void writeChunk()
		{
			// Remove sound source from playback when drained
			if(!decoder.hasMore())
			{
				// Fake drain delay
				try{Thread.sleep(getSampleRate(sound) == 22050 ? chunkMs22 : chunkMs44);}catch(Exception ex){}
				drained = true;
			}

			if(drained)
				return;

			// decode always fills the whole buffer. In stream mode, write blocks until the track
			// has taken the data, which paces this loop.
			decoder.decode(currentBuffer);

			// Play/write the next chunk
			currentTrack.write(currentBuffer, 0, currentBuffer.length);
			// The new volume is applied after the write, so it takes effect from the next chunk.
			if(volume != targetVolume)
			{
				currentTrack.setStereoVolume(targetVolume, targetVolume);
				volume = targetVolume;
			}
		}

		/**
		 * Clearing currentTrack makes selectTrack pick by the next slot's rate. When paused, the
		 * decoder and slot are kept so a later attach resumes.
		 */
		private void detach()
		{
			currentTrack = null;
			decrementRefCount(sound);

			if(!paused) {
				if(decoder != null)
				{
					decoder.clearInput();
					decoder = null;
				}

				sound = null;
			}
		}

		public SoundSlot getSound(){
			return sound;
		}

		@Override
		public void run() {
			while(running)
			{
				if(decoder != null && !paused)
				{
					selectTrack();
					writeChunk();
					if (drained)
					{
						drained = false;
						detach();
					}
				}
				else try {synchronized (this) {wait();} }catch(Exception ex){}
			}
		}
	}

	/**
	 * Turns each input byte into two 16-bit little-endian samples, high nibble first. The first
	 * two input bytes hold the starting predictor.
	 */
	public static class AdpcmDecoder {
		/**
		 * 89 entries, indexed 0 to 88 by stepIndex, which decodeNibble clamps to that range.
		 */
		static int[] stepTable = new int[] { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
				50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
				408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
				2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
				12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

		/**
		 * Indexed by the whole nibble 0 to 15; the result is added to stepIndex after each sample.
		 */
		static int[] indexTable = new int[] { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

		private byte[] input;

		private int inPos, predictor, stepIndex, step;

		private boolean loop;

		public AdpcmDecoder(byte[] target, boolean loop) {
			this.input = target;
			this.loop = loop;
			reset();
		}

		private int decodeNibble(int nibble) {
			// The difference starts at step/8, adds step/2, step/4 and step for bits 2, 1 and 4,
			// and bit 8 negates it. For example, with step 7 and nibble 5, diff is 0 + 1 + 7 = 8,
			// stepIndex rises by 4 and step becomes 11.
			int diff = step >> 3;
			if ((nibble & 2) > 0) diff += (step >> 1);
			if ((nibble & 1) > 0) diff += (step >> 2);
			if ((nibble & 4) > 0) diff += step;
			if ((nibble & 8) > 0) diff = -diff;

			predictor += diff;

			if (predictor < -32768) predictor = -32768;
			if (predictor > 32767) predictor = 32767;

			stepIndex += indexTable[nibble];

			if (stepIndex > 88) stepIndex = 88;
			if (stepIndex < 0) stepIndex = 0;

			step = stepTable[stepIndex];
			return predictor;
		}

		/**
		 * Low byte first. A negative value such as -1 gives 255 then 255.
		 */
		private void writeSample(byte[] results, int pos, int value) {
			results[pos] = (byte) ((value % 256) & 0xFF);
			results[pos + 1] = (byte) ((value & 0xFF00) >> 8);
		}

		//decodes 4bit samples to 16bit 2 samples per 1 byte
		public void decode(byte[] out) {

			// Four output bytes per input byte. Once input ends, a non-looping decoder writes
			// zeros; a looping one resets and also writes zeros for that position.
			for (int i = 0; i < out.length; i+=4) {

				int nibble1=0, nibble2=0;
				if(hasMore())
				{
					byte b = input[inPos++];
					nibble1 = (b & 0xF0) >> 4;
					nibble2 = (b & 0x0F);

					nibble1 = decodeNibble(nibble1);
					nibble2 = decodeNibble(nibble2);
				} else if(loop)
				{
					reset();
				}

				writeSample(out, i, nibble1);
				writeSample(out, i + 2, nibble2);
			}
		}

		boolean hasMore(){
			return inPos < input.length;
		}

		void clearInput()
		{
			input = null;
		}

		void reset()
		{
			// Position 2 skips the two header bytes. The predictor is their little-endian signed
			// 16-bit value, so bytes 0x00, 0x80 give -32768.
			inPos = 2;
			predictor = (short) ((input[1] << 8 & 0xFF00) | input[0] & 0x00FF);
			stepIndex = 0;
			step = stepTable[0];
		}
	}

	public static boolean isLooping(SoundSlot sound) {
		return sound.looping;
	}

	public static int getSampleRate(SoundSlot sound) {
		return sound.sampleRate;
	}

	/**
	 * Post-increment, so it returns the count before the change.
	 */
	public static int incrementRefCount(SoundSlot sound) {
		return sound.refCount++;
	}

	public static byte[] getSamples(SoundSlot sound) {
		return sound.samples;
	}

	/**
	 * Returns the count before the decrement.
	 */
	public static int decrementRefCount(SoundSlot sound) {
		return sound.refCount--;
	}
}
