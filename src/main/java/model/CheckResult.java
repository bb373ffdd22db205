/*
 * Result of a number check: accepted, or rejected for number or digit.
 */
package model;

/**
 * マイナンバーチェック結果
 */
public enum CheckResult {
    CHECK_OK,
    CHECK_NG_NUMBER,
    CHECK_NG_DIGIT
}
