package com.valtenor.sdk;

/** Paging state of a list answer; page counts from 1. */
class BCPagination {
    private int page;
    private int pageCount;
    private int perPage;

    public int getPage() { return page; }

    public int getPageCount() { return pageCount; }

    public int getPerPage() { return perPage; }

    public void setPerPage(int perPage) { this.perPage = perPage; }
}
