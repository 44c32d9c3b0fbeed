package com.lanladex.android.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;


import torrent.DownloadableTorrent;
import torrent.FileDownloader;

/**
 * The rules streaming and background music rest on, with a playlist of two tracks: the local stream
 * server's ranges (bounded, past the end) and the notification's actions (next, previous,
 * play/pause, play, pause).
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingPlaybackTest {

	private final ThreadLocalRandom random = ThreadLocalRandom.current();
	private final String host = "127." + random.nextInt(1, 255) + "." + random.nextInt(1, 255) + "." + random.nextInt(1, 255);
	private final byte[] first = new byte[3000];
	private final byte[] second = new byte[5000];
	private MusicService service;

	@Before
	public void play() throws Exception {
		System.setProperty("lanladex.stream.address", host);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		random.nextBytes(first);
		random.nextBytes(second);
		Application app = RuntimeEnvironment.getApplication();
		Intent music = new Intent(app, MusicService.class);
		service = Robolectric.buildService(MusicService.class, music).create().get();
		service.onBind(music);
		service.playlist.add(track("first.mp3", first));
		service.playlist.add(track("second.mp3", second));
		service.playTrack(0);
		await(() -> service.isPlaying());
	}

	@After
	public void stop() {
		service.shutdown();
		System.clearProperty("lanladex.stream.address");
	}

	@Test
	public void streamServesBoundedRangesAndRefusesOnesPastTheEnd() throws Exception {
		String address = "http://" + host + ":9868";
		assertArrayEquals(Arrays.copyOfRange(first, 10, 20), get(address, "bytes=10-19", 206));
		assertEquals(0, get(address, "bytes=3000-", 416).length);
	}

	@Test
	public void notificationActionsMoveThePlayer() throws Exception {
		broadcast("lanladex.MusicService.next");
		await(() -> service.getFilePlaying() == 1 && service.isPlaying());
		assertArrayEquals(second, get("http://" + host + ":9868", null, 200));
		broadcast("lanladex.MusicService.previous");
		await(() -> service.getFilePlaying() == 0 && service.isPlaying());
		broadcast("lanladex.MusicService.playpause");
		assertFalse(service.isPlaying());
		broadcast("lanladex.MusicService.play");
		assertTrue(service.isPlaying());
		broadcast("lanladex.MusicService.pause");
		assertFalse(service.isPlaying());
	}

	private static DownloadableTorrent track(String name, byte[] data) {
		ClassLoader loader = StreamingPlaybackTest.class.getClassLoader();
		FileDownloader download = (FileDownloader) Proxy.newProxyInstance(loader, new Class<?>[] { FileDownloader.class },
				(proxy, method, args) -> new ByteArrayInputStream(data));
		return (DownloadableTorrent) Proxy.newProxyInstance(loader, new Class<?>[] { DownloadableTorrent.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getName":
					case "getDisplayName":
						return name;
					case "getType":
						return (byte) 2;
					case "getSize":
						return (long) data.length;
					case "getDownloader":
						return download;
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return null;
					}
				});
	}

	private static void broadcast(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Reads the address as the player would, with an optional Range header. */
	private static byte[] get(String address, String range, int status) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		assertEquals(status, c.getResponseCode());
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(out);
			}
			return out.toByteArray();
		}
	}

	/** Lets the main looper and the player's threads work until the condition holds. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
