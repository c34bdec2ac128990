/*
 * Callbacks for purchase events; a true return from onIAP_sku_purchased asks for that purchase to
 * be consumed.
 */
package com.ixnovex.common.interfaces;

public interface IAPOnChangeListener {
    boolean onIAP_sku_purchased(String sku, String purchaseToken);
    void onIAP_Changed();
}
