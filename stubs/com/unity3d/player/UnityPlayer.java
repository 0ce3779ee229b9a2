/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine cannot be had here).
 * It keeps the game's current activity and prints each message that the plug-ins send
 * to a game object, one line a message.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
	}
}
