package com.amazon.inapp.purchasing;

import java.util.HashSet;
import java.util.Set;

/**
 * Test code only: an Amazon customer for the SDK stand-in who owns the SKUs in {@link #owned} and,
 * while {@link #pays} is set, buys what the app asks for.
 */
public class PaidAmazonCustomer extends PurchasingManager.Customer {
    public final Set<String> owned = new HashSet<>();
    public boolean pays;

    /** Makes the stand-in answer for this customer; null puts back the one who has bought nothing. */
    public static void use(PaidAmazonCustomer customer) {
        PurchasingManager.customer = customer != null ? customer : new PurchasingManager.Customer();
    }

    @Override
    Set<Receipt> receipts() {
        Set<Receipt> receipts = new HashSet<>();
        for (String sku : owned) {
            receipts.add(new Receipt(sku, "token-" + sku));
        }
        return receipts;
    }

    @Override
    Receipt purchase(String sku) {
        if (!pays) {
            return super.purchase(sku);
        }
        owned.add(sku);
        return new Receipt(sku, "token-" + sku);
    }
}
