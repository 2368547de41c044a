package com.obsavan.runelitemobile.shim.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Exposes the AAudio-backed {@link AndroidMixer} as the mixer for sound lines
 * when AAudio is available on the device.
 */
public final class AndroidMixerProvider extends MixerProvider
{
	@Override
	public Mixer.Info[] getMixerInfo()
	{
		// When AAudio is unavailable, this provider lists no mixers, so AudioSystem looks to other
		// providers.
		return AAudioLine.supportedOnDevice() ? new Mixer.Info[]{AndroidMixer.INFO} : new Mixer.Info[0];
	}

	@Override
	public Mixer getMixer(Mixer.Info info)
	{
		// && binds tighter than ||, so a matching INFO always returns the mixer, while null does
		// so only when AAudio is usable.
		if (AndroidMixer.INFO.equals(info) || info == null && AAudioLine.supportedOnDevice())
		{
			return AndroidMixer.INSTANCE;
		}
		throw new IllegalArgumentException("no mixer " + info);
	}
}
