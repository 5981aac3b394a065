package cn.mibetia.supersdk.openinternal;

/**
 * What a successful SDK request hands to the game's Callback.
 */
public class Response {
}
