/*
 * Three direction constants that Counter stores through setTrend; Counter never computes them
 * itself.
 */
package com.dalvevia.scanner.utils;

public enum Trend {
    INC, DEC, STABLE
}
