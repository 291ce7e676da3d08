/*
 * A plain data holder for one request in a batch: the target endpoint, the HTTP method (only PUT
 * or POST), string headers, an arbitrary data payload and a wrappable flag, exposed through
 * getters and setters so Jackson can serialize it.
 */
package com.norlavik.service.rest.batch;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class BatchableRequest {

  public enum RequestMethod {
    PUT, POST
  }
  private String endpoint;
  private RequestMethod method;
  /**
   * Starts as an empty map so headers can be added without a setter call, but setHeaders can
   * replace it with any map, including null.
   */
  private Map<String, String> headers = new HashMap<String, String>();
  private Object data;
  /**
   * Defaults to false until setWrappable is called.
   */
  private boolean wrappable;
  public String getEndpoint() {
    return endpoint;
  }
  public RequestMethod getMethod() {
    return method;
  }
  public Map<String, String> getHeaders() {
    return headers;
  }
  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }
  public Object getData() {
    return data;
  }
  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }
  public void setMethod(RequestMethod method) {
    this.method = method;
  }
  public void setData(Object data) {
    this.data = data;
  }
  public boolean isWrappable() {
    return wrappable;
  }
  public void setWrappable(boolean wrappable) {
    this.wrappable = wrappable;
  }
}
