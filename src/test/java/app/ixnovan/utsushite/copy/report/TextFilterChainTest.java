/*
 * Builds a report of seven words, runs it through the application's own text filter chain with the
 * application's filter config, and checks which word texts survive and how the kept trimmed word
 * was rescored. The chain edits the report in place, so the same report is inspected afterwards.
 */
package app.ixnovan.utsushite.copy.report;

import static org.junit.Assert.assertEquals;

import app.ixnovan.utsushite.copy.MyApplication;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.report.filter.FilterChain;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The text filter chain that MyApplication.onCreate builds, with the thresholds getFilterConfig gives. */
@RunWith(RobolectricTestRunner.class)
public class TextFilterChainTest {

    static RecognizeWord word(String text, int score, int[] charScores, int l, int t, int r, int b) {
        return new RecognizeWord(text, score, charScores, l, t, r, b);
    }

    @Test
    public void chainTrimsThenDropsSmallLowScoreAndSymbolWords() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The chain is a private field of the application, so it is read by reflection, and the
        // field name here must follow any rename.
        FilterChain chain = ReflectionHelpers.getField(app, "textFilterChain");
        // Gives the chain the application's thresholds before it runs.
        chain.setConfig(app.getFilterConfig());

        RecognizeReport report = new RecognizeReport(null, 640, 480, new Rectangle(0, 0, 640, 480), "", null,
                OcrEngine.RecognizeTarget.TEXT);
        // blanks scored 0 pull the engine's mean below 50; trimmed first, the word scores 80 and stays
        report.addWord(word("  ok ", 32, new int[]{0, 0, 80, 80, 0}, 10, 10, 60, 30));
        // Height 7 is dropped while the 8-by-8 word below stays, which puts the size limit between
        // the two.
        report.addWord(word("flat", 90, new int[]{90, 90, 90, 90}, 10, 40, 60, 47));     // 7 high
        report.addWord(word("edge", 90, new int[]{90, 90, 90, 90}, 10, 50, 18, 58));     // 8x8 stays
        // A score of 49 sits just under the 50 named above, so this word is dropped.
        report.addWord(word("weak", 49, new int[]{49, 49, 49, 49}, 10, 70, 60, 90));
        report.addWord(word("   ", 90, new int[]{90, 90, 90}, 10, 100, 60, 120));        // trims to nothing
        // Three symbols in four characters (0.75) is dropped, while one in four (0.25) below is
        // kept.
        report.addWord(word("(:)a", 90, new int[]{90, 90, 90, 90}, 10, 130, 60, 150));   // 3 of 4 symbols
        report.addWord(word("a:bc", 90, new int[]{90, 90, 90, 90}, 10, 160, 60, 180));   // 1 of 4
        chain.doFilter(report);

        List<String> texts = new ArrayList<>();
        for (RecognizeWord w : report.getWords()) {
            texts.add(w.getText());
        }
        assertEquals("[ok, edge, a:bc]", texts.toString());
        // Trimming "  ok " keeps only its two 80s, so both the score and the char score count
        // follow the trimmed text.
        assertEquals(80, report.getWord(0).getScore());
        assertEquals(2, report.getWord(0).getCharScores().length);
        // the filters edit only the word list; every region keeps its word
        assertEquals(7, report.getRegions().size());
    }
}
