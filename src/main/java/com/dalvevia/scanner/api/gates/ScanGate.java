/*
 * Holds four upper limits for a scan summary, covering the overall risk score and the counts of
 * high, moderate and low severity vulnerabilities, and checks a Summary against them. Each limit
 * defaults to -1, which disables that check; a breach throws SecurityGateException naming the
 * limit, the value and the maximum.
 */
package com.dalvevia.scanner.api.gates;

import com.dalvevia.scanner.api.project.Summary;
import com.dalvevia.scanner.scan.SecurityGateException;

public class ScanGate {

    /**
     * A negative value means no limit; only values of zero or more are enforced.
     */
    private int maxScore = -1;
    private int maxHigh = -1;
    private int maxModerate = -1;
    private int maxLow = -1;
    
    public int getMaxScore() {
        return maxScore;
    }
    
    public void setMaxScore(int maxScore) {
        this.maxScore = maxScore;
    }
    
    public int getMaxHigh() {
        return maxHigh;
    }
    
    public void setMaxHigh(int maxHigh) {
        this.maxHigh = maxHigh;
    }
    
    public int getMaxModerate() {
        return maxModerate;
    }
    
    public void setMaxModerate(int maxModerate) {
        this.maxModerate = maxModerate;
    }
    
    public int getMaxLow() {
        return maxLow;
    }
    
    public void setMaxLow(int maxLow) {
        this.maxLow = maxLow;
    }
    
    /**
     * Checks run in order and stop at the first breach, so only one violation is reported.
     */
    public void check(Summary summary) throws SecurityGateException {
        check("Security risk", summary.getRisk().getValue(), maxScore);
        // The high, moderate and low limits are compared against the summary's critical, major and
        // minor counts respectively.
        check("Amount of high severity vulnerabilities", summary.getCritical().getValue(), maxHigh);
        check("Amount of moderate severity vulnerabilities", summary.getMajor().getValue(), maxModerate);
        check("Amount of low severity vulnerabilities", summary.getMinor().getValue(), maxLow);
    }

    private void check(String constraint, int value, int max) throws SecurityGateException {
        // The limit is inclusive: with max 5, a value of 5 passes and 6 throws "Security risk : 6
        // > 5". A max of 0 forbids any occurrence at all.
        if(max >= 0 && value > max) {
            throw new SecurityGateException(String.format("%s : %d > %d", constraint, value, max));
        }
    }

    @Override
    public String toString() {
        return "ScanGate [maxScore=" + maxScore + ", maxHigh=" + maxHigh + ", maxModerate="
                + maxModerate + ", maxLow=" + maxLow + "]";
    }
    
    
}
