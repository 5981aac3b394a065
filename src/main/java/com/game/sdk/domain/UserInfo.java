/*
 * Logged-in player; AlipayFragment and loadPaySetup read username from the shared instance.
 */
package com.game.sdk.domain;

/**
 * The logged-in player.
 */
public class UserInfo {
	public String username;
	public String agent;
	public String imeil;
}
