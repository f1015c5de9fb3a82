/*
 * Event carrying a purchase result and its sku. The VIP type for that sku is looked up once when
 * the event is built.
 */
package com.calvinia.muscle.editor.event;

import com.calvinia.muscle.editor.manager.VipManager;

public class BuySuccessEvent {

    private final boolean success;
    private final String sku;
    private final String key;

    public BuySuccessEvent(boolean success, String sku) {
        this.success = success;
        this.sku = sku;
        key = VipManager.getInstance().getVipType(sku);
    }

    public String getKey() {
        // A null key becomes an empty string.
        return key == null ? "" : key;
    }

    public String getSku() {
        return sku;
    }

    public boolean isSuccess() {
        return success;
    }
    
}
