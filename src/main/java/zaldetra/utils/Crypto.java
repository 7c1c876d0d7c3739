package zaldetra.utils;

/**
 * Cifrado de las credenciales guardadas. Esta versión no tiene clave para descifrarlas, así que
 * decrypt siempre falla y la llamada que pidió la contraseña recibe el error.
 */
public final class Crypto {

	private final String algorithm;

	private Crypto(String algorithm) {
		this.algorithm = algorithm;
	}

	public static Crypto createAES() {
		return new Crypto("AES");
	}

	public String decrypt(String encrypted) throws Exception {
		throw new Exception("The stored credentials cannot be decrypted (" + algorithm + "): no key is available");
	}
}
