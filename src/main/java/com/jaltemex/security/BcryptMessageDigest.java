package com.jaltemex.security;

import org.mindrot.jbcrypt.BCrypt;

/**
 * bcrypt password hashing (OpenBSD "$2a$" format), over jBCrypt.
 */
public class BcryptMessageDigest {

	private BcryptMessageDigest() {
	}

	/**
	 * A new random salt at the default cost (10 rounds, i.e. 2^10 iterations).
	 */
	public static String gensalt() {
		return BCrypt.gensalt();
	}

	/**
	 * The bcrypt hash of Password with Salt: "$2a$10$" + 22 salt chars + 31 hash chars.
	 */
	public static String hashpw(String Password, String Salt) {
		return BCrypt.hashpw(Password, Salt);
	}
}
