/*
 * Stand-in for the Vungle video-ad SDK's ad orientation (com.vungle.publisher.Orientation); see
 * VunglePub.
 */
package com.vungle.publisher;

public enum Orientation {
    autoRotate
}
