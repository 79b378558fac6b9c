/*
 * Thresholds read by the filters, with defaults used when FilterChain has no config.
 */
package app.ixnovan.utsushite.copy.report.filter;

public class FilterConfig {
    public int minSize = 8;
    public float symbolRatio = 0.6f;
    public int offset = 0;
    public int minScore = 50;
}
