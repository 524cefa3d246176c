package com.dradania.casiolib.airdata;

/**
 * AirDataのバージョンファイルの共通情報.
 */
public interface IAirDataVersion {

    /**
     * 読み込んだバージョンファイルのファイル名を取得する.
     * @return ファイル名
     */
    String getFileName();

    /**
     * 表示用のバージョンを取得する.
     * @return 表示用バージョン
     */
    String getDisplayVersion();
}
