/*
 * Removes words made mostly of characters from a fixed punctuation and symbol set. It counts each
 * word's matching characters, divides by the text length, and drops the word when that share
 * reaches config.symbolRatio.
 */
package app.ixnovan.utsushite.copy.report.filter;

import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.report.RecognizeReport;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SymbolFilter implements Filter{
    private static final String tag = SymbolFilter.class.getSimpleName();

    /**
     * A single-character class, so each match covers exactly one character of the text.
     */
    private static final Pattern symbolPattern
            = Pattern.compile("['`\"，．；:()’‘”、．；：（）・～●▲▼■ｏ△▼口Φ？！「」" +
            "∀∵＋／＼]");

    @Override
    public RecognizeReport apply(RecognizeReport report, FilterConfig config) {
        Logger.verbose(tag, "filter is called. report=" + report);
        if(report==null) {
            Logger.error(tag, " Target is null.");
        } else {
            Iterator<RecognizeWord> it = report.getWords().iterator();
            while(it.hasNext()) {
                String text=it.next().getText();
                final Matcher matcher = symbolPattern.matcher(text);
                int num = 0;
                // Each find consumes one character, so num ends as the count of matching
                // characters.
                while(matcher.find()) {
                    num++;
                }
                Logger.debug(tag, "Word: " + text + " " + num + "/" + text.length());
                // "(a)" gives 2/3 ≈ 0.67, at or above the default 0.6, so it is removed; "ab:"
                // gives 0.33 and stays. Empty text gives 0/0 = NaN in float arithmetic, and any
                // comparison with NaN is false, so empty words are kept.
                float ratio = ((float)num)/text.length();
                if(ratio >= config.symbolRatio) {
                    Logger.debug(tag, "remove symbol word: " + ratio);
                    it.remove();
                }
            }
            Logger.verbose(tag, "filter is end.");
        }
        return report;
    }
}
