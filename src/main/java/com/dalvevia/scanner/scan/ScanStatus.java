package com.dalvevia.scanner.scan;

import java.util.Objects;

/**
 * State and progress of a project's scan, as answered by "api/launch-scan" and "api/scan-status".
 * Two statuses are equal when state, message and progress are, which is how polling detects a
 * scan that makes no progress.
 */
public class ScanStatus {

    public enum State {
        RUNNING, SUCCESS, FAILURE, CANCEL, REJECTED, NOTRUNNING
    }

    /**
     * May be null. It is compared by identity in equals, which is enough for enum constants.
     */
    private State state;
    private String message;
    private int tasksDone;
    private int expectedAmountOfTasks;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTasksDone() {
        return tasksDone;
    }

    public void setTasksDone(int tasksDone) {
        this.tasksDone = tasksDone;
    }

    public int getExpectedAmountOfTasks() {
        return expectedAmountOfTasks;
    }

    public void setExpectedAmountOfTasks(int expectedAmountOfTasks) {
        this.expectedAmountOfTasks = expectedAmountOfTasks;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScanStatus)) {
            return false;
        }
        ScanStatus other = (ScanStatus) obj;
        // Every field takes part, so a status whose only change is its message still counts as a
        // change.
        return state == other.state && Objects.equals(message, other.message) && tasksDone == other.tasksDone
                && expectedAmountOfTasks == other.expectedAmountOfTasks;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent.
        return Objects.hash(state, message, tasksDone, expectedAmountOfTasks);
    }
}
