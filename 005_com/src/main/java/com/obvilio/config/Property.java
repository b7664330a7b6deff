/*
 * Holds one key/value pair of text and can split the value at each comma into ints. The value is
 * scanned once to count commas and size the array, then again to parse each piece.
 */
package com.obvilio.config;

public final class Property {
    private String key;
    private String value;
    
    public Property(final String key, final String value) {
        this.key = key;
        this.value = value;
    }
    
    public final String getKey() {
        return this.key;
    }
    
    public final String getValue() {
        return this.value;
    }
    
    /**
     * Example: "3,10,-2" has two commas, so the array has length 3 and holds 3, 10 and -2. An
     * empty value or an empty piece throws NumberFormatException.
     */
    public final int[] parseIntList() {
        int n = 0;
        int index = 0;
        int n2;
        while ((n2 = this.value.indexOf(",", n)) >= 0) {
            n = n2 + 1;
            ++index;
        }
        final int[] array = new int[index + 1];
        int i = 0;
        int index2 = 0;
        while ((n = this.value.indexOf(",", i)) >= 0) {
            array[index2++] = Integer.parseInt(this.value.substring(i, n));
            i = n + 1;
        }
        array[index2] = Integer.parseInt(this.value.substring(i));
        return array;
    }
}
