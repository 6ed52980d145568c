/*
 * Tests online semantic queries. SemMananger queries are answered by the test server, and its
 * answer is delivered to a SemUserListener through the outcomes queue. A status of 500 turns into
 * error -301. RetryingSemQueryExecutor over HttpSemTransport is checked by counting calls to the
 * SemResultListener methods for each query.
 */
package com.evrovan.speech.sem;

import com.evrovan.speech.SpeechTestSupport;
import com.evrovan.speech.entity.SemResult;
import com.evrovan.speech.entity.SpeechError;
import com.evrovan.speech.listener.SemUserListener;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SemManangerTest {
    @Rule
    public final SpeechTestSupport.Server server = new SpeechTestSupport.Server();
    /**
     * Capacity 4; ArrayBlockingQueue.add throws once it is full, so more callbacks than that would
     * fail inside the listener.
     */
    private final BlockingQueue<Object> outcomes = new ArrayBlockingQueue<Object>(4);
    private final SemUserListener listener = new SemUserListener() {
        @Override public void onSemResult(SemResult result) { outcomes.add(result); }
        @Override public void onSemError(SpeechError error) { outcomes.add(error); }
    };


    private SemMananger manager() {
        // Each call builds a fresh manager with city 上海 and last intent call; the city comes back
        // in the answer.
        return new SemMananger.Builder(RuntimeEnvironment.getApplication(), listener).city("上海").lastIntent("call").build();
    }

    @Test
    public void queryAnswersFromTheTextSent() throws Exception {
        // The empty query produces no outcome at all: the one result polled is the second query's,
        // and the final poll must find nothing more.
        manager().queryOnlineSemRes("");
        manager().queryOnlineSemRes("打电话 给张三");
        SemResult result = (SemResult) outcomes.poll(10, TimeUnit.SECONDS);
        assertEquals(200, result.getResponseStatus());
        JSONObject json = new JSONObject(result.getSemResult());
        assertEquals("打电话 给张三", json.getString("query"));
        assertEquals("上海", json.getString("city"));
        assertEquals(2, json.getJSONArray("tokens").length());
        // Waits 500 ms to confirm that no second callback, from either query, arrives late.
        assertNull(outcomes.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void refusedQueryReachesOnSemError() throws Exception {
        server.stub.answerWithStatus(500);
        manager().queryOnlineSemRes("打电话给张三");
        // The error is the first and only outcome polled.
        assertEquals(-301, ((SpeechError) outcomes.poll(10, TimeUnit.SECONDS)).errorCode);
    }

    @Test(timeout = 30000)
    public void executorEndsEachQueryAndReportsEachFailureOnce() {
        final int[] calls = new int[3]; // onReportError, onSuccess, onFailure
        SemResultListener counting = new SemResultListener() {
            @Override public boolean onSuccess(OnlineSemQuery q, int code, String content) { calls[1]++; return false; }
            @Override public void onFailure(OnlineSemQuery q, int code, int errorCode, Exception e) { calls[2]++; }
            @Override public boolean onReportError(OnlineSemQuery q, int retry, int code, int errorCode, Exception e) { calls[0]++; return false; }
        };
        // The final argument 2 is passed to the retrying executor; with status 500, each query
        // adds exactly one onReportError call and one onFailure call.
        SemQueryExecutor executor = new RetryingSemQueryExecutor(new HttpSemTransport("http://open.speech.evrovan.com/opensem",
                RuntimeEnvironment.getApplication(), "id", "key", "北京", 1, "pkg", "imei", "1", ""), 2);
        server.stub.answerWithStatus(500);
        executor.execute(new OnlineSemQuery("打电话"), counting);
        assertArrayEquals(new int[]{1, 0, 1}, calls);
        // An empty query under status 500 is counted the same way as a real one.
        executor.execute(new OnlineSemQuery(""), counting);
        assertArrayEquals(new int[]{2, 0, 2}, calls);
        server.stub.answerWithStatus(200);
        executor.execute(new OnlineSemQuery("打电话"), counting);
        // Under status 200, the one query adds two to the onSuccess count and nothing to the other
        // two counters.
        assertArrayEquals(new int[]{2, 2, 2}, calls);
    }
}
