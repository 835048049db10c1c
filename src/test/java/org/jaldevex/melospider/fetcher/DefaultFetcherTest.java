/*
 * Checks that DefaultFetcher.downloadImage saves a served body byte for byte under a folder that
 * does not exist yet, and returns false for an unusable url.
 */
package org.jaldevex.melospider.fetcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.jaldevex.melospider.TestServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class DefaultFetcherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadImageWritesTheFileInTheFolder() throws Exception {
		final byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
		HttpServer server = TestServer.serve(exchange -> TestServer.reply(exchange, 200, image));
		try {
			// The nested folder is absent in the fresh temporary root, so the call itself must
			// create it.
			File dir = new File(tmp.getRoot(), "images/new");
			DefaultFetcher fetcher = new DefaultFetcher();
			assertTrue(fetcher.downloadImage(TestServer.url(server, "/a.png"), dir.getPath(), "a.png"));
			assertArrayEquals(image, Files.readAllBytes(new File(dir, "a.png").toPath()));
			// A malformed url yields false rather than an exception.
			assertFalse(fetcher.downloadImage("not a url", dir.getPath(), "b.png"));
		} finally {
			server.stop(0);
		}
	}
}
