/*
 * Builds one SSLContext whose trust check tries several X509 trust managers in turn, then sets it
 * as the JVM default. installMergedTrustManager takes the managers of the default trust store and,
 * on Windows and macOS, adds those of the OS store. It wraps them all in MergedTrustManager, which
 * accepts a chain as soon as any one of them does. A failure while building is only logged, and
 * the previous default context stays in place.
 */
package zaldetra.utils;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.SystemUtils;

/**
 * Installs, as the default SSLContext, one trust manager that accepts a server trusted by any of
 * the JDK trust store or the operating system store (Windows-ROOT, macOS KeychainStore).
 */
public final class SslUtils {

	private SslUtils() {
	}

	public static void installMergedTrustManager() {
		try {
			// A null KeyStore makes the factory use the JDK's default trust store.
			List<X509TrustManager> managers = trustManagers(null);
			// Other systems, such as Linux, get only the JDK store.
			String osStore = SystemUtils.IS_OS_WINDOWS ? "Windows-ROOT" : SystemUtils.IS_OS_MAC ? "KeychainStore" : null;
			if (osStore != null) {
				KeyStore store = KeyStore.getInstance(osStore);
				// These OS stores need no stream or password, so load(null, null) fills them from
				// the system.
				store.load(null, null);
				managers.addAll(trustManagers(store));
			}
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new MergedTrustManager(managers) }, null);
			SSLContext.setDefault(context);
		} catch (Exception e) {
			Log.e("[SslUtils] installMergedTrustManager failed, the default trust store stays", e);
		}
	}

	private static List<X509TrustManager> trustManagers(KeyStore store) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		List<X509TrustManager> result = new ArrayList<>();
		// Only X509 managers are kept, in the order the factory returns them.
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) result.add((X509TrustManager) tm);
		}
		return result;
	}

	private static final class MergedTrustManager implements X509TrustManager {

		private final List<X509TrustManager> managers;

		MergedTrustManager(List<X509TrustManager> managers) {
			this.managers = managers;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			check(chain, authType, false);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			check(chain, authType, true);
		}

		/** Passes when one manager trusts the chain; otherwise rethrows the last refusal. */
		private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
			// With no managers the loop never runs, and this exception is thrown.
			CertificateException last = new CertificateException("No trust manager available");
			for (X509TrustManager tm : managers) {
				try {
					if (server) tm.checkServerTrusted(chain, authType);
					else tm.checkClientTrusted(chain, authType);
					// The first manager that accepts ends the check. When all of them refuse, the
					// exception thrown is the last manager's.
					return;
				} catch (CertificateException e) {
					last = e;
				}
			}
			throw last;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// The issuers of every manager are joined, so a certificate held in both stores
			// appears twice.
			List<X509Certificate> issuers = new ArrayList<>();
			for (X509TrustManager tm : managers) {
				issuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
			}
			return issuers.toArray(new X509Certificate[0]);
		}
	}
}
