package com.altatra.loader;

import java.io.IOException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This instance will be used by the SecureClassLoader in order to retrieve 
 * a secured data stream from a CS SecLoader file
 * 
 */
public class SecureConnection {
	
	/** contains the bytes of the secure challenge key, encrypted at class initialization*/
	private static final byte [] m_challengeKeyBytes = 
	{0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07
	,0x08,0x09,0x0a,0x0b,0x0c,0x0d,0x0e,0x0f
	,0x10,0x11,0x12,0x13,0x14,0x15,0x16,0x17}; 
	
	/** Secure key to check from the CS file for challenge*/
	protected static final byte[] m_challengeKeyReversedBytes = new byte[]{0x17 
		, 0x16, 0x15, 0x14, 0x13, 0x12, 0x11, 0x10, 0x0F, 0x0E, 0x0D, 0x0C, 0x0B, 0x0A, 0x09
		, 0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0x00};

	/**
     * name of the block cipher algorithm 
     */
	private static final String BLOWFISH = "Blowfish";

	/**
     * full specification of the block cipher algorithm 
     */
	private static final String BLOWFISH_CBC_NOPAD = "Blowfish/CBC/NoPadding";

	/** byte representation of the key used for encryption/decryption*/
	private static final byte [] m_keyData  = new byte[]{0x00 ,0x00 ,0x00 , 0x00 , 0x00 , 0x00 , 0x00 , 0x00}; 

	/** cipher initialization vector to use in the cipher in CBC mode*/
	private static IvParameterSpec m_initializationVector ;
	private static Cipher m_cipher = null;
	private static Key m_keySpec;
	private static byte[] m_challengeKey;
	private String m_secFileName;	

	/**
	 * Security information initialization - chiper and keys for 
	 * encryption/decription 
	 */
	static 
	{
		try 
		{
			m_cipher = Cipher.getInstance(BLOWFISH_CBC_NOPAD);       
			m_keySpec = new SecretKeySpec(m_keyData, BLOWFISH);
			m_initializationVector = new IvParameterSpec(m_keyData);
			m_challengeKey = encrypt(m_challengeKeyBytes);
		} catch (Exception e) {
			System.out.println("Failed to encrypted challengeKey");
			e.getStackTrace();
		}
	}

	/**
	 * Constructor. Initializes info needed to retrieve the secure data stream
	 * @param secFileName name of the secure file 
	 */
	public SecureConnection( String secFileName ) 	{
		m_secFileName = secFileName;
	}

	
	/**
	 * Does nothing
	 * @throws IOException 
	 */
	public void connect() throws IOException {
		
	}

	/**
	 * Get the secure data stream from the secure file in the programs folder of the altatra home 
	 * @return decrypted secure file bytes, or null if the stream could not be read or validated
	 */
	public byte[] getDataStream() throws IOException 
	{
		String secFile = System.getProperty("altatra.home");
		if (secFile != null)
			secFile += "/programs";
		secFile = secFile + "\\" + m_secFileName;
		
		try {
			//decrypt bytes as reversed encryption
			byte[] resultBytes =
				getDecryptedStreamBytes(secFile.replace('/','\\'), m_challengeKey, m_challengeKey.length);
		
			//validate security information for user
			if (!validateSecurityInformation(decrypt(getChallengeKey())))
				return null;
			
			return resultBytes;
		} catch (Exception e) {
			System.out.println("Failed to secure datastream " + " failed");
			e.getStackTrace();
		}
		return null;
	}

	/**
	 * Encrypt method takes a sequence of bytes and encrypts it
	 * @param bytes an array of bytes to be encrypted
	 * @return encrypted array of bytes
	 */
	protected static synchronized byte[] encrypt( byte[] bytes )
	{
		byte[] encrypt=null;
		try {
			m_cipher.init(Cipher.ENCRYPT_MODE, m_keySpec, m_initializationVector);
			encrypt = m_cipher.doFinal(bytes);
		} catch (Exception e) {
			System.out.println("encrypt failed");
			e.getStackTrace();
		}	    				
		
	    return encrypt;
	}
	
	
	/**
	 * Decrypt method takes a sequence of bytes and decrypts it
	 * @param bytes an array of bytes to be decrypted
	 * @return orignal array of bytes
	 */
	protected static synchronized byte[] decrypt( byte[] bytes )
	{
		byte[] decrypt = null;
				
		try {
			m_cipher.init(Cipher.DECRYPT_MODE, m_keySpec, m_initializationVector);
			decrypt = m_cipher.doFinal(bytes);				
		} catch (Exception e) {
			System.out.println("decrypt failed");
			e.getStackTrace();
		}
		
		return decrypt;
	}

	
	/**
	 * Validate secure challenge information for user
	 * @param resultBytes the secure challenge key
	 * @return true if valid
	 */
	 protected static boolean validateSecurityInformation(byte[] resultBytes) 
	 {		 
		if (resultBytes.length != m_challengeKeyReversedBytes.length)
			return false;
		
		for (int i = 0; i < resultBytes.length; i++) {
			if (m_challengeKeyReversedBytes[i] != resultBytes[i])
				return false;
		}
		return true;
	 }

	/**
	 * Native method for decrypting secure file in the secure library and return
	 * the dectrypted bytes
	 * @param fileName the name of the first secure file
	 * @param challengeKey the secure challenge key
	 * @param challengeLength the length of the secure challenge key
	 * @return byte[] decrypted secure file bytes 
	 */
	 public native byte[] getDecryptedStreamBytes(String fileName, byte[] challengeKey, int challengeLength);

	 /**
	  * Get the encrypted secure challenge key
	  * @return byte[] the byte array of the secure challenge key
	  */
	 public byte[] getChallengeKey() {
		 return m_challengeKey;
	 }
	 /**
	  * Set the encrypted challenge key as byte array 
	  * @param secBytes byte array for the secure challenge
	  */
	 public void setChallengeKey(byte[] secBytes) {
		 m_challengeKey = secBytes;
	 }
}
