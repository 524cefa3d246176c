package com.dradania.casiolib.application;

/**
 * メールアカウント情報.
 * <p>One mail account that MailServer checks for new mail: the protocol (IMAP or POP3), the
 * server and the login. The app stores the accounts in the library's database.</p>
 */
public class MailAccountInfo {
    /** DB保存用ID (マイナス値は未保存). */
    private long mId = -1L;
    /** 新着チェック有効. */
    private boolean mEnabled = true;
    /** true = IMAP, false = POP3. */
    private boolean mImap = true;
    /** 受信サーバ. */
    private String mHost;
    /** 受信ポート. */
    private int mPort;
    /** ユーザ名. */
    private String mUser;
    /** パスワード. */
    private String mPassword;
    /** SSL/TLSで接続する. */
    private boolean mSsl;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * @return true ... 新着チェック対象
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * @return true ... IMAP, false ... POP3
     */
    public boolean isImap() {
        return mImap;
    }

    public void setImap(boolean imap) {
        mImap = imap;
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        mUser = user;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * @return true ... SSL/TLSで接続
     */
    public boolean isSsl() {
        return mSsl;
    }

    public void setSsl(boolean ssl) {
        mSsl = ssl;
    }

    /**
     * The password is left out, so the string can go to the log.
     */
    @Override
    public String toString() {
        return "MailAccountInfo [id=" + mId + ", enabled=" + mEnabled + ", " + (mImap ? "IMAP" : "POP3")
                + ", host=" + mHost + ", port=" + mPort + ", user=" + mUser + ", ssl=" + mSsl + "]";
    }
}
