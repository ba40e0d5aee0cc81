/*
 * Checks ClassNameId against sums worked by hand. Types 0 and 4 return the raw weighted character
 * sum. Types 1, 2 and 3 mask that sum, shift it and pack in length or character bits. An empty
 * name gives 0.
 */
package com.valrolix.kdwp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClassNameIdTest {
    /**
     * Builds a new ClassNameId for each call, so no assertion depends on another.
     */
    private static int id(String name, int hashType, int nameLenMask) {
        return new ClassNameId(name, hashType, nameLenMask).getClassId();
    }

    @Test
    public void weightedSumKeepsRawForOtherTypes() {
        // 'a' * 1 + ('b' + 1 * 1) * 2 = 97 + 198
        assertEquals(295, id("ab", 0, 1));
        assertEquals(295, id("ab", 4, 1));
    }

    @Test
    public void hashTypesMaskAndPack() {
        // 97 + (98 + 65536) * 2 = 131365 = 0x20125; type 1 keeps 0x0125
        assertEquals(293, id("ab", 1, 0x10000));
        // 33 'a's, mask 100: 97 * 561 + 100 * 11968 = 1251217; << 5 = 40038944, 24 bits
        // 6484512, | (33 % 32)
        assertEquals(6484513, id("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", 2, 100));
        // 97 + 47*2 + 98*3 + 99*4 = 881; << 15 = 28868608; 'c' & 31 = 3; 'b' & 31 = 2 << 5; 4 << 10
        assertEquals(28868608 + 3 + 64 + 4096, id("a/bc", 3, 0));
        // 97 + 98*2 + 47*3 = 434; << 15 = 14221312; '/' & 31 = 15; nothing after '/'; 3 << 10
        assertEquals(14221312 + 15 + 3072, id("ab/", 3, 0));
    }

    @Test
    public void emptyNameGivesZero() {
        assertEquals(0, id("", 3, 5));
    }
}
