/*
 * Contract for combining OCR reports from successive frames: set the mode and sizes, feed reports
 * to merge, read the merged or combined result, and reset.
 */
package app.ixnovan.utsushite.copy.report.history;

import app.ixnovan.utsushite.copy.ocr.OcrEngine;
import app.ixnovan.utsushite.copy.report.RecognizeReport;
import app.ixnovan.utsushite.copy.report.RecognizeStatistics;

public interface ReportMerger {
    void setMode(final OcrEngine.Language mode);

    void merge(RecognizeStatistics statistics, RecognizeReport... reports);

    RecognizeReport getMerged();

    RecognizeReport getCombinedReport();

    void setConfig(final BufferSizeConfig config);

    void reset();
}
