package com.dradania.casiolib.gts;

/**
 * NTP servers that TimeCorrectInfoUpdater asks, all at once, for the OS time offset.
 * <p>By default they are four hosts of the public NTP pool. The system property
 * {@value #PROPERTY_NTP_SERVERS} replaces them: a comma-separated list of {@code host} or
 * {@code host:port}, the n-th entry for the n-th server; a server beyond the list is not used.
 * This is how a run or a test points the updater at an NTP server on this machine.</p>
 */
enum NtpServer {
    SERVER1("0.pool.ntp.org"),
    SERVER2("1.pool.ntp.org"),
    SERVER3("2.pool.ntp.org"),
    SERVER4("3.pool.ntp.org");

    /**
     * System property that replaces the servers' hosts.
     */
    static final String PROPERTY_NTP_SERVERS = "casiolib.ntp_servers";

    private final String mDefaultUrl;

    NtpServer(String aDefaultUrl) {
        mDefaultUrl = aDefaultUrl;
    }

    /**
     * The host ({@code host} or {@code host:port}) to ask, or null when the setting leaves this
     * server out.
     */
    public String getUrl() {
        String setting = System.getProperty(PROPERTY_NTP_SERVERS);
        if (setting == null || setting.isEmpty()) {
            return mDefaultUrl;
        }
        String[] hosts = setting.split(",");
        if (ordinal() < hosts.length) {
            String host = hosts[ordinal()].trim();
            return host.isEmpty() ? null : host;
        }
        return null;
    }

    /**
     * Whether this server is asked.
     */
    public boolean isEnable() {
        return getUrl() != null;
    }
}
