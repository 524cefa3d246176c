package com.dradania.casiolib.application;

/**
 * APPコントロール情報.
 * <p>A registered app control name (the name the watch shows for the app that its keys control),
 * the package that registered it, and whether that app takes control at once.</p>
 */
public class AppControlInfo {
    /** アプリ名（時計に登録する名前）. */
    private String mAppName;
    /** 登録したアプリのパッケージ名. */
    private String mPackageName;
    /** 動作優先. 1 = the app takes control when it registers, 0 = it asks first. */
    private int mOwner;

    /**
     * アプリ名を取得.
     * @return アプリ名
     */
    public String getAppName() {
        return mAppName;
    }

    /**
     * アプリ名を設定.
     * @param appName アプリ名
     */
    public void setAppName(String appName) {
        mAppName = appName;
    }

    /**
     * パッケージ名を取得.
     * @return パッケージ名
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * パッケージ名を設定.
     * @param packageName パッケージ名
     */
    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    /**
     * 動作優先を取得.
     * @return 1 = 動作優先, 0 = 切替要求
     */
    public int getOwner() {
        return mOwner;
    }

    /**
     * 動作優先を設定.
     * @param owner 1 = 動作優先, 0 = 切替要求
     */
    public void setOwner(int owner) {
        mOwner = owner;
    }

    @Override
    public String toString() {
        return "AppControlInfo [appName=" + mAppName + ", packageName=" + mPackageName + ", owner=" + mOwner + "]";
    }
}
