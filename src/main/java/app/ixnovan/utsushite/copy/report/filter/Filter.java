/*
 * Contract for one post-processing step that edits a RecognizeReport under a FilterConfig.
 */
package app.ixnovan.utsushite.copy.report.filter;

import app.ixnovan.utsushite.copy.report.RecognizeReport;

public interface Filter {

    public RecognizeReport apply(final RecognizeReport report,
                                 final FilterConfig config);
}
