/*
 * OCR outcomes: success, or which read failed.
 */
package model;

/**
 * OCR結果
 */
public enum OcrResult {
    OCR_OK,
    OCR_NG_BIRTHDAY,
    OCR_NG_MYNUMBER,
    OCR_NG_OTHER
}
