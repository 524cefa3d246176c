package com.dradania.casiolib.ble.client;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.ble.common.BleUtil;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class RemoteCasioWatchFeaturesService extends RemoteGattServiceBase {

	public interface IWriteConvoyDataListener {
		void onWriteConvoyData(boolean success);
	}

	private final GattClientService mGattClientService;
	private final Handler mServiceHandler;
	private int mConvoyWriteType = -1;

	private void onCasioSettingForHandSetChanged(final byte[] value) {
		if (value == null || value.length == 0) {
			return;
		}

		Log.d(Log.Tag.BLUETOOTH, "onCasioSettingForHandSetChanged() value=" + Arrays.toString(value));

		/* parse
		 */
		final int len = value[0];
		// value[0] is a signed byte, so a byte count of 0 or a negative multiple of 4 passes both
		// checks. The loop then never runs, and an empty list is notified.
		if (len % 4 != 0) {
			Log.w(Log.Tag.BLUETOOTH, "WFS/Setting for Hand Set/Invalid len. len=" + len);
			return;
		}
		// Ensures every 4-byte entry lies inside the array. Bytes past len are ignored.
		if (len + 1 > value.length) {
			Log.w(Log.Tag.BLUETOOTH, "WFS/Setting for Hand Set/Invalid value size. len=" + len + ", size=" + value.length);
			return;
		}
		final List<HandSetCommand> commands = new ArrayList<>();
		for (int i = 1; i < len + 1; ) {
			// Each entry is one nibble byte followed by a little-endian 24-bit counter. For
			// example, 0x21 0x10 0x00 0xFF gives command 1, motor 2 and counter -65520.
			final int settingPart1 = value[i++];
			final int settingPart2 = value[i++];
			final int settingPart3 = value[i++];
			final int settingPart4 = value[i++];

			final int command = (settingPart1 >>> 0) & 0x0f;
			final int motor = (settingPart1 >>> 4) & 0x0f;
			// the top byte is kept signed, so the counter reads back as a signed 24-bit value
			final int counter = (settingPart2 << 0) & 0x000000FF |
					(settingPart3 << 8) & 0x0000FF00 |
					(settingPart4 << 16);

			final HandSetCommand handSetCommand = new HandSetCommand(command);
			handSetCommand.setMotor(motor);
			handSetCommand.setCounter(counter);
			commands.add(handSetCommand);
		}

		notifyOnChangeWfsSettingForHandSet(commands, value);
	}

	public void writeCasioSettingForHandSet(final List<HandSetCommand> commands) {
		// At most 4 commands fit, so len is never above 16. Null or empty input reports status 6
		// without writing.
		if (commands == null || commands.size() == 0 || commands.size() > 4) {
			Log.w(Log.Tag.BLUETOOTH, "Invalid Hand Set commands. " + commands);
			notifyOnWriteWfsSettingForHandSet(6);
			return;
		}

		/* build
		 */
		final int len = commands.size() * 4;
		final byte[] buf = new byte[len + 1];
		int i = 1;
		buf[0] = (byte) len;
		for (HandSetCommand command : commands) {
			final int commandBits = command.getCommandId();
			final int motorBits = command.getMotor();
			final int counterBits = command.getCounter();
			// Motor and command keep only 4 bits each, and the counter keeps its low 24 bits. A
			// counter of -65520 is sent as 0x10 0x00 0xFF and parses back to -65520.
			buf[i++] = (byte) (((motorBits << 4) & 0xF0) | ((commandBits << 0) & 0x0F));
			buf[i++] = (byte) ((counterBits >>> 0) & 0xFF);
			buf[i++] = (byte) ((counterBits >>> 8) & 0xFF);
			buf[i++] = (byte) ((counterBits >>> 16) & 0xFF);
		}
		writeCasioSettingForHandSet(buf);
	}

	public void writeCasioSettingForHandSet(final byte[] buffer) {
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_HAND_SET,
				buffer, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 26);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForHandSet() success=" + success);
		if (!success) {
			notifyOnWriteWfsSettingForHandSet(6);
		}
	}

	public void writeCasioSettingForSTW(final int value) {
		// The value is split into two decimal digits per byte, lowest first, so 123456 becomes the
		// digits 56, 34, 12. Digits above the sixth are dropped.
		final int bcdD1 = BleUtil.toBCDFromInt(value % 100);
		final int bcdD2 = BleUtil.toBCDFromInt(value / 100 % 100);
		final int bcdD3 = BleUtil.toBCDFromInt(value / 10000 % 100);
		final byte[] buf = new byte[]{
				(byte) (bcdD1),
				(byte) (bcdD2),
				(byte) (bcdD3),
		};
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW,
				buf, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 28);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioSettingForSTW() success=" + success);
		if (!success) {
			notifyOnWriteWfsSettingForSTW(6);
		}
	}

	public void readCasioSettingForSTW() {
		final boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_SETTING_FOR_STW, (byte) 28);
		Log.d(Log.Tag.BLUETOOTH, "readCasioSettingForSTW() success=" + success);
		if (!success) {
			// A failed read start reports distance -1, which a decoded read never produces.
			notifyOnReadWfsSettingForSTW(6, -1);
		}
	}

	private void onReadWfsSettingForSTW(final int status, final byte[] value) {
		// Decoding runs even on failure status, where a null value yields distance 0.
		final int distance = getWfsSettingForSTWDistance(value);
		notifyOnReadWfsSettingForSTW(status, distance);
	}

	/**
	 * Decodes the distance from BCD bytes, lowest two digits first.
	 */
	public static int getWfsSettingForSTWDistance(final byte[] value) {
		// Mirrors writeCasioSettingForSTW. A null array gives 0, and a short array sums only the
		// bytes present.
		int distance = 0;
		if (value != null) {
			if (value.length > 0) {
				final int d1 = BleUtil.toIntFromBCD(value[0]);
				distance += d1;
			}
			if (value.length > 1) {
				final int d2 = BleUtil.toIntFromBCD(value[1]);
				distance += d2 * 100;
			}
			if (value.length > 2) {
				final int d3 = BleUtil.toIntFromBCD(value[2]);
				distance += d3 * 10000;
			}
		}
		return distance;
	}

	public void writeEnabledCasioDataRequestSPIndication(final boolean enable) {
		// Disabling uses the shared CCC disable value for both indication and notification.
		final byte[] value = enable ? BleConstants.ENABLE_INDICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
		final boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP,
				BleConstants.GattUuid.CCC, value);
		Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioDataRequestSPIndication() success=" + success);
		if (!success) {
			notifyOnWriteWfsDataRequestSPCcc(6);
		}
	}

	public void writeEnabledCasioDataRequestSPNotification(final boolean enable) {
		final byte[] value = enable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
		final boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP,
				BleConstants.GattUuid.CCC, value);
		Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioDataRequestSPNotification() success=" + success);
		if (!success) {
			notifyOnWriteWfsDataRequestSPCcc(6);
		}
	}

	private void onCasioDataRequestSPChanged(final byte[] value) {
		if (value == null || value.length == 0) {
			return;
		}

		// A missing sp1 or sp2 is reported as -1. A one-byte value therefore still notifies, with
		// sp2 -1.
		byte sp1 = -1;
		byte sp2 = -1;
		int l1 = 0;
		int l2 = 0;
		if (value.length > 0) {
			sp1 = value[0];
		}
		if (value.length > 1) {
			sp2 = value[1];
		}
		// In the GPS log format the value sits in bytes 6..9, little-endian, with byte 6 lowest,
		// and is returned as l1 while l2 stays 0. For example, 0x01 0x02 0x00 0x00 gives 513.
		if (isUseDataRequestSPFormatForGpsLog(sp2)) {
			if (value.length > 9) {
				final int sp2l4 = value[6];
				final int sp2l3 = value[7];
				final int sp2l2 = value[8];
				final int sp2l1 = value[9];
				l1 = (sp2l3 << 8) & 0x0000FF00 |
						(sp2l2 << 16) & 0x00FF0000 |
						(sp2l1 << 24) & 0xFF000000 |
						(sp2l4 << 0) & 0x000000FF;
			}
		} else {
			// Otherwise l1 is 24 bits from bytes 2..4 and l2 is 16 bits from bytes 5..6, both
			// little-endian. A 5- or 6-byte value leaves l2 at 0.
			if (value.length > 4) {
				final int sp1l2 = value[2];
				final int sp1l1 = value[3];
				final int sp2l2 = value[4];
				l1 = (sp1l2 << 0) & 0x000000FF |
						(sp1l1 << 8) & 0x0000FF00 |
						(sp2l2 << 16) & 0x00FF0000;
			}
			if (value.length > 6) {
				final int sp2l4 = value[5];
				final int sp2l3 = value[6];
				l2 = (sp2l4 << 0) & 0x000000FF |
						(sp2l3 << 8) & 0x0000FF00;
			}
		}
		notifyOnChangeWfsDataRequestSP(sp1, sp2, l1, l2);
	}

	public void writeCasioDataRequestSP(final byte sp1, final byte sp2, final int l1) {
		/* the GPS log format carries the value in l2
		 */
		if (isUseDataRequestSPFormatForGpsLog(sp2)) {
			// The wire layout puts this value in the l2 slot (bytes 6..9), which the parser maps
			// back to l1.
			writeCasioDataRequestSP(sp1, sp2, 0, l1);
			return;
		}

		/* build
		 */
		final byte[] buf = new byte[5];
		Arrays.fill(buf, (byte) 0);
		buf[0] = sp1;
		buf[1] = sp2;
		// Only the low 24 bits of l1 are sent, matching the three bytes the parser reads. A total
		// of 0x1000000 would be sent as 0.
		buf[2] = (byte) ((l1 >>> 0) & 0xFF);
		buf[3] = (byte) ((l1 >>> 8) & 0xFF);
		buf[4] = (byte) ((l1 >>> 16) & 0xFF);
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP,
				buf, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioDataRequestSP() success=" + success);
		if (!success) {
			notifyOnWriteWfsDataRequestSP(6);
		}
	}

	public void writeCasioDataRequestSP(final byte sp1, final byte sp2, final int l1, final int l2) {
		/* build
		 */
		final byte[] buf = new byte[3 + 4 + 2 + 1];
		// The 10-byte layout is sp1, sp2, l1 as 4 little-endian bytes, then l2 as 4 little-endian
		// bytes.
		Arrays.fill(buf, (byte) 0);
		final int sp2l1 = l1 >>> 0 & 0xFF;
		final int sp2l2 = l1 >>> 8 & 0xFF;
		final int sp2l3 = l1 >>> 16 & 0xFF;
		final int sp2l4 = l1 >>> 24 & 0xFF;
		final int l2l1 = l2 >>> 0 & 0xFF;
		final int l2l2 = l2 >>> 8 & 0xFF;
		final int l2l3 = l2 >>> 16 & 0xFF;
		final int l2l4 = l2 >>> 24 & 0xFF;

		buf[0] = sp1;
		buf[1] = sp2;
		buf[2] = (byte) ((sp2l1 >>> 0) & 0xFF);
		buf[3] = (byte) ((sp2l2 >>> 0) & 0xFF);
		buf[4] = (byte) ((sp2l3 >>> 0) & 0xFF);
		buf[5] = (byte) ((sp2l4 >>> 0) & 0xFF);

		buf[6] = (byte) ((l2l1 >>> 0) & 0xFF);
		buf[7] = (byte) ((l2l2 >>> 0) & 0xFF);
		buf[8] = (byte) ((l2l3 >>> 0) & 0xFF);
		buf[9] = (byte) ((l2l4 >>> 0) & 0xFF);

		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DATA_REQUEST_SP,
				buf, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioDataRequestSP() success=" + success);
		if (!success) {
			notifyOnWriteWfsDataRequestSP(6);
		}
	}

	public void writeEnabledCasioConvoyNotification(final boolean enable) {
		final BluetoothGattCharacteristic characteristic = getCharacteristic(BleConstants.GattUuid.CASIO_CONVOY);
		if (characteristic != null) {
			mConvoyWriteType = characteristic.getWriteType();
			characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		final byte[] value = enable ? BleConstants.ENABLE_NOTIFICATION_VALUE : BleConstants.DISABLE_NOTIFICATION_VALUE;
		final boolean success = writeDescriptor(BleConstants.GattUuid.CASIO_CONVOY,
				BleConstants.GattUuid.CCC, value);
		Log.d(Log.Tag.BLUETOOTH, "writeEnabledCasioConvoyNotification() success=" + success);
		if (!success) {
			notifyOnWriteWfsConvoyCcc(6);
		}
	}

	public void writeCasioConvoy(final byte[] value) {
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_CONVOY,
				value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioConvoy() success=" + success);
		if (!success) {
			notifyOnWriteWfsConvoy(6);
		}
	}

	/**
	 * Runs a fixed sequence: Data Request SP with sp1 0 and the total byte count, then each chunk
	 * on Convoy, then Data Request SP with sp1 4 and the same count. Only the acknowledgement of
	 * that last write reports true. Any non-success status removes the listener and reports false.
	 * An empty list reports true right after the first acknowledgement, and the closing write is
	 * never sent.
	 */
	public void writeConvoyData(final byte categories, final List<byte[]> dataList, final IWriteConvoyDataListener listener) {
		int totalLength = 0;
		for (byte[] data : dataList) {
			totalLength += data.length;
		}
		final int fTotalLength = totalLength;

		final RemoteWatchFeatureServiceListenerBase watchFeatureServiceListener = new RemoteWatchFeatureServiceListenerBase() {
			// Tells the acknowledgement of the opening Data Request SP write apart from the
			// closing one, since both arrive through onWriteDataRequestSP.
			boolean mBeforeWriteConvoy = true;
			private int mDataIndex = 0;

			@Override
			public void onWriteDataRequestSP(final int status) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					Log.w(Log.Tag.BLUETOOTH, "Failed to write Data Request SP.");
					RemoteCasioWatchFeaturesService.this.removeListener(this);
					listener.onWriteConvoyData(false);
					return;
				}
				if (mBeforeWriteConvoy && dataList.size() > 0) {
					mBeforeWriteConvoy = false;
					mDataIndex = 0;
					writeCasioConvoy(dataList.get(mDataIndex));
					return;
				}
				RemoteCasioWatchFeaturesService.this.removeListener(this);
				listener.onWriteConvoyData(true);
			}

			@Override
			public void onWriteConvoy(final int status) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					Log.w(Log.Tag.BLUETOOTH, "Failed to write Convoy.");
					RemoteCasioWatchFeaturesService.this.removeListener(this);
					listener.onWriteConvoyData(false);
					return;
				}
				// The next chunk goes out 100 ms after the previous chunk is acknowledged. The
				// index advances on the service handler, and the closing write follows the last
				// chunk.
				mServiceHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						++mDataIndex;
						if (mDataIndex < dataList.size()) {
							writeCasioConvoy(dataList.get(mDataIndex));
							return;
						}
						writeCasioDataRequestSP((byte) 4, categories, fTotalLength);
					}

				}, 100L);
			}
		};
		// Registered before the first write, so its acknowledgement cannot arrive before a
		// listener exists.
		addListener(watchFeatureServiceListener);

		writeCasioDataRequestSP((byte) 0, categories, totalLength);
	}

	public void writeCasioDstWatchState(final byte[] value) {
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DST_WATCH_STATE,
				value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 29);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioDstWatchState() success=" + success);
		if (!success) {
			notifyOnWriteWfsDstWatchState(6);
		}
	}

	public void readCasioDstWatchState() {
		final boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_DST_WATCH_STATE, (byte) 29);
		Log.d(Log.Tag.BLUETOOTH, "readCasioDstWatchState() success=" + success);
		if (!success) {
			// A failed read start reports an empty array rather than null.
			notifyOnReadWfsDstWatchState(6, new byte[0]);
		}
	}

	public void writeCasioDstSetting(final byte[] value) {
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DST_SETTING,
				value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 30);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioDstSetting() success=" + success);
		if (!success) {
			notifyOnWriteWfsDstSetting(6);
		}
	}

	public void readCasioDstSetting() {
		final boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_DST_SETTING, (byte) 30);
		Log.d(Log.Tag.BLUETOOTH, "readCasioDstSetting() success=" + success);
		if (!success) {
			notifyOnReadWfsDstSetting(6, new byte[0]);
		}
	}

	public void writeCasioCityName(final byte[] value) {
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_CITY_NAME,
				value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 31);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioCityName() success=" + success);
		if (!success) {
			// A failed write hands the attempted value back to listeners.
			notifyOnWriteWfsCityName(6, value);
		}
	}

	public void readCasioCityName(final byte unit) {
		// City name reads are addressed by id 31 with the unit byte, not by characteristic UUID.
		final boolean success = readCharacteristic((byte) 31, new byte[]{unit});
		Log.d(Log.Tag.BLUETOOTH, "readCasioCityName() unit=" + unit + ", success=" + success);
		if (!success) {
			notifyOnReadWfsCityName(6, new byte[]{unit});
		}
	}

	public void writeCasioVersionInformation(final byte[] value) {
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_VERSION_INFORMATION,
				value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 32);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioVersionInformation() success=" + success);
		if (!success) {
			notifyOnWriteWfsVersionInformation(6);
		}
	}

	public void readCasioVersionInformation() {
		final boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_VERSION_INFORMATION, (byte) 32);
		Log.d(Log.Tag.BLUETOOTH, "readCasioDstVersion() success=" + success);
		if (!success) {
			notifyOnReadWfsVersionInformation(6, new byte[0]);
		}
	}

	public void writeCasioDstTransaction(final byte transactionId, final byte transactionIdCheck) {
		final byte[] buf = new byte[2];
		Arrays.fill(buf, (byte) 0);
		buf[0] = transactionId;
		buf[1] = transactionIdCheck;
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_DST_TRANSACTION,
				buf, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 33);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioDstTransaction() success=" + success);
		if (!success) {
			notifyOnWriteWfsDstTransaction(6);
		}
	}

	/**
	 * Returns the stored 20-digit hex app id, creating and storing a random one if missing.
	 */
	public static String getAppInfoAppId(final Context context) {
		String appId = CasioLibPrefs.getAppInfoAppId(context);
		// A missing id, or one not exactly 20 characters long, is replaced by 10 random bytes
		// written as 20 lowercase hex digits. The new id is stored, so later calls reuse it.
		if (appId == null || appId.length() != 20) {
			final StringBuilder idStringBuilder = new StringBuilder(20);
			byte[] buf = new byte[10];
			new Random().nextBytes(buf);
			for (byte b : buf) {
				// The mask keeps only the high nibble despite the sign extension from >>, so byte
				// -1 becomes "ff".
				idStringBuilder.append(Integer.toHexString(b >> 4 & 0xf));
				idStringBuilder.append(Integer.toHexString(b & 0xf));
			}
			appId = idStringBuilder.toString();
			CasioLibPrefs.setAppInfoAppId(context, appId);
		}
		return appId;
	}

	public void writeCasioAppInformation() {
		final String appId = getAppInfoAppId(mGattClientService);
		final byte[] buf = new byte[10 + 1];
		Arrays.fill(buf, (byte) 0);
		for (int i = 0; i < 10; i++) {
			// Each pair of hex digits parses to one byte. The stored id must be hex, or parseInt
			// throws.
			String hex = appId.substring(i * 2, i * 2 + 2);
			buf[i] = (byte) Integer.parseInt(hex, 16);
		}
		// The read check requires this trailing 0x02.
		buf[10] = 0x02;
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_APP_INFORMATION,
				buf, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 34);
		Log.d(Log.Tag.BLUETOOTH, "writeCasioAppInformation() success=" + success);
		if (!success) {
			notifyOnWriteWfsAppInformation(6);
		}
	}

	public void readCasioAppInformation() {
		final boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_APP_INFORMATION, (byte) 34);
		Log.d(Log.Tag.BLUETOOTH, "readCasioAppInformation() success=" + success);
		if (!success) {
			notifyOnReadWfsAppInformation(6, false);
		}
	}

	private void onReadWfsAppInformation(final int status, final byte[] buf) {
		boolean valid = false;
		// Valid only on success, with at least 11 bytes, byte 10 equal to 0x02, and the first 10
		// bytes matching the stored id. If no id was stored yet, a fresh one is created and the
		// comparison fails.
		if (status == BluetoothGatt.GATT_SUCCESS && buf != null && 10 < buf.length) {
			final StringBuilder idStringBuilder = new StringBuilder(20);
			for (int i = 0; i < 10; i++) {
				byte b = buf[i];
				idStringBuilder.append(Integer.toHexString(b >> 4 & 0xf));
				idStringBuilder.append(Integer.toHexString(b & 0xf));
			}

			final String appId = idStringBuilder.toString();
			valid = (buf[10] & 0xFF) == 0x02 && getAppInfoAppId(mGattClientService).equals(appId);
		}
		notifyOnReadWfsAppInformation(status, valid);
	}

	/**
	 * The name bytes are zero-padded or cut to the device-type limit. The read side strips zero
	 * bytes, so the padding disappears.
	 */
	public void writeCasioWatchName(final String name) {
		/* convert name, limited to the device's length
		 */
		final byte[] buf = Arrays.copyOf(CasioLibUtil.getBytes(name),
				CasioLibUtil.getLimitedWatchNameLength(getDeviceType()));

		/* write GATT
		 */
		final boolean success = writeCharacteristic(BleConstants.GattUuid.CASIO_WATCH_NAME, buf
				, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, (byte) 35);

		/* finalize
		 */
		Log.d(Log.Tag.BLUETOOTH, "writeCasioWatchName() success=" + success);
		if (!success) {
			notifyOnWriteWfsWatchName(6);
		}
	}

	public void readCasioWatchName() {
		final boolean success = readCharacteristic(BleConstants.GattUuid.CASIO_WATCH_NAME, (byte) 35);
		Log.d(Log.Tag.BLUETOOTH, "readCasioWatchName() success=" + success);
		if (!success) {
			// A failed read start reports a null name.
			notifyOnReadWfsWatchName(6, null);
		}
	}

	private void onReadWfsWatchName(final int status, final byte[] watchNameBuffer) {
		String watchName = null;
		if (watchNameBuffer != null) {
			/* remove zero bytes
			 */
			int count0 = 0;
			for (byte b : watchNameBuffer) {
				if (b == 0x00) {
					++count0;
				}
			}

			// Every zero byte is removed, not only trailing ones. A null buffer yields a null
			// name.
			final byte[] buf = new byte[watchNameBuffer.length - count0];
			int i = 0;
			for (byte b : watchNameBuffer) {
				if (b != 0x00) {
					buf[i++] = b;
				}
			}

			/* convert name
			 */
			watchName = CasioLibUtil.toString(buf);
		}

		/* fire event
		 */
		notifyOnReadWfsWatchName(status, watchName);
	}
}
