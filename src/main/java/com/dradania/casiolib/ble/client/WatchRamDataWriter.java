package com.dradania.casiolib.ble.client;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService.ConvoyRamData;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Watch Ram Data Writer
 */
public class WatchRamDataWriter {
	/** Write Waiting timeout time(milli seconds) */
	private static final long WAIT_WATCH_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(5);
	/** BLE response timeout time(milli seconds) */
	private static final long BLE_RESULT_TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(10);
	/** Message ID: Finish Write Convoy CCC Enable */
	private static final int MSG_FINISH_WRITE_CONVOY_CCC_ENABLE = 1;
	/** Message ID: Finish Write Convoy CCC Disable */
	private static final int MSG_FINISH_WRITE_CONVOY_CCC_DISABLE = 2;
	/** Message ID: Finish Write Start Transaction */
	private static final int MSG_FINISH_WRITE_DRSP_START_TRANSACTION = 3;
	/** Message ID: Finish Write End Transaction */
	private static final int MSG_FINISH_WRITE_DRSP_END_TRANSACTION = 4;
	/** Message ID: Finish Write Convoy */
	private static final int MSG_FINISH_WRITE_CONVOY_WRITE = 5;
	/** Message ID: Changed Convoy Write Notification */
	private static final int MSG_CHANGED_CONVOY_WRITE = 50;
	/** Message ID: Changed Convoy RamVer Notification */
	private static final int MSG_CHANGED_CONVOY_RAMVER_NOTIFICATION = 51;
	/** Message ID: Interrupt Normal */
	private static final int MSG_INTERRUPT_NORMAL = 98;
	/** Message ID: Interrupt Abnormal */
	private static final int MSG_INTERRUPT_ABNORMAL = 99;

	/** GattClientService */
	private final GattClientService mGattClientService;
	/** RemoteCasioWatchFeaturesService */
	private final RemoteCasioWatchFeaturesService mWatchFeaturesService;
	/** WatchFeatureServiceListener */
	private WatchFeatureServiceListener mWatchFeatureServiceListener = new WatchFeatureServiceListener();
	/** HandlerLooper */
	private volatile Looper mHandlerThreadLooper;
	/** Current Handler */
	private volatile Handler mCurrentHandler = null;
	/** Callback interface */
	private final IOnFinishListener mCallback;

	/**
	 * <p>set the GattClientService and {@code IOnFinishListener}</p>
	 * @param aGattClientService GattClientService
	 * @param aCallback IOnFinishListener
	 */
	public WatchRamDataWriter(final GattClientService aGattClientService,
			final IOnFinishListener aCallback) {
		mGattClientService = aGattClientService;
		mWatchFeaturesService = aGattClientService.getCasioWatchFeaturesService();
		mCallback = aCallback;
	}

	/**
	 * Write Ram Data
	 * @param aRamDataType write type
	 */
	public void writeRamData(final RamDataType aRamDataType) {
		// Without the service, onFinish(false) is called synchronously on the caller's thread, and
		// no thread or listener is set up.
		if (mWatchFeaturesService == null) {
			Log.w(Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() not found CASIO Watch Features Service.");
			mCallback.onFinish(false);
			return;
		}

		// A new thread is made per run and its looper is quit in finish(), so every callback to
		// the caller's listener except the early failure runs on this thread.
		final HandlerThread handlerThread = new HandlerThread("watch-ramdata-writer-handler");
		handlerThread.start();
		mHandlerThreadLooper = handlerThread.getLooper();

		// Setup WatchFeatureService Callback
		mWatchFeaturesService.addListener(mWatchFeatureServiceListener);

		// The listener is registered before the handler exists. callHandler() drops any callback
		// while mCurrentHandler is null.
		writeRamData(aRamDataType, new IOnFinishListener() {
			@Override
			public void onFinish(final boolean isSuccess) {
				finish(isSuccess);
			}
		});
	}

	/**
	 * Cleanup and callback
	 * @param isSuccess success or failure
	 */
	private void finish(final boolean isSuccess) {
		Log.d(Tag.BLUETOOTH, "WatchRamDataWriter - finish() success=" + isSuccess);
		// Quitting discards queued messages, including pending timeouts. A callback that arrives
		// before removeListener() posts to a quit looper, and that message is dropped.
		mHandlerThreadLooper.quit();

		mWatchFeaturesService.removeListener(mWatchFeatureServiceListener);
		mCallback.onFinish(isSuccess);
	}

	/**
	 * Write Ram Data
	 * @param aRamDataType write type
	 * @param aCallback callback
	 */
	private void writeRamData(final RamDataType aRamDataType, final IOnFinishListener aCallback) {
		Log.d(Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() type=" + aRamDataType);
		mCurrentHandler = new Handler(mHandlerThreadLooper) {
			/** 処理すべきイベントが発生しているかを確認するフラグ（true：何もしない） */
			private boolean mClose = false;
			/** Convoy Write実行回数 */
			private int mConvoyWriteCount = 0;

			@Override
			public void handleMessage(final Message msg) {
				// This is set once CCC disable completes. Timeouts or callbacks still queued after
				// that are ignored, so onFinish is called only once.
				if (mClose) return;

				final Object obj = msg.obj;
				switch (msg.what) {
					// The transaction starts with command 0, option 3, and then the handler waits
					// 5 s for the ram version notification. If the notification doesn't arrive,
					// MSG_INTERRUPT_NORMAL ends the transaction.
					case MSG_FINISH_WRITE_CONVOY_CCC_ENABLE:
						// WFS READ CASIO DATA REQUEST SPをWRITE
						requestWriteDataRequestSP((byte) 0, (byte) 3);
						// リプライ待ち
						sendEmptyMessageDelayed(MSG_INTERRUPT_NORMAL, WAIT_WATCH_TIMEOUT_TIME);
						break;
					case MSG_CHANGED_CONVOY_WRITE:
						ConvoyRamData crd = null;
						if (obj instanceof ConvoyRamData) {
							crd = (ConvoyRamData) obj;
						}

						// Only a command 0 echo whose address, length and data all equal this
						// RamDataType ends the transaction normally.
						if (crd != null && crd.getCommand() == 0) {
							// 書き込み終了
							if (crd.getWriteAddress() == aRamDataType.getAddress() && crd.getWriteLength() == aRamDataType.getLength()
									&& crd.getWriteData() == aRamDataType.getData()) {
								// WFS WRITE CASIO DATA REQUEST SPをWRITE
								Log.d(Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() completed write.");
								requestWriteDataRequestSP((byte) 4, (byte) 3);
							} else {
								// 想定外のWriteによる状態
								Log.w(Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() mismatch write data. write=[" + aRamDataType.getAddress()
										+ ", " + aRamDataType.getLength() + ", " + aRamDataType.getData() + "]" + " receive=[" + crd
										.getWriteAddress()
										+ ", " + crd.getWriteLength() + ", " + crd.getWriteData() + "]");
								// On a mismatch the connection is dropped instead of ending the
								// transaction, and the run is finished here as a failure.
								mGattClientService.disconnectCompatible();
								mClose = true;
								aCallback.onFinish(false);
							}
						} else {
							Log.w(Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() invalid write data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
						}
						break;
					case MSG_CHANGED_CONVOY_RAMVER_NOTIFICATION:
						// This cancels the 5 s wait armed when CCC enable finished.
						removeMessages(MSG_INTERRUPT_NORMAL);

						ConvoyRamData crdVN = null;
						if (obj instanceof ConvoyRamData) {
							crdVN = (ConvoyRamData) obj;
						}

						if (crdVN != null && crdVN.getCommand() == 2) {
							// WFS WRITE CASIO CONVOY(WRITE)をWRITE
							final int ramVer = crdVN.getRamVer();
							if (aRamDataType.isTargetVersion(ramVer)) {
								requestWriteConvoy(ConvoyRamData.createFromWrite(aRamDataType.getAddress(), aRamDataType.getLength(), aRamDataType.getData()));
							} else {
								Log.d(Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() no target. ramver=" + ramVer);
								// A watch with a non-target ram version gets no write; the
								// transaction is ended normally.
								sendEmptyMessage(MSG_INTERRUPT_NORMAL);
							}
						} else {
							Log.w(Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() invalid ramver notification data.");
							sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
						}
						break;
					case MSG_FINISH_WRITE_CONVOY_WRITE:
						// The first write is issued from the ramver case. Each completed write
						// raises the count, so the first completion triggers one identical
						// retransmit and the second completion triggers none.
						mConvoyWriteCount++;
						// 2回送っても返事が無い場合はサボる
						if (mConvoyWriteCount < 2) {
							requestWriteConvoy(ConvoyRamData.createFromWrite(aRamDataType.getAddress(), aRamDataType.getLength(), aRamDataType.getData()));
						}
						break;
					case MSG_INTERRUPT_NORMAL:
						Log.d(Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() interrupt normal.");
						// The 5 s wait expired or the version was not targeted; in both cases the
						// transaction is closed with command 4.
						requestWriteDataRequestSP((byte) 4, (byte) 3);
						break;
					case MSG_INTERRUPT_ABNORMAL:
						Log.w(Tag.BLUETOOTH, "WatchRamDataWriter - writeRamData() interrupt abnormal.");
						requestWriteDataRequestSP((byte) 4, (byte) 3);
						break;
					case MSG_FINISH_WRITE_CONVOY_CCC_DISABLE:
						mClose = true;
						// Every path that reaches CCC disable ends here with true, including runs
						// ended by MSG_INTERRUPT_NORMAL or MSG_INTERRUPT_ABNORMAL.
						aCallback.onFinish(true);
						break;
					// Order of teardown: end transaction, then CCC disable, then onFinish.
					case MSG_FINISH_WRITE_DRSP_END_TRANSACTION:
						// WFS WRITE CASIO CONVOY CCCのWRITE(無効)を送信
						requestWriteConvoyCcc(false);
						break;
					// Nothing is done here; the 5 s MSG_INTERRUPT_NORMAL armed on CCC enable
					// already covers the wait for the notification.
					case MSG_FINISH_WRITE_DRSP_START_TRANSACTION:
						// the ram version notification is awaited
						break;
					default:
						break;
				}
			}
		};

		// This is the only request issued from the caller's thread; every later step is driven
		// from handleMessage().
		requestWriteConvoyCcc(true);
	}

	/**
	 * <p>Request Write Convoy Ccc</p>
	 * @param isEnable Ccc is enabled
	 */
	private void requestWriteConvoyCcc(final boolean isEnable) {
		Log.d(Tag.BLUETOOTH, "WatchRamDataWriter - requestWriteConvoyCcc() enable=" + isEnable);
		final Handler currentHandler = mCurrentHandler;
		final int enableMsgId;
		if (isEnable) {
			enableMsgId = MSG_FINISH_WRITE_CONVOY_CCC_ENABLE;
		} else {
			enableMsgId = MSG_FINISH_WRITE_CONVOY_CCC_DISABLE;
		}
		// This is armed before the write so the completion callback, whenever it arrives, finds
		// its message id.
		mWatchFeatureServiceListener.setOneTimeWriteCccCallbackMsg(enableMsgId);

		mWatchFeaturesService.writeEnabledCasioConvoyNotification(isEnable);
		// Except for the first call from writeRamData(), this runs on the handler thread, so a
		// completion posted by the write callback stays queued until this method returns and
		// hasMessages() sees it. The 10 s timeout is armed only when no completion has arrived
		// yet, and any later callback cancels it in callHandler().
		final boolean isSending = currentHandler.hasMessages(enableMsgId);
		if (!isSending) {
			currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * <p>Write Request WFS Data Request SP</p>
	 * @param aCommand commands
	 * @param aOption option
	 */
	private void requestWriteDataRequestSP(final byte aCommand, final byte aOption) {
		requestWriteDataRequestSP(aCommand, aOption, 0, 0);
	}

	/**
	 * <p>Write Request WFS Data Request SP</p>
	 * @param aCommand commands
	 * @param aOption option
	 * @param aTargetData target data
	 * @param aWriteData write data
	 */
	private void requestWriteDataRequestSP(final byte aCommand, final byte aOption, final int aTargetData, final int aWriteData) {
		Log.d(Tag.BLUETOOTH, "WatchRamDataWriter - requestWriteWFSDataRequestSP() commands=" + aCommand);
		final Handler currentHandler = mCurrentHandler;
		int successMsg;
		// Only 0 (start) and 4 (end) are accepted. Any other command fails immediately without
		// writing.
		if (aCommand == 0) {
			// start transaction
			successMsg = MSG_FINISH_WRITE_DRSP_START_TRANSACTION;
		} else if (aCommand == 4) {
			// end transaction
			successMsg = MSG_FINISH_WRITE_DRSP_END_TRANSACTION;
		} else {
			Log.w(Tag.BLUETOOTH, "unknown commands. commands=" + aCommand);
			currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
			return;
		}

		mWatchFeatureServiceListener.setOneTimeWriteDataRequestSPCallbackMsg(successMsg);
		mWatchFeaturesService.writeCasioDataRequestSP(aCommand, aOption, aTargetData, aWriteData);
		final boolean isSending = currentHandler.hasMessages(successMsg);
		if (!isSending) {
			currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * <p>Write Request Convoy</p>
	 * @param aConvoyData convoy data
	 */
	private void requestWriteConvoy(final ConvoyRamData aConvoyData) {
		Log.d(Tag.BLUETOOTH, "WatchRamDataWriter - requestWriteConvoy() data=" + CasioLibUtil.toHaxString(aConvoyData.getData()));
		final Handler currentHandler = mCurrentHandler;
		boolean isSending;
		byte command = aConvoyData.getCommand();
		// Only command 0 is written. Any other command interrupts the run without sending
		// anything.
		if (command == 0) {
			final int writeMsg = MSG_FINISH_WRITE_CONVOY_WRITE;
			mWatchFeatureServiceListener.setOneTimeWriteConvoyCallbackMsg(writeMsg);
			mWatchFeaturesService.writeCasioConvoy(aConvoyData.getData());
			isSending = currentHandler.hasMessages(writeMsg);
		} else {
			Log.w(Tag.BLUETOOTH, "unknown command. command=" + command);
			currentHandler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
			return;
		}

		if (!isSending) {
			currentHandler.sendEmptyMessageDelayed(MSG_INTERRUPT_ABNORMAL, BLE_RESULT_TIMEOUT_TIME);
		}
	}

	/**
	 * WatchFeatureServiceListenerImpl
	 */
	private class WatchFeatureServiceListener extends RemoteCasioWatchFeaturesService.RemoteWatchFeatureServiceListenerBase {
		/** onWriteConvoyCcc onlyone callback msg */
		private volatile int mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
		/** onWriteWFSDataRequestSP onlyone callback msg */
		private final List<Integer> mOneTimeWriteDataRequestSPCallbackMsgList = new ArrayList<>();
		/** onWriteWFSConvoy onlyone callback msg */
		private final List<Integer> mOneTimeWriteConvoyCallbackMsgMsgList = new ArrayList<>();
		/** Callback msg lock */
		private final Object mCallbackMsgLock = new Object();

		/**
		 * <p>setup onWriteConvoyCcc callback msg</p>
		 * @param msg callback msg
		 */
		public void setOneTimeWriteCccCallbackMsg(final int msg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteCccCallbackMsg = msg;
			}
		}

		/**
		 * get onWriteConvoyCcc callback msg
		 * @return callback msg
		 */
		public int getOneTimeWriteCccCallbackMsg() {
			synchronized (mCallbackMsgLock) {
				final int msg = mOneTimeWriteCccCallbackMsg;
				// The slot resets after one read, so a second CCC callback with nothing armed
				// yields MSG_INTERRUPT_ABNORMAL and is ignored at the check in onWriteConvoyCcc().
				mOneTimeWriteCccCallbackMsg = MSG_INTERRUPT_ABNORMAL;
				return msg;
			}
		}

		/**
		 * <p>setup onWriteWFSDataRequestSP callback msg</p>
		 * @param msg callback msg
		 */
		public void setOneTimeWriteDataRequestSPCallbackMsg(final int msg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteDataRequestSPCallbackMsgList.add(msg);
			}
		}

		/**
		 * get onWriteWFSDataRequestSP callback msg
		 * @return callback msg
		 */
		public int getOneTimeWriteDataRequestSPCallbackMsg() {
			synchronized (mCallbackMsgLock) {
				int msg = MSG_INTERRUPT_ABNORMAL;
				if (!mOneTimeWriteDataRequestSPCallbackMsgList.isEmpty()) {
					// This is FIFO: each request adds one entry and each callback consumes the
					// oldest. A callback with an empty list gets MSG_INTERRUPT_ABNORMAL, which
					// callHandler() posts.
					msg = mOneTimeWriteDataRequestSPCallbackMsgList.remove(0);
				}
				return msg;
			}
		}

		@Override
		public void onWriteDataRequestSP(final int what) {
			final int msg = getOneTimeWriteDataRequestSPCallbackMsg();
			Log.d(Tag.BLUETOOTH, "WatchRamDataWriter - onWriteDataRequestSP state=" + what + ", msg=" + msg);
			callHandler(what, msg);
		}

		@Override
		public void onWriteConvoyCcc(final int what) {
			final int msg = getOneTimeWriteCccCallbackMsg();
			Log.d(Tag.BLUETOOTH, "WatchRamDataWriter - onWriteConvoyCcc state=" + what + ", msg=" + msg);
			if (msg != MSG_INTERRUPT_ABNORMAL) {
				callHandler(what, msg);
			}
		}

		@Override
		public void onChangedConvoy(final byte[] value) {
			Log.d(Tag.BLUETOOTH, "WatchRamDataWriter - onChangedConvoy value=" + CasioLibUtil.toHaxString(value));
			ConvoyRamData cd = new ConvoyRamData(value);
			int msg;
			// Command 0 is a write echo and command 2 is a ram version notification. Anything else
			// interrupts the run, and the parsed data is passed along either way.
			switch (cd.getCommand()) {
				case 0:
					// write
					msg = MSG_CHANGED_CONVOY_WRITE;
					break;
				case 2:
					// ram version notification
					msg = MSG_CHANGED_CONVOY_RAMVER_NOTIFICATION;
					break;
				default:
					msg = MSG_INTERRUPT_ABNORMAL;
					break;
			}
			// Notifications carry no GATT status, so they are always treated as success.
			callHandler(BluetoothGatt.GATT_SUCCESS, msg, cd);
		}

		/**
		 * <p>setup onWriteWFSConvoy callback msg</p>
		 * @param msg callback msg
		 */
		public void setOneTimeWriteConvoyCallbackMsg(final int msg) {
			synchronized (mCallbackMsgLock) {
				mOneTimeWriteConvoyCallbackMsgMsgList.add(msg);
			}
		}

		/**
		 * get onWriteWFSConvoy callback msg
		 * @return callback msg
		 */
		public int getOneTimeWriteConvoyCallbackMsg() {
			synchronized (mCallbackMsgLock) {
				int msg = MSG_INTERRUPT_ABNORMAL;
				if (!mOneTimeWriteConvoyCallbackMsgMsgList.isEmpty()) {
					msg = mOneTimeWriteConvoyCallbackMsgMsgList.remove(0);
				}
				return msg;
			}
		}

		@Override
		public void onWriteConvoy(final int what) {
			final int msg = getOneTimeWriteConvoyCallbackMsg();
			Log.d(Tag.BLUETOOTH, "WatchRamDataWriter - onWriteConvoy state=" + what + ", msg=" + msg);
			callHandler(what, msg);
		}

		/**
		 * <p>Send the msg to InternalHandler</p>
		 * @param what notification value
		 * @param msg send msg
		 */
		private void callHandler(final int what, final int msg) {
			callHandler(what, msg, null);
		}

		/**
		 * <p>Send the msg and obj to InternalHandler</p>
		 * @param what notification value
		 * @param msg send msg
		 * @param obj send obj
		 */
		private void callHandler(final int what, final int msg, final Object obj) {
			if (msg == MSG_INTERRUPT_ABNORMAL) {
				Log.w(Tag.BLUETOOTH, "WatchRamDataWriter - callHandler interrupt abnormal.");
			}

			Handler handler = mCurrentHandler;
			if (handler != null) {
				// Any callback cancels the pending request timeout, whichever request it answers.
				// A failed GATT status or an unmatched callback re-posts MSG_INTERRUPT_ABNORMAL at
				// once.
				handler.removeMessages(MSG_INTERRUPT_ABNORMAL);
				if (what == BluetoothGatt.GATT_SUCCESS) {
					if (obj == null) {
						handler.sendEmptyMessage(msg);
					} else {
						handler.sendMessage(handler.obtainMessage(msg, obj));
					}
				} else {
					// notification error
					Log.w(Tag.BLUETOOTH, "WatchRamDataWriter is failed. what=" + msg);
					handler.sendEmptyMessage(MSG_INTERRUPT_ABNORMAL);
				}
			}
		}
	}

	/** ConvoyRam Data Type */
	public enum RamDataType {
		/** Mtu Size Setting */
		MTU_SIZE(59156, 2, 23L) {
			@Override
			public boolean isTargetVersion(final int aRamVer) {
				// Only ram versions 1 and 2 receive this write.
				return aRamVer == 1 || aRamVer == 2;
			}
		};

		/** Ram Address */
		private final int mAddress;
		/** Write Data Length */
		private final int mLength;
		/** Write Data */
		private final long mData;

		RamDataType(final int aAddress, final int aLength, final long aData) {
			mAddress = aAddress;
			mLength = aLength;
			mData = aData;
		}

		/**
		 * <p>Address</p>
		 * @return Ram Address
		 */
		public int getAddress() {
			return mAddress;
		}

		/**
		 * <p>Data Length</p>
		 * @return Write Data Length
		 */
		public int getLength() {
			return mLength;
		}

		/**
		 * <p>Data</p>
		 * @return Data
		 */
		public long getData() {
			return mData;
		}

		/**
		 * <p>Target Ram version</p>
		 * @param aRamVer Ram version
		 * @return {@code true} if this RamDataType target the Ram version
		 */
		public abstract boolean isTargetVersion(final int aRamVer);
	}

	/** on finish callback interface */
	public interface IOnFinishListener {
		/**
		 * <p>on finish</p>
		 * @param isSuccess success or failure
		 */
		public void onFinish(final boolean isSuccess);
	}
}
