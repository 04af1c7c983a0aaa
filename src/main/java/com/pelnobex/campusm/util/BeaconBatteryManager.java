/*
 * Collects battery readings from Bluetooth LE advertisements while a scan runs. startScan
 * registers this object as the scan callback. Each onLeScan call takes the last non-zero byte of
 * the record as the battery level and four earlier bytes as a beacon ID. getBatteryData then
 * returns the latest reading per ID. The map fills only between startScan and stopScan, so callers
 * must give advertisements time to arrive before reading.
 */
package com.pelnobex.campusm.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

@SuppressLint("NewApi")
public class BeaconBatteryManager implements BluetoothAdapter.LeScanCallback{
	private HashMap<String, BeaconBatteryData> batteryDataByBeaconId = new HashMap<String, BeaconBatteryData>();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;


	
    @SuppressLint("NewApi")
	public BeaconBatteryManager (Context con){
    	bluetoothManager = (BluetoothManager) con.getSystemService(Context.BLUETOOTH_SERVICE);
    	bluetoothAdapter = bluetoothManager.getAdapter();
    }
 
    public BeaconBatteryData getBatteryData(String beaconID){
    	return batteryDataByBeaconId.get(beaconID);
    }
 
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord){
        
    	int startByte = scanRecord.length - 1;
    	
    	// Work from the end of the buffer until last byte found
    	for(int i=scanRecord.length - 1; i > 0; i--){
    		if( scanRecord[i] != (byte) 0 ){
    			startByte = i;
    			break;
    		}
    	}
    	
    	// Attempt to extract battery level and beacon ID, if found, store.
    	try{
    	    // The byte is signed, so raw values above 127 give negative strings.
    	    String value = "" + ((int) scanRecord[startByte]);
    		

    		if( (startByte - 6 ) < 0 )
    			return;
    		
    		byte[] idArray = new byte[4];
    		
    		for(int i = 0; i < 4; i++){
    			// With the last non-zero byte at index 24, the ID comes from indexes 18 to 21, and
    			// indexes 22 and 23 are skipped.
    			idArray[i] = scanRecord[(startByte-(6-i))];
    		}
    		
    		String beaconID = new String(idArray, "UTF-8");
    		
    		if( batteryDataByBeaconId.containsKey( beaconID ) ){
    			BeaconBatteryData bbd = batteryDataByBeaconId.get(beaconID);
    			bbd.setBatteryValue(value);
    		}
    		else{
    			BeaconBatteryData bbd = new BeaconBatteryData(beaconID, value);
    			batteryDataByBeaconId.put(beaconID, bbd);
    		}
    		
    	} catch(UnsupportedEncodingException e){
    		e.printStackTrace();
    	}
    }
 
    public void startScan(){
        bluetoothAdapter.startLeScan(this);
    }
 
    public void stopScan(){
        bluetoothAdapter.stopLeScan(this);
    }

}
