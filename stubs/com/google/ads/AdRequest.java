// Stand-in for AdRequest of the legacy AdMob SDK (com.google.ads); a request carries nothing here.
package com.google.ads;

public class AdRequest {
	public AdRequest() {
	}
}
