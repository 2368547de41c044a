/*
 * Implements a Java Sound SourceDataLine on top of a native AAudio stream reached through the
 * static native methods. supportedOnDevice loads the native library and caches the outcome. open
 * creates the native stream, and start and stop resume or pause it. write pushes whole frames into
 * it, and close frees it and tells the owning mixer. The stream handle is zero whenever the line
 * is closed. Every native call on it runs under the object's lock, so a close from another thread
 * cannot free the stream while a call is still using it.
 */
package com.obsavan.runelitemobile.shim.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class AAudioLine implements SourceDataLine
{
	/**
	 * Null until the first check, then the cached result, so the library load and nInit run at
	 * most once per process.
	 */
	private static Boolean loaded;

	/** Whether AAudio with the bundled native library is usable on this device. */
	static synchronized boolean supportedOnDevice()
	{
		if (loaded == null)
		{
			try
			{
				// A directory given by this property loads the library from that exact path;
				// otherwise the normal library search path is used.
				String dir = System.getProperty("runelite.android.nativeDir");
				if (dir != null)
				{
					System.load(dir + "/librlaudio.so");
				}
				else
				{
					System.loadLibrary("rlaudio");
				}
				loaded = nInit();
			}
			catch (Throwable t)
			{
				System.err.println("AAudioLine: " + t);
				loaded = false;
			}
			System.out.println("AAudioLine: AAudio output " + (loaded ? "available" : "unavailable"));
		}
		return loaded;
	}

	private final AndroidMixer mixer;
	private AudioFormat format;
	private int bufferBytes;
	/**
	 * Native stream handle; 0 means the line is not open.
	 */
	private long stream;
	/**
	 * Volatile because isRunning and write read it without the lock.
	 */
	private volatile boolean running;
	private long framesFlushed;

	AAudioLine(AndroidMixer mixer, AudioFormat format, int bufferBytes)
	{
		this.mixer = mixer;
		this.format = format;
		this.bufferBytes = bufferBytes;
	}

	@Override
	public void open() throws LineUnavailableException
	{
		open(format, bufferBytes);
	}

	@Override
	public void open(AudioFormat format) throws LineUnavailableException
	{
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	@Override
	public synchronized void open(AudioFormat format, int bufferBytes) throws LineUnavailableException
	{
		// Opening a line that is already open does nothing, even when the requested format or
		// buffer size differs.
		if (stream != 0)
		{
			return;
		}

		if (!AndroidMixer.supported(format))
		{
			throw new LineUnavailableException("unsupported format " + format);
		}

		// A positive rate is rounded to whole hertz, for example 44100.4 becomes 44100.
		int rate = format.getSampleRate() > 0 ? Math.round(format.getSampleRate()) : 22050;
		if (format.getSampleRate() <= 0)
		{
			// Unspecified rate: use 22050 Hz, 16-bit signed little-endian.
			format = new AudioFormat(rate, 16, format.getChannels(), true, false);
		}
		int frameSize = format.getFrameSize();

		if (bufferBytes <= 0)
		{
			// The default buffer holds half a second of audio: 22050 Hz stereo 16-bit (frame size
			// 4) gives 11025 * 4 = 44100 bytes.
			bufferBytes = (rate / 2) * frameSize;
		}
		// The stream buffer is rounded down to whole frames.
		bufferBytes = bufferBytes - bufferBytes % frameSize;

		int channels = format.getChannels();
		// The native side takes its capacity in frames, not bytes.
		stream = nOpen(rate, channels, bufferBytes / frameSize);
		if (stream == 0)
		{
			throw new LineUnavailableException("AAudio could not open " + format);
		}

		// The fields are updated only after the native open succeeds, so a failed open leaves the
		// previous format and size in place.
		this.format = format;
		this.bufferBytes = bufferBytes;
		framesFlushed = 0;
		System.out.println("AAudioLine: opened " + format + ", buffer " + bufferBytes + " bytes");
	}

	@Override
	public synchronized void close()
	{
		if (stream != 0)
		{
			nClose(stream);
		}
		// Each close call notifies the mixer, even when the line was already closed.
		stream = 0;
		running = false;
		mixer.closed(this);
	}

	@Override
	public boolean isOpen()
	{
		return stream != 0;
	}

	@Override
	public synchronized void start()
	{
		if (stream != 0 && !running)
		{
			nStart(stream);
			running = true;
		}
	}

	@Override
	public synchronized void stop()
	{
		if (stream != 0 && running)
		{
			nPause(stream);
			running = false;
		}
	}

	@Override
	public boolean isRunning()
	{
		return running;
	}

	@Override
	public synchronized boolean isActive()
	{
		// True only while playing with frames still queued, so drain returns at once on a stopped
		// or closed line.
		return running && stream != 0 && nQueued(stream) > 0;
	}

	@Override
	public void drain()
	{
		// Polls every 5 ms, holding the lock only for each check, so a concurrent stop or close
		// ends the wait. It also returns on interrupt.
		while (isActive())
		{
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	@Override
	public synchronized void flush()
	{
		if (stream == 0)
		{
			return;
		}

		// AAudio only flushes a stream that is not running: pause a running one for the flush.
		boolean wasRunning = running;
		if (wasRunning)
		{
			nPause(stream);
		}
		nFlush(stream);
		if (wasRunning)
		{
			nStart(stream);
		}
	}

	@Override
	public synchronized int available()
	{
		long stream = this.stream;
		if (stream == 0)
		{
			return 0;
		}
		// Free space is the buffer minus the queued frames in bytes, clamped to 0..bufferBytes:
		// with 44100 bytes and 5000 queued 4-byte frames, 44100 - 20000 = 24100.
		long used = nQueued(stream) * format.getFrameSize();
		return (int) Math.max(0, Math.min(bufferBytes, bufferBytes - used));
	}

	@Override
	public int write(byte[] b, int off, int len)
	{
		int frameSize = format.getFrameSize();
		// Only whole frames are written.
		int toWrite = len - len % frameSize;
		int written = 0;
		// Returns the number of bytes actually written, which is less than requested if the line
		// closes, a native error occurs, the line is stopped while the buffer is full, or the
		// thread is interrupted.
		while (written < toWrite)
		{
			int frames;
			// Each native call holds the lock, so a close from another thread waits for it
			// instead of freeing the stream under it. It blocks at most 100 ms (100,000,000 ns).
			synchronized (this)
			{
				if (stream == 0)
				{
					break;
				}
				// nWrite reports the number of frames accepted, or a negative error code.
				frames = nWrite(stream, b, off + written, (toWrite - written) / frameSize, frameSize, 100_000_000L);
			}
			if (frames < 0)
			{
				System.out.println("AAudioLine: write error " + frames);
				break;
			}
			written += frames * frameSize;
			if (frames == 0)
			{
				// Zero frames accepted on a paused stream ends the write, so the caller does not
				// spin on a buffer that will never drain.
				if (!running)
				{
					break;
				}
				// Buffer full: wait briefly and retry.
				try
				{
					Thread.sleep(2);
				}
				catch (InterruptedException e)
				{
					// Catching the interrupt clears the thread's interrupted flag, and the partial
					// count is returned.
					break;
				}
			}
		}
		return written;
	}

	@Override
	public int getBufferSize()
	{
		return bufferBytes;
	}

	@Override
	public AudioFormat getFormat()
	{
		return format;
	}

	@Override
	public int getFramePosition()
	{
		// The cast truncates once the position passes Integer.MAX_VALUE frames.
		return (int) getLongFramePosition();
	}

	@Override
	public synchronized long getLongFramePosition()
	{
		long stream = this.stream;
		return stream == 0 ? 0L : nFramesRead(stream);
	}

	@Override
	public long getMicrosecondPosition()
	{
		// Frames are converted to microseconds at the format's frame rate, for example 44100
		// frames at 44100 Hz gives 1,000,000.
		return (long) (getLongFramePosition() * 1_000_000.0 / format.getFrameRate());
	}

	@Override
	public float getLevel()
	{
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public Line.Info getLineInfo()
	{
		return new DataLine.Info(SourceDataLine.class, format, bufferBytes);
	}

	@Override
	public Control[] getControls()
	{
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(Control.Type control)
	{
		return false;
	}

	@Override
	public Control getControl(Control.Type control)
	{
		// No controls are offered, so isControlSupported is false and this method always throws.
		throw new IllegalArgumentException("no control " + control);
	}

	@Override
	public void addLineListener(LineListener listener)
	{
		// No line events.
	}

	@Override
	public void removeLineListener(LineListener listener)
	{
		// No line events.
	}

	private static native boolean nInit();

	private static native long nOpen(int sampleRate, int channels, int capacityFrames);

	private static native int nWrite(long stream, byte[] data, int offset, int frames, int frameSize, long timeoutNanos);

	private static native long nQueued(long stream);

	private static native long nFramesRead(long stream);

	private static native void nStart(long stream);

	private static native void nPause(long stream);

	private static native void nFlush(long stream);

	private static native void nClose(long stream);
}
