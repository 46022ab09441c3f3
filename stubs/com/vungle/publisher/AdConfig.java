/*
 * Stand-in for the Vungle video-ad SDK's play settings (com.vungle.publisher.AdConfig); see
 * VunglePub. It keeps the settings the app makes; no ad ever plays with them.
 */
package com.vungle.publisher;

public class AdConfig {
    private Orientation mOrientation;
    private boolean mBackButtonImmediatelyEnabled;
    private boolean mImmersiveMode;
    private boolean mIncentivized;

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public void setBackButtonImmediatelyEnabled(boolean enabled) {
        mBackButtonImmediatelyEnabled = enabled;
    }

    public void setImmersiveMode(boolean immersiveMode) {
        mImmersiveMode = immersiveMode;
    }

    public void setIncentivized(boolean incentivized) {
        mIncentivized = incentivized;
    }
}
