// Stand-in for Play Billing, which is not served here: the store's details of a product; the store is
// never reached, so none is ever made.
package com.android.billingclient.api;

public abstract class SkuDetails {
}
