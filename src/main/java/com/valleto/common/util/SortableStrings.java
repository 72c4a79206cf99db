/*
 * Compares two strings a character at a time, but it treats each run of digits as one number. It
 * walks the two strings with separate indexes because the digit runs can differ in length.
 */
package com.valleto.common.util;

import java.util.Comparator;

/**
 * Orders names as a person reads them: case is ignored and runs of digits compare by value, so
 * "ui2" comes before "ui10". Null sorts first.
 */
public class SortableStrings implements Comparator<String> {

    @Override
    public int compare(String first, String second) {
        // Two nulls compare equal. A single null comes first.
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (i < first.length() && j < second.length()) {
            char a = first.charAt(i);
            char b = second.charAt(j);
            // When both positions start a digit run, each run is read to its end and the runs are
            // compared as numbers.
            if (Character.isDigit(a) && Character.isDigit(b)) {
                int endA = i;
                int endB = j;
                while (endA < first.length() && Character.isDigit(first.charAt(endA))) {
                    endA++;
                }
                while (endB < second.length() && Character.isDigit(second.charAt(endB))) {
                    endB++;
                }
                // BigInteger takes runs of any length without overflow. "007" and "7" are equal by
                // value, so the comparison moves on past both runs.
                int result = new java.math.BigInteger(first.substring(i, endA)).compareTo(new java.math.BigInteger(second.substring(j, endB)));
                if (result != 0) {
                    return result;
                }
                i = endA;
                j = endB;
            } else {
                // Letters are compared in lower case, so "ABC" and "abc" compare equal.
                int result = Character.compare(Character.toLowerCase(a), Character.toLowerCase(b));
                if (result != 0) {
                    return result;
                }
                i++;
                j++;
            }
        }
        // One string has run out. The shorter remainder comes first, so "ab" comes before "abc".
        // If neither has anything left the result is 0, so "a007" compares equal to "a7".
        return (first.length() - i) - (second.length() - j);
    }
}
