/*
 * Presents the device's audio output as a javax.sound Mixer whose one kind of line is a
 * SourceDataLine of 16-bit signed little-endian PCM, mono or stereo, at any sample rate. It has no
 * target lines, controls, listeners or synchronization. getLine chooses a format from the request,
 * builds an AAudioLine bound to this mixer and records it in a list. closed removes a line from
 * that list. getSourceLines and close both read the list. The mixer is one shared INSTANCE that
 * reports itself open from the start, so getLine needs no earlier call to open.
 */
package com.obsavan.runelitemobile.shim.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * The mixer that hands out {@link AAudioLine}s: 16-bit signed little-endian PCM, mono or stereo,
 * at any rate. It keeps the lines it handed out until they are closed.
 */
final class AndroidMixer implements Mixer
{
	/**
	 * The empty braces make an anonymous subclass, because Mixer.Info's constructor is protected.
	 */
	static final Mixer.Info INFO = new Mixer.Info("AAudio", "RuneLite Mobile", "Android AAudio output", "1.0")
	{
	};

	/**
	 * The constructor is private, so this is the only mixer; every line it hands out refers back
	 * to it.
	 */
	static final AndroidMixer INSTANCE = new AndroidMixer();

	// Rate unspecified, so a format of any rate matches.
	private static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, new AudioFormat[]{
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false),
		new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 2, 4, AudioSystem.NOT_SPECIFIED, false)},
		AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	/**
	 * Lines handed out and not yet passed to closed. getLine, closed and getSourceLines guard it
	 * with this object's monitor.
	 */
	private final List<AAudioLine> lines = new ArrayList<>();

	private AndroidMixer()
	{
	}

	/** Whether AAudio can play the format: 16-bit signed little-endian PCM, one or two channels. */
	static boolean supported(AudioFormat format)
	{
		// The sample rate is not checked, so 16-bit stereo at 44100 Hz and at 8000 Hz both pass.
		// 8-bit data, big-endian data or six channels fail.
		return AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding())
			&& format.getSampleSizeInBits() == 16
			&& (format.getChannels() == 1 || format.getChannels() == 2)
			&& !format.isBigEndian();
	}

	/**
	 * A line that is not in the list, for example one already removed, leaves the list unchanged.
	 */
	synchronized void closed(AAudioLine line)
	{
		lines.remove(line);
	}

	@Override
	public Info getMixerInfo()
	{
		return INFO;
	}

	@Override
	public Line.Info[] getSourceLineInfo()
	{
		return new Line.Info[]{SOURCE};
	}

	@Override
	public Line.Info[] getTargetLineInfo()
	{
		return new Line.Info[0];
	}

	@Override
	public Line.Info[] getSourceLineInfo(Line.Info info)
	{
		// Answers only for SOURCE, so any request this mixer can serve gets the full
		// mono-and-stereo description.
		return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
	}

	@Override
	public Line.Info[] getTargetLineInfo(Line.Info info)
	{
		return new Line.Info[0];
	}

	@Override
	public boolean isLineSupported(Line.Info info)
	{
		// Under the standard Line.Info rules, the request's line class must be a supertype of
		// SourceDataLine, and for a DataLine.Info each requested format must match one of
		// SOURCE's. A TargetDataLine request therefore fails.
		return info.matches(SOURCE);
	}

	@Override
	public synchronized Line getLine(Line.Info info) throws LineUnavailableException
	{
		if (!isLineSupported(info))
		{
			// The Mixer contract reports an unsupported line with this unchecked exception, not
			// with LineUnavailableException.
			throw new IllegalArgumentException("unsupported line " + info);
		}
		// The requested format, or stereo when the request names none; the buffer as requested.
		AudioFormat format = SOURCE.getFormats()[1];
		// Stays unspecified when the request is a plain Line.Info with no buffer size, so the line
		// picks its own buffer.
		int buffer = AudioSystem.NOT_SPECIFIED;
		if (info instanceof DataLine.Info)
		{
			DataLine.Info data = (DataLine.Info) info;
			// The first supported format wins. A request listing 8-bit mono and then 16-bit mono
			// at 22050 Hz gets the 16-bit format. A request with no usable format keeps the stereo
			// default.
			for (AudioFormat f : data.getFormats())
			{
				if (supported(f))
				{
					format = f;
					break;
				}
			}
			// Can also be NOT_SPECIFIED; it is passed to the line unchanged.
			buffer = data.getMaxBufferSize();
		}
		AAudioLine line = new AAudioLine(this, format, buffer);
		// Recorded before returning, so getSourceLines and close can reach the line until it is
		// removed.
		lines.add(line);
		return line;
	}

	@Override
	public int getMaxLines(Line.Info info)
	{
		// NOT_SPECIFIED puts no limit on how many lines may be open at once.
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	@Override
	public synchronized Line[] getSourceLines()
	{
		// Lines that were obtained but never opened, or that are not open, stay in the list but
		// are left out here.
		return lines.stream().filter(Line::isOpen).toArray(Line[]::new);
	}

	@Override
	public Line[] getTargetLines()
	{
		return new Line[0];
	}

	@Override
	public void synchronize(Line[] lines, boolean maintainSync)
	{
		throw new IllegalArgumentException("synchronization is not supported");
	}

	@Override
	public void unsynchronize(Line[] lines)
	{
		throw new IllegalArgumentException("synchronization is not supported");
	}

	@Override
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
	{
		return false;
	}

	@Override
	public Line.Info getLineInfo()
	{
		return new Line.Info(Mixer.class);
	}

	@Override
	public void open()
	{
		// The device's output is always there.
	}

	/** Closes every line it handed out. */
	@Override
	public void close()
	{
		// Iterates over a copy, so a line that reports back through closed while closing cannot
		// change the list being looped over.
		for (AAudioLine line : new ArrayList<>(lines))
		{
			line.close();
		}
	}

	@Override
	public boolean isOpen()
	{
		// Always true, in line with open doing nothing.
		return true;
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
		// No control type is supported, so every request fails.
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
}
