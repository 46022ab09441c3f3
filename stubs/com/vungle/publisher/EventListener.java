/*
 * Stand-in for the Vungle video-ad SDK's ad event listener (com.vungle.publisher.EventListener);
 * see VunglePub. The stand-in plays no ads, so it reports no events.
 */
package com.vungle.publisher;

public interface EventListener {
}
