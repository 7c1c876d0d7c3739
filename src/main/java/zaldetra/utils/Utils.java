package zaldetra.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public final class Utils {

	/**
	 * One background thread, never the event thread. Tasks run one after another in the order
	 * they were given, so a document load and its page rendering never interleave.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "zaldetra-worker");
		thread.setDaemon(true);
		return thread;
	});

	private Utils() {
	}

	public static void execute(Runnable task) {
		EXECUTOR.execute(task);
	}

	/** The print service with exactly this name, or null when there is none. */
	public static PrintService findPrintService(String printerName) {
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (service.getName().equals(printerName)) {
				return service;
			}
		}
		return null;
	}
}
