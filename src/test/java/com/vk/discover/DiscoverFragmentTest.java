package com.vk.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.findList;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import io.reactivex.schedulers.Schedulers;

import com.vk.articles.webcache.WebCacheScrollHelper;
import com.vk.articles.webcache.WebPagePreloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;

/** The menu's search screen shows the posts the discover feed answers, with their text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiscoverFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void showsTheDiscoveredPosts() throws Exception {
        RecyclerView list = findList(showDiscover().getView());
        assertFalse(api.forms("/method/execute.getDiscover").isEmpty());
        sova.x.JobRun.layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(sova.x.TestViews.texts(list), sova.x.TestViews.texts(list).contains("First light over the lake."));
    }

    /** An item with a video of a community that the reply does not name leaves the page's posts shown. */
    @Test
    public void aVideoWhoseOwnerIsNotInTheReplyKeepsThePage() throws Exception {
        RecyclerView list = findList(showDiscover(",{\"template\":\"post_text\",\"post\":{\"source_id\":2,\"post_id\":11,"
                + "\"from_id\":2,\"date\":1765700000,\"text\":\"Stars over the mill.\"},"
                + "\"video\":{\"id\":3,\"owner_id\":-40,\"title\":\"Night sky\"}}").getView());
        sova.x.JobRun.layout(list);
        assertTrue(sova.x.TestViews.texts(list), sova.x.TestViews.texts(list).contains("First light over the lake."));
    }

    /**
     * The cache answers on its own thread: the feed opened from a card and the grid it returns to take the kept page into
     * their lists on the main thread (a list changed from another thread while the main one lays it out may stay empty).
     */
    @Test
    public void theKeptPageReachesTheFeedAndTheGridOnTheMainThread() throws Exception {
        DiscoverFragment grid = showDiscover();
        Activity activity = grid.getActivity();
        CountDownLatch gate = new CountDownLatch(1);
        Schedulers.single().scheduleDirect(() -> awaitQuietly(gate));
        grid.onActivityResult(1024, Activity.RESULT_OK, null);
        DiscoverFeedFragment feed = new DiscoverFeedFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        List<Thread> gridThreads = changes(findList(grid.getView())), feedThreads = changes(findList(feed.getView()));
        gate.countDown();
        CountDownLatch drained = new CountDownLatch(1);
        Schedulers.single().scheduleDirect(drained::countDown);
        drained.await();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gridThreads.isEmpty());
        assertFalse(feedThreads.isEmpty());
        Thread main = Looper.getMainLooper().getThread();
        assertEquals(Collections.nCopies(gridThreads.size(), main), gridThreads);
        assertEquals(Collections.nCopies(feedThreads.size(), main), feedThreads);
        sova.x.JobRun.layout(feed.getView());
        assertTrue(sova.x.TestViews.texts(feed.getView()).contains("First light over the lake."));
    }

    /** A list left takes the articles it queued for preloading out of the queue, while another list keeps the preloader. */
    @Test
    public void aListLeftTakesItsQueuedArticlesOutOfThePreloads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView shown = new RecyclerView(activity), left = new RecyclerView(activity);
        WebCacheScrollHelper stays = new WebCacheScrollHelper(6), leaves = new WebCacheScrollHelper(6);
        stays.attach(shown);
        leaves.setUrlSource(position -> "https://vk.com/@owls-" + position);
        leaves.attach(left);
        // the first one loads at once, the others wait
        for (int i = 0; i < 3; i++) {
            leaves.loadPage(i);
        }
        leaves.detach(left);
        Field queue = WebPagePreloader.class.getDeclaredField("pendingUrls");
        queue.setAccessible(true);
        String waiting = queue.get(null).toString();
        stays.detach(shown);
        assertEquals("[]", waiting);
    }

    /** The search screen with one discovered post of Boris's, its grid loaded. */
    private DiscoverFragment showDiscover() throws Exception {
        return showDiscover("");
    }

    /** As showDiscover(), with these items (each led by a comma) after the post. */
    private DiscoverFragment showDiscover(String moreItems) throws Exception {
        api.answer("/method/execute.getDiscover", "{\"response\":{\"items\":[{\"template\":\"post_text\",\"post\":{\"source_id\":2,"
                + "\"post_id\":10,\"from_id\":2,\"date\":1765800000,\"text\":\"First light over the lake.\"}}" + moreItems + "],"
                + "\"profiles\":[{\"id\":2,\"first_name\":\"Boris\",\"last_name\":\"Holm\"}],\"groups\":[],\"next_from\":\"\"}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DiscoverFragment fragment = new DiscoverFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = findList(fragment.getView());
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return fragment;
    }

    /** The threads on which the list's rows are changed from now on. */
    private static List<Thread> changes(RecyclerView list) {
        List<Thread> threads = new CopyOnWriteArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                threads.add(Thread.currentThread());
            }
        });
        return threads;
    }

    private static void awaitQuietly(CountDownLatch gate) {
        try {
            gate.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
