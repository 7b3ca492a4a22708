/*
 * Drives MessagesSendApiCmd against a LocalApiServer and checks the request it produces. setUp
 * gives each test a fresh server with one queued reply, which execute returns as the command's
 * result. tearDown stops that server. The test builds a user message with a single audio
 * attachment, then reads back the recorded path and form fields to see how the attachment was
 * encoded.
 */
package com.vk.im.engine.internal.api_commands.messages;

import android.app.Application;

import com.vk.im.engine.models.attaches.AttachAudio;
import com.vk.im.engine.models.messages.MsgFromUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;

import static org.junit.Assert.assertEquals;

/**
 * A message's attachments go to messages.send as "type{owner}_{id}_{access key}".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagesSendApiCmdTest {
    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = new LocalApiServer();
        // The command must return exactly this 77, so changing the reply means changing the first
        // assertion of the test.
        api.inTurn("{\"response\":77}");
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void anAudioIsSentWithItsAccessKey() throws Exception {
        AttachAudio audio = new AttachAudio();
        audio.setOwnerId(5);
        audio.setId(7);
        audio.setAccessKey("k1");
        // A local file is set as well, yet the expected attachment string carries only owner, id
        // and key, so the local path stays out of the request.
        audio.setLocalFile("file:///sdcard/Music/song.mp3");
        MsgFromUser msg = new MsgFromUser();
        msg.setDialogId(5);
        msg.getAttaches().add(audio);

        assertEquals(77, (int) new MessagesSendApiCmd(msg, false, false, "unknown", false).execute(TestViews.imApi(api)));

        assertEquals("/method/messages.send", api.paths().get(0));
        // Worked value: "audio" + owner 5 + "_" + id 7 + "_" + key "k1" gives "audio5_7_k1".
        assertEquals("audio5_7_k1", api.forms().get(0).get("attachment"));
    }
}
