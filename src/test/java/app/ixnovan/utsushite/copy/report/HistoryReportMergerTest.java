/*
 * Feeds the application's live-text merger a run of like frames and checks when words show in its
 * merged report, and in what order. Each frame holds Hello, World and a tall word at the right,
 * and a fourth word turns up only from the fifth frame on. The merger is pulled from MyApplication
 * by reflection and configured before any merge.
 */
package app.ixnovan.utsushite.copy.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.report.history.ReportMerger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The text merger MyApplication builds, set up the way requestRecognize sets it up for live text. */
@RunWith(RobolectricTestRunner.class)
public class HistoryReportMergerTest {

    private static RecognizeReport frame(boolean withGhost) {
        // A 640x480 report whose clipping area is the whole frame; words are added out of reading
        // order, each box given as left, top, right, bottom.
        RecognizeReport report = new RecognizeReport(null, 640, 480, new Rectangle(0, 0, 640, 480), "", null,
                OcrEngine.RecognizeTarget.TEXT);
        report.addWord(new RecognizeWord("Hello", 90, new int[5], 10, 50, 110, 70));
        report.addWord(new RecognizeWord("Tate", 90, new int[4], 400, 10, 420, 100));   // vertical
        report.addWord(new RecognizeWord("World", 90, new int[5], 10, 10, 110, 30));
        if (withGhost) {
            report.addWord(new RecognizeWord("Ghost", 90, new int[5], 10, 200, 110, 220));
        }
        return report;
    }

    private static String texts(RecognizeReport report) {
        List<String> texts = new ArrayList<>();
        for (RecognizeWord w : report.getWords()) {
            texts.add(w.getText());
        }
        return texts.toString();
    }

    @Test
    public void wordIsShownOnceItMatchedInEnoughFramesInReadingOrder() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        MyApplication.setCurrentTarget(0);      // a text-sized reading area: the text policy
        MyApplication.setLanguage(app, OcrEngine.Language.ENGLISH);   // buffer 5 frames, 2 matches
        // The private merger object the app itself uses.
        ReportMerger merger = ReflectionHelpers.getField(app, "textResultRecorder");
        merger.setConfig(app.getTimeoutPolicy());
        merger.setMode(MyApplication.getLanguage(app));

        // the buffer fills first: nothing is shown; "Ghost" first turns up in the fifth frame
        for (int i = 0; i < 5; i++) {
            // Start and end times advance 100 ms per frame, each read lasting 50 ms.
            merger.merge(new RecognizeStatistics(i * 100L, i * 100L + 50), frame(i == 4));
            assertNull(merger.getMerged());
        }
        merger.merge(new RecognizeStatistics(500, 550), frame(true));
        // Reading order puts World (top 10) before Hello (top 50), and the tall word at x 400
        // after both.
        assertEquals("[World, Hello, Tate]", texts(merger.getMerged()));
        // the combined report (latest frame and merged) holds each newly confirmed word once
        assertEquals("[World, Hello, Ghost, Tate]", texts(merger.getCombinedReport()));

        // one more frame: "Ghost" has now matched two frames and joins, in its place by position
        merger.merge(new RecognizeStatistics(600, 650), frame(true));
        assertEquals("[World, Hello, Ghost, Tate]", texts(merger.getMerged()));
    }
}
