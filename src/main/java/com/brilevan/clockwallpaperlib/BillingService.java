/*
 * Defines the value types of the billing flow: the response codes and purchase states that
 * MarketResponseHandler hands to its listener, and the two kinds of request it answers. A check
 * request carries nothing. A purchase request carries a product id and an id drawn from a counter
 * shared by the whole process, and the handler passes that id back with the purchase response.
 */
package com.brilevan.clockwallpaperlib;

/**
 * The billing requests and the store's billing response values that {@link MarketResponseHandler}
 * passes on. Nothing here talks to a store.
 */
public class BillingService {
	
	/**
	 * Response codes of the store's billing API, in the order of their numeric values (0 to 6).
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR
	}
	
	/**
	 * Purchase states of the store's billing API (PURCHASED 0, CANCELED 1, REFUNDED 2), and
	 * TRANSACTION_PENDING for a purchase request that the store accepted but has not settled.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED,
		TRANSACTION_PENDING
	}
	
	/**
	 * Asks whether in-app billing is supported.
	 */
	public static class CheckBillingSupportRequest {
	}
	
	/**
	 * Asks to buy one product. Each request gets an id of its own.
	 */
	public static class PurchaseRequest {
		/**
		 * This counter is shared by all purchase requests of the process. The first request gets 1
		 * and the next gets 2. The constructor guards it with the class lock.
		 */
		private static long sNextId = 1;
		
		private final long mId;
		private final String mProductId;
		
		public PurchaseRequest(String productId) {
			// The class lock makes the read and the increment one step, so two requests built at
			// once on different threads never get the same id.
			synchronized (PurchaseRequest.class) {
				mId = sNextId++;
			}
			mProductId = productId;
		}
		
		public long getId() {
			return mId;
		}
		
		public String getProductId() {
			return mProductId;
		}
	}
}
