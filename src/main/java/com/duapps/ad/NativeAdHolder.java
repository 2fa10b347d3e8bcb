/*
 * Wraps a Google Mobile Ads native ad of either the app-install or the content kind, set by
 * whichever constructor is used; the has-methods report which field is non-null.
 */
package com.duapps.ad;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public final class NativeAdHolder {
	public NativeAppInstallAd appInstallAd;
	public NativeContentAd contentAd;
	public NativeAdHolder(NativeContentAd contentAd) {
		this.contentAd = contentAd;
	}
	public NativeAdHolder(NativeAppInstallAd appInstallAd) {
		this.appInstallAd = appInstallAd;
	}
	public final boolean hasAppInstallAd() {
		return appInstallAd != null;
	}
	public final boolean hasContentAd() {
		return contentAd != null;
	}
}
