/*
 * Records session time and queued events once a minute on a background Timer. Each tick adds the
 * wall-clock seconds since lastTime to a fractional accumulator. It sends the whole seconds
 * through connectionQueue and keeps the fraction for the next tick; for example, 60.7 accumulated
 * seconds sends 60 and carries 0.7. Any pending events are drained into connectionQueue on the
 * same tick. Ticks do nothing while recording is false.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.mct;

import java.util.Timer;
import java.util.TimerTask;

public class Countly {

    private Timer timer = new Timer();

    ConnectionQueue connectionQueue = new ConnectionQueue();
    EventQueue eventQueue;

    boolean recording;
    double lastTime, elapsedSeconds;
    private int tickCount;

    private Countly() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (recording) {
                    double time = System.currentTimeMillis() / 1000.0;
                    elapsedSeconds += time - lastTime;
                    lastTime = time;
                    int duration = (int) elapsedSeconds;
                    connectionQueue.recordDuration(duration);
                    elapsedSeconds -= duration;
                    if (eventQueue.size() > 0) {
                        connectionQueue.recordEvents(eventQueue.drainToEncodedJson());
                    }
                }
            }
        }, 60000L, 60000L);

        recording = false;
        elapsedSeconds = 0;
        tickCount = 0;
    }
}
