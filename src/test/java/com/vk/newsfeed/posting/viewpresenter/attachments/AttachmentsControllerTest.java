/*
 * Builds a real AttachmentsPresenterImpl bound to a layout that holds an AttachmentsEditorView,
 * and an AttachmentsController between that presenter and a fake editor contract. The fake is a
 * dynamic proxy that records the name of every call made on it. Adding two polls in a row must
 * leave only the second one, both in the controller and as the view's single child, with the
 * editor notified of a count change exactly four times.
 */
package com.vk.newsfeed.posting.viewpresenter.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.widget.LinearLayout;

import com.vk.newsfeed.posting.PostingContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import sova.x.R;
import sova.x.attachments.PollAttachment;
import sova.x.ui.AttachmentsEditorView;

/** The post editor's attachments: a second poll replaces the first, and the editor hears of every count change. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AttachmentsControllerTest {

	@Test
	public void aNewPollReplacesTheAttachedOne() {
		List<String> calls = new ArrayList<>();
		// Each call on the proxy only appends its method name, so the list below is the editor's
		// full call log.
		PostingContract.PostingPresenterContract editor = (PostingContract.PostingPresenterContract) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[]{PostingContract.PostingPresenterContract.class}, (proxy, method, args) -> {
					calls.add(method.getName());
					// Primitive return types get non-null values (10 for int, false for boolean).
					// A handler that returned null for a primitive method would throw
					// NullPointerException on unboxing.
					return method.getReturnType() == int.class ? 10 : method.getReturnType() == boolean.class ? false : null;
				});
		LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
		AttachmentsEditorView view = new AttachmentsEditorView(RuntimeEnvironment.getApplication());
		// The view is built in code, not inflated from a layout, so its id has to be set by hand
		// before binding.
		view.setId(R.id.posting_attachments_view);
		root.addView(view);
		AttachmentsPresenterImpl presenter = new AttachmentsPresenterImpl(null);
		AttachmentsController controller = new AttachmentsController(editor, presenter);
		// The two objects point at each other. The controller takes the presenter in its
		// constructor, and the presenter gets the controller as its callback afterwards, before it
		// is bound.
		presenter.setCallback(controller);
		presenter.bind(root);

		PollAttachment first = new PollAttachment();
		PollAttachment second = new PollAttachment();
		controller.addAttachment(first);
		controller.addAttachment(second);

		assertEquals(1, controller.getAttachmentCount());
		// The second poll must be the one that survives, as the same instance.
		assertSame(second, controller.getAttachments().get(0));
		assertEquals(1, view.getChildCount());
		// The count is checked exactly, so any change in how often the editor hears of a count
		// change while the second poll replaces the first fails here.
		assertEquals(4, calls.stream().filter("onAttachmentCountChanged"::equals).count());
	}
}
