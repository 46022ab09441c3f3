/*
 * Stand-in for the Vungle video-ad SDK's play settings (com.vungle.publisher.AdConfig); see
 * VunglePub. It takes the settings the app makes; no ad ever plays with them.
 */
package com.vungle.publisher;

public class AdConfig {

    public void setOrientation(Orientation orientation) {
    }

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
    }

    public void setImmersiveMode(boolean immersiveMode) {
    }

    public void setIncentivized(boolean incentivized) {
    }
}
