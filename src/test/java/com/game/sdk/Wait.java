package com.game.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.game.sdk.util.MResource;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Test helpers: the stand-in server, started once, and waiting on the main looper. */
public final class Wait {

	private static StubServer server;

	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			server = new StubServer(StubServer.DEFAULT_PORT);
			server.start();
		}
		return server;
	}

	/** Runs the main looper until the condition holds, for at most 10 seconds. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The view with this id name under root. */
	public static View find(View root, String id) {
		return root.findViewById(MResource.getIdByName(root.getContext(), "id", id));
	}

	public static String text(View root, String id) {
		return ((TextView) find(root, id)).getText().toString();
	}
}
