/*
 * Outcomes of checking whether the app needs an update.
 */
package model;

/**
 * アプリ更新判定結果
 */
public enum AppUpdateStatus {
    APP_UPDATE_NONE,
    APP_UPDATE_NEED,
    APP_UPDATE_NG
}
