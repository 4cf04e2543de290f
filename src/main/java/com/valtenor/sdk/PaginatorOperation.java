/*
 * Performs one paged GET as an AsyncTask. The page number passed at execution fills the URL
 * template built by Paginator, and the request goes through a client from the location syncer
 * against its base URL. The JSON body or a BCError is passed to the callback on the background
 * thread. setPagination, setUrl and setCallback must be called before execution.
 */
package com.valtenor.sdk;

import android.os.AsyncTask;

/**
 * Low level operation that is responsible for actually performing the networking to fetch the requested page.
 */
class PaginatorOperation extends AsyncTask<Integer, Void, Void> {
    private int page;
    private String url;
    private OperationCallback2 callback;
    /**
     * A client is created for each task when the task is constructed; it may be null, and
     * fetchPage reports that as error code 0.
     */
    private ClientResource client = ServiceRegistry.getInstance().getLocationSyncer().createClient();
    /**
     * Supplies perPage for the URL; setPagination replaces it with the paginator's object.
     */
    private BCPagination pagination = new BCPagination();

    public PaginatorOperation() {
    }

    public void setPagination(BCPagination pagination) {
        this.pagination = pagination;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        return fetchPage(params);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCallback(OperationCallback2 callback) {
        this.callback = callback;
    }

    private String getBaseUrl() {
        return ServiceRegistry.getInstance().getLocationSyncer().getBaseUrl();
    }

    /**
     * Only the first argument is used as the page. A successful response with a blank body becomes
     * an error carrying the response status. A failed response carries its status and body. An
     * exception carries the response status, or -1 when there is no response.
     */
    protected Void fetchPage(Integer... page) {
        if (page == null) {
            return null;
        }

        this.page = page[0];
        LogHelper.Logger.trace("BCPaginatorOperation", buildPagedUrl(this.page));
        if (client == null) {
            BCError error = new BCError(0, "Client Resource is not initialized");
            callback.onFailure(error);
            return null;
        }

        client.setUrl(getBaseUrl() + "/" + buildPagedUrl(this.page));
        try {
            client.get();
            if (client.getResult().isSuccess()) {
                String jsonResult = client.getResponseBody();
                if (!StringUtils.isBlank(jsonResult)) {
                    callback.onSuccess(jsonResult);
                } else {
                    BCError error = new BCError(client.getResult().getStatusCode(), "jsonResult is null");
                    callback.onFailure(error);
                }
            } else {
                BCError error = new BCError(client.getResult().getStatusCode(), "An error occured: " + client.getResult().getBody());
                callback.onFailure(error);
            }
        } catch (Exception e) {
            BCError e1;
            if (client.getResult() == null) {
                e1 = new BCError(-1, e.toString());
            } else {
                e1 = new BCError(client.getResult().getStatusCode(), e.toString());
            }
            callback.onFailure(e1);
        }
        return null;
    }

    /**
     * Fills the placeholders, then drops the page parameter when the page is 0 and the perPage
     * parameter when perPage is 0. Example: 'beacons?page=:currentPage&perPage=:perPage' becomes
     * 'beacons?' with page 0 and perPage 0, and 'beacons?page=2' with page 2 and perPage 0.
     */
    private String buildPagedUrl(int currentPage) {
        String pagedUrl = url;
        if (!StringUtils.isBlank(pagedUrl)) {
            pagedUrl = pagedUrl.replace("page=:currentPage", "page=" + currentPage);
            pagedUrl = pagedUrl.replace("perPage=:perPage", "perPage=" + pagination.getPerPage());
        }
        if (currentPage == 0) {
            pagedUrl = pagedUrl.replace("&page=" + currentPage, "");
        }
        if (currentPage == 0) {
            pagedUrl = pagedUrl.replace("page=" + currentPage + "&", "");
        }
        if (currentPage == 0) {
            pagedUrl = pagedUrl.replace("page=" + currentPage, "");
        }
        if (pagination.getPerPage() == 0) {
            pagedUrl = pagedUrl.replace("&perPage=" + pagination.getPerPage(), "");
        }
        if (pagination.getPerPage() == 0) {
            pagedUrl = pagedUrl.replace("perPage=" + pagination.getPerPage() + "&", "");
        }
        if (pagination.getPerPage() == 0) {
            pagedUrl = pagedUrl.replace("perPage=" + pagination.getPerPage(), "");
        }
        return pagedUrl;
    }
}
