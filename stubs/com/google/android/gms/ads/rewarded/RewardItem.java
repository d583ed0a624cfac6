// Stand-in: the ad service is not rebuilt here. This interface only lets the app's code run under Robolectric.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
