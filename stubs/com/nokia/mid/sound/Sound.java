/*
 * Stand-in for the Nokia UI API's Sound (not served by any registry): a device stand-in with no
 * audio out. play returns at once; once the clip's play time has passed, the listener is told
 * state 1 (stopped) on another thread.
 */
package com.nokia.mid.sound;

public class Sound
{
    private final byte[] data;

    private SoundListener listener;

    /**
     * The type is ignored here; the Nokia API rejects unsupported types.
     */
    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public void setSoundListener(SoundListener listener)
    {
        this.listener = listener;
    }

    public void play(final int loops)
    {
        // WAV header: byte rate at offset 28 (little-endian), the samples after the 44-byte header
        final long millis = loops * (data.length - 44) * 1000L / ((data[28] & 0xFF) | (data[29] & 0xFF) << 8 | (data[30] & 0xFF) << 16 | (data[31] & 0xFF) << 24);
        new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(millis);
                } catch (InterruptedException e)
                {
                }
                if (listener != null)
                {
                    listener.soundStateChanged(Sound.this, 1);
                }
            }
        }.start();
    }
}
