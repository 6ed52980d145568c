/*
 * Audio source fed by the caller: chunks pushed with enqueue are queued and handed out one per
 * read. read blocks until a chunk arrives or the source ends. The ended flag, set by stop or by a
 * last enqueue, lets hasData become false once the queue drains, and a lock and condition wake the
 * blocked reader.
 */
package com.evrovan.speech.b.source.device;

import com.evrovan.speech.b.source.AudioSource;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ExternalAudioSource extends AudioSource {
    /**
     * A concurrent queue, so read can poll it after releasing the lock.
     */
    private Queue<short[]> queue;
    private Lock lock;
    private Condition condition;
    private int bufferSize;
    /**
     * Volatile so the reader's wait loop sees an end set from another thread.
     */
    private volatile boolean ended = false;

    public ExternalAudioSource(int bufferSize) {
        this.bufferSize = bufferSize;
        queue = new ConcurrentLinkedQueue<short[]>();
        lock = new ReentrantLock();
        condition = lock.newCondition();
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public synchronized boolean stop() {
        if (!ended) {
            ended = true;
            signalReader();
        }
        return true;
    }

    @Override
    public int init() {
        return 0;
    }

    @Override
    public boolean release() {
        queue.clear();
        queue = null;
        return true;
    }

    @Override
    public int getBufferSize() {
        // Every enqueued chunk must fit in a buffer of this many samples, because read copies each
        // chunk whole.
        return bufferSize;
    }

    @Override
    public synchronized boolean hasData() {
        // For example, after stop with two chunks still queued, this stays true until both have
        // been read.
        return !ended || !queue.isEmpty();
    }

    @Override
    public int read(short[] buffer, int start, int end) {
        try {
            lock.lock();
            // The loop re-checks after every wakeup, and ends once the source has ended.
            while (queue.isEmpty() && !ended) {
                condition.await();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        // Polled outside the lock; a single reader is assumed to take what was signalled.
        short[] data = queue.poll();
        // Nothing queued: the source ended, or the wait was interrupted.
        if (data == null) {
            return 0;
        }
        System.arraycopy(data, 0, buffer, 0, data.length);
        return data.length;
    }

    /**
     * Synchronized with stop and hasData so the end flag and the queue contents are seen together.
     */
    public synchronized void enqueue(short[] data, boolean last) {
        if (last) {
            ended = true;
        }
        // Null or empty chunks are not queued; only a last one wakes the reader, to see the end.
        if (data != null && data.length != 0 && queue != null) {
            queue.add(data);
            signalReader();
        } else if (last) {
            signalReader();
        }
    }

    public void enqueue(short[] data) {
        enqueue(data, false);
    }

    private void signalReader() {
        try {
            lock.lock();
            condition.signal();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }
}
