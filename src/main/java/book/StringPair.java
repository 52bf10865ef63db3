/*
 * Plain holder for one key and its value, both starting null.
 */
package book;

/**
 * 字符串键值对
 */
public class StringPair {
    public String key;
    public String value;
}
