/*
 * One gift entry parsed from the gifts array, keys "a" to "e".
 */
package com.game.sdk.domain;

public class GameGiftItem {
	public String title;
	public String content;
	public String gameid;
	public String game_image;
	public int infoid;
}
