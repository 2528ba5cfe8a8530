package com.rallaria.gamelet.api;

/**
 * The game's callbacks, given to GameletAPI.initialize. GameDelegate calls them on the main
 * thread; their int results are not read.
 */
public interface GameletInitArgs {
    int OnSDKMessageDelegate(String msg);

    int OnRefreshUserDataDelegate();

    int OnViewCreatedDelegate(String appId, String windowInfo);

    int OnViewAboutToDestroyDelegate(String appId, String windowInfo);
}
