package com.cydaren.ads

/** What AdNetwork.checkVideoRewardedStatus finds of a saved reward. */
enum class RewardStatus {
    NONE, REWARDED, EXPIRED
}
