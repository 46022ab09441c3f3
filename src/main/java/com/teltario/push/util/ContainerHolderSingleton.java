/*
 * Keeps one process-wide ContainerHolder in a static field, which GoogleTagMgr writes when loading
 * ends and reads to answer lookups.
 */
package com.teltario.push.util;

import com.google.android.gms.tagmanager.ContainerHolder;

/*
 * Holds the single shared container
 */
public class ContainerHolderSingleton {
	private static ContainerHolder containerHolder;
	
	public static ContainerHolder getContainerHolder() {
		return containerHolder;
	}

	public static void setContainerHolder(ContainerHolder c) {
		containerHolder = c;
	}
}
