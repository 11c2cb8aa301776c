// Stand-in for Play Billing, which is not served here: no purchase is ever granted, so nothing here
// makes one; the members are those the app reads.
package com.android.billingclient.api;

import java.util.List;

public abstract class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    public abstract List<String> getSkus();

    public abstract int getPurchaseState();
}
