/*
 * Steadies OCR results over a stream of frames by checking each word against a bounded history of
 * earlier reports. merge first fills the history to the configured buffer size without producing
 * output. After that, mergeReport looks for each new word in past reports, keeps the
 * highest-scoring variant, and stores words found often enough in recentWords with a timestamp.
 * The merged result is the new report plus every stored word that has not timed out. history and
 * recentWords persist across calls until reset, and setConfig and setMode must come before the
 * first merge because the sizes are looked up through them.
 */
package app.ixnovan.utsushite.copy.report.history;

import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.entity.Rectangle;
import app.ixnovan.utsushite.copy.report.RecognizeRegion;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.report.RecognizeStatistics;
import app.ixnovan.utsushite.copy.util.EditDistance;
import app.ixnovan.utsushite.copy.util.RectangleIntersector;
import app.ixnovan.utsushite.copy.log.Logger;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

public class HistoryReportMerger extends BaseReportMerger {
    private static final String TAG = HistoryReportMerger.class.getSimpleName();

    /**
     * Pairs a remembered word with the end time of the frame that last confirmed it; the timestamp
     * drives expiry in mergeReport and the earliest-first order of compareTo.
     */
    private static class TimedWord implements Comparable {
        long timestamp;
        RecognizeWord word;

        public TimedWord(long timestamp, RecognizeWord word) {
            this.timestamp = timestamp;
            this.word = word;
        }

        public int compareByTime(TimedWord other) {
            return this.timestamp < other.timestamp ? -1 : this.timestamp > other.timestamp ? 1 : 0;
        }

        @Override
        public int compareTo(Object another) {
            return compareByTime((TimedWord) another);
        }

    }

    /**
     * Output of the last mergeReport call; null during the warm-up while history is filling.
     */
    protected RecognizeReport merged;

    protected RecognizeReport latestInput;

    /**
     * Confirmed words, newest first; these are the live RecognizeWord objects, edited in place
     * when confirmed again.
     */
    protected LinkedList<TimedWord> recentWords = new LinkedList<TimedWord>();

    /**
     * Past input reports, newest first, trimmed to getBufferSize(mode) after each mergeReport.
     */
    protected LinkedList<RecognizeReport> history = new LinkedList<RecognizeReport>();

    /**
     * Returns the first word in report whose normalized edit distance is at most 0.4 and whose box
     * overlap is at least 0.36 of the larger box, or null. Example: cat against cut gives 1/3 =
     * 0.33 and passes; boxes of area 100 and 80 meeting in 40 give 40/100 = 0.4, a match, while an
     * overlap of 30 gives 0.3 and is rejected.
     */
    private RecognizeWord findSimilarWord( RecognizeReport report, RecognizeWord word) {
        String text = word.getText();
        Rectangle rect = word.getBounds();

        for ( RecognizeWord w : report.getWords()) {
            String text2 = w.getText();
            Rectangle rect2 = w.getBounds();

            float dist = (float) EditDistance.distance(text, text2) / Math.max(text.length(), text2.length());
            Logger.info(TAG, " dist(" + text2 + ") = " + dist);
            if (dist > 0.4f) {
                continue;
            }

            Rectangle intersection = RectangleIntersector.intersect(rect, rect2);
            if ( intersection != null) {
                float overlrap = (float) intersection.getArea() / Math.max( rect.getArea(), rect2.getArea());
                if ( overlrap < 0.36f ) {
                    Logger.info(TAG, "Small overlap" + overlrap);
                } else {
                    return w;
                }
            } else {
                Logger.info(TAG, "No intersection ");
            }
        }
        return null;
    }

    /**
     * Looser test than findSimilarWord for finding an already stored word: edit distance up to
     * 0.75 and any overlap at all. The first hit in recentWords order wins, which is the most
     * recently added entry.
     */
    private TimedWord findTimedWord(RecognizeWord word) {
        String text = word.getText();
        Rectangle rect = word.getBounds();

        for (TimedWord timedWord : recentWords) {
            String text2 = timedWord.word.getText();
            Rectangle rect2 = timedWord.word.getBounds();

            float dist = (float) EditDistance.distance(text, text2) / Math.max(text.length(), text2.length());
            Logger.debug(TAG, " dist(" + text2 + ") = " + dist);
            if (dist > 0.75f) {
                continue;
            }

            Rectangle intersection = RectangleIntersector.intersect(rect, rect2);
            if (intersection != null) {
                return timedWord;
            }
        }
        return null;
    }


    @Override
    public RecognizeReport getMerged() {
        return this.merged;
    }

    protected void mergeReport( RecognizeStatistics statistics, RecognizeReport report) {
        BufferSizeConfig config = this.config;

        long timeline = statistics.getEndTime();
        // With a 3000 ms timeout and an end time of 10000, anything last stamped before 7000 is
        // dropped below.
        long threashold = timeline - config.timeoutMillis;

        // Forget remembered words that have not been confirmed within the timeout
        Iterator<TimedWord> iter = recentWords.iterator();
        while (iter.hasNext()) {
            TimedWord timedWord = iter.next();
            if (timedWord.timestamp < threashold) {
                iter.remove();
            }
        }

        RecognizeReport newReport = null;

        int matchingSize = config.getMatchingSize(mode);

        for (RecognizeWord word : report.getWords()) {

            Logger.info(TAG, "Check " + word.getText());

            // Starts from the incoming word; a past variant replaces it only with a strictly
            // higher score, so ties keep the current text and bounds.
            String bestText = word.getText();
            int bestScore = word.getScore();
            Rectangle bestBounds = word.getBounds();

            int matchCount = 0;
            Logger.info(TAG, "Start search history.. ");
            // The report being merged is not in history yet, so it is never matched against
            // itself, and the search stops once matchingSize past reports agree. With buffer 5 and
            // matching 3, a word must appear in 3 of the 5 stored reports.
            for (RecognizeReport pastReport : this.history) {

                RecognizeWord similar = findSimilarWord(pastReport, word);
                if ( similar == null ) {
                    continue;
                }

                if ( bestScore < similar.getScore()) {
                    bestText = similar.getText() ;
                    bestScore = similar.getScore();
                    bestBounds = similar.getBounds();
                }

                Logger.info(TAG, "findSimilarWord:" + similar.getText());
                ++matchCount;
                if ( matchCount >= matchingSize ) {
                    Logger.info(TAG, " break because matching count is over threshould");
                    break;
                }

            }
            Logger.info(TAG, "End search history.. matching count:" + matchCount);

            if (matchCount >= matchingSize) {

                Logger.info(TAG, "Replace to best ...");
                // An existing entry is updated in place and gets a new timestamp, which keeps it
                // for another timeout. Otherwise the incoming word itself is rewritten with the
                // best variant and stored, so it also changes inside report.
                TimedWord timedWord = findTimedWord(word);
                if ( timedWord != null ) {
                    Logger.info(TAG, "already selected update region." + timedWord.word.getText());
                    timedWord.word.setText(bestText);
                    timedWord.word.setScore(bestScore);
                    timedWord.word.getBounds().set(bestBounds);
                    timedWord.timestamp = statistics.getEndTime();
                } else {
                    Logger.info(TAG, "Add best ...");
                    word.setText(bestText);
                    word.setScore(bestScore);
                    word.getBounds().set(bestBounds);
                    recentWords.addFirst(new TimedWord(statistics.getEndTime(), word));
                }
            }

        }

        // Stored words are added on top of what the copy constructor takes from report, so merged
        // holds the current frame plus every confirmed word still within the timeout.
        newReport = new RecognizeReport(report);
        for (TimedWord timedWord : recentWords) {
            newReport.addWord( timedWord.word);
        }

        newReport.setStatistics(statistics);

        this.merged = newReport;
        this.latestInput = report;
        // History is updated only after matching, and the oldest reports are removed from the tail
        // until the buffer size holds.
        this.history.addFirst(report);


        while (this.history.size() > config.getBufferSize(mode)) {
            this.history.removeLast();
        }
        return;
    }

    @Override
    public void merge(RecognizeStatistics statistics, RecognizeReport... reports) {
        // Picks the best candidate, then either stores it during warm-up or merges it; the merged
        // output is sorted the same way selectLargest sorts its pick.
        RecognizeReport report = selectLargest(reports);

        // Fill the history buffer first; merging starts once it is full
        if (this.history.size() < config.getBufferSize(mode)) {
            this.merged = null;
            this.latestInput = report;
            this.history.addFirst(report);

        } else {
            mergeReport(statistics, report);
            if (this.merged != null) {
                Collections.sort(this.merged.getWords(), RecognizeWord.READING_ORDER);
                Collections.sort(this.merged.getRegions(), RecognizeRegion.positionComparator);
            }
        }
    }

    /**
     * Builds a new report from latestInput's words plus the merged words not among them, sorted
     * for display; null before any merge.
     */
    @Override
    public RecognizeReport getCombinedReport() {
        RecognizeReport report = null;
        if (latestInput == null) {
            return null;
        }

        report = new RecognizeReport(latestInput);

        for (RecognizeWord word : latestInput.getWords()) {
            report.addWord(word);
        }

        if (merged != null) {
            // A word newly remembered from latestInput is the same object in merged; add it once.
            for (RecognizeWord word : merged.getWords()) {
                if (!latestInput.getWords().contains(word)) {
                    report.addWord(word);
                }
            }
        }

        Collections.sort(report.getWords(), RecognizeWord.READING_ORDER);
        Collections.sort(report.getRegions(), RecognizeRegion.positionComparator);

        return report;

    }


    /**
     * Clears all state kept across calls, so the next merge starts a new warm-up.
     */
    @Override
    public void reset() {
        this.merged = null;
        this.latestInput = null;
        this.history.clear();
        this.recentWords.clear();
    }

}
