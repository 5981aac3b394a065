/*
 * Single callback carrying the UserInfo of the newly logged-in player.
 */
package com.game.sdk.domain;

/**
 * Set by the game in LoginActivity.loginlistener; told of the player who logged in.
 */
public interface OnLoginListener {

	void loginSuccess(UserInfo userinfo);
}
