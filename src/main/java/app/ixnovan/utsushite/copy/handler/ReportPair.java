/*
 * Pairs a word result, held as a FilterChain, with a layout result, held as a ReportMerger, so
 * that both travel as one value; only the constructor sets them, and the shown class has only
 * getters.
 */
package app.ixnovan.utsushite.copy.handler;

import app.ixnovan.utsushite.copy.report.filter.FilterChain;
import app.ixnovan.utsushite.copy.report.history.ReportMerger;

public class ReportPair {
    private FilterChain wordReport;
    private ReportMerger layoutReport;

    /**
     * ReportPairの初期化処理を行う。
     * 
     * @param wordReport
     *            単語の認識結果
     * @param layoutReport
     *            レイアウトの認識結果
     */
    public ReportPair(FilterChain wordReport, ReportMerger layoutReport) {
        this.wordReport = wordReport;
        this.layoutReport = layoutReport;
    }

    public FilterChain getWordReport() {
        return wordReport;
    }

    public ReportMerger getLayoutReport() {
        return layoutReport;
    }
}
