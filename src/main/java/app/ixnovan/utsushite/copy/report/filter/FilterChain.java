/*
 * Runs registered filters, in registration order, over one report, and every filter edits that
 * same object in place. setConfig picks the thresholds, and a null config falls back to a shared
 * default. The run is timed and logged in milliseconds.
 */
package app.ixnovan.utsushite.copy.report.filter;

import app.ixnovan.utsushite.copy.log.Logger;
import app.ixnovan.utsushite.copy.report.RecognizeReport;

import java.util.ArrayList;
import java.util.List;

public class FilterChain {

    private static final String tag = FilterChain.class.getSimpleName();

    /**
     * Shared fallback used whenever no config has been set, or after it was set back to null.
     */
    private static final FilterConfig defaultConfig = new FilterConfig();

    private FilterConfig config;

    private List<Filter> filters = new ArrayList<>();

    public void clearFilters() {
        Logger.verbose(tag, "clearFilters is called.");
        filters.clear();
        Logger.verbose(tag, "clearFilters is end.");
    }

    /**
     * A null report only logs an error. Each filter's return value is ignored, so a filter must
     * change the passed report rather than return a new one.
     */
    public void doFilter(final RecognizeReport report) {
        Logger.verbose(tag, "doFilter is called. report=" + report);
        if (report == null) {
            Logger.error(tag, "doFileter: parameter is null.");
        } else {
            long start = System.nanoTime();
            for (Filter filter : filters) {
                if(config!=null) {
                    filter.apply(report, config);
                } else {
                    filter.apply(report, defaultConfig);
                }
            }
            long result = System.nanoTime() - start;
            // Nanoseconds divided by 1,000,000 give milliseconds, so 2,500,000 ns logs as 2.500ms.
            Logger.info(tag, String.format("Filter time %.03fms", result / 1000000.0f));
            Logger.verbose(tag, "doFilter is end.");
        }
    }

    public void setConfig(FilterConfig config) {
        this.config = config;
    }

    /**
     * Duplicates are allowed; a filter registered twice runs twice.
     */
    public void registerFilter(Filter fileter) {
        Logger.verbose(tag, "registerFileter is called. filter=" + fileter);
        filters.add(fileter);
        Logger.verbose(tag, "registerFileter is end.");
    }
}
