/*
 * Mutable holder of a number plus a Trend; setting the value never updates the trend, and the
 * no-arg constructor leaves both null.
 */
package com.dalvevia.scanner.utils;

public class Counter<N extends Number> {
    private N value;
    private Trend trend;

    /**
     * A null value throws NullPointerException on unboxing; Integer.MAX_VALUE wraps to
     * Integer.MIN_VALUE.
     */
    public static void increment(Counter<Integer> counter) {
        counter.setValue(counter.getValue() + 1);
    }

    public Counter() {
    }

    public Counter(N value) {
        this.value = value;
    }

    public N getValue() {
        return value;
    }

    public Trend getTrend() {
        return trend;
    }

    public void setTrend(Trend trend) {
        this.trend = trend;
    }

    public void setValue(N value) {
        this.value = value;
    }
}
