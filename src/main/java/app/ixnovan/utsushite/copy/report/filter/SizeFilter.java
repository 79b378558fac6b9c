/*
 * Removes words whose bounding box is narrower or shorter than config.minSize, editing the
 * report's words list in place through its iterator.
 */
package app.ixnovan.utsushite.copy.report.filter;

import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.report.RecognizeReport;

import java.util.Iterator;

public class SizeFilter implements Filter{

    private static final String tag = SizeFilter.class.getSimpleName();

    @Override
    public RecognizeReport apply(RecognizeReport report, FilterConfig config) {
        Logger.verbose(tag, "filter is called. report=" + report);
        if(report==null) {
            Logger.error(tag, " Target is null.");
        } else {
            Iterator<RecognizeWord> it = report.getWords().iterator();
            while(it.hasNext()) {
                RecognizeWord item = it.next();
                Rectangle r = item.getBounds();
                // Both sides must reach minSize for a word to stay. With the default of 8, a 20x7
                // box is removed because its height falls short, while an 8x8 box is kept.
                if(r.getWidth() >= config.minSize && r.getHeight() >= config.minSize) {
                    continue;
                }
                Logger.info(tag, item.getText() + " (" +  r.getWidth() + ", " + r.getHeight()
                        + ") smaller than " + config.minSize);
                // Iterator removal edits the live list that getWords returns, without a
                // ConcurrentModificationException.
                it.remove();
            }
            Logger.verbose(tag, "filter is end.");
        }
        return report;
    }
}
