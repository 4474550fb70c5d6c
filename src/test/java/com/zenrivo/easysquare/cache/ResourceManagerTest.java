/*
 * Checks that ResourceManager fetches an image resource once and then serves it from its cache. On
 * the first request it downloads the resource from the stub server to a file, whose bytes must
 * match the server's copy. With the server stopped, the second request must still be answered, and
 * at once. Callbacks are bridged into AtomicReferences by into(), and any failure becomes an
 * AssertionError.
 */
package com.zenrivo.easysquare.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.service.StubSession;
import com.zenrivo.easysquare.user.ESQAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {
    private StubSession session;

    @Before
    public void setUp() {
        session = new StubSession();
    }

    @After
    public void tearDown() throws Exception {
        session.stop();
    }

    /**
     * Adapts an ESQCallback so that its result lands in an AtomicReference, which the test thread
     * reads even when the callback runs on another thread.
     */
    private static ESQCallback<ResourceCacheEntry> into(AtomicReference<ResourceCacheEntry> result) {
        return new ESQCallback<ResourceCacheEntry>() {
            @Override
            public void onResponse(ResourceCacheEntry entry) {
                result.set(entry);
            }

            @Override
            public void onFailure(String message) {
                throw new AssertionError(message);
            }
        };
    }

    @Test
    public void resourceIsDownloadedOnceAndThenServedFromTheCache() throws Exception {
        ESQAccount account = session.login();
        // The forms service is set up first; both lookups below name forms as their service.
        session.service("forms");
        AtomicReference<ResourceCacheEntry> first = new AtomicReference<>();
        ResourceManager.getInstance().getImageResourceForImage(account, "photo", "forms", null, into(first));
        // The first request goes to the network and answers later, so the test waits for the
        // entry.
        StubSession.await(() -> first.get() != null);
        // The expected bytes are the stub server's photo.png, loaded from the same classpath as
        // StubServer.
        try (InputStream photo = StubServer.class.getResourceAsStream("/stubserver/res/photo.png")) {
            assertArrayEquals(photo.readAllBytes(), Files.readAllBytes(Paths.get(first.get().getFilename())));
        }

        // Without the server the second read can only come from the cache; it is answered at once.
        session.server.stop();
        AtomicReference<ResourceCacheEntry> second = new AtomicReference<>();
        ResourceManager.getInstance().getImageResourceForImage(account, "photo", "forms", null, into(second));
        // No wait is used here, so the callback must already have run inside
        // getImageResourceForImage.
        assertNotNull(second.get());
    }
}
