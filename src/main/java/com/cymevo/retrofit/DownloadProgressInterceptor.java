/*
 * intercept passes the request on first and then, only for requests that carry a Listener tag and
 * whose response has a body, swaps in a ProgressBody. That body's source forwards every read to
 * the original source and adds the bytes to a running total before it calls the listener. Progress
 * is therefore reported as the caller consumes the body, not when the response arrives, while
 * content type and length pass through unchanged.
 */
package com.cymevo.retrofit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Reports how much of an answer has been read, for requests tagged with a Listener (a Retrofit
 * {@code @Tag} parameter). Other requests pass untouched.
 */
public class DownloadProgressInterceptor implements Interceptor {

    public interface Listener {
        /**
         * Called on the reading thread after each read; contentLength is -1 when unknown.
         */
        void onProgress(long bytesRead, long contentLength);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        Listener listener = chain.request().tag(Listener.class);
        if (listener == null || response.body() == null) return response;
        return response.newBuilder().body(new ProgressBody(response.body(), listener)).build();
    }

    private static class ProgressBody extends ResponseBody {
        private final ResponseBody body;
        private final BufferedSource source;

        ProgressBody(ResponseBody body, Listener listener) {
            this.body = body;
            // One buffered source is built per body and returned by every source() call, so the
            // running total belongs to a single response.
            this.source = Okio.buffer(new ForwardingSource(body.source()) {
                private long bytesRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // A result of -1 marks the end of the stream and is not added, yet the
                    // listener still gets a last call with the final total, for example 4096 of
                    // 4096.
                    if (read != -1) bytesRead += read;
                    listener.onProgress(bytesRead, body.contentLength());
                    return read;
                }
            });
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            return source;
        }
    }
}
