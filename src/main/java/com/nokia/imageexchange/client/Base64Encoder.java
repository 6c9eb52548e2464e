package com.nokia.imageexchange.client;

/**
 * Stateless BASE64 encoder for HTTP Basic authentication credentials.
 * <p>
 * Every three input bytes become four output characters; a trailing group of
 * one or two bytes is padded with '='.
 */
final class Base64Encoder {
    /**
     * A 6-bit value from 0 to 63 indexes this table to give its output character.
     */
    private static byte[] alphabet = {
        'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z', //0-25
        'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z', //26-51
        '0','1','2','3','4','5','6','7','8','9', //52-61
        '+', // 62
        '/'};// 63
    	
	/**
	 * The class holds only a static method, so it has no instances.
	 */
	private Base64Encoder() {
	}

	/**
	 * The credential is built as "username:password" and encoded as one string. Its bytes come
	 * from the platform default encoding.
	 */
	static String encodeBasicAuth(String username, String password) {
    	StringBuffer sb = new StringBuffer();
    	sb.append(username).append(":").append(password);
    	// Basic authentication is username:password
       	byte input[] = sb.toString().getBytes();
    	// The output length is ceil(n/3)*4. For example, 5 bytes give (5+2)/3 = 2 groups, or 8
    	// characters. Empty input gives an empty string.
    	byte charVal[] = new byte[((input.length + 2) / 3) << 2];
    	int c=0;
    	for (int i=0; i<input.length; i+=3) {

    		int buffer;

    		// This is the number of input bytes left. At most the last group has fewer than 3.
    		int bytesToAdd = input.length - i;
    		if (bytesToAdd > 2) {
	    		// The & 0xFF stops Java's signed bytes from sign-extending into the upper bits of
	    		// the 24-bit group.
	    		buffer = ((input[i] & 0xFF) << 16);
	    		buffer = (buffer | ((input[i+1] & 0xFF) << 8));
	    		buffer = (buffer | (input[i+2] & 0xFF));
	    		
	    		// The 24 bits split into four 6-bit indexes. For example, "Man" is 0x4D616E, which
	    		// gives 19, 22, 5, 46, or "TWFu".
	    		charVal[c++] = alphabet[(buffer & 0xFC0000) >> 18];
	    		charVal[c++] = alphabet[(buffer & 0x03F000) >> 12];
	    		charVal[c++] = alphabet[(buffer & 0x000FC0) >> 6];
	    		charVal[c++] = alphabet[(buffer & 0x00003F) ];

    		}
    		// two trailing input bytes: one padding character
    		else if (bytesToAdd == 2) {
	    		// The missing third byte stays zero, so the third index takes only the high bits
	    		// of the second byte.
	    		buffer = ((input[i] & 0xFF) << 16);
	    		buffer = (buffer | ((input[i+1] & 0xFF) << 8));

	    		charVal[c++] = alphabet[(buffer & 0xFC0000) >> 18];
	    		charVal[c++] = alphabet[(buffer & 0x03F000) >> 12];
	    		charVal[c++] = alphabet[(buffer & 0x000FC0) >> 6];
	    		charVal[c++] = (byte)'=';

    		}
    		// one trailing input byte: two padding characters
    		else {
	    		buffer = ((input[i] & 0xFF) << 16);

	    		charVal[c++] = alphabet[(buffer & 0xFC0000) >> 18];
	    		charVal[c++] = alphabet[(buffer & 0x03F000) >> 12];
	    		charVal[c++] = (byte)'=';
	    		charVal[c++] = (byte)'=';
    		}
    	}
    	// Every output byte is ASCII, so the default encoding decodes it directly.
    	return new String(charVal);
    	// should never need to truncate, it should come out exactly the right size
	}
}
