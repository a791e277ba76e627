/*
 * Lets RecorderServiceTest advance in real time: pump sleeps in 10 ms steps, hands every intent
 * the service passed to startService back to the same instance, and moves the main looper's clock
 * by the time actually slept so delayed posts fire at the recorder thread's pace. waitFor repeats
 * pump until a condition holds, failing after 30 seconds.
 */
package tools.audio.sound.voice.recorder.record;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.fenvaro.soundrecorder.recordermanger.RecorderManager;
import cn.fenvaro.soundrecorder.recordermanger.RecorderService;

/** Plays the system's part: started-service intents reach the service, the main looper keeps real time. */
final class SystemPump {
    private final Application app;
    private final RecorderService service;

    SystemPump(Application app, RecorderService service) {
        this.app = app;
        this.service = service;
    }

    static void emptyRecordingsFolder() {
        File[] old = new File(RecorderManager.soundRecorderDir).listFiles();
        // listFiles returns null when the folder is missing; the loop condition covers that.
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    /** Real time passes for ms (at least one step); the main looper's clock follows it. */
    void pump(long ms) {
        long last = System.currentTimeMillis();
        long end = last + ms;
        // A do-while runs at least once, so pump(0) still forwards intents and runs looper tasks
        // already due.
        do {
            forwardStartedServices();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            long now = System.currentTimeMillis();
            // The looper is advanced by the measured time, not by 10 ms, since a sleep can
            // overrun.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        } while (last < end);
        // Catches intents started by tasks the last idle ran.
        forwardStartedServices();
    }

    private void forwardStartedServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(started, 0, 1);
        }
    }

    void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        do {
            // The deadline is checked before each 20 ms pump, so a condition never met fails as
            // "timed out" instead of hanging; the condition is first read after one pump.
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump(20);
        } while (!done.getAsBoolean());
    }
}
