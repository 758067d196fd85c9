/*
 * Holds a key type and a byte array of keys. Two sequences are equal when their types match and
 * their arrays hold the same bytes, whether or not they are the same array object.
 */
package com.zebra.scantoconnect;

import java.util.Arrays;

public class KeySequence {
	KEY_TYPE keyType;
	byte[] keys;
	
	public KeySequence(KEY_TYPE kt, byte[] k)
	{
		keyType = kt; 
		keys = k;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
	    // isAssignableFrom also accepts subclass instances as candidates for equality.
	    if (!(KeySequence.class.isAssignableFrom(o.getClass())))
	        return false;
	    
	    final KeySequence other = (KeySequence) o;
	    
	    if ((this.keyType == null) ? (other.keyType != null) : !this.keyType.equals(other.keyType))
	    	return false;
	    
	    if (!Arrays.equals(this.keys, other.keys))
	    	return false;
	    
	    return true;
	}
	
}
