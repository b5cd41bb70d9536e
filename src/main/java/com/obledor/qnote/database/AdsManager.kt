package com.obledor.qnote.database

import android.app.Activity
import android.util.Log
import android.widget.Toast
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Holds shared ad state in the companion object, so every caller uses the same two ads.
 */
class AdsManager {

    companion object {

        /**
         * Must be set by loadInterstitialAd before showInterstitialAd reads it; otherwise the
         * lateinit access throws.
         */
        lateinit var mInterstitialAd: InterstitialAd
        /**
         * Must be set by loadPointsRewordAds before showPointsRewordAds checks isLoaded; otherwise
         * the lateinit access throws.
         */
        private lateinit var rewardedAd: RewardedAd

        // setting Ad unit ID
        private const val RewardedUnit = "YOUR_REWARDED_AD_UNIT_ID"
        private const val InterstitialUnit = "YOUR_INTERSTITIAL_AD_UNIT_ID"


        /**
         * Replaces any previous rewarded ad with a new one and starts loading it.
         */
        fun loadPointsRewordAds(activity: Activity) {
            // creating Ad Variable
            rewardedAd = RewardedAd(activity, RewardedUnit)

            // Listening if Ad is loaded or not
            val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
                // Define OnRewordAdLoaded() method to detect if Ad was loaded.
                override fun onRewardedAdLoaded() {
                }

                // Define onRewardedAdFailedToLoad to listen incase if Ad if failed to load.
                override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                }
            }

            // getting Ad
            rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
        }

        fun loadInterstitialAd(activity: Activity) {
            // Initiate Ad variable
            mInterstitialAd = InterstitialAd(activity)
            mInterstitialAd.adUnitId = InterstitialUnit
            mInterstitialAd.loadAd(AdRequest.Builder().build())
            mInterstitialAd.adListener = object : AdListener() {
                // this method will run when ad is closed
                override fun onAdClosed() {
                    // load an ad again once ad is closed to prepare for next use of interstitial ad
                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                }

            }
        }

        fun showPointsRewordAds(activity:Activity) {
            // When the ad is not loaded yet, the user gets a toast and a new load starts, so a
            // later call can show it.
            if (rewardedAd.isLoaded) {
                val adCallback: RewardedAdCallback = object : RewardedAdCallback() {
                    // Define OnRewardedAdOpened() function to listen
                    override fun onRewardedAdOpened() {
                    }

                    // Define onRewardedAdClosed to listen
                    // when Reworded Ad is closed by user
                    override fun onRewardedAdClosed() {
                        // A new ad is built and loaded after every close, so the next call has one
                        // ready.
                        loadPointsRewordAds(activity)
                    }

                    // Define onUserEarnedReward to listen
                    // when Ad is watched properly
                    override fun onUserEarnedReward(reward: RewardItem) {
                        // rewarding user with one point for looking at the ad
                        Toast.makeText(activity, "ad Earned", Toast.LENGTH_SHORT).show()
                        // Adds one point for each earned reward.
                        PointHelper.addPoints(activity, 1)
                    }

                    override fun onRewardedAdFailedToShow(adError: AdError) {
                    }
                }

                // if Ad is loaded, then show Ad.
                rewardedAd.show(activity, adCallback)
            } else {
                // If Ad not loaded then print error msg in logcat.
                Log.d("TAG", "The rewarded ad wasn't loaded yet.")
                Toast.makeText(activity, "Ad Not Ready Yet", Toast.LENGTH_SHORT).show()
                loadPointsRewordAds(activity)
            }
        }

        /**
         * When no ad is ready, nothing is shown and a new load starts instead.
         */
        fun showInterstitialAd(activity: Activity){
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }else{
                loadInterstitialAd(activity)
            }
        }
    }
}
