/*
 * Image kinds; fromInt maps an ordinal back to its constant.
 */
package model;

/**
 * 画像種別
 */
public enum CardType {
    TYPE_MYNUMBER,
    TYPE_CERTIFICATE1,
    TYPE_CERTIFICATE2;

    /**
     * Index into declaration order: 0 is TYPE_MYNUMBER and 2 is TYPE_CERTIFICATE2. Any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    public static CardType fromInt(int value) {
        return values()[value];
    }
}
