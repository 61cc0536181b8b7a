/*
 * Checks how MarketResponseHandler routes responses. Responses reach the listener registered with
 * it, each kind of response becomes its own callback, and when no listener is registered they
 * reach no one. Registration lives in static state, so every test unregisters in @After. JUnit
 * builds a new test object for each test, which gives each test a fresh activity and listener.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brilevan.clockwallpaperlib.BillingService.PurchaseState;
import com.brilevan.clockwallpaperlib.BillingService.ResponseCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarketResponseHandlerTest {

	/** A billing caller's listener, recording what it is told. */
	static class Listener extends MarketResponseHandler.OnResponseListener {
		/**
		 * The calls are kept in order, one string per callback, so a single list comparison checks
		 * both what was called and in what order.
		 */
		final List<String> calls = new ArrayList<String>();
		/**
		 * The activity matters because the buy page is started through it, as the first test
		 * asserts.
		 */
		Listener(Activity activity) { super(activity, new Handler(Looper.getMainLooper())); }
		@Override public void onBillingSupported(boolean supported) { calls.add("supported " + supported); }
		@Override public void onRequestPurchaseResponse(String productId, long requestId, ResponseCode code) {
			calls.add("response " + productId + " " + requestId + " " + code);
		}
		@Override public void onPurchaseStateChange(String orderId, String productId, PurchaseState state,
				long purchaseTime, String payload) {
			calls.add("state " + orderId + " " + productId + " " + state + " " + purchaseTime + " " + payload);
		}
	}

	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	Listener listener = new Listener(activity);

	@After
	public void unregister() {
		MarketResponseHandler.unregisterResponseListener(listener);
	}

	/**
	 * Sends one response of every kind, so a test can check that none of them gets through.
	 */
	void respondToAll() {
		MarketResponseHandler.processResponse(activity, new BillingService.CheckBillingSupportRequest(), ResponseCode.RESULT_OK);
		MarketResponseHandler.processResponse(activity, new BillingService.PurchaseRequest("snow"), ResponseCode.RESULT_OK);
		MarketResponseHandler.processPurchaseResponse("o1", "snow", PurchaseState.PURCHASED, 5, "p");
		MarketResponseHandler.processBuyPageIntentResponse(
				PendingIntent.getActivity(activity, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
	}

	@Test
	public void responsesReachTheRegisteredListener() {
		MarketResponseHandler.registerResponseListener(listener);
		MarketResponseHandler.processResponse(activity, new BillingService.CheckBillingSupportRequest(), ResponseCode.RESULT_OK);
		MarketResponseHandler.processResponse(activity, new BillingService.CheckBillingSupportRequest(),
				ResponseCode.RESULT_BILLING_UNAVAILABLE);
		BillingService.PurchaseRequest accepted = new BillingService.PurchaseRequest("snow");
		MarketResponseHandler.processResponse(activity, accepted, ResponseCode.RESULT_OK);
		BillingService.PurchaseRequest cancelled = new BillingService.PurchaseRequest("snow");
		MarketResponseHandler.processResponse(activity, cancelled, ResponseCode.RESULT_USER_CANCELED);
		MarketResponseHandler.processPurchaseResponse("o1", "snow", PurchaseState.REFUNDED, 5, "p");

		// Two requests for the same product still get different ids.
		assertNotEquals(accepted.getId(), cancelled.getId());
		// The expected calls show the mapping. On a support check, RESULT_OK gives true and
		// another code gives false. An accepted purchase request is followed by a pending state
		// with a null order id, time 0 and a null payload. A cancelled request gets only its
		// response. A purchase response passes its values through unchanged.
		assertEquals(List.of("supported true", "supported false",
				"response snow " + accepted.getId() + " RESULT_OK",
				"state null snow TRANSACTION_PENDING 0 null",
				"response snow " + cancelled.getId() + " RESULT_USER_CANCELED",
				"state o1 snow REFUNDED 5 p"), listener.calls);

		MarketResponseHandler.processBuyPageIntentResponse(
				PendingIntent.getActivity(activity, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
		// The buy page's pending intent is started through the listener's activity, where
		// Robolectric records it.
		assertEquals("buy", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void withNoListenerResponsesAreDropped() {
		// Nothing listens before registering, and registering then unregistering must leave no
		// listener behind either.
		respondToAll();
		MarketResponseHandler.registerResponseListener(listener);
		MarketResponseHandler.unregisterResponseListener(listener);
		respondToAll();
		assertTrue(listener.calls.isEmpty());
		// No buy page was started on the activity either.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
