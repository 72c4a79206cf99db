/*
 * Holds a login of this program, with its role, its group access and its allowed sections. The
 * static methods turn a plain password into its stored form and check a plain password against
 * that form. encodePassword makes a random 16-byte salt and hashes the password with
 * PBKDF2-HMAC-SHA256. matchesPassword splits the stored form apart again, and it falls back to
 * decrypting older values that lack the prefix.
 */
package com.valleto.common.domains;

import com.valleto.common.enums.ApplicationSection;
import com.valleto.common.enums.GroupAccessType;
import com.valleto.common.enums.UserType;
import com.valleto.common.helpers.CommonConstants;
import com.valleto.common.util.Utils;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A login of this program. The password is stored as a salted hash; groups holds group ids.
 */
public class User extends AbstractDomain {
	private String login;
	private String password;
	/**
	 * Stays null until a role is set.
	 */
	private UserType userType;
	private GroupAccessType groupAccessType;
	/**
	 * Starts empty, but allowedSections below starts null, so callers must check it before use.
	 */
	private List<String> groups = new ArrayList<>();
	private List<ApplicationSection> allowedSections;
	private boolean changePasswordOnLogin;

	/**
	 * Marks the hashed form. Values without it are taken to be the older encrypted form.
	 */
	private static final String HASH_PREFIX = "pbkdf2:";

	/**
	 * The stored form of a plain password: "pbkdf2:" + salt + ":" + hash, both base64.
	 */
	public static String encodePassword(String password) {
		// The salt is 16 bytes, which is 24 base64 characters. With the 44-character hash, a
		// stored value is 7 + 24 + 1 + 44 = 76 characters long.
		byte[] salt = new byte[16];
		// A new salt on every call, so encoding the same password twice gives two different stored
		// values.
		new SecureRandom().nextBytes(salt);
		return HASH_PREFIX + Base64.getEncoder().encodeToString(salt) + ":" + hash(password, salt);
	}

	/**
	 * Whether a plain password matches the stored one; a password stored in the older encrypted
	 * form is still read.
	 */
	public static boolean matchesPassword(String password, String stored) {
		// Values without the prefix are decrypted with the shared key and compared to the plain
		// password.
		if (!isHashed(stored)) {
			return Utils.checkEquals(password, Utils.decrypt(stored, CommonConstants.ENCRYPT_KEY));
		}
		// Base64 text contains no colon, so a hashed value splits into exactly three parts: the
		// prefix without its colon, the salt and the hash.
		String[] parts = stored.split(":");
		// Re-hashes the given password with the stored salt. MessageDigest.isEqual then compares
		// the bytes of the two base64 strings.
		return MessageDigest.isEqual(hash(password, Base64.getDecoder().decode(parts[1])).getBytes(), parts[2].getBytes());
	}

	/**
	 * Calls startsWith on the value, so a null stored value throws NullPointerException.
	 */
	public static boolean isHashed(String stored) {
		return stored.startsWith(HASH_PREFIX);
	}

	private static String hash(String password, byte[] salt) {
		try {
			// 65536 iterations and a 256-bit key give 32 bytes, which is 44 base64 characters.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);
			return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
		} catch (Exception e) {
			// Wraps every failure, including a null password, whose toCharArray call throws inside
			// the try.
			throw new IllegalStateException(e);
		}
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public UserType getUserType() {
		return userType;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}

	public GroupAccessType getGroupAccessType() {
		return groupAccessType;
	}

	public void setGroupAccessType(GroupAccessType groupAccessType) {
		this.groupAccessType = groupAccessType;
	}

	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public List<ApplicationSection> getAllowedSections() {
		return allowedSections;
	}

	public void setAllowedSections(List<ApplicationSection> allowedSections) {
		this.allowedSections = allowedSections;
	}

	public boolean isChangePasswordOnLogin() {
		return changePasswordOnLogin;
	}

	public void setChangePasswordOnLogin(boolean changePasswordOnLogin) {
		this.changePasswordOnLogin = changePasswordOnLogin;
	}
}
