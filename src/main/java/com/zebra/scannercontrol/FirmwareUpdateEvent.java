/*
 * Carries one firmware update notification: its kind, record counts, software component, size,
 * result status and the scanner it concerns. The constructor is package-private, so only code in
 * this package can build one. Getters expose the values without setters.
 */
package com.zebra.scannercontrol;

public class FirmwareUpdateEvent
{

    /**
    * Gets the current scanner info.
    *  @return the current scanner info
    */
    public DCSScannerInfo getScannerInfo()
    {
        return scannerInfo;
    }

        private DCSScannerInfo scannerInfo;
        private DCSSDKDefs.DCSSDK_FU_EVENT_TYPE eventType;
        private int maxRecords;
        private int swComponent;
        private int currentRecord;
        private int size;
        /**
         * Package-visible, unlike the other fields, so code in the package can change the status
         * after construction.
         */
        DCSSDKDefs.DCSSDK_RESULT status;
        
        
        /**
         * Initializes a new instance of FirmwareUpdateEvent
         */
        FirmwareUpdateEvent(DCSSDKDefs.DCSSDK_FU_EVENT_TYPE _eventType, int _maxRecords, 
        				int _swCompIndex, int _curRecord, int _size, DCSSDKDefs.DCSSDK_RESULT _status, DCSScannerInfo _scannerInfo)
        {
            eventType=_eventType;
            maxRecords=_maxRecords;
            // The _swCompIndex argument is stored as swComponent, and getSwComponent returns it.
            swComponent=_swCompIndex;
            currentRecord=_curRecord;
            size=_size;
            status=_status;
            scannerInfo=_scannerInfo;
            
        }   
        
        public DCSSDKDefs.DCSSDK_FU_EVENT_TYPE getEventType( ) {
			return eventType;
			}
		
        public DCSSDKDefs.DCSSDK_RESULT getStatus() {
        	return status;
        }
        
		
		public int getMaxRecords() {
			return maxRecords;
			}
		
		public int getSwComponent() {
			return swComponent;
			}
		
		public int getCurrentRecord() {
			return currentRecord;
			}
}
