/*
 * Plain holder for a common library result, its error code and its detail text.
 */
package model;

/**
 * 共通ライブラリの呼び出し結果イベント
 */
public class CommonLibraryEvent {
    public CommonLibraryResultCode resultCode;
    public String errorCode;
    public String detail;
}
