/*
 * Wraps Android's NsdManager for DNS-SD: it can register this device as a SERVICE_TYPE service
 * named mServiceName and browse for peers of the same type. Found services pass a filter: other
 * types and this device's exact name are ignored, and names containing mServiceName are resolved.
 * A successful resolve is stored in mService, which getChosenServiceInfo returns, and
 * onServiceLost clears it when the same name disappears. initializeNsd must run before
 * discoverServices, because discovery hands mResolveListener straight to resolveService.
 */
package alreno.com.cayanhandheld;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

public class NsdHelper {
	Context mContext;
	NsdManager mNsdManager;
	NsdManager.ResolveListener mResolveListener;
	NsdManager.DiscoveryListener mDiscoveryListener;
	NsdManager.RegistrationListener mRegistrationListener;
	public static final String SERVICE_TYPE = "_geniusced_http._tcp.";
	public static final String TAG = "NsdHelper";
	/**
	 * Starts as "Genius" and is replaced by the name the system confirms on registration; that
	 * name is how this device recognises its own service.
	 */
	public String mServiceName = "Genius";
	/**
	 * The last peer that resolved; it is null until a resolve succeeds and again after that
	 * service is lost.
	 */
	NsdServiceInfo mService;
	public NsdHelper(Context context) {
		mContext = context;
		mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
	}
	/**
	 * Creates only the resolve listener; the discovery and registration listeners are built by
	 * discoverServices and registerService.
	 */
	public void initializeNsd() {
		initializeResolveListener();
	}
	public void initializeDiscoveryListener() {
		mDiscoveryListener = new NsdManager.DiscoveryListener() {
			@Override
			public void onDiscoveryStarted(String regType) {
				Log.d(TAG, "Service discovery started " + regType);
			}
			@Override
			public void onServiceFound(NsdServiceInfo service) {
				Log.d(TAG, "Service discovery success" + service);
				if (!service.getServiceType().equals(SERVICE_TYPE)) {
					Log.d(TAG, "Unknown Service Type: " + service.getServiceType());
				} else if (service.getServiceName().equals(mServiceName)){
					Log.d(TAG, "Same machine: " + mServiceName);
				} else if (service.getServiceName().contains(mServiceName)) {
					mNsdManager.resolveService(service, mResolveListener);
				}
			}
			@Override
			public void onServiceLost(NsdServiceInfo service) {
				Log.e(TAG, "service lost" + service);
				// Compares names only, so a lost service clears mService only when it carries the
				// same name.
				if (mService != null && mService.getServiceName().equals(service.getServiceName())) {
					mService = null;
				}
			}
			@Override
			public void onDiscoveryStopped(String serviceType) {
				Log.i(TAG, "Discovery stopped: " + serviceType);
			}

			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				Log.e(TAG, "Discovery failed: Error code:" + errorCode + " - " + serviceType);
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				Log.e(TAG, "Discovery failed: Error code:" + errorCode + " - " + serviceType);
			}
		};

	}
	public void initializeResolveListener() {
		mResolveListener = new NsdManager.ResolveListener() {
			@Override
			public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
				Log.e(TAG, "Resolve failed" + errorCode + " - " + serviceInfo.toString());
			}
			@Override
			public void onServiceResolved(NsdServiceInfo serviceInfo) {
				Log.e(TAG, "Resolve Succeeded. " + serviceInfo);
				// Checks the resolved name a second time before keeping the result.
				if (serviceInfo.getServiceName().equals(mServiceName)) {
					Log.d(TAG, "Same IP.");
					return;
				}
				mService = serviceInfo;
			}
		};
	}
	public void initializeRegistrationListener() {
		mRegistrationListener = new NsdManager.RegistrationListener() {
			@Override
			public void onServiceRegistered(NsdServiceInfo NsdServiceInfo) {
				// The system may alter the requested name to avoid a conflict, so storing the
				// confirmed name keeps the self-check in onServiceFound accurate.
				mServiceName = NsdServiceInfo.getServiceName();
				Log.d(TAG, "Service registered: " + mServiceName);
			}
			@Override
			public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
				Log.d(TAG, "Service registration failed: " + errorCode + " arg0: " + serviceInfo.toString());
			}
			@Override
			public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
				Log.d(TAG, "Service unregistered: " + serviceInfo.getServiceName());
			}
			@Override
			public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
				Log.d(TAG, "Service unregistration failed: " + errorCode);
			}
		};
	}
	public void registerService(int port) {
		// Unregisters any earlier registration and builds a fresh listener, so at most one
		// registration is active at a time.
		tearDown(); // Cancel any previous registration request
		initializeRegistrationListener();
		NsdServiceInfo serviceInfo  = new NsdServiceInfo();
		serviceInfo.setPort(port);
		serviceInfo.setServiceName(mServiceName);
		serviceInfo.setServiceType(SERVICE_TYPE);
		mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD,
				mRegistrationListener);
	}
	public void discoverServices() {
		// Stops any running discovery first, so at most one discovery listener is active.
		stopDiscovery(); // Cancel any existing discovery request

		initializeDiscoveryListener();
		mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD,
				mDiscoveryListener);
	}
	public void stopDiscovery() {
		if (mDiscoveryListener != null) {
			mNsdManager.stopServiceDiscovery(mDiscoveryListener);
			mDiscoveryListener = null;
		}
	}
	public NsdServiceInfo getChosenServiceInfo() {
		return mService;
	}
	/**
	 * Only unregisters the service; it leaves any running discovery untouched.
	 */
	public void tearDown() {
		if (mRegistrationListener != null) {
			mNsdManager.unregisterService(mRegistrationListener);
			mRegistrationListener = null;
		}
	}
}
