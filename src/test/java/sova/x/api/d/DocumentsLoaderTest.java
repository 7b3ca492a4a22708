/*
 * Checks one page of DocumentsLoader against a LocalApiServer set up by TestViews.prepare for user
 * 7. With two documents already held, loadMore sends docs.get, and the anonymous subclass records
 * what onDocumentsLoaded receives.
 */
package sova.x.api.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import sova.api.Document;
import sova.api.LocalApiServer;
import sova.x.TestViews;

/**
 * The documents screen pages through docs.get: each page continues after the documents held, and
 * a short page ends the paging.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentsLoaderTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare(7, "tok");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void pagesContinueAfterTheHeldDocumentsAndAShortPageEnds() throws Exception {
        ArrayList<Document> start = new ArrayList<>();
        start.add(new Document());
        start.add(new Document());
        // AtomicReference holders let the anonymous subclass write its results; null means the
        // callback has not run yet, which the wait loop below tests.
        final AtomicReference<Boolean> more = new AtomicReference<>();
        final AtomicReference<Integer> held = new AtomicReference<>();
        DocumentsLoader loader = new DocumentsLoader(start, 3, 7) {
            @Override
            public void onDocumentsLoaded(ArrayList<Document> documents, boolean hasMore) {
                held.set(documents.size());
                more.set(hasMore);
            }
        };
        // The answer reports a total count of 3 and holds one item.
        api.answer("/", "{\"response\":{\"count\":3,\"items\":[{\"id\":1,\"owner_id\":7,\"title\":\"a.pdf\",\"ext\":\"pdf\"}]}}");

        assertTrue(loader.loadMore());
        for (int i = 0; i < 100 && more.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        Map<String, String> form = api.lastForm("/method/docs.get");
        // Offset 2 is the number of documents already held; the form's type matches the 3 passed
        // to the constructor.
        assertEquals("2", form.get("offset"));
        assertEquals("2", form.get("count"));
        assertEquals("3", form.get("type"));
        // 2 held plus 1 received gives 3, equal to the answer's count; hasMore is then false, and
        // a further loadMore declines to start.
        assertEquals(Integer.valueOf(3), held.get());
        assertFalse(more.get());
        assertFalse(loader.loadMore());
    }
}
