// Stand-in for Hourglass (com.ankushgrover:Hourglass), which is not served here: a countdown
// timer that can be paused and resumed. Every interval it reports the time left to onTimerTick,
// and when no time is left it calls onTimerFinish. It runs on the main looper.
package com.ankushgrover.hourglass;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public abstract class Hourglass
{
    private final long totalMillis;
    private final long intervalMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            long left = endTime - SystemClock.elapsedRealtime();
            if (left <= 0)
            {
                running = false;
                remainingMillis = 0;
                onTimerFinish();
                return;
            }
            onTimerTick(left);
            handler.postDelayed(this, Math.min(intervalMillis, left));
        }
    };

    private boolean running;
    private boolean paused;
    private long remainingMillis;
    private long endTime;

    public Hourglass(long timeInMillis, long intervalInMillis)
    {
        totalMillis = timeInMillis;
        intervalMillis = intervalInMillis;
        remainingMillis = timeInMillis;
    }

    public abstract void onTimerTick(long timeRemaining);

    public abstract void onTimerFinish();

    /**
     * The first tick comes one interval after the start. A running timer is left as it is.
     */
    public void startTimer()
    {
        if (running)
        {
            return;
        }
        running = true;
        paused = false;
        remainingMillis = totalMillis;
        endTime = SystemClock.elapsedRealtime() + remainingMillis;
        handler.postDelayed(tick, Math.min(intervalMillis, remainingMillis));
    }

    public void pauseTimer()
    {
        if (!running || paused)
        {
            return;
        }
        paused = true;
        handler.removeCallbacks(tick);
        remainingMillis = Math.max(0, endTime - SystemClock.elapsedRealtime());
    }

    /**
     * Ticks go on at the same points of the countdown as before the pause.
     */
    public void resumeTimer()
    {
        if (!running || !paused)
        {
            return;
        }
        paused = false;
        endTime = SystemClock.elapsedRealtime() + remainingMillis;
        long untilNextTick = remainingMillis % intervalMillis;
        handler.postDelayed(tick, untilNextTick == 0 ? Math.min(intervalMillis, remainingMillis) : untilNextTick);
    }

    /**
     * Ends the countdown without calling onTimerFinish.
     */
    public void stopTimer()
    {
        handler.removeCallbacks(tick);
        running = false;
        paused = false;
        remainingMillis = totalMillis;
    }
}
