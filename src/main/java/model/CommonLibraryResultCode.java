/*
 * Outcome of a common library call: success, failure, or failure by cancellation.
 */
package model;

/**
 * 共通ライブラリの処理結果
 */
public enum CommonLibraryResultCode {
    CLRESULT_OK,
    CLRESULT_NG,
    CLRESULT_NG_CANCEL
}
