/*
 * Writes a filled report into an Intent extra and flattens the Intent into a Parcel. It then reads
 * the Intent back as a receiving screen would, and compares the report's parts one by one.
 */
package app.ixnovan.utsushite.copy.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.ocr.OcrEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A report travels between screens in the "report" extra; its Rectangles must come out as they went in. */
@RunWith(RobolectricTestRunner.class)
public class ReportParcelTest {

    @Test
    public void reportWithRectanglesSurvivesTheExtraRoundTrip() {
        RecognizeReport report = new RecognizeReport(null, 640, 480, new Rectangle(5, 6, 305, 206), "", null,
                OcrEngine.RecognizeTarget.TEXT);
        report.addWord(new RecognizeWord("Hello", 88, new int[]{88, 88, 88, 88, 88}, 15, 16, 115, 36));
        report.setStatistics(new RecognizeStatistics(1000, 1240));
        report.setText("/cache/capture.jpg");
        report.setFlagged(true);

        Intent intent = new Intent().putExtra("report", report);
        Parcel parcel = Parcel.obtain();
        // Writing the whole Intent, not just the report, sends the report through the extras
        // Bundle, as a hand-over between screens does.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Without this loader the extras Bundle could not find RecognizeReport when it unparcels
        // the "report" extra.
        received.setExtrasClassLoader(RecognizeReport.class.getClassLoader());
        RecognizeReport copy = received.getParcelableExtra("report");
        parcel.recycle();

        Rectangle area = copy.getClippingArea();
        assertEquals("5,6,305,206", area.left + "," + area.top + "," + area.right + "," + area.bottom);
        // Width is derived: 305 - 5 = 300.
        assertEquals(300, area.getWidth());
        RecognizeWord word = copy.getWord(0);
        assertEquals("Hello", word.getText());
        assertEquals(88, word.getScore());
        Rectangle bounds = word.getBounds();
        assertEquals("15,16,115,36", bounds.left + "," + bounds.top + "," + bounds.right + "," + bounds.bottom);
        // The first region must cover the word's top-left corner (15, 16).
        assertTrue(copy.getRegions().get(0).getBounds().contains(15, 16));
        // Elapsed is end minus start: 1240 - 1000 = 240.
        assertEquals(240, copy.getStatistics().getElapsed());
        assertEquals("/cache/capture.jpg", copy.getText());
        assertTrue(copy.isFlagged());
    }
}
