/*
 * Represents a user record whose "PWD" field is checked against a supplied password. The
 * constructor reads the field's hash type and output encoding from the owning collection, and
 * validation hashes the supplied password the same way before comparing it with the stored text.
 */
package xone.runtime.core;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import xone.interfaces.IUserCredentialValidator;
import xone.utils.StringUtils;

public class XoneUser extends XoneDataObject implements IUserCredentialValidator {
	protected String m_strHashType;
	private String m_strEncode;
	
	public XoneUser(XoneDataCollection OwnerCollection) {
		super(OwnerCollection);
		try {
			m_strHashType = OwnerCollection.FieldPropertyValue("PWD", "hash-type");
			m_strEncode = OwnerCollection.FieldPropertyValue("PWD", "encode");
			// Base64 is the default encoding when none is set. If the lookup throws, the fields
			// keep whatever was set before the throw.
			if(StringUtils.IsEmptyString(m_strEncode))
				m_strEncode = "base64";
		}
		catch(Exception ex) {
		
		}
	}

	public boolean ValidateUserCredentials(Object[] UserData) throws Exception {
		boolean bResult = true;
		String strPwd = StringUtils.SafeToString(UserData[0]);
		String strObjPwd = StringUtils.SafeToString(get("PWD"));
		// An empty password only passes when the stored one is also empty.
		if(StringUtils.IsEmptyString(strPwd)) {
			if(!StringUtils.IsEmptyString(strObjPwd))
				bResult = false;
		}
		else {
			if(!StringUtils.IsEmptyString(m_strHashType)) {
				MessageDigest md = null;
				// Only MD5 and SHA1 are hashed. Any other hash type leaves md null and the plain
				// password is compared.
				if(m_strHashType.equalsIgnoreCase("MD5"))
					md = MessageDigest.getInstance("MD5");
				else if(m_strHashType.equalsIgnoreCase("SHA1"))
					md = MessageDigest.getInstance("SHA1");
				if(md != null) {
					byte[] source = new byte[strPwd.length()];
					StringUtils.CopyAsBytes(strPwd, source, 0);
					md.update(source);
					byte[] btmp = md.digest();
					strPwd = StringUtils.encodeHash(btmp, m_strEncode);
				}
			}
			if(!strObjPwd.equals(strPwd))
				bResult = false;
		}
		return bResult;
	}

	/**
	 * Formats the bytes as an unsigned number, zero-padded to at least 32 hex digits. A 16-byte
	 * MD5 digest gives exactly 32, and one byte 0x0a gives thirty zeros then "0a".
	 */
	public static String MD5hash(byte[] hash, boolean bLower) throws NoSuchAlgorithmException
	{
	        // Create complete hash in hex format
			if(bLower)
				return String.format("%032x", new java.math.BigInteger(1, hash));
			return String.format("%032X", new java.math.BigInteger(1, hash));
	}
}
