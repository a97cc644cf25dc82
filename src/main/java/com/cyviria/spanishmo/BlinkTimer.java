/*
 * Runs a callback again and again on the main thread: task calls it, then posts itself again 500
 * ms later while running is true, so a caller posts task once to start it and clears running to
 * stop it.
 */
package com.cyviria.spanishmo;

import android.os.Handler;
import android.os.Looper;

public class BlinkTimer
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500;
    public boolean running;
    public final Runnable task;

    public BlinkTimer(final Runnable runnable)
    {
        task = new Runnable()
        {
            @Override
            public void run()
            {
                runnable.run();
                if (running)
                {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
