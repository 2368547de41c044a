package com.obsavan.runelitemobile.shim.sound;

import java.util.Arrays;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Job 27 on a device without AAudio: this VM finds no native library. */
class NoAAudioTest
{
	@Test
	void withoutTheNativeLibraryTheProviderListsNoMixer()
	{
		System.setProperty("runelite.android.nativeDir", "/nonexistent");
		assertEquals(0, new AndroidMixerProvider().getMixerInfo().length);
		assertFalse(Arrays.asList(AudioSystem.getMixerInfo()).contains(AndroidMixer.INFO));
	}
}
