package eu.cysanex.beacons.beaconsUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoSDKListener;
import com.syvibex.IBeacon;

import java.util.ArrayList;

public class IBeaconReceiver extends  BroadcastReceiver{

	private WelbeZoSDKListener mWelbeZoSDKListener;
	
	/**
	 * one parameter constructor which initiates this broadcast receiver with the given WelbeZoSDKListener
	 */
	public IBeaconReceiver(WelbeZoSDKListener welbeZoSDKListener){
		this.mWelbeZoSDKListener 	= 	welbeZoSDKListener; 
	}
	
	/**
	 * Without a listener, every received broadcast is ignored.
	 */
	public IBeaconReceiver(){}
	
	//****just emits the list of ibeacons captured by used android device to the listener****
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra gives null, which is skipped below rather than passed to the listener.
		ArrayList<IBeacon> nBeaconList = intent.
				<IBeacon>getParcelableArrayListExtra(WelbeZoApplication.EXTRA_BEACONS);
		if (mWelbeZoSDKListener != null && nBeaconList != null){
			mWelbeZoSDKListener.didRangeBeaconsInRegion(nBeaconList);
		}
	}

}
