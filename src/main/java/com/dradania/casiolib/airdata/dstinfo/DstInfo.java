/*
 * Holds the DST data sets (version, city list, rules, country selections, Ramadan data) and the
 * leap-second version and data, all loaded from files. Each of the two load methods fills its
 * group of fields inside a block synchronized on one shared lock, and every getter reads under
 * that same lock. A reader therefore waits until a reload in progress has replaced its whole
 * group. Fields stay null until their load method has run.
 */
package com.dradania.casiolib.airdata.dstinfo;

import android.content.Context;

import com.dradania.casiolib.airdata.AirDataConfig;

import java.util.List;

/**
* 都市情報、サマータイムやラマダンやうるう秒についての情報を保持するクラス
*
* loadDstRuleData()/loadLeapSecondData()メソッド
* データの読込処理を実施する
*/
public class DstInfo {

    /**
     * 同期用オブジェクト.
     * 保持しているデータの読み込みと取得の同期をとる
     */
    private final Object mDstFileLock = new Object();

    /**
     * Dstのバージョンを保持する
     */
    private DstVersion mDstVersion = null;

    /**
     * 都市情報のローダーを保持する
     */
    private CityInfo.Loader mCityListLoader = null;

    /**
     * Dst Ruleを保持する
     */
    private DstRules mDstRules = null;

    /**
     * Dst Selectionを保持する
     */
    private DstSelections mDstSelections = null;

    /**
     * Dst Ramadanを保持する
     */
    private DstRamadan mDstRamadan = null;

    /**
     * LeapSecondのバージョンを保持する
     */
    private LeapSecondVersion mLeapSecondVersion = null;

    /**
     * LeapSecondのデータを保持する
     */
    private LeapSecond mLeapSecond = null;

    /**
     * Dst/都市情報/Rule/選択/ラマダン情報の読込を行うメソッド
     * @param context Context
     */
    public void loadDstRuleData(Context context) {
        // DB読込みにより発生する書き込み/読込みの競合を防ぐためにする
        synchronized (mDstFileLock) {
            // DST_VERSIONの読込みを行い、バージョンを取得する
            mDstVersion = DstVersion.loadDstVersion(context);
            // City情報の読込み
            mCityListLoader = new CityInfo.Loader(context);
            // The city getters delegate to this loader, so it must have loaded its list before
            // they are used.
            mCityListLoader.loadCityList();
            // DstRulesのDB読込み
            mDstRules = DstRules.loadDstRules(context, AirDataConfig.DstInfoFiles.DstRule.RULE);
            // DstSelectionsのDB読込み
            mDstSelections = DstSelections.loadDstSelections(context);
            // DstRamadanのDB読込み
            mDstRamadan = DstRamadan.loadDstRamadan(context);
        }
    }

    /**
     * LeapSecond(うるう秒)の読込みを行うメソッド.
     * @param context Context
     */
    public void loadLeapSecondData(Context context) {
        // DB読込みにより発生する書き込み/読込みの競合を防ぐためにする
        synchronized (mDstFileLock) {
            // LeapSecondのバージョンを取得
            mLeapSecondVersion = LeapSecondVersion.load(context);
            // LeapSecondのDB読込み
            mLeapSecond = LeapSecond.load(context, mLeapSecondVersion.isUsePreset());
        }
    }

    /**
     * DB読込みにより発生する書き込み/読込みの競合を防ぐための
     * 排他制御用Objectを取得する
     * ライブラリ利用者のクラスからも排他制御に使用できる
     */
    public Object getDstFileLockObject(){
        // Returns the same monitor used inside this class, so a caller holding it blocks both
        // loaders and every getter and can read several fields as one consistent set; separate
        // getter calls may otherwise see different loads.
        return mDstFileLock;
    }

    /**
     * DSTバージョンを取得する.
     * @return DstVersionクラス
     */
    public DstVersion getDstVersion() {
        // Getters return the stored references directly, so the lock covers only reading the
        // field, not later use of the returned object.
        synchronized (mDstFileLock) {
            return mDstVersion;
        }
    }

    /**
     * City(都市)情報の取得を行う.
     * @return City情報が格納されたList
     */
    public List<CityInfo> getCityInfoList() {
        // DBへの読み込み競合が起きないようにする
        synchronized (mDstFileLock) {
            // Throws NullPointerException if loadDstRuleData has not run, since the loader is
            // still null.
            return mCityListLoader.getCityInfoList();
        }
    }

    /**
     * UTCの値を保持したCityInfoの値を返す
     * @return UTCの都市情報
     */
    public CityInfo getUtcCityInfo(){
        synchronized (mDstFileLock) {
            // Same precondition as getCityInfoList: the loader is null until loadDstRuleData runs.
            return mCityListLoader.getUtcCityInfo();
        }
    }


    /**
     * DSTのルール情報を取得する
     * @return DstRulesクラス
     */
    public DstRules getDstRules() {
        // DBへの競合が起きないようにする
        synchronized (mDstFileLock) {
            // Returns null until loadDstRuleData has run.
            return mDstRules;
        }
    }

    /**
     * DSTの選択国情報を取得する.
     * @return DstSelectionsクラス
     */
    public DstSelections getDstSelections() {
        // DBへの読み込み競合が起きないようにする
        synchronized (mDstFileLock) {
            return mDstSelections;
        }
    }

    /**
     * DSTのラマダン情報を取得する.
     * @return DstRamadanクラス
     */
    public DstRamadan getDstRamadan() {
        // DBへの読み込み競合が起きないようにする
        synchronized (mDstFileLock) {
            return mDstRamadan;
        }
    }

    /**
     * LeapSecondVersionを取得する.
     * @return LeapSecondVersion
     */
    public LeapSecondVersion getLeapSecondVersion(){
        // DBへの読み込み競合が起きないようにする
        synchronized (mDstFileLock) {
            // Null until loadLeapSecondData runs; loadDstRuleData does not touch the leap-second
            // fields.
            return mLeapSecondVersion;
        }
    }

    /**
     * Leap Secondの値(うるう秒)を取得する
     * @return LeapSecond
     */
    public LeapSecond getLeapSecond(){
        // DBへの読み込み競合が起きないようにする
        synchronized (mDstFileLock) {
            // Updated only by loadLeapSecondData, so a DST reload leaves this value as it was.
            return mLeapSecond;
        }
    }
}
