// Stand-in for DialogError of the old Facebook Android SDK (com.facebook.android); the stand-in never raises it.
package com.facebook.android;

public class DialogError extends Throwable {
}
