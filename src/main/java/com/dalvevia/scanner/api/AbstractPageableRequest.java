/*
 * Adds page, size and sort query parameters to a request; each setter writes both the field and
 * its entry in the inherited parameter map, so the two never drift apart.
 */
package com.dalvevia.scanner.api;

public abstract class AbstractPageableRequest extends AbstractRequest {

    private int page;

    private int size;

    private String sort;

    /**
     * Defaults are page 0, 500 items per page and sorting by name ascending; calling the setters
     * rather than assigning fields puts all three into the parameters at construction.
     */
    public AbstractPageableRequest(String path) {
        super(path);
        this.setPage(0);
        this.setSize(500);
        this.setSort("name,asc");
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
        this.setParameter("page", String.valueOf(page));
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
        this.setParameter("size", String.valueOf(size));
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
        this.setParameter("sort", String.valueOf(sort));
    }

}
