/*
 * Mutable bean that a list request binds into and the list page reads back: paging and sort inputs
 * go in, the total count and the current page's items come out.
 */
package bps.core.repository;

import java.util.List;

/**
 * One page of a list, bound from the request (page is 1-based), with the total count and the items.
 */
public class Table {

    /**
     * Defaults used when the request omits them: first page, 20 items, ascending. With size 1,
     * page 2 holds the second item.
     */
    private Integer page = 1;
    private int size = 20;
    private String order;
    private boolean asc = true;
    private int total;
    private List<?> items;

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<?> getItems() {
        return items;
    }

    public void setItems(List<?> items) {
        this.items = items;
    }
}
