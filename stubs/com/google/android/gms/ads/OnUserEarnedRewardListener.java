// Stand-in: the ad service is not rebuilt here. This interface only lets the app's code run under Robolectric.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {

    void onUserEarnedReward(RewardItem rewardItem);
}
