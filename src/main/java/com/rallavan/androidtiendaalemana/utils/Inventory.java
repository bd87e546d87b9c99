package com.rallavan.androidtiendaalemana.utils;

import com.rallavan.model.PurchaseReceipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU prices and purchase receipts.
 */
public class Inventory {

    /**
     * Both maps are keyed by SKU; a later add for the same SKU replaces the earlier entry.
     */
    final Map<String, String> mPriceMap = new HashMap<String, String>();
    final Map<String, PurchaseReceipt> mPurchaseMap = new HashMap<String, PurchaseReceipt>();

    Inventory() {
    }

    /**
     * Gets the map of all SKU prices in the inventory. Note that this map may
     * include SKUs that the user has no receipts for.
     *
     * @return The mapping SKU -> price.
     */
    public Map<String, String> getPriceMap() {
        // Returns the live map, so callers' changes alter this inventory.
        return mPriceMap;
    }

    /**
     * Gets the price for the given SKU, if price information for it is available.
     * If the SKU is not found in the inventory, this method will return null.
     *
     * @param sku SKU for the price.
     * @return The price of the given SKU.
     */
    public String getPrice(String sku) {
        return mPriceMap.get(sku);
    }

    /**
     * Gets the purchase receipt for the given SKU, if a receipt for it exists in the
     * inventory. If no receipt for the given SKU can be found in the inventory,
     * returns null.
     *
     * @param sku SKU to look for a purchase receipt for.
     * @return The PurchaseReceipt for the given item, or null if no receipts exist for it.
     */
    public PurchaseReceipt getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Returns whether there are recorded PurchaseReceipts for a given SKU in this
     * inventory.
     *
     * @param sku SKU to check for.
     * @return whether there are recorded PurchaseReceipts for the SKU.
     */
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /**
     * Returns whether there is a price for the given SKU in the inventory.
     * This will return true if the price for the given SKU is in the inventory,
     * even if the user doesn't own it.
     *
     * @param sku The SKU to check.
     * @return true if a price for the SKU is in the inventory, false otherwise.
     */
    public boolean hasDetails(String sku) {
        return mPriceMap.containsKey(sku);
    }

    /**
     * Erase a purchase in the inventory
     *
     * @param sku The SKU of the item to erase
     */
    public void erasePurchase(String sku) {
        // Removing an absent SKU is a no-op.
        if (mPurchaseMap.containsKey(sku)) mPurchaseMap.remove(sku);
    }

    /**
     * Returns a list of all owned product SKUs.
     */
    List<String> getAllOwnedSkus() {
        // Copies the keys so callers can modify the list without touching the inventory.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    /**
     * Returns a list of all owned product SKUs; the item type is ignored.
     *
     * @param itemType item type, not used
     */
    List<String> getAllOwnedSkus(String itemType) {
        return getAllOwnedSkus();
    }

    /**
     * Returns a list of all owned PurchaseReceipts.
     */
    List<PurchaseReceipt> getAllPurchases() {
        return new ArrayList<PurchaseReceipt>(mPurchaseMap.values());
    }

    void addPrice(String sku, String priceJson) {

        mPriceMap.put(sku, priceJson);
    }

    void addPurchase(PurchaseReceipt p) {

        // Keyed by productId, so one receipt is kept per product.
        mPurchaseMap.put(p.productId, p);
    }
}
