/*
 * Runs an AudioSource on a background thread and passes each captured chunk to the registered
 * listeners. start initializes and starts the source, sets WORKING, fires onAudioBegin and
 * launches the capture loop. stop only changes the shared state, which the loop checks after each
 * read. Sequence numbers count chunks since the last start or resume, and a negative number marks
 * the last chunk before a pause or the end. The object monitor guards the state, while a separate
 * lock and condition hold the loop still during PAUSE.
 */
package com.evrovan.speech.b.recorder;

import com.evrovan.speech.b.callback.AudioRecordListener;
import com.evrovan.speech.b.source.AudioSource;
import com.evrovan.speech.b.source.Controllable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioRecorder implements Controllable {

    private enum State {
        WORKING,
        PAUSE,
        STOP
    }

    private AudioSource source;
    private List<AudioRecordListener> listeners;
    private State state;
    /**
     * Allocated by start at the source's buffer size and reused by every read, so chunks are
     * copied before they reach listeners.
     */
    private short[] buffer;
    /**
     * Kept so start can refuse to run while the loop from an earlier start is still alive.
     */
    private Thread captureThread;
    /**
     * Used only to park and wake the capture loop during PAUSE, separately from the monitor that
     * guards state.
     */
    private Lock lock = new ReentrantLock();
    private Condition resumeCondition = lock.newCondition();
    /**
     * Runs from start until the source ends, fails or is stopped; only this thread stops and
     * releases the source.
     */
    private Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            int seq = 0;
            while (true) {
                // s is the number of samples written into buffer, or a negative error code from
                // the source.
                int s = source.read(buffer, 0, buffer.length);
                // On a read error, stop sets STOP, and the break leads to the source being stopped
                // and released and onAudioEnd firing.
                if (s < 0) {
                    notifyError(-119, "audio record read data fail");
                    stop();
                    break;
                }
                // Each listener call gets its own array, sized to the samples actually read,
                // because the shared buffer is overwritten by the next read.
                short[] content = new short[s];
                System.arraycopy(buffer, 0, content, 0, s);
                State st = getState();
                seq++;
                // 如果不存在更多的数据，则认为已经结束, 或者选择了结束读取，则认为结束
                if (!source.hasData() || st == State.STOP) {
                    // For example, if the source runs dry on the third chunk, listeners receive it
                    // with sequence number -3.
                    seq = seq * -1;
                    notifyData(seq, content);
                    break;
                }
                // The state is read again because another thread may have changed it since the end
                // check.
                st = getState();
                if (st == State.PAUSE) {
                    seq = seq * -1;
                    // Lets the source halt device capture while the loop waits.
                    source.canPause();
                }
                notifyData(seq, content);
                if (st == State.PAUSE) {
                    notifyPause();
                    try {
                        lock.lock();
                        // The loop re-checks after each wakeup; stop also signals, so a stopped
                        // recorder leaves this wait.
                        while (getState() == State.PAUSE) {
                            resumeCondition.await();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        lock.unlock();
                    }
                    // A stop during the pause ends the run without restarting the source.
                    if (getState() == State.STOP) {
                        break;
                    }
                    source.canResume();
                    notifyResume();
                    // Numbering restarts, so the first chunk after a resume is sent as 1.
                    seq = 0;
                }
            }
            // Stopping and releasing happen here on the capture thread, after which the state is
            // forced to STOP and listeners hear onAudioEnd.
            source.stop();
            source.release();
            setState(State.STOP);
            notifyEnd();
        }
    };

    public AudioRecorder(AudioSource source) {
        this.source = source;
        this.listeners = new CopyOnWriteArrayList<>();
        // A new recorder starts in STOP; start is the only way from STOP to WORKING.
        this.state = State.STOP;
    }

    /**
     * The copy-on-write list lets the notify loops iterate without locking while listeners are
     * added from other threads.
     */
    public synchronized void addListener(AudioRecordListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Listeners run on the caller's thread, which for data is the capture thread, so a slow
     * listener delays the next read.
     */
    public void notifyData(int sn, short[] data) {
        for (AudioRecordListener l : listeners) {
            l.onAudioDataReceived(sn, data);
        }
    }

    public void notifyBegin() {
        for (AudioRecordListener l : listeners) {
            l.onAudioBegin();
        }
    }

    public void notifyPause() {
        for (AudioRecordListener l : listeners) {
            l.onAudioPause();
        }
    }

    public void notifyResume() {
        for (AudioRecordListener l : listeners) {
            l.onAudioResume();
        }
    }

    public void notifyEnd() {
        for (AudioRecordListener l : listeners) {
            l.onAudioEnd();
        }
    }

    public void notifyError(int err, String msg) {
        for (AudioRecordListener l : listeners) {
            l.onAudioError(err, msg);
        }
    }

    @Override
    public boolean start() {
        boolean started = true;
        State st = getState();
        // Calling start while paused acts as resume and returns true.
        if (st == State.PAUSE) {
            // 暂停状态下继续录音
            resume();
        } else if (st == State.WORKING || (captureThread != null && captureThread.isAlive())) {
            // After a stop, the thread of the last start may still hold the source until it ends.
            notifyError(-123, "AudioRecord is already working");
            started = false;
        } else {
            // A non-zero init result is reported to listeners as the error code itself.
            int r = source.init();
            if (r != 0) {
                notifyError(r, "AudioRecord initialize failed.");
                started = false;
            } else {
                buffer = new short[source.getBufferSize()];
                // If the source fails to start, the state stays STOP and no thread is created.
                started = source.start();
                if (!started) {
                    notifyError(-118, "AudioRecord start recording failed");
                } else {
                    // The state is set before the thread starts; otherwise the loop's first check
                    // could see STOP and end after one chunk.
                    setState(State.WORKING);
                    notifyBegin();
                    captureThread = new Thread(captureTask);
                    captureThread.start();
                }
            }
        }
        return started;
    }

    /**
     * Returns true whether or not the recorder was paused.
     */
    public boolean resume() {
        if (getState() == State.PAUSE) {
            setState(State.WORKING);
            signalResume();
        }
        return true;
    }

    @Override
    public boolean stop() {
        State st = getState();
        // Only the state changes here; the loop notices after its current read returns, so a
        // blocking read delays the end.
        setState(State.STOP);
        // 如果在暂停，需要恢复操作才能让线程重新运行
        if (st == State.PAUSE) {
            signalResume();
        }
        return true;
    }


    /**
     * Wakes the parked loop, which re-reads the state to decide whether to resume or stop.
     */
    private void signalResume() {
        try {
            lock.lock();
            resumeCondition.signal();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Synchronized so the capture thread sees state changes made on other threads.
     */
    private synchronized void setState(State state) {
        this.state = state;
    }

    private synchronized State getState() {
        return state;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (state != State.STOP) {
            stop();
        }
    }
}
