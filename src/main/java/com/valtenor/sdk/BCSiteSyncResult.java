package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Sites an API request returned, or its failure status for the site asked for. */
class BCSiteSyncResult {
    private int httpStatusCode;
    private String siteID;
    private List<BCSiteInternal> sites = new ArrayList<>();
    private boolean includingLatestForApp;
    private Date modifiedAfter;

    public int getHttpStatusCode() { return httpStatusCode; }

    public void setHttpStatusCode(int httpStatusCode) { this.httpStatusCode = httpStatusCode; }

    public String getSiteID() { return siteID; }

    public void setSiteID(String siteID) { this.siteID = siteID; }

    public List<BCSiteInternal> getSites() { return sites; }

    public void setSites(List<BCSiteInternal> sites) { this.sites = sites; }

    /** True when the result completes a sync of all the app's sites. */
    public boolean isIncludingLatestForApp() { return includingLatestForApp; }

    public void setIsIncludeLatestForApp(boolean includingLatestForApp) { this.includingLatestForApp = includingLatestForApp; }

    public void setModifiedAfter(Date modifiedAfter) { this.modifiedAfter = modifiedAfter; }
}
