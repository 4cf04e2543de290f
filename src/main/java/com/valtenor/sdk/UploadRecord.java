/*
 * Holds a timestamp, label, retry count and priority for one upload with plain accessors; both
 * constructors start the retry count at 0 and the priority at 1.
 */
package com.valtenor.sdk;

import java.util.Date;

class UploadRecord {
  private Date timestamp;
  /**
   * Only setRetryCount changes it here.
   */
  private int retryCount;
  private String label;
  private int priority;

  public UploadRecord() {
    retryCount = 0;
    priority = 1;
  }

  public void setTimestamp( Date timestamp ) {
    this.timestamp = timestamp;
  }

  public Date getTimestamp() {
    return this.timestamp;
  }

  public void setRetryCount( int count ) {
    this.retryCount = count;
  }

  public int getRetryCount () {
    return this.retryCount;
  }

  public void setLabel( String label ) {
    this.label = label;
  }

  public String getLabel() {
    return this.label;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  public int getPriority() {
    return this.priority;
  }

  /**
   * Timestamp and label come from the caller and may be null.
   */
  public UploadRecord(Date timestamp, String label) {
    this.timestamp = timestamp;
    this.label = label;
    retryCount = 0;
    priority = 1;
  }

}
