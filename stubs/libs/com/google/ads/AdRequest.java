// Stand-in for the legacy Google ads SDK's ad request, written from its call sites: an empty
// request object.
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}
