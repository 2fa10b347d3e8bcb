/*
 * Holds two strings and an int as a key; its string form joins only the first two strings with a
 * "$$%" separator.
 */
package com.duapps.ad.cachekey;

public class CacheKey {
    private final String part1;
    private final String part2;
    private final int part3;

    public CacheKey(String str, String str2, int i) {
        this.part1 = str;
        this.part2 = str2;
        this.part3 = i;
    }

    @Override
    public String toString() {
        return this.part1 + "$$%" + this.part2;
    }
}
