/*
 * Data holder for one memo or directory entry, turned to and from JSON by Gson under the key each
 * field's @SerializedName gives. The fields have getters and setters and nothing else, so no rule
 * ties them to each other.
 */
package com.lorvavo.engineering.mukku.keymemo;

import com.google.gson.annotations.SerializedName;

/**
 * With the implicit no-arg constructor, Gson runs the field initializers, so keys absent from the
 * JSON leave strings as "" instead of null.
 */
public final class MemoItem {
    // メモファイル名
    @SerializedName("fileName")
    private String fileName = "";
    // タイトル
    @SerializedName("title")
    private String title = "";
    // メモ本文
    @SerializedName("content")
    private String content = "";
    // 日時文字列
    @SerializedName("time")
    private String time = "";
    // タイトル紐づけタイムスタンプファイル名
    @SerializedName("titleStamp")
    private String titleStamp = "";
    // 作成日時紐づけタイムスタンプファイル名
    @SerializedName("timeStamp")
    private String timeStamp = "";
    // メモごとの色
    @SerializedName("color")
    private String color = "";
    // メモごとのロック判定
    @SerializedName("isLocked")
    private boolean isLocked;
    // ディレクトリかどうか
    @SerializedName("isDirectory")
    private boolean isDirectory;
    // メモのパス
    @SerializedName("path")
    private String path = "";
    // メモごとの表示順
    @SerializedName("sort")
    private int sort;

    /**
     * No range check: any int, including negatives, is stored as given.
     */
    public final void setSort(int sort) {
        this.sort = sort;
    }

    public final String getContent() {
        return this.content;
    }

    public final String getFileName() {
        return this.fileName;
    }

    public final String getPath() {
        return this.path;
    }

    public final void setTime(String time) {
        this.time = time;
    }

    public final String getTime() {
        return this.time;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getTitleStamp() {
        return this.titleStamp;
    }

    /**
     * Gson reads and writes the field, not this getter, so the JSON key stays isDirectory.
     */
    public final boolean isDirectory() {
        return this.isDirectory;
    }

    /**
     * Reflects only this object's field; the persisted lock map in preferences is read separately
     * through MemoPrefsReader.getLocked.
     */
    public final boolean isLocked() {
        return this.isLocked;
    }

    public final String getColor() {
        return this.color;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final int getSort() {
        return this.sort;
    }

    public final void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public final String getTimeStamp() {
        return this.timeStamp;
    }

    public final void setTitleStamp(String titleStamp) {
        this.titleStamp = titleStamp;
    }

    public final void setColor(String color) {
        this.color = color;
    }

    /**
     * Changes only this object; nothing here writes to preferences.
     */
    public final void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public final void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }
}
