/*
 * Holds a project's scan summary: its status, issue counters by severity, risk, size, lines of
 * code, last scan time and three effort figures. It is a plain bean with getters and setters and
 * no logic of its own. ProjectService.scanWithResults reads getStatus and requires its state to be
 * SUCCESS.
 */
package com.dalvevia.scanner.api.project;

import com.dalvevia.scanner.scan.ScanStatus;
import com.dalvevia.scanner.utils.Counter;

public class Summary {

    private Project project;
    /**
     * Starts null, so calling getStatus().getState() on a summary with no status throws a
     * NullPointerException.
     */
    private ScanStatus status;

    private Counter<Integer> risk;

    private Counter<Integer> critical;
    private Counter<Integer> major;
    private Counter<Integer> minor;
    private String size;
    private Counter<Integer> locs;
    private String lastScan;
    private int detectedFalsePositives;
    private int timeSaved;
    private int cleanUpRate;
    /**
     * Counters start at -1 and size at an empty string, while project, status and lastScan stay
     * null. A deserializer that calls this no-arg constructor, as Gson does, keeps these defaults
     * for any field missing from the response.
     */
    public Summary() {
        risk = new Counter<>(-1);
        critical = new Counter<>(-1);
        major = new Counter<>(-1);
        minor = new Counter<>(-1);
        size = "";
        locs = new Counter<>(-1);
        detectedFalsePositives = 0;
        timeSaved = 0;
        cleanUpRate = 0;
    }

    public int getDetectedFalsePositives() {
        return detectedFalsePositives;
    }

    public void setDetectedFalsePositives(int detectedFalsePositives) {
        this.detectedFalsePositives = detectedFalsePositives;
    }

    public int getTimeSaved() {
        return timeSaved;
    }

    public void setTimeSaved(int timeSaved) {
        this.timeSaved = timeSaved;
    }

    public int getCleanUpRate() {
        return cleanUpRate;
    }

    public void setCleanUpRate(int cleanUpRate) {
        this.cleanUpRate = cleanUpRate;
    }

    public ScanStatus getStatus() {
        return status;
    }

    public void setStatus(ScanStatus status) {
        this.status = status;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Counter<Integer> getRisk() {
        return risk;
    }

    public void setRisk(Counter<Integer> risk) {
        this.risk = risk;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public Counter<Integer> getCritical() {
        return critical;
    }

    public void setCritical(Counter<Integer> critical) {
        this.critical = critical;
    }

    public Counter<Integer> getMajor() {
        return major;
    }

    public void setMajor(Counter<Integer> major) {
        this.major = major;
    }

    public Counter<Integer> getMinor() {
        return minor;
    }

    public void setMinor(Counter<Integer> minor) {
        this.minor = minor;
    }

    public Counter<Integer> getLocs() {
        return locs;
    }

    public void setLocs(Counter<Integer> locs) {
        this.locs = locs;
    }

    public String getLastScan() {
        return lastScan;
    }

    public void setLastScan(String lastScan) {
        this.lastScan = lastScan;
    }
}
