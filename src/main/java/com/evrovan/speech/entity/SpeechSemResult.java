/*
 * Carries one recognition result: status code, candidate count, engine message, candidate texts
 * and semantic result. It can be built empty, from explicit values, or unpacked from an Android
 * Bundle, and it is the result type passed to the listener callbacks.
 */
package com.evrovan.speech.entity;

import android.os.Bundle;

import java.util.List;

public class SpeechSemResult {
    /** 识别返回值 */
    int status;
    /** 引擎返回识别候选个数 */
    int amount;
    /** 引擎返回信息 */
    String message;
    /** 引擎返回识别结果 */
    List<String> content;
    /** 语义结果 */
    String semanticResult;

    /**
     * Marks an empty result with status -11; amount keeps 0 and the other fields stay null.
     */
    public SpeechSemResult() {
        this.status = -11;
    }

    public SpeechSemResult(int status, int amount, String message,
                           List<String> content,
                           String semanticResult) {
        this.status = status;
        this.amount = amount;
        this.message = message;
        this.content = content;
        this.semanticResult = semanticResult;
    }

    /**
     * A null bundle returns early, leaving status and amount at 0 rather than the -11 the
     * no-argument constructor sets.
     */
    public SpeechSemResult(Bundle bundle) {
        if (bundle == null)
            return;
        // Missing keys give -1 for status and amount and an empty message; semantic_result has no
        // default, so a missing key leaves it null.
        this.status = bundle.getInt("status", -1);
        this.amount = bundle.getInt("amount", -1);
        this.message = bundle.getString("message", "");
        // Whatever is stored under content is cast to a list of strings; a missing key leaves
        // content null.
        this.content = (List<String>) bundle.get("content");
        this.semanticResult = bundle.getString("semantic_result");
    }

    @Override
    public String toString() {
        // Only the first candidate is printed, or an empty string when content is null or empty;
        // content [hello, hallo] shows content:hello.
        return String
                .format("status:%d, amount:%d, message:%s, content:%s, semantic_result:%s",
                        status, amount, message, content == null || content.isEmpty() ? "" : content.get(0),
                        semanticResult);
    }

    public int getStatus() {
        return status;
    }

    public int getAmount() {
        return amount;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getContent() {
        return content;
    }

    public String getSemanticResult() {
        return semanticResult;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setContent(List<String> content) {
        this.content = content;
    }

    public void setSemanticResult(String semanticResult) {
        this.semanticResult = semanticResult;
    }
}
