/*
 * Checks ScanGate.check against one summary. Each limit is compared with one count: score with
 * risk, high with critical, moderate with major, and low with minor. A count equal to its limit
 * passes, and -1 turns a limit off. When several limits are exceeded, the risk limit is the one
 * reported.
 */
package com.dalvevia.scanner.api.gates;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalvevia.scanner.api.project.Summary;
import com.dalvevia.scanner.scan.SecurityGateException;
import com.dalvevia.scanner.utils.Counter;

import org.junit.jupiter.api.Test;

class ScanGateTest {

    /**
     * Arguments go to maxScore, maxHigh, maxModerate and maxLow, in that order.
     */
    private static ScanGate gate(int score, int high, int medium, int low) {
        ScanGate gate = new ScanGate();
        gate.setMaxScore(score);
        gate.setMaxHigh(high);
        gate.setMaxModerate(medium);
        gate.setMaxLow(low);
        return gate;
    }

    @Test
    void limitsPassAtTheirValueAreOffWhenNegativeAndTheFirstBreachIsReported() {
        Summary summary = new Summary();
        summary.setRisk(new Counter<>(12));
        summary.setCritical(new Counter<>(1));
        summary.setMajor(new Counter<>(3));
        summary.setMinor(new Counter<>(0));

        assertDoesNotThrow(() -> gate(-1, -1, -1, -1).check(summary));
        assertDoesNotThrow(() -> gate(12, 1, 3, 0).check(summary));
        SecurityGateException medium = assertThrows(SecurityGateException.class, () -> gate(-1, 1, 2, 0).check(summary));
        // Risk 12 > 11, critical 1 > 0 and major 3 > 2 all breach here; the message names the risk
        // only.
        SecurityGateException first = assertThrows(SecurityGateException.class, () -> gate(11, 0, 2, 0).check(summary));

        assertEquals("Amount of moderate severity vulnerabilities : 3 > 2", medium.getMessage());
        assertEquals("Security risk : 12 > 11", first.getMessage());
    }
}
