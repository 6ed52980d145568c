/*
 * Holds one semantic lookup outcome: the input text, a status code and the semantic result string.
 * Its getters and setters read and write these fields directly, with no checks.
 */
package com.evrovan.speech.entity;

/**
 * 语义结果实体类
 */
public class SemResult {
    /**
     * 输入的原文
     */
    String input = null;
    /**
     * 语义信息返回状态
     */
    int responseStatus = -1;
    /**
     * 语义信息
     */
    String semResult = null;

    /**
     * This is the only constructor, so the -1 and null field initializers are always overwritten;
     * null arguments are stored as given.
     */
    public SemResult(String input, int responseStatus,
                     String semResult) {
        this.input = input;
        this.responseStatus = responseStatus;
        this.semResult = semResult;
    }

    public String getInput() {
        return input;
    }

    public int getResponseStatus() {
        return responseStatus;
    }

    public String getSemResult() {
        return semResult;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    public void setSemResult(String semResult) {
        this.semResult = semResult;
    }

    /**
     * Null fields print as the text null, for example SemResult [input=null, responseStatus=-1,
     * semResult=null].
     */
    @Override
    public String toString() {
        return "SemResult [input=" + input + ", responseStatus="
                + responseStatus + ", semResult=" + semResult + "]";
    }

}
