package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/**
* Handler class that receive the final purchase status
* from the BillingService
*/
public class MarketResponseHandler {
        
    /**
     * Base class for classes that receive various responses from market.
     *
     */
	public static abstract class OnResponseListener {
		
        private static final String TAG = "response_listener";
		
		private final Activity mActivity;
		// Parameter types of startIntentSender API.
		private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
		    IntentSender.class, Intent.class, int.class, int.class,
		    int.class
		};
		
		private final Handler mHandler;

		/**
		 * The activity's startIntentSender method, or null if it is not available.
		 */
		private Method mStartIntentSender;

		// Used to invoke startIntentSender from compatibility layer.
		private final Object[] mStartIntentSenderArgs = new Object[5];
		
		public OnResponseListener(Activity activity, Handler handler) {
			mActivity = activity;
			mHandler = handler;
			initCompatibilityLayer();
		}
		
        /**
         * startIntentSender is looked up at runtime so this class still works on activities that
         * lack it. A null value selects PendingIntent.send instead.
         */
        private void initCompatibilityLayer() {
            try {
                mStartIntentSender = mActivity.getClass().getMethod(
                        "startIntentSender", START_INTENT_SENDER_SIG);
            } catch (SecurityException e) {
                mStartIntentSender = null;
            } catch (NoSuchMethodException e) {
                mStartIntentSender = null;
            }
        }
		
        public abstract void onPurchaseStateChange(String orderId,
        		String productId, BillingService.PurchaseState purchaseState,
        		long purchaseTime, String developerPayload);
        
        public abstract void onRequestPurchaseResponse(String productId, long requestId, BillingService.ResponseCode responseCode);
        
        /**
         * This is called when an in-app billing supported request has been processed.
         * @param supported whether in-app billing is supported.
         */
        public abstract void onBillingSupported(boolean supported);

        /**
         * This is called when billing response for GET_BUY_INTENT request comes from server.
         * @param buyIntent the pending intent to buy the item.
         */
        public void onTimeToShowBuyPage(PendingIntent buyIntent) {
			final Intent intent = new Intent();

			if (mStartIntentSender != null) {
			    // the activity has the startIntentSender API
			    try {
			    	mStartIntentSenderArgs[0] = buyIntent.getIntentSender();
			        mStartIntentSenderArgs[1] = intent;
			        // flagsMask, flagsValues and extraFlags are all 0, so the fill-in intent
			        // changes no flags.
			        mStartIntentSenderArgs[2] = Integer.valueOf(0);
			        mStartIntentSenderArgs[3] = Integer.valueOf(0);
			        mStartIntentSenderArgs[4] = Integer.valueOf(0);
			        mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
			    } catch (Exception e) {
			        Log.d(TAG, "error starting activity", e);
			 	}
			} else {
				// no startIntentSender API, sending the pending intent directly
				try {
					buyIntent.send(mActivity, 0, intent);
				} catch (PendingIntent.CanceledException e) {
			        Log.d(TAG, "error starting activity", e);
				}
			}
        }
    };
    
    private static final String TAG = "market_response_handler";
    
    /**
     * Holds only one listener at a time. Registering replaces the previous one, and unregistering
     * clears it whatever the argument.
     */
    private static OnResponseListener mResponseListener;

    public static synchronized void registerResponseListener(OnResponseListener listener) {
    	mResponseListener = listener;
    }
    
    public static synchronized void unregisterResponseListener(OnResponseListener listener) {
    	mResponseListener = null;
    }
    
    /**
     * This is called when billing response for GET_BUY_INTENT request comes from server.
     * @param buyIntent the pending intent to buy the item.
     */
    public static void processBuyPageIntentResponse(PendingIntent buyIntent) {
    	// With no listener registered, responses are only logged and then dropped.
    	if (mResponseListener == null) {
    		Log.d(TAG, "no listener found to notify.");
    	} else {
    		mResponseListener.onTimeToShowBuyPage(buyIntent);
    	}
    }

    public static void processResponse(Context context, BillingService.CheckBillingSupportRequest request, BillingService.ResponseCode responseCode) {
    	if (mResponseListener == null) {
    		Log.d(TAG, "no listener found to notify.");
    	} else {
        	// Any response code other than RESULT_OK is reported as unsupported.
        	boolean supported = (responseCode == BillingService.ResponseCode.RESULT_OK);
        	mResponseListener.onBillingSupported(supported);
    	}
    }

    public static void processResponse(Context context, BillingService.PurchaseRequest request, BillingService.ResponseCode responseCode) {
    	if (mResponseListener == null) {
    		Log.d(TAG, "no listener found to notify.");
    	} else {
    		mResponseListener.onRequestPurchaseResponse(request.getProductId(), request.getId(), responseCode);
    		// An accepted request is reported at once as TRANSACTION_PENDING with a null order id,
    		// a purchase time of 0 and a null payload.
    		if (responseCode == BillingService.ResponseCode.RESULT_OK)
    			processPurchaseResponse(null, request.getProductId(), BillingService.PurchaseState.TRANSACTION_PENDING, 0, null);
    	}
    }

    public static void processPurchaseResponse(String orderId, String productId, BillingService.PurchaseState purchaseState,
            long purchaseTime, String payload) {
        Log.d(TAG, "Received notification of purchase state change. productId=" + productId + ", state=" + purchaseState);
    	if (mResponseListener == null) {
    		Log.d(TAG, "no listener found to notify.");
    	} else {
    		mResponseListener.onPurchaseStateChange(orderId, productId, purchaseState, purchaseTime, payload);
    	}
    }
}
