// Stand-in for the AdWhirl SDK's configuration manager, written from its call sites: it only keeps
// the timeout it is given (no configuration is fetched).
package com.adwhirl;

public class AdWhirlManager {

	private static long sConfigExpireTimeout;

	public static void setConfigExpireTimeout(long timeoutMs) {
		sConfigExpireTimeout = timeoutMs;
	}
}
