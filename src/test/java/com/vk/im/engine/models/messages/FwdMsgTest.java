/*
 * Checks FwdMsg.getAllAttaches on a two-level forward, with the deep flag off and on.
 */
package com.vk.im.engine.models.messages;

import static org.junit.Assert.assertEquals;

import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.attaches.AttachDoc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FwdMsgTest {

    /** Without deep, a forwarded message gives its own attachments only, not those of the messages it forwards. */
    @Test
    public void allAttachesWithoutDeepLeaveNestedForwardsOut() {
        FwdMsg nested = new FwdMsg();
        nested.setAttaches(new ArrayList<Attach>(Collections.singletonList(new AttachDoc())));
        FwdMsg fwd = new FwdMsg();
        fwd.setAttaches(new ArrayList<Attach>(Collections.singletonList(new AttachDoc())));
        fwd.setFwdMessages(new ArrayList<>(Collections.singletonList(nested)));
        // Each level holds one AttachDoc, so the flag alone decides the count: false gives only
        // the outer message's attachment, and true adds the nested one for 2.
        assertEquals(1, fwd.getAllAttaches(false).size());
        assertEquals(2, fwd.getAllAttaches(true).size());
    }
}
