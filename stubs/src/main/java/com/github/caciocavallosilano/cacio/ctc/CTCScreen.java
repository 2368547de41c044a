// Stand-in for the launcher's AWT screen: only the lock its painting holds.
package com.github.caciocavallosilano.cacio.ctc;

public final class CTCScreen
{
	public static final Object SCREEN_LOCK = new Object();

	private CTCScreen()
	{
	}
}
