package com.zebra.scannercontrol;

import android.util.Log;

/**
 * Neither method reads DEBUG, so it has no effect on what they do.
 */
class DebugConfig 
{
    /** Debugging flag: set true for debugging. */
    public static boolean DEBUG = true;
    
    public enum DEBUG_TYPE 
	{
    	TYPE_DEBUG,
    	TYPE_ERROR
    }

    // Logs the message at info level, whatever the type.
    static public void logAsMessage(DEBUG_TYPE type, String TAG, String message)	
    {
		Log.i(TAG, message);
    }
    
    // Raw data dump is not available in this build
    static public String GetLogHexString(byte [] barcodeData)
    {
    	// Always returns a fixed marker. barcodeData is never read, so null is accepted.
    	return "** Use Debug Build ***";
    }

}
