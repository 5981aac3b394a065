/*
 * Game info from gamedetail's keys "a" to "f"; androidurl is empty when absent.
 */
package com.game.sdk.domain;

public class GameDetail {
	public String name;
	public String size;
	public String versions;
	public String description;
	public String image;
	public String androidurl;
}
