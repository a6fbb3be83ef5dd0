/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this app
 * calls. Loads answer on the main thread with a plain placeholder ad; show() reports the ad shown
 * and then dismissed, as if the user closed it at once.
 */
package com.google.android.gms.ads;

public class AdError {
}
