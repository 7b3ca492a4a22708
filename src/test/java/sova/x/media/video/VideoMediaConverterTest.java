/*
 * Feeds VideoMediaConverter a file whose tracks are registered with Robolectric's
 * ShadowMediaExtractor under that file's path, then inspects what lands in the uploads folder. An
 * AVC track must come out as an .mp4 there that holds the track's sample bytes, with progress
 * reported from 0 to 100. A file with only an audio track must throw MediaConverterException and
 * leave the folder empty. setUp makes a fresh source file and folder for each test, and tearDown
 * clears the shadow's registry so one test's tracks are not seen by the next.
 */
package sova.x.media.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import sova.media.MediaConverterException;

/** A video attached to a message is re-packed into an MP4 in the upload folder before it is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoMediaConverterTest {
    /**
     * TemporaryFolder makes a new directory before each test and deletes it afterwards, so source
     * and uploads never carry files over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File source;
    private File uploads;

    @Before
    public void setUp() throws Exception {
        // The 4096 zero bytes give the file content on disk; the track data the converter reads is
        // registered with ShadowMediaExtractor in each test.
        source = folder.newFile("clip.mp4");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[4096]);
        }
        uploads = folder.newFolder("uploads");
    }

    @After
    public void tearDown() {
        // ShadowMediaExtractor keeps its registered data sources in static state, so without reset
        // a track added here would still answer in the next test.
        ShadowMediaExtractor.reset();
    }

    @Test
    public void videoUnderTheBitRateIsRepackedIntoTheUploadFolder() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 500000);
        // KEY_DURATION is in microseconds, so 1000000 is one second of video at 500000 bits per
        // second.
        format.setLong(MediaFormat.KEY_DURATION, 1000000L);
        byte[] sample = new byte[256];
        // The sample holds the bytes 0 to 255 in order (128 to 255 wrap to -128 to -1 as bytes), a
        // pattern that zero padding in the output cannot match by accident.
        for (int i = 0; i < sample.length; i++) {
            sample[i] = (byte) i;
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getPath()), format, sample);
        List<Integer> progress = new ArrayList<>();

        // The callback stores each report as a whole percent, for example p 1 of max 3 gives 1 *
        // 100 / 3 = 33.
        Uri result = new VideoMediaConverter(RuntimeEnvironment.getApplication(), VideoEncoderSettings.MESSAGES)
                .convert(Uri.fromFile(source), uploads, (p, max) -> progress.add(p * 100 / max));

        File out = new File(result.getPath());
        assertEquals(uploads, out.getParentFile());
        assertTrue(out.getName().endsWith(".mp4"));
        byte[] written = Files.readAllBytes(out.toPath());
        assertTrue("the track's samples are in the new file", contains(written, sample));
        // Only the first and last reports are checked, so the converter must report 0 at the start
        // and reach max at the end; a run that reports nothing throws here.
        assertEquals(Integer.valueOf(0), progress.get(0));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
    }

    @Test
    public void fileWithoutAVideoTrackFailsAndLeavesNothingBehind() throws Exception {
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getPath()), audio, new byte[64]);
        try {
            // The listener is null on this path; a NullPointerException would not be caught below
            // and would fail the test instead of passing it.
            new VideoMediaConverter(RuntimeEnvironment.getApplication(), VideoEncoderSettings.DEFAULT)
                    .convert(Uri.fromFile(source), uploads, null);
            fail("a file without video converts");
        } catch (MediaConverterException expected) {
            // An empty array means no partial output is left behind after the failure.
            assertArrayEquals(new String[0], uploads.list());
        }
    }

    /**
     * contains does a plain search for part anywhere in data. The outer bound i + part.length <=
     * data.length stops each window at the end, for example 4 bytes in 10 gives starts 0 to 6; an
     * empty part returns true at i 0.
     */
    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
