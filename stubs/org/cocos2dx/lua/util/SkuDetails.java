package org.cocos2dx.lua.util;

/**
 * Stand-in for the in-app billing helper's product details.
 */
public class SkuDetails {
    private final String mPrice;

    /**
     * Takes the price directly rather than parsing JSON.
     */
    public SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
