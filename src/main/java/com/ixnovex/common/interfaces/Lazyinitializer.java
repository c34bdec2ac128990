/*
 * Declares five initialization hooks, one of which takes whether premium is active.
 */
package com.ixnovex.common.interfaces;

public interface Lazyinitializer {
    void doGlobalInit();
    void doUIsListenersInit();
    void doUIsListenersDelayedInit();
    void doPremiumSetup(boolean premiumActivated);
    void doFinalInit();

}
