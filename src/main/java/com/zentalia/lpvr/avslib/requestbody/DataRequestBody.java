package com.zentalia.lpvr.avslib.requestbody;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * The audio part of one Recognize request. Audio written while the user speaks is sent as it
 * arrives, so the request streams during the capture; the body ends when finish is called. It has
 * no known length, so it goes out chunked, and it can be written once.
 */
public class DataRequestBody extends RequestBody {
    /**
     * Tag of the InterruptedIOException thrown when writeTo is interrupted.
     */
    private static final String TAG = "DataRequestBody";
    /**
     * Queued by finish after the last chunk; writeTo stops when it takes this very array.
     */
    private static final byte[] END = new byte[0];
    private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    private boolean finished;
    private long length;
    private volatile boolean written;

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/octet-stream");
    }

    @Override
    public long contentLength() {
        return -1;
    }

    /**
     * Copies count bytes from offset. Audio written after finish is dropped.
     */
    public synchronized void write(byte[] data, int offset, int count) {
        if (finished || count <= 0) {
            return;
        }
        // The bytes are copied, so the caller may reuse its buffer as soon as write returns.
        chunks.offer(Arrays.copyOfRange(data, offset, offset + count));
        length += count;
    }

    /**
     * Ends the body after what was written so far. Later calls do nothing.
     */
    public synchronized void finish() {
        if (!finished) {
            finished = true;
            chunks.offer(END);
        }
    }

    /**
     * Bytes written by the recorder so far.
     */
    public synchronized long getLength() {
        return length;
    }

    /**
     * True once the whole capture, up to finish, has gone into the request.
     */
    public boolean isWritten() {
        return written;
    }

    /**
     * Blocks the sending thread until finish; each chunk is flushed at once so the server gets the
     * audio while it is recorded.
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long sent = 0;
        while (true) {
            byte[] chunk;
            try {
                chunk = chunks.take();
            } catch (InterruptedException e) {
                // Turned into an I/O error so the request fails instead of hanging on the queue.
                throw new InterruptedIOException(TAG + " interrupted");
            }
            // Compared by identity, so only the marker queued by finish ends the body. An empty
            // chunk never gets here, because write drops a count of 0.
            if (chunk == END) {
                break;
            }
            sink.write(chunk);
            // Flushed per chunk so the audio leaves now rather than when the sink's buffer fills.
            sink.flush();
            sent += chunk.length;
        }
        // Set only after the end marker is taken. If the sink throws part way through, this stays
        // false.
        written = true;
        AVSDebugListener debugListener = LPAVSManager.getInstance().getAVSDebugListener();
        if (debugListener != null) {
            debugListener.upLoaded(sent);
        }
    }
}
