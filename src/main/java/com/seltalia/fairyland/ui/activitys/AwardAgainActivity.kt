package com.seltalia.fairyland.ui.activitys

/**
 * The reward page shown after a reward video was watched: same extras as AwardActivity, and
 * nothing more to double.
 */
class AwardAgainActivity : AwardActivity() {

    override fun awardTitle(): String = "视频奖励已到账"

    override fun doubleCoin(): Int = 0
}
