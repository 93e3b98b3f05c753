// Stand-in for FacebookError of the old Facebook Android SDK (com.facebook.android); the stand-in never raises it.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
