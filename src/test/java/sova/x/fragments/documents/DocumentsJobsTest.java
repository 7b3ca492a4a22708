package sova.x.fragments.documents;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.attachpicker.PhotoVideoAttachActivity;
import com.vk.stories.StoriesJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The documents from the menu: a picture of the gallery added shows in the list at once, dated; the search finds by
 * title, or says that nothing was found, and gives the documents back when the field is cleared; a tab left for
 * another comes back, and a tap on a document there saves its file from where the web API serves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class DocumentsJobsTest {

    @Test
    public void galleryPictureAddedShowsAtOnce() throws Exception {
        JobRun.grantStorage();
        Robolectric.buildContentProvider(StoriesJobsTest.Pictures.class).create("media");
        MainActivity main = addGalleryPicture();
        // dated as saved
        View row = (View) JobRun.await(main, "mill.png", 3000).getParent();
        String year = new java.text.SimpleDateFormat("yyyy").format(new java.util.Date());
        assertTrue(((TextView) row.findViewById(R.id.docs_item_info)).getText().toString().contains(year));
    }

    @Test
    public void searchFindsByTitle() throws Exception {
        MainActivity main = documents();
        main.findViewById(R.id.documents_search).performClick();
        JobRun.idle(300);
        Activity search = JobRun.nextWith("SearchDocumentsListFragment");
        View root = search.getWindow().getDecorView();
        JobRun.await(search, "Docs", 2000);
        // one tap on the magnifier opens the field for typing
        search.findViewById(R.id.search).performClick();
        TestViews.find(root, EditText.class).setText("recipes");

        assertNotNull(JobRun.await(search, "Tea recipes.pdf", 3000));
        JobRun.idle(300);
        assertNull(JobRun.find(root, "Owl map.png"));
        TestViews.find(root, EditText.class).setText("zebra");
        assertNotNull(JobRun.await(search, search.getString(R.string.nothing_found), 3000));
        // the field cleared, or only spaces in it, brings the user's documents back
        TestViews.find(root, EditText.class).setText("");
        assertNotNull(JobRun.await(search, "Owl map.png", 3000));
        assertNotNull(JobRun.find(root, "Tea recipes.pdf"));
        TestViews.find(root, EditText.class).setText("owl");
        JobRun.idle(1000);
        assertNull(JobRun.find(root, "Tea recipes.pdf"));
        TestViews.find(root, EditText.class).setText("  ");
        assertNotNull(JobRun.await(search, "Tea recipes.pdf", 3000));
    }

    /** Signs in and opens the documents from the menu tab. */
    private static MainActivity documents() throws Exception {
        MainActivity main = JobRun.signIn();
        JobRun.menu(main, "Documents");
        assertNotNull(JobRun.await(main, "Tea recipes.pdf", 3000));
        return main;
    }

    /** Signs in, opens the documents and adds the gallery's last picture (Add, Photo from gallery, the picture, its counter); its upload has run. */
    public static MainActivity addGalleryPicture() throws Exception {
        MainActivity main = documents();
        main.findViewById(R.id.documents_add).performClick();
        JobRun.idle(300);
        ListView choices = TestViews.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        choices.performItemClick(null, 0, choices.getAdapter().getItemId(0));
        JobRun.idle(300);

        PhotoVideoAttachActivity picker = JobRun.nextOf(PhotoVideoAttachActivity.class);
        assertNotNull(JobRun.await(picker, "All photos", 3000));
        JobRun.idle(500);
        ViewGroup pictures = picker.findViewById(R.id.rv_gallery);
        pictures.getChildAt(pictures.getChildCount() - 1).performClick();
        JobRun.idle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.acv_bottom_panel_counter).performClick();
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TestViews.runUploads();
        return main;
    }

    @Test
    public void tabComesBackAfterAnotherAndATappedDocumentIsSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = documents();
        TestViews.tab(main, "Archives");
        TestViews.tab(main, "All");
        TestViews.touch(JobRun.await(main, "Owl map.png", 1000));
        DownloadManager.Request saved = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals("Owl map.png", shadowOf(saved).getTitle());
        assertTrue(shadowOf(saved).getUri().toString().startsWith(PreferenceManager.getDefaultSharedPreferences(main).getString("apiHost", "?") + "/"));
    }
}
