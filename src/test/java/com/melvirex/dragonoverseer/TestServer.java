package com.melvirex.dragonoverseer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/** The stand-in game server on port 60172, which -Djdk.net.hosts.file points gameserver.example at. */
final class TestServer {
	static GameServer server;

	static synchronized GameServer start() throws Exception {
		AppStart.prepareHost();
		for (int i = 0; server == null; i++) {
			try {
				server = GameServer.start(60172);
			} catch (java.net.BindException e) { // a stopped server's port is free once its accept thread has let go
				if (i == 20) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		return server;
	}

	static synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs the main looper (the screens' handlers), its clock kept with real time, until the condition holds. */
	static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
