/*
 * Declares three constructor overloads that accept an RSA public key and a salt hash, each given
 * as a String or a byte array.
 */
package com.sollanix.util.security;

public class EncryptedProperties {
	public EncryptedProperties(String rsa_pubk, String saltHashBase64)
	{
		
	}

	public EncryptedProperties(byte[] rsa_pubk, String saltHashBase64)
	{
		
	}

	public EncryptedProperties(byte[] rsa_pubk, byte[] saltHashBase64)
	{
		
	}


}
