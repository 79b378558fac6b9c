/*
 * Keeps only the best single report from each merge call, with no memory beyond the last pick.
 * merge passes its reports to selectLargest, which chooses by average score and sorts the winner,
 * and getMerged returns that pick until reset clears it. config and mode are stored for
 * subclasses; this class reads neither.
 */
package app.ixnovan.utsushite.copy.report.history;

import app.ixnovan.utsushite.copy.entity.RecognizeWord;
import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.report.RecognizeRegion;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.report.RecognizeStatistics;

import java.util.Collections;

public class BaseReportMerger implements ReportMerger {

    private RecognizeReport report;

    protected BufferSizeConfig config;

    protected OcrEngine.Language mode = null;

    @Override
    public RecognizeReport getMerged() {
        return report;
    }

    /**
     * Returns the report with the highest getAverageScore and skips null entries; with no
     * arguments or only nulls it returns null. Example: scores 40, 55, 55 pick the first 55,
     * because only a strictly higher score replaces the current pick.
     */
    protected RecognizeReport selectLargest(RecognizeReport... reports) {
        int averageConfidence = 0;
        RecognizeReport selected = null;

        for (RecognizeReport report : reports) {
            if (report == null) {
                continue;
            }
            int varage = report.getAverageScore();
            if ( selected == null) {
                averageConfidence = varage;
                selected = report;
            } else if (averageConfidence < varage) {
                averageConfidence = varage;
                selected = report;
            }
        }

        // Sorts the lists returned by getWords and getRegions into reading order and position
        // order, so callers get the chosen report already ordered.
        if (selected != null) {
            Collections.sort(selected.getWords(), RecognizeWord.READING_ORDER);
            Collections.sort(selected.getRegions(), RecognizeRegion.positionComparator);
        }

        return selected;
    }

    @Override
    public void setMode(OcrEngine.Language mode) {
        this.mode = mode;
    }

    @Override
    public void merge(RecognizeStatistics statistics, RecognizeReport... reports) {
        this.report = selectLargest(reports);
    }

    @Override
    public void setConfig(BufferSizeConfig config) {
        this.config = config;
    }

    @Override
    public RecognizeReport getCombinedReport() {
        // No combined view is kept at this level, so callers get null here.
        return null;
    }

    @Override
    public void reset() {
        this.report = null;
    }

}
