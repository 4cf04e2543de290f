/*
 * Sends one HTTPS request per call and keeps its outcome in instance fields. The caller sets the
 * URL and header map, calls get, put, post, delete or getFirmwareHex, and then reads getResult,
 * getResponseBody or getResponseBytes. Every request goes through openConnection, then through
 * handleResponse or handleFirmwareResponse, which record the status and read the body. Exceptions
 * are never thrown to the caller: each one becomes an HttpResult with code -1 and the exception
 * text. A 401 status also calls ValteNorSDK.stopPurring.
 */
package com.valtenor.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

// Performs HTTPS requests against the ValteNor API and keeps the last result and response.
class ClientResource {

  /**
   * Must be set before any request because openConnection iterates it. A null map throws inside
   * the request's try block and ends as result -1.
   */
  private Map<String, String> headers;
  private String url;
  private String responseBody;
  private byte[] responseBytes;
  /**
   * Until the first request finishes, getResult reports code -1 with a null body.
   */
  private HttpResult result = new HttpResult(-1, null);

  private HttpsURLConnection openConnection() throws IOException {
    URL resourceURL = new URL(url);
    HttpsURLConnection conn = (HttpsURLConnection) resourceURL.openConnection();
    // Both limits are 60000 ms, which is 60 seconds each for connecting and for waiting on data.
    conn.setConnectTimeout(60000);
    conn.setReadTimeout(60000);
    conn.setRequestProperty("Content-Type", "application/json");
    // Map entries are applied after the default Content-Type, so a "Content-Type" entry in the map
    // replaces it.
    for (Map.Entry<String, String> entry : headers.entrySet())
      conn.setRequestProperty(entry.getKey(), entry.getValue());
    return conn;
  }

  public ClientResource() {
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getResponseBody() {
    return responseBody;
  }

  public byte[] getResponseBytes() {
    return responseBytes;
  }

  public void delete() {

    HttpsURLConnection conn = null;

    try {

      LogHelper.Logger.info("BCClientResource", "DELETE %s", url);

      conn = openConnection();
      conn.setRequestMethod("DELETE");
      // With caches off, each call reaches the server rather than being answered from a stored
      // copy.
      conn.setUseCaches(false);

      handleResponse(conn);

    } catch (Exception e) {
      LogHelper.Logger.error("BCClientResource", "failed 1 for %s %s", url, e);
      // Each request method records failures the same way, so callers check getResult rather than
      // catching exceptions.
      result = new HttpResult(-1, e.toString());
    } finally {
      if (conn != null)
        conn.disconnect();
    }
  }

  public void get() {

    HttpsURLConnection conn = null;

    try {

      LogHelper.Logger.info("BCClientResource", "GET %s", url);

      conn = openConnection();
      conn.setRequestMethod("GET");
      conn.setUseCaches(false);

      handleResponse(conn);

    } catch (Exception e) {
      LogHelper.Logger.error("BCClientResource", "failed 2 for %s %s", url, e);
      result = new HttpResult(-1, e.toString());
    } finally {
      if (conn != null)
        conn.disconnect();
    }
  }

  public void setHeaders(Map<String, String> headers) {
    this.headers = headers;
  }

  public void put(JSONObject o) {

    HttpsURLConnection conn = null;

    try {

      LogHelper.Logger.info("BCClientResource", "PUT %s", url);

      conn = openConnection();
      conn.setRequestMethod("PUT");
      conn.setDoOutput(true);

      String content = o.toString();
      // The byte count, not the character count, sets the fixed length, so multi-byte characters
      // still give a correct Content-Length.
      byte[] body = content.getBytes();
      // This must happen before getOutputStream, because the length is fixed once the connection
      // starts.
      conn.setFixedLengthStreamingMode(body.length);
      DataOutputStream w = new DataOutputStream(conn.getOutputStream());
      w.write(body);
      w.flush();
      // The body is fully written and closed before handleResponse asks for the status code.
      w.close();

      handleResponse(conn);

    } catch (Exception e) {
      LogHelper.Logger.error("BCClientResource", "failed 4 for %s %s", url, e);
      result = new HttpResult(-1, e.toString());
    } finally {
      if (conn != null)
        conn.disconnect();
    }
  }

  public HttpResult getResult() {
    return result;
  }

  public void getFirmwareHex(boolean isPremium) {

    HttpsURLConnection conn = null;

    try {

      conn = openConnection();
      // Replaces the JSON Content-Type that openConnection set on this connection.
      conn.setRequestProperty("Content-Type", "application/octet-stream");
      conn.setRequestMethod("GET");
      conn.setUseCaches(false);

      handleFirmwareResponse(conn, isPremium);
    } catch (Exception e) {
      LogHelper.Logger.error("BCClientResource", "failed getting hex bytes: %s, err: %s", url, e.toString());
      result = new HttpResult(-1, e.toString());
    } finally {
      if (conn != null)
        conn.disconnect();
    }
  }

  public void post(JSONObject o) {

    HttpsURLConnection conn = null;

    try {

      LogHelper.Logger.info("BCClientResource", "POST: %s", url);

      conn = openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);

      String content = o.toString();
      byte[] body = content.getBytes();
      conn.setFixedLengthStreamingMode(body.length);
      DataOutputStream w = new DataOutputStream(conn.getOutputStream());
      w.write(body);
      w.flush();
      w.close();

      handleResponse(conn);

    } catch (Exception e) {
      LogHelper.Logger.error("BCClientResource", "failed 3 for %s %s", url, e);
      result = new HttpResult(-1, e.toString());
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  private void handleResponse(HttpsURLConnection conn) {
    try {
      // Sends the request if it has not been sent yet, and blocks until the status line arrives or
      // the read timeout expires.
      int code = conn.getResponseCode();
      String message = conn.getResponseMessage();
      result = new HttpResult(code, message);

      LogHelper.Logger.debug("BCClientResource", "reponse code: %d, %s: %s", result.getStatusCode(), result.getBody(), url);

      // responseBody is only overwritten on success or on 400/422. For other codes it keeps the
      // text from an earlier call on this instance.
      if (result.isSuccess())
        responseBody = readString(conn.getInputStream());
      else {
        // A 401 stops the SDK and does not read the error body.
        if (result.getStatusCode() == 401) {
          Log.e("BCClientResource", "Error: Unauthorized request causes SDK stopped: " + url);
          ValteNorSDK.stopPurring();
        } else if (result.getStatusCode() == 400 || result.getStatusCode() == 422) {
          // Only 400 and 422 have their error body read, so the server's validation message is
          // available to the caller.
          responseBody = readString(conn.getErrorStream());
        }
        LogHelper.Logger.verbose("BCClientResource", "%d %s: %s", result.getStatusCode(), result.getBody(), url);
      }

    } catch (Exception e) {
      LogHelper.Logger.error("BCClientResource", "failed 5 for %s %s", url, e.toString());
      result = new HttpResult(-1, e.toString());
    } finally {
      conn.disconnect();
    }
  }

  private void handleFirmwareResponse(HttpsURLConnection conn, boolean isPremium) {
    try {
      int code = conn.getResponseCode();
      String message = conn.getResponseMessage();
      result = new HttpResult(code, message);

      LogHelper.Logger.debug("BCClientResource", "reponse code: %d, %s: %s", result.getStatusCode(), result.getBody(), url);

      if (result.isSuccess()) {
        if (isPremium) {
          // If this header is missing or not a number, parseInt throws. The catch below then turns
          // the response into result -1.
          String length = conn.getHeaderField("Firmware-Header-Length");
          int firmwareHeaderLength = Integer.parseInt(length);
          if (firmwareHeaderLength > 0) {
            readFirmware(conn.getInputStream(), conn.getContentLength());
            // readFirmware sets responseBytes to null on an unknown length, a short stream or an
            // error. Throwing here routes all of these to result -1.
            if (responseBytes == null) throw new IOException("firmware download incomplete");
            JSONObject fwCommand = new JSONObject();
            fwCommand.put("status", true);
            fwCommand.put("header-length", firmwareHeaderLength);
            // The caller receives a small JSON object, for example
            // {"status":true,"header-length":32}, while the bytes are in responseBytes.
            responseBody = fwCommand.toString();
            LogHelper.Logger.verbose("BCClientResource", "encrypted hex-ver-dl command:%s", responseBody);
          } else {
            // A header length of zero or less is reported as 403 without downloading anything,
            // even though the server answered successfully.
            code = 403;
            message = "firmware header length is invalid " + firmwareHeaderLength;
            result = new HttpResult(code, message);
            LogHelper.Logger.verbose("BCClientResource", "%d %s: %s", result.getStatusCode(), result.getBody(), url);
          }
        } else {
          readFirmware(conn.getInputStream(), conn.getContentLength());
          if (responseBytes == null) throw new IOException("firmware download incomplete");
          JSONObject fwCommand = new JSONObject();
          fwCommand.put("status", true);
          // Unencrypted firmware is reported with a header length of 0 so the caller can treat
          // both cases alike.
          fwCommand.put("header-length", 0);
          responseBody = fwCommand.toString();
          LogHelper.Logger.verbose("BCClientResource", "unencrypted hex-ver-dl command: %s", responseBody);
        }
      } else {
        if (result.getStatusCode() == 401) {
          Log.e("BCClientResource", "Error: Unauthorized request causes SDK stopped: " + url);
          ValteNorSDK.stopPurring();
        } else if (result.getStatusCode() == 400 || result.getStatusCode() == 422) {
          responseBody = readString(conn.getErrorStream());
        }
        LogHelper.Logger.verbose("BCClientResource", "%d %s: %s", result.getStatusCode(), result.getBody(), url);
      }
    } catch (Exception e) {
      LogHelper.Logger.error("BCClientResource", "failed 5 for %s %s", url, e);
      result = new HttpResult(-1, e.toString());
    } finally {
      conn.disconnect();
    }
  }

  /**
   * This fills responseBytes with exactly contentLength bytes, asking for at most 4096 per read.
   * For 10000 bytes the requests are 4096, 4096 and 1808, or more if the stream returns short
   * reads. A null stream or an unknown length (-1) leaves responseBytes null. An early end or
   * an error sets it to null.
   */
  private void readFirmware(InputStream is, int contentLength) {
    responseBytes = null;
    if (is == null || contentLength <= 0) return;

    responseBytes = new byte[contentLength];
    int offset = 0;
    int size = 4096;
    try {
      while (offset < contentLength) {
        int leftOver = contentLength - offset;
        if (leftOver < size) {
          size = leftOver;
        }
        // The stream may return fewer bytes than requested. The loop continues until offset
        // reaches contentLength.
        int read = is.read(responseBytes, offset, size);
        if (read < 0) {
          // stream ended before the announced content length
          LogHelper.Logger.error("BCClientResource", "command download firmware ended early");
          responseBytes = null;
          return;
        }
        offset += read;
        LogHelper.Logger.verbose("BCClientResource", "command download firmware:%d/%d", offset, contentLength);
      }
    } catch (Exception e) {
      LogHelper.Logger.error("BCClientResource", e.toString());
      responseBytes = null;
    }
  }

  private String readString(InputStream is) {
    // Lines are appended with no separator, so "a\nb" comes back as "ab".
    StringBuffer ret = new StringBuffer();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(is));
      String line;
      while ((line = reader.readLine()) != null) {
        ret.append(line);
      }
    } catch (Exception e) {
      // After a read error, whatever text was read before the failure is still returned.
      LogHelper.Logger.error("BCClientResource", e.toString());
    } finally {
      try {
        if (reader != null)
          reader.close();
      } catch (IOException e) {
        LogHelper.Logger.error("BCClientResource", e.toString());
      }
    }

    return ret.toString();
  }

}
