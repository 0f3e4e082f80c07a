/*
 * Holds the config directory and login details, and encrypts and decrypts strings for local
 * storage with a mechanism chosen by the os.name property. On Windows, a DataProtector set up in
 * the constructor after loading a native library from config under the working directory does the
 * work, and results are Base64. On macOS and Linux, an AES key kept in the keychain or keyring
 * under fixed service and account names is used, and protect creates and saves it on first use.
 * Other systems pass values through unchanged.
 */
package se.pelrabex.auth;

import com.github.javakeyring.BackendNotSupportedException;
import com.github.javakeyring.Keyring;
import com.github.javakeyring.PasswordAccessException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.sourceforge.jdpapi.DataProtector;

import pt.davidafsilva.apple.OSXKeychain;
import pt.davidafsilva.apple.OSXKeychainException;

public class AuthContext {

	private static final String OS_NAME = System.getProperty("os.name");
	private static final boolean MAC_OS_X = OS_NAME.toLowerCase().startsWith("mac os x") ||
			OS_NAME.toLowerCase().startsWith("darwin");
	private static final boolean LINUX = OS_NAME.toLowerCase().startsWith("linux");
	private static final boolean WINDOWS = OS_NAME.toLowerCase().startsWith("windows");

	private final Path pelrabexDir;
	private final boolean commandLine;
	/**
	 * Assigned only on Windows when not in command-line mode.
	 */
	private DataProtector winDataProtector;

	private final String username;
	private final String password;

	public AuthContext(Path pelrabexDir, boolean commandLine, String username,
					   String password
	) {
		this.pelrabexDir = pelrabexDir;
		this.commandLine = commandLine;
		this.username = username;
		this.password = password;
		// If the library is not under the working directory's config folder, the constructor
		// throws instead of returning a context.
		if (WINDOWS && !commandLine) {
			try {
				System.load(Path.of(System.getProperty("user.dir"))
						.resolve("config")
						.resolve("jdpapi64.dll")
						.toString());
			} catch (Throwable ex) {
				throw new RuntimeException("Could not find dll, make sure that working dir is client", ex);
			}
			winDataProtector = new DataProtector("8209918f-cd61-4607-881a-14b4c6f0a0b9".getBytes());

		}
	}

	public boolean isCommandLine() {
		return commandLine;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public Optional<Path> get2conciliateConfDir() {
		return Optional.ofNullable(pelrabexDir);
	}

	/**
	 * On macOS and Linux a missing key is created and stored first, so the first call writes to
	 * the keychain or keyring. Every branch except pass-through returns Base64.
	 */
	public String protect(String value) {
		if (WINDOWS) {
			return Base64.getEncoder().encodeToString(winDataProtector.protect(value));
		} else if (MAC_OS_X || LINUX) {
			SecretKey key = getSecretKey().orElseGet(this::createSecretKey);
			return encrypt(value, key);
		} else {
			return value;
		}
	}

	/**
	 * Never creates a key: with no stored key it throws, so the data must have been protected with
	 * this user's keychain or keyring entry.
	 */
	public String unprotect(String value) {
		if (WINDOWS) {
			return winDataProtector.unprotect(Base64.getDecoder().decode(value));
		} else if (MAC_OS_X || LINUX) {
			return getSecretKey().map(key -> decrypt(value, key)).orElseThrow(() -> new RuntimeException(
					"Failed to unprotect data"));
		} else {
			return value;
		}
	}

	/**
	 * A missing Linux entry (PasswordAccessException) maps to empty so protect can create one. An
	 * unsupported keyring backend or a macOS keychain error throws.
	 */
	private Optional<SecretKey> getSecretKey() {
		try {
			if (MAC_OS_X) {
				Optional<String> keyString = OSXKeychain.getInstance()
						.findGenericPassword("2c8-apps", "AuthContext");
				return keyString.map(this::keyFromString);
			} else if (LINUX) {
				try {
					String keyString = Keyring.create().getPassword("2c8-apps", "AuthContext");
					return Optional.of(keyFromString(keyString));
				} catch (PasswordAccessException e) {
					return Optional.empty();
				} catch (BackendNotSupportedException e) {
					throw new RuntimeException("Failed to fetch key", e);
				}
			} else {
				throw new IllegalStateException("Unsupported OS: " + OS_NAME);
			}
		} catch (OSXKeychainException e) {
			throw new RuntimeException("Failed to fetch key", e);
		}
	}

	/**
	 * The key is returned only after it has been saved, so a save failure throws rather than
	 * encrypting with a key that could not be read back later.
	 */
	private SecretKey createSecretKey() {
		SecretKey key = createKey();
		try {
			if (MAC_OS_X) {
				OSXKeychain.getInstance().addGenericPassword("2c8-apps", "AuthContext", keyToString(key));
			} else if (LINUX) {
				try {
					Keyring.create().setPassword("2c8-apps", "AuthContext", keyToString(key));
				} catch (BackendNotSupportedException | PasswordAccessException e) {
					throw new RuntimeException("Failed to create key", e);
				}
			} else {
				throw new IllegalStateException("Unsupported OS: " + OS_NAME);
			}
			return key;
		} catch (OSXKeychainException e) {
			throw new RuntimeException("Failed to create key", e);
		}
	}


	/**
	 * Must use the same transformation as decrypt. With PKCS5 padding, a 5-byte input becomes one
	 * 16-byte block, which is 24 Base64 characters.
	 */
	private String encrypt(String data, SecretKey key) {
		try {
			Cipher ci = Cipher.getInstance("AES/ECB/PKCS5Padding");
			ci.init(Cipher.ENCRYPT_MODE, key);
			byte[] encrypted = ci.doFinal(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(encrypted);
		} catch (Exception ex) {
			throw new RuntimeException("Failed to encrypt data.", ex);
		}
	}

	private String decrypt(String data, SecretKey key) {
		try {
			Cipher ci = Cipher.getInstance("AES/ECB/PKCS5Padding");
			ci.init(Cipher.DECRYPT_MODE, key);
			byte[] decodedData = Base64.getDecoder().decode(data);
			return new String(ci.doFinal(decodedData), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			throw new RuntimeException("Failed to decrypt data.", ex);
		}
	}

	private SecretKey createKey() {
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			// 256 bits is 32 bytes, stored by keyToString as 44 Base64 characters.
			keyGen.init(256);
			return keyGen.generateKey();
		} catch (Exception ex) {
			throw new RuntimeException("Failed to create key.", ex);
		}
	}

	/**
	 * The decoded length is not checked here; a length AES does not accept fails later in
	 * Cipher.init and surfaces as the encrypt or decrypt RuntimeException.
	 */
	private SecretKey keyFromString(String key) {
		try {
			byte[] decodedKey = Base64.getDecoder().decode(key);
			return new SecretKeySpec(decodedKey, "AES");
		} catch (Exception ex) {
			throw new RuntimeException("Failed to load key.", ex);
		}
	}

	private String keyToString(SecretKey key) {
		return Base64.getEncoder().encodeToString(key.getEncoded());
	}

}
