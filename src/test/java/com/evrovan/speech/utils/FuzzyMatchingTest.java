package com.evrovan.speech.utils;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class FuzzyMatchingTest {

    @Test
    public void misheardNameFindsTheContact() {
        FuzzyMatching matching = new FuzzyMatching();
        // Names are loaded before the call returns, so searches can follow at once.
        matching.loadContactsSync(Arrays.asList("张三", "李四", "王五"));
        // "zh" said as "z": 臧 (zang) for 张 (zhang)
        assertEquals(Collections.singleton("张三"), matching.searchContact("臧三"));
        // an exact reading wins over a fuzzy one: 刘 (liu) and 牛 (niu) share the fuzzy key
        matching.loadContactsSync(Arrays.asList("刘一", "牛一"));
        assertEquals(Collections.singleton("牛一"), matching.searchContact("牛一"));
    }

    @Test
    public void partOfANameFallsBackAndAnEmptyOneFindsNothing() {
        FuzzyMatching matching = new FuzzyMatching();
        matching.loadContactsSync(Arrays.asList("欧阳娜娜", "李四"));
        // "娜娜" is only the end of the name, yet it still finds it.
        assertEquals(Collections.singleton("欧阳娜娜"), matching.searchContact("娜娜"));
        // An empty name, or one with no readable characters, matches no contact rather than all of
        // them.
        assertEquals(Collections.emptySet(), matching.searchContact(""));
        assertEquals(Collections.emptySet(), matching.searchContact("!?"));
    }
}
