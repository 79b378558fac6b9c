/*
 * Drops words whose score falls below config.minScore, removing them from the report's words list
 * in place.
 */
package app.ixnovan.utsushite.copy.report.filter;

import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.report.RecognizeReport;

import java.util.Iterator;

public class ScoreFilter implements Filter{

    private static final String tag = ScoreFilter.class.getSimpleName();

    @Override
    public RecognizeReport apply(RecognizeReport report, FilterConfig config) {
        Logger.verbose(tag, "filter is called. report=" + report);
        if(report == null) {
            Logger.error(tag, " Target is null.");
        } else {
            // Removal goes through the iterator, which avoids ConcurrentModificationException. It
            // works only because getWords returns the report's own list.
            Iterator<RecognizeWord> it = report.getWords().iterator();
            while (it.hasNext()) {
                RecognizeWord item = it.next();
                Logger.info(tag, item.getText() + " " + item.getScore());
                // The test is strictly less than: with minScore 50, a score of 49 is removed and a
                // score of 50 is kept.
                if(item.getScore() < config.minScore) {
                    Logger.info(tag, item.getText() + " " + item.getScore()
                            + " less than " + config.minScore);
                    it.remove();
                }
            }
            Logger.verbose(tag, "filter is end.");
        }
        return report;
    }
}
