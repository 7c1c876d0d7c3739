/*
 * Runs the license and advertising tasks on one daemon timer thread, each starting at once and
 * repeating every five minutes.
 */
package zaldetra.schedule;

import java.util.Timer;

import zaldetra.utils.Log;

public class TaskScheduler {

    final Timer timer = new Timer("PDF Label CUT LD_TaskScheduler", true);

    public void start() {
        Log.i("[TaskScheduler] start: iniciando tareas programadas (licencia, publicidad)");
        // 5 * 60 * 1000 ms is 300000 ms; both tasks share one thread, so a slow run delays the
        // other. A cancelled Timer rejects any later schedule.
        timer.schedule(new LicenseTask(), 0, 5 * 60 * 1000);
        timer.schedule(new AdvertisingTask(), 0, 5 * 60 * 1000);
    }

    public void cancel() {
        Log.i("[TaskScheduler] cancel: deteniendo tareas programadas");
        timer.cancel();
    }
}
