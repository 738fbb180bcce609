package unnamed;

import android.app.Service;

/**
 * Wakes PushWorker every 60 s. An interrupt from shutdown ends the loop, even if it arrives during
 * wakeUp, because the flag stays set and the next sleep throws.
 */
public class Watchdog extends Thread {
    private final Service service;

    public Watchdog(Service service) {
        this.service = service;
    }

    public void run() {
        try {
            while (true) {
                sleep(60 * 1000L);
                PushWorker.wakeUp(service);
            }
        } catch (InterruptedException e) {
        }
    }

    public void shutdown() {
        interrupt();
    }
}
