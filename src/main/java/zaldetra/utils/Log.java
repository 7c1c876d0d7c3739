package zaldetra.utils;

/**
 * Logger de consola. Los formatos son de String.format; sin argumentos el mensaje se imprime tal
 * cual. Los mensajes de depuración solo salen con -Dzaldetra.debug=true.
 */
public final class Log {

	private Log() {
	}

	public static boolean isDebug() {
		return "true".equals(System.getProperty("zaldetra.debug"));
	}

	public static void d(String fmt, Object... args) {
		if (isDebug()) System.out.println("D " + format(fmt, args));
	}

	public static void i(String fmt, Object... args) {
		System.out.println("I " + format(fmt, args));
	}

	public static void w(String fmt, Object... args) {
		System.err.println("W " + format(fmt, args));
	}

	public static void w(String msg, Throwable e) {
		System.err.println("W " + msg);
		e.printStackTrace();
	}

	public static void e(String msg) {
		System.err.println("E " + msg);
	}

	public static void e(String msg, Throwable e) {
		System.err.println("E " + msg);
		e.printStackTrace();
	}

	private static String format(String fmt, Object... args) {
		return args.length == 0 ? fmt : String.format(fmt, args);
	}
}
