package com.vk.articles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.auth.AuthSettings;
import com.vk.core.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.R;
import sova.x.auth.AuthSession;

/** The favourite articles screen lists the articles the server gives, with their authors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaveArticleFragmentTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        AppContextHolder.appContext = RuntimeEnvironment.getApplication();
        api = new LocalApiServer();
        api.answer("/method/fave.getArticles", "{\"response\":{\"count\":1,\"items\":[{\"id\":8,\"owner_id\":5,\"title\":\"Owls\","
                + "\"subtitle\":\"At night\",\"state\":\"available\",\"published_date\":1500000000,\"view_url\":\"https://example.org/a\"}],"
                + "\"profiles\":[{\"id\":5,\"first_name\":\"Ann\",\"last_name\":\"Lee\"}]}}");
        AuthSession.setSettings(new AuthSettings().setUserId(42).setAccessToken("t1"));
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void listsTheFavouriteArticles() throws Exception {
        FaveArticleFragment fragment = new FaveArticleFragment();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = findList(fragment.getView());
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        View row = list.getChildAt(0);
        assertEquals("Owls", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.tv_author)).getText().toString());
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView r = findList(((ViewGroup) view).getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }
}
