package com.dradania.casiolib.ble.client;

import com.dradania.casiolib.ble.common.ICasioLibServer;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

/**
 * The server class of BLE Configuration.
 */
public class BleConfigurationServer implements ICasioLibServer {

    /**
     * The reference of the GattClientService.
     */
    private GattClientService mGattClientService;
    /**
     * The CASIO Virtual Server Service.
     */
    private RemoteCasioVirtualServerService mCasioVirtualServerService;
    /** The type of current time (auto, DST on or DST off). */
    private RemoteCasioCurrentTimeService.CurrentTimeType mCurrentTimeType = RemoteCasioCurrentTimeService.CurrentTimeType.AUTO;

    /**
     * The listener class for the CASIO Virtual Server service.
     */
    private final RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener mCasioVirtualServerServiceListener
            = new RemoteCasioVirtualServerService.IRemoteCasioVirtualServerServiceListener() {
        // Dispatches requests the watch raises through the virtual server service. Only the
        // service id and request type pairs listed below trigger a write. Any other combination is
        // ignored.
        @Override
        public void onChangedCasioANotWReqNot(final int serviceId, final byte requestType) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer#onChangedCasioANotWReqNot()" +
                    " serviceId=" + serviceId + ", requestType=" + (int) requestType);
            switch (serviceId) {
                case 2:
                    switch (requestType) {
                        case 1:
                            CasioLibUtil.DeviceType deviceType = mGattClientService.getConnectionDeviceType();
                            // A null device type counts as not allowed, so no current time is
                            // written while the connection's device type is unknown.
                            if (deviceType != null && deviceType.isWriteCurrentTimeOnChangedCasioANotWReqNot()) {
                                requestWriteCctsCt();
                            }
                            break;
                        case 2:
                            requestWriteCctsLti();
                            break;
                        default:
                            // nop.
                            break;
                    }
                    break;
                case 7:
                    requestWriteCvssCvsf();
                    break;
                default:
                    // nop.
                    break;
            }
        }

        @Override
        public void onWriteCasioANotWReqNotCcc(final int status, final boolean enable) {
        }

        @Override
        public void onWriteCasioVirtualServerFeature(final int status) {
        }

        @Override
        public void onWriteCasioANotComSetNotCcc(final int status, final boolean enable) {
        }
    };

    /**
     * The constructor.
     *
     * @param gattClientService the reference of a Gatt client service.
     */
    public BleConfigurationServer(final GattClientService gattClientService) {
        Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer");

        // holds GattClientService.
        mGattClientService = gattClientService;

        // holds CasioVirtualServerService.
        mCasioVirtualServerService = gattClientService.getCasioVirtualServerService();
        // When the service is absent, no listener is registered and this object never reacts to
        // requests. close() relies on this field being null in that case.
        if (mCasioVirtualServerService == null) {
            Log.d(Log.Tag.BLUETOOTH, "BleConfigurationServer CasioVirtualServerService is null.");
            return;
        }

        // adds listener for the CASIO Virtual Server Service.
        mCasioVirtualServerService.addListener(mCasioVirtualServerServiceListener);
    }

    @Override
    public void close() {
        // This is null when the constructor returned early, so there is nothing to remove.
        if (mCasioVirtualServerService != null) {
            // removes listener for the CASIO Virtual Server Service.
            mCasioVirtualServerService.removeListener(mCasioVirtualServerServiceListener);
        }
    }

    @Override
    public void onFinishedConfiguration(GattClientService.ConnectType connectType) {
        // do nothing.
    }

    /**
     * Sets DST.
     */
    public void setCurrentTimeDst(boolean isDst) {
        // The type starts as AUTO until the first call. After that this method can only choose
        // DST_ON or DST_OFF; there is no way back to AUTO through this class.
        mCurrentTimeType = isDst ? RemoteCasioCurrentTimeService.CurrentTimeType.DST_ON : RemoteCasioCurrentTimeService.CurrentTimeType.DST_OFF;
    }

    /**
     * Writes to the CASIO Virtual Server Service to Casio Virtual Server Feature
     * to write process of request to Casio Application Notification.
     */
    private void requestWriteCvssCvsf() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCvssCvsf()");

        // gets CasioVirtualServerService.
        final RemoteCasioVirtualServerService casioVirtualServerService = mGattClientService.getCasioVirtualServerService();
        // The service is looked up again on every request rather than taken from the field. If it
        // is gone at that moment, the request is logged and dropped.
        if (casioVirtualServerService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Virtual Server Service.");
            return;
        }

        // writes Casio Virtual Server Feature to the CasioVirtualServerService.
        casioVirtualServerService.writeCasioVirtualServerFeature();
    }

    /**
     * Writes to the Casio Current Time Service to Local Time Information
     * to write process of request to Casio Application Notification.
     */
    private void requestWriteCctsLti() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsLti()");

        // gets CasioCurrentTimeService.
        final RemoteCasioCurrentTimeService casioCurrentTimeService = mGattClientService.getCasioCurrentTimeService();
        if (casioCurrentTimeService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            return;
        }

        // writes Local Time Information to the CasioCurrentTimeService.
        casioCurrentTimeService.writeLocalTimeInformation();
    }

    /**
     * Writes to the Casio Current Time Service to Current Time
     * to write process of request to Casio Application Notification.
     */
    public void requestWriteCctsCt() {
        Log.d(Log.Tag.BLUETOOTH, "configuration - requestWriteCctsCt()" +
                " CurrentTimeType=" + mCurrentTimeType);

        // gets CasioCurrentTimeService.
        final RemoteCasioCurrentTimeService casioCurrentTimeService = mGattClientService.getCasioCurrentTimeService();
        // If the service is missing, the request is only logged; nothing is retried later.
        if (casioCurrentTimeService == null) {
            Log.d(Log.Tag.BLUETOOTH, "not found CASIO Current Time Service.");
            return;
        }

        // writes Current Time to the CasioCurrentTimeService.
        casioCurrentTimeService.writeCurrentTime((byte) 1, 2, mCurrentTimeType);
    }
}
