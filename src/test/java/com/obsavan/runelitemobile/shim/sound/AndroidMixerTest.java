/*
 * Checks that audio lines requested through javax.sound.sampled.AudioSystem come from AndroidMixer
 * as AAudioLine objects for the client's 16-bit signed little-endian formats, and that they behave
 * as SourceDataLine expects. One test opens every rate and channel pair and checks that the mixer
 * counts one open line, then none after close. Another follows buffer space, timing and frame
 * position through write, drain, flush, stop and start. The last checks that 8-bit and float
 * formats fail to open.
 */
package com.obsavan.runelitemobile.shim.sound;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 27: sound lines through javax.sound.sampled.AudioSystem, as the client opens them. */
class AndroidMixerTest
{
	/**
	 * 22050 Hz with 16-bit mono samples gives 2 bytes per frame, so one second of this format
	 * takes 44100 bytes.
	 */
	private static final AudioFormat MONO = new AudioFormat(22050, 16, 1, true, false);

	@Test
	void theGameFormatsOpenOnTheAAudioMixer() throws Exception
	{
		for (float rate : new float[]{22050, 44100})
		{
			for (int channels = 1; channels <= 2; channels++)
			{
				AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
				SourceDataLine line = AudioSystem.getSourceDataLine(format);
				line.open(format);
				assertTrue(line instanceof AAudioLine);
				assertEquals(format, line.getFormat());
				// The count is exactly one only because each loop pass closes its line before the
				// next opens, so a test that leaves a line open would break this assertion.
				assertEquals(1, AudioSystem.getMixer(AndroidMixer.INFO).getSourceLines().length);
				line.close();
				assertEquals(0, AudioSystem.getMixer(AndroidMixer.INFO).getSourceLines().length);
			}
		}
	}

	@Test
	void writtenFramesPlayDrainFlushStopAndStart() throws Exception
	{
		SourceDataLine line = AudioSystem.getSourceDataLine(MONO);
		// 8820 bytes at 2 bytes per frame is 4410 frames, which at 22050 Hz gives the buffer size
		// noted here.
		line.open(MONO, 8820); // 0.2 s
		// 4410 bytes is 2205 frames, which is 0.1 s of audio.
		byte[] tenth = new byte[4410];
		assertEquals(4410, line.write(tenth, 0, tenth.length));
		assertEquals(8820 - 4410, line.available());

		line.start();
		long started = System.nanoTime();
		line.drain();
		// drain has to block until the 0.1 s written has played; the check allows 80 ms rather
		// than 100 ms so that timer coarseness does not fail it.
		assertTrue(System.nanoTime() - started >= 80_000_000L);
		assertEquals(2205, line.getFramePosition());
		// 2205 frames at 22050 Hz is 100 000 µs; the check allows 100 µs either way.
		assertEquals(100_000, line.getMicrosecondPosition(), 100);
		assertEquals(8820, line.available());

		// a running line is flushed and keeps running
		line.write(new byte[8820], 0, 8820);
		line.flush();
		assertEquals(8820, line.available());
		assertTrue(line.isRunning());

		line.write(tenth, 0, tenth.length);
		line.stop();
		// After stop the position must freeze, and the 100 ms sleep shows that no frames are
		// consumed while stopped.
		long stopped = line.getLongFramePosition();
		Thread.sleep(100);
		assertEquals(stopped, line.getLongFramePosition());
		// full and stopped: the write returns what fitted instead of waiting
		assertTrue(line.write(new byte[8820], 0, 8820) < 8820);
		line.start();
		Thread.sleep(100);
		assertTrue(line.getLongFramePosition() > stopped);
		line.close();
		assertFalse(line.isOpen());
	}

	@Test
	void eightBitAndFloatFormatsAreRefused() throws Exception
	{
		for (AudioFormat format : Arrays.asList(new AudioFormat(22050, 8, 1, true, false),
			new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, 44100, 32, 2, 8, 44100, false)))
		{
			// The line is obtained for a supported format, so any refusal must come from open with
			// the 8-bit or float format.
			SourceDataLine line = AudioSystem.getSourceDataLine(MONO);
			assertThrows(LineUnavailableException.class, () -> line.open(format));
		}
	}
}
