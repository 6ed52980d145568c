/*
 * Checks that FormatJSONStr.format puts each value and bracket on its own line, indented by one
 * tab per nesting level.
 */
package com.evrovan.speech.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FormatJSONStrTest {

    @Test
    public void indentsByNesting() {
        assertEquals("{\n\t\"a\":[\n\t\t1,\n\t\t2\n\t]\n}", FormatJSONStr.format("{\"a\":[1,2]}"));
    }
}
