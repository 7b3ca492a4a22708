/*
 * Serves a canned docs.get answer with two documents, puts a single DocumentTabsHolder in a
 * RecyclerView bound to one "All" tab, and polls until its rows show the second document. The test
 * then checks the owner_id sent with the request and the order of the row texts. tearDown stops
 * the server so it does not outlive the test.
 */
package sova.x.ui.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sova.x.TestViews.texts;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.api.execute.ExecuteDocumentsRequest;
import sova.ui.widget.SubPagerOfList;
import sova.x.TestViews;

/** The tabs row of the document chooser loads a tab's documents itself and shows them as rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentTabsHolderTest {

	private LocalApiServer api;

	@Before
	public void setUp() throws Exception {
		// The returned server is the one that answer and lastForm are called on below; the 7 given
		// here is also passed to the tab.
		api = TestViews.prepare(7, "t1");
		api.answer("/method/docs.get", "{\"response\":{\"count\":2,\"items\":[{\"id\":1,\"owner_id\":7,\"title\":\"Owl.pdf\",\"ext\":\"pdf\",\"size\":10},"
				+ "{\"id\":2,\"owner_id\":7,\"title\":\"Map.png\",\"ext\":\"png\",\"size\":20}]}}");
	}

	@After
	public void tearDown() {
		api.stop();
	}

	@Test
	public void aTabLoadsItsDocumentsAndShowsThem() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		ExecuteDocumentsRequest.ExecuteDocsItem all = new ExecuteDocumentsRequest.ExecuteDocsItem();
		// The tab's title is "All", which the assertion expects as the first text in the list.
		all.typeId = -1;
		all.title = "All";
		final SubPagerOfList.ArrayListWithIndex<DocumentTabsHolder.DocumentsTab> tabs = new SubPagerOfList.ArrayListWithIndex<>();
		// The owner_id of the request is checked against this 7.
		tabs.add(new DocumentTabsHolder.DocumentsTab(all, null, 7));
		// The adapter has exactly one item and hands the whole tab list to that holder on every
		// bind.
		list.setAdapter(new RecyclerView.Adapter<DocumentTabsHolder>() {
			@Override
			public DocumentTabsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new DocumentTabsHolder(parent);
			}

			@Override
			public void onBindViewHolder(DocumentTabsHolder holder, int position) {
				holder.setItem(tabs);
			}

			@Override
			public int getItemCount() {
				return 1;
			}
		});
		activity.setContentView(list);
		// Polls at most 100 rounds of 50 ms, about five seconds. Each round gives the background
		// load time, idles the main looper so its result is delivered, and calls JobRun.layout on
		// the list, and the loop stops as soon as "Map.png" is in the texts.
		for (int i = 0; i < 100 && !texts(list).contains("Map.png"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			sova.x.JobRun.layout(list);
		}
		// lastForm gives the form fields of the last docs.get call as strings, hence "7" rather
		// than 7.
		assertEquals("7", api.lastForm("/method/docs.get").get("owner_id"));
		String shown = texts(list);
		// The texts are joined with "|": the tab title, then for each document its extension
		// upper-cased and its title, so pdf and Owl.pdf give "PDF|Owl.pdf|". shown is passed as
		// the message so a failure prints the whole row.
		assertTrue(shown, shown.startsWith("All|PDF|Owl.pdf|"));
		assertTrue(shown, shown.contains("PNG|Map.png|"));
	}
}
