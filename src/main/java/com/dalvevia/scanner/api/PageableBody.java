package com.dalvevia.scanner.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged answer: its content, its number, and whether it is the first or the last.
 *
 * @param <T> type of the page entries
 */
public class PageableBody<T> {

    /**
     * Starts as an empty list, so an unfilled page gives no entries rather than null. setContent
     * can still store null.
     */
    private List<T> content = new ArrayList<>();
    /**
     * Both flags read false until set.
     */
    private boolean first;
    private boolean last;
    private int number;

    public List<T> getContent() {
        return content;
    }

    public void setContent(List<T> content) {
        this.content = content;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
