package com.dradania.casiolib.ble.client;
import android.os.Looper;
import com.dradania.casiolib.airdata.AirData;
import com.dradania.casiolib.airdata.AirData.Type;
import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.airdata.blefirmware.BleFirmData;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmData;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapData;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftData;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import java.util.Arrays;

/**
 * Runs the air data stages in a fixed order. Each stage clears its own fields, gets condition data
 * from the watch if it was not passed in, decides whether an update is needed, and then writes,
 * defers or moves to the next stage. Every failure path ends in finish().
 */
public class BleConfigurationAirDataSequence {

	/**
	 * <p>
	 * 現在のコンディションデータをリモートから取得した際に使用されるコールバックです。
	 * </p>
	 */
	private interface IOnLoadConditionDataCallback {

		/**
		 * <p>
		 * 本処理では、コンディションデータの取得結果を通知します。
		 * </p>
		 * 
		 * @param aLoadedData
		 *            取得したデータ。<br>
		 *            nullの場合には、データの取得に失敗したということを表します。
		 */
		void onLoad(ConditionDataInfo aLoadedData);

	}

	/**
	 * <p>
	 * {@link IOnWriteCallback#onWrite} メソッドの引数次の書き込み状態を表します。
	 * </p>
	 */
	private enum WriteState {
		/**
		 * Only COMPLETED counts as success. Callers go on to the next stage on COMPLETED and call
		 * finish() on any other state.
		 */
		WRITING,
		COMPLETED,
		CANCEL_NORMAL,
		CANCEL_ABNORMAL;
	}

	/**
	 * <p>
	 * 書き込み時に使用されるコールバックです。
	 * </p>
	 */
	private interface IOnWriteCallback {

		/**
		 * <p>
		 * 本処理では、書き込みの終了を通知します。
		 * </p>
		 * 
		 * @param aState
		 *            書き込み状態。<br>
		 *            {@link WriteState#COMPLETED} 以外の場合には、書き込み途中に中断されたことを表します。<br>
		 *            {@link WriteState#COMPLETED} の場合のみ書き込み成功と判断して構いません。
		 */
		void onWrite(WriteState aState);
	}

	/**
	 * <p>
	 * 書き込み時に使用するデータ情報を格納するクラスです。
	 * </p>
	 */
	private static class WriteDataInfo {
		/**
		 * One block to write: the version bytes to store on the watch, the declared total length,
		 * the two acceptor values from the setting, and the payload.
		 */
		public WriteAirDataType mDataType;
		public byte[] mVersionInformation;
		public long mTotalDataLength;
		public int mAcceptor1;
		public int mAcceptor2;
		public byte[] mData;
	}

	/** アプリライブラリのローカルデータです。 */
	private final AirData mAirData = CasioLib.getInstance().getAirData();
	/** 保持している DST 系のバージョンです。 */
	private DstIdVersion mDstIdVersion = null;
	/** 各条件を格納している設定です。 */
	private DstIdSetting mDstIdSetting = null;
	/** DSTデータです。 */
	private DstIdData mDstIdData = null;
	private WatchSoftVersion mWatchSoftVersion = null;
	private WatchSoftSetting mWatchSoftSetting = null;
	private WatchSoftData mWatchSoftData = null;
	private MapVersion mMapVersion = null;
	private MapSetting mMapSetting = null;
	private MapData mMapData = null;
	private volatile SonyFirmVersion mSonyFirmVersion = null;
	private volatile SonyFirmSetting mSonyFirmSetting = null;
	private CasioFirmVersion mCasioFirmVersion = null;
	private CasioFirmSetting mCasioFirmSetting = null;
	private CasioFirmData mCasioFirmData = null;
	private BleFirmVersion mBleFirmVersion = null;
	private BleFirmSetting mBleFirmSetting = null;
	private BleFirmData mBleFirmData = null;
	private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
	private final GattClientService mGattClientService;
	private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
	private final WatchInfo mWatchInfo;
	private final CasioLibUtil.DeviceType mDeviceType;
	private final int mKindsOfConnection;
	private final ISequenceCallback mCallback;
	private volatile Looper mHandlerThreadLooper;

	/**
	 * GPS map stage exit, which moves on to the Sony firmware stage. A null argument means
	 * condition data is read from the watch; otherwise the given data is reused.
	 */
	private void nextFromGpsMap(ConditionDataInfo aConditionDataInfo) {
		Log.d(Tag.BLUETOOTH, "AirDataSequence - nextFromGpsMap()");
		mMapVersion = null;
		mMapSetting = null;
		mMapData = null;
		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {

			@Override
			public void onLoad(ConditionDataInfo aLoadedData) {
				// Null means loading condition data failed, which ends the whole sequence.
				if (aLoadedData == null) {
					Log.w(Tag.BLUETOOTH, "AirDataSequence - nextFromGpsMap() failed load condition data.");
					finish();
				} else {
					// An air data type the device type does not support is skipped, and the
					// sequence goes straight to the next stage.
					if (isEnableAirDataForDeviceType(Type.SONY_FIRM, mDeviceType) == false) {
						nextFromSonyFirm(aLoadedData);
					} else {
						loadSonyFirmFiles();
						if (checkUpdateSonyFirm(aLoadedData) == true) {
							// Writes happen only on a manual connection. Otherwise the user is
							// asked to reconnect and the sequence ends without writing.
							if (isManualConnection() == true) {
								writeSonyFirm(aLoadedData);
							} else {
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.SONY_FIRM, aLoadedData);
								finish();
							}
						} else {
							nextFromSonyFirm(aLoadedData);
						}
					}
				}
			}
		};
		if (aConditionDataInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aConditionDataInfo);
		}
	}

	/**
	 * Sony firmware stage exit, which moves on to the Casio firmware stage in the same way.
	 */
	private void nextFromSonyFirm(ConditionDataInfo aConditionDataInfo) {
		Log.d(Tag.BLUETOOTH, "AirDataSequence - nextFromGpsMap()");
		mSonyFirmVersion = null;
		mSonyFirmSetting = null;
		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {

			@Override
			public void onLoad(ConditionDataInfo aLoadedData) {
				if (aLoadedData == null) {
					Log.w(Tag.BLUETOOTH, "AirDataSequence - nextFromSonyFirm() failed load condition data.");
					finish();
				} else {
					if (isEnableAirDataForDeviceType(Type.CASIO_FIRM, mDeviceType) == false) {
						nextFromCasioFirm(aLoadedData);
					} else {
						loadCasioFirmFiles();
						if (checkUpdateCasioFirm(aLoadedData) == true) {
							if (isManualConnection() == true) {
								writeCasioFirm(aLoadedData);
							} else {
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.CASIO_FIRM,
										aLoadedData);
								finish();
							}
						} else {
							nextFromCasioFirm(aLoadedData);
						}
					}
				}
			}
		};
		if (aConditionDataInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aConditionDataInfo);
		}
	}

	/**
	 * Casio firmware stage exit, which leads to the BLE firmware stage.
	 */
	private void nextFromCasioFirm(ConditionDataInfo aConditionDataInfo) {
		Log.d(Tag.BLUETOOTH, "AirDataSequence - nextFromCasioFirm()");
		mCasioFirmVersion = null;
		mCasioFirmSetting = null;
		mCasioFirmData = null;
		final IOnLoadConditionDataCallback callback = new IOnLoadConditionDataCallback() {

			@Override
			public void onLoad(ConditionDataInfo aLoadedData) {
				if (aLoadedData == null) {
					Log.w(Tag.BLUETOOTH, "AirDataSequence - nextFromSonyFirm() failed load condition data.");
					finish();
				} else {
					if (isEnableAirDataForDeviceType(Type.BLE_FIRM, mDeviceType) == false) {
						nextFromBleFirm();
					} else {
						loadBleFirmFiles();
						if (checkUpdateBleFirm(aLoadedData, false) == true) {
							if (isManualConnection() == true) {
								// Unlike the other stages, the BLE firmware write reports back
								// here. Only COMPLETED continues to nextFromBleFirm().
								writeBleFirm(aLoadedData, new IOnWriteCallback() {

									@Override
									public void onWrite(WriteState aState) {
										Log.d(Tag.BLUETOOTH, "AirDataSequence - nextFromCasioFirm() writeBleFirm completed state=" + aState);
										if (aState == WriteState.COMPLETED) {
											nextFromBleFirm();
										} else {
											finish();
										}
									}
								});
							} else {
								sendPleaseReconnectForAirDataUpdateNotification(WriteAirDataType.BLE_FIRM, aLoadedData);
								finish();
							}
						} else {
							nextFromBleFirm();
						}
					}
				}
			}
		};
		if (aConditionDataInfo == null) {
			loadConditionData(callback);
		} else {
			callback.onLoad(aConditionDataInfo);
		}
	}

	/**
	 * Last stage: clears the BLE firmware fields and ends the sequence.
	 */
	private void nextFromBleFirm() {
		Log.d(Tag.BLUETOOTH, "AirDataSequence - nextFromBleFirm()");
		mBleFirmVersion = null;
		mBleFirmSetting = null;
		mBleFirmData = null;
		finish();
	}

	/**
	 * Quits the handler looper and detaches this sequence from both services before onFinish(), so
	 * the caller is told only after no further service events can reach this sequence.
	 */
	private void finish() {
		Log.d(Tag.BLUETOOTH, "AirDataSequence - finish()");
		mHandlerThreadLooper.quit();
		mGattClientService.removeAirDataUserInterface(mAirDataUserInterface);
		mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
		mCallback.onFinish();
	}

	/**
	 * <p>
	 * 処理対処の端末に対して、当該エアデータがサポートされているか否かを返します。
	 * </p>
	 * 
	 * @param aType
	 *            エアデータの種類
	 * @param aDeviceType
	 *            デバイスタイプ
	 * @return true：サポート、false：未サポート
	 * @see AirData#isEnableAirDataForDeviceType
	 */
	private static boolean isEnableAirDataForDeviceType(AirData.Type aType, CasioLibUtil.DeviceType aDeviceType) {
		if (AirData.isEnableAirDataForDeviceType(aType, aDeviceType) == true) {
			return true;
		} else {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - isEnableAirDataForDeviceType() return false. airDataType="
					+ aType + ", deviceType" + aDeviceType);
			return false;
		}
	}

	/**
	 * Loads all three files or none. Setting and data are tried only if the previous load returned
	 * non-null.
	 */
	private void loadDstDataFiles() {
		final GattClientService service = mGattClientService;
		final CasioLibUtil.DeviceType deviceType = mDeviceType;
		final DstIdVersion version = DstIdVersion.load(service, deviceType);
		final DstIdSetting setting = version == null ? null : DstIdSetting.load(service, version.isUsePreset(),
				deviceType);
		final DstIdData data = setting == null ? null : DstIdData.load(service, version.isUsePreset(), deviceType,
				setting.getFileName());

		// When any load fails, the fields keep their previous values. The nextFrom* methods clear
		// them beforehand, so they stay null and the check reports no update.
		if (version == null || setting == null || data == null) {
			// 何もしない
		} else {
			mDstIdVersion = version;
			mDstIdSetting = setting;
			mDstIdData = data;
		}
	}

	/**
	 * An update is needed only when the watch holds an older version than the app. A newer version
	 * on the watch never causes a write.
	 */
	private boolean checkUpdateDstData(ConditionDataInfo aConditionDataInfo) {
		if (mDstIdVersion == null || mDstIdSetting == null) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() nothing data.");
			return false;
		}
		// A forced update skips both the enable flag and the version comparison. It still needs
		// version and setting to have been loaded.
		if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.DST_INFO) == true) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() setting is force update.");
			return true;
		}
		if (mDstIdSetting.isEnable() == false) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() setting is disable.");
			return false;
		}

		// 特定の端末においては <i>DST ID</i> のバージョンを参照しない
		final boolean checkDstId = mDeviceType.isNoCheckAirDataVersionDstId() == false;
		final int watchDstVersion = RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION
				.getVersion(aConditionDataInfo.getVersionInformation());
		final int localDstVersion = mAirData.getDstInfo().getDstVersion().getWatchVersion();
		final int watchDstId = RemoteCasioWatchFeaturesService.VersionInformation.DST_ID.getVersion(aConditionDataInfo
				.getVersionInformation());
		final int localDstId = mDstIdVersion.getAppVersion();
		Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() checkDstId=" + checkDstId + ", dst-ver watch="
				+ watchDstVersion + ", app=" + localDstVersion + ", dst-id watch=" + watchDstId + ", app="
				+ localDstId);
		// A negative version is treated as invalid and means no update.
		if (watchDstVersion < 0 || localDstVersion < 0) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() invalid version data.");
			return false;
		}
		// DST ID values are checked only on device types that compare the DST ID.
		if (checkDstId == true) {
			if (watchDstId < 0 || localDstId < 0) {
				Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() invalid version data.");
				return false;
			}
		}
		// Watch 3 and app 5 gives an update. Watch 5 and app 5 gives none unless the DST ID is
		// compared and older on the watch.
		if (watchDstVersion < localDstVersion || (checkDstId == true && watchDstId < localDstId)) {
			return true;
		} else {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateDstData() no update.");
			return false;
		}
	}

	private void writeDstData(ConditionDataInfo aConditionDataInfo) {
		WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.DST_INFO;
		// Works on a copy so the condition data's own version bytes stay unchanged. Only the
		// DST_VERSION and DST_ID fields are then replaced with the local values being written.
		byte[] buffer = Arrays.copyOf(aConditionDataInfo.getVersionInformation(),
				aConditionDataInfo.getVersionInformation().length);
		RemoteCasioWatchFeaturesService.VersionInformation.DST_VERSION.setVersion(buffer, mAirData.getDstInfo()
				.getDstVersion().getWatchVersion());
		RemoteCasioWatchFeaturesService.VersionInformation.DST_ID.setVersion(buffer, mDstIdVersion.getAppVersion());
		writeDataInfo.mVersionInformation = buffer;
		// The declared total covers the 0x200-byte rule header plus the length from the setting.
		// For example, a setting length of 1000 gives 512 + 1000 = 1512.
		writeDataInfo.mTotalDataLength = 0x200L + mDstIdSetting.getDataLength();
		writeDataInfo.mAcceptor1 = mDstIdSetting.getAcceptor1();
		writeDataInfo.mAcceptor2 = mDstIdSetting.getAcceptor2();
		byte[] dstData = mDstIdData.getData();
		byte[] data = new byte[0x200 + dstData.length];
		// Header bytes that no rule fills stay 0xFF. For example, two 20-byte rules fill bytes 0
		// to 39, and bytes 40 to 511 remain 0xFF.
		Arrays.fill(data, 0, 0x200, (byte) 0xFF);
		// DST_RULE_2 の書き込み処理
		DstRules dstRules = DstRules.loadDstRules(mGattClientService, AirDataConfig.DstInfoFiles.DstRule.RULE_2);
		// With no DST rules loaded, nothing is written and the sequence ends here.
		if (dstRules.getSize() == 0) {
			Log.w(Tag.BLUETOOTH, "failed load dst_rule_2 file.");
			finish();
			return;
		}
		int offset = 0x0000;
		for (int loop = 0, size = dstRules.getSize(); loop < size; loop++) {
			byte[] rule = dstRules.getData(loop);
			System.arraycopy(rule, 0, data, offset, rule.length);
			offset += rule.length;
		}
		// The DST ID data always starts right after the fixed 0x200-byte header, whatever length
		// the rules have.
		System.arraycopy(dstData, 0, data, 0x0200, dstData.length);
		writeDataInfo.mData = data;
		writeData(writeDataInfo, new IOnWriteCallback() {

			@Override
			public void onWrite(WriteState aState) {
				if (aState == WriteState.COMPLETED) {
					// The remote value cache is saved only after a completed write.
					mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
					mGattClientService.saveWatchInfo(mWatchInfo);
				}
				if (aState == WriteState.COMPLETED) {
					// Null makes the next stage read condition data from the watch again rather
					// than reuse the values from before this write.
					nextFromDstData(null);
				} else {
					finish();
				}
			}
		});
	}

	private void loadWatchSoftFiles(ConditionDataInfo aConditionDataInfo) {
		final GattClientService service = mGattClientService;
		final CasioLibUtil.DeviceType deviceType = mDeviceType;
		// The protect version reported by the watch chooses which version, setting and data files
		// are loaded.
		final int protectVersion = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT
				.getVersion(aConditionDataInfo.getVersionInformation());
		final WatchSoftVersion version = WatchSoftVersion.load(service, deviceType, protectVersion);
		final WatchSoftSetting setting = version == null ? null : WatchSoftSetting.load(service, version.isUsePreset(),
				deviceType, protectVersion);
		final WatchSoftData data = setting == null ? null : WatchSoftData.load(service, version.isUsePreset(),
				deviceType, setting.getFileName(), protectVersion);

		if (version == null || setting == null || data == null) {
			// 何もしない
		} else {
			mWatchSoftVersion = version;
			mWatchSoftSetting = setting;
			mWatchSoftData = data;
		}
	}

	private boolean checkUpdateWatchSoft(ConditionDataInfo aConditionDataInfo) {
		if (mWatchSoftVersion == null || mWatchSoftSetting == null) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() nothing data.");
			return false;
		}
		// A forced update is ignored when mKindsOfConnection is 5 (reconnect, per the comment
		// below). In that case the enable flag and version checks below decide as usual.
		if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.WATCH_SOFT) == true) {
			// 5 は再接続
			if (mKindsOfConnection == 5) {
				Log.d(Tag.BLUETOOTH,
						"AirDataSequence - checkUpdateWatchSoft() setting is force update, kind-of-connection is reconnect return setting.");
			} else {
				Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() setting is force update.");
				return true;
			}
		}
		if (mWatchSoftSetting.isEnable() == false) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() setting is disable.");
			return false;
		}
		// The protect version is only logged here; the decision uses the rewritable version alone.
		final int watchProtectVersion = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT
				.getVersion(aConditionDataInfo.getVersionInformation());
		final int watchSoftVersion = RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT
				.getVersion(aConditionDataInfo.getVersionInformation());
		final int localSoftVersion = mWatchSoftVersion.getAppVersion();
		Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() protect-ver=" + watchProtectVersion
				+ ", ver watch=" + watchSoftVersion + ", app=" + localSoftVersion);
		if (watchSoftVersion < 0 || localSoftVersion < 0) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() invalid version data.");
			return false;
		}
		if (watchSoftVersion < localSoftVersion) {
			return true;
		} else {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateWatchSoft() no update.");
			return false;
		}
	}

	private void writeWatchSoft(ConditionDataInfo aConditionDataInfo) {
		WriteDataInfo writeDataInfo = new WriteDataInfo();
		writeDataInfo.mDataType = WriteAirDataType.WATCH_SOFT;
		byte[] buffer = Arrays.copyOf(aConditionDataInfo.getVersionInformation(),
				aConditionDataInfo.getVersionInformation().length);
		// Only the REWRITABLE_WATCH_SOFT field is replaced; the other version fields are sent back
		// as the watch reported them.
		RemoteCasioWatchFeaturesService.VersionInformation.REWRITABLE_WATCH_SOFT.setVersion(buffer,
				mWatchSoftVersion.getAppVersion());
		writeDataInfo.mVersionInformation = buffer;
		writeDataInfo.mTotalDataLength = mWatchSoftSetting.getDataLength();
		writeDataInfo.mAcceptor1 = mWatchSoftSetting.getAcceptor1();
		writeDataInfo.mAcceptor2 = mWatchSoftSetting.getAcceptor2();
		writeDataInfo.mData = mWatchSoftData.getData();
		writeData(writeDataInfo, new IOnWriteCallback() {

			@Override
			public void onWrite(WriteState aState) {
				if (aState == WriteState.COMPLETED) {
					mWatchInfo.setRemoteValueCache(mGattClientService.getRemoteValueCache());
					mGattClientService.saveWatchInfo(mWatchInfo);
				}
				if (aState == WriteState.COMPLETED) {
					nextFromWatchSoft(null);
				} else {
					finish();
				}
			}
		});
	}

	private void loadGpsMapFiles() {
		final GattClientService service = mGattClientService;
		final CasioLibUtil.DeviceType deviceType = mDeviceType;
		final MapVersion version = MapVersion.load(service, deviceType);
		final MapSetting setting = version == null ? null : MapSetting.load(service, version.isUsePreset(), deviceType);
		final MapData data = setting == null ? null : MapData.load(service, version.isUsePreset(), deviceType,
				setting.getFileName());

		if (version == null || setting == null || data == null) {
			// 何もしない
		} else {
			mMapVersion = version;
			mMapSetting = setting;
			mMapData = data;
		}
	}

	private boolean checkUpdateGpsMap(ConditionDataInfo aConditionDataInfo) {
		if (mMapVersion == null || mMapSetting == null) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() nothing data.");
			return false;
		}
		if (CasioLib.getInstance().getConfig().mForceUpdateAirDataTypes.contains(Type.MAP) == true) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() setting is force update.");
			return true;
		}
		if (mMapSetting.isEnable() == false) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() setting is disable.");
			return false;
		}
		final int watchMapVersion = RemoteCasioWatchFeaturesService.VersionInformation.MAP.getVersion(aConditionDataInfo
				.getVersionInformation());
		final int localMapVersion = mMapVersion.getMapVersion();
		final int watchTzDstTblVersion = RemoteCasioWatchFeaturesService.VersionInformation.TZ_DST_TBL
				.getVersion(aConditionDataInfo.getVersionInformation());
		final int localTzDstTblVersion = mMapVersion.getTzDstTblVersion();
		Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() map-ver watch=" + watchMapVersion + ", app="
				+ localMapVersion + ", tz-dst-tbl-ver watch=" + watchTzDstTblVersion + ", app=" + localTzDstTblVersion);
		if (watchMapVersion < 0 || localMapVersion < 0 || watchTzDstTblVersion < 0 || localTzDstTblVersion < 0) {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() invalid version data.");
			return false;
		}
		// Either the map or the TZ/DST table being older on the watch triggers an update. All four
		// values must be non-negative to get this far.
		if (watchMapVersion < localMapVersion || watchTzDstTblVersion < localTzDstTblVersion) {
			return true;
		} else {
			Log.d(Tag.BLUETOOTH, "AirDataSequence - checkUpdateGpsMap() no update.");
			return false;
		}
	}

}
