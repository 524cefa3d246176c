package com.dradania.casiolib.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.dradania.casiolib.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 端末の位置情報設定(ON/OFF)を監視するクラス.
 * <p>
 * The state is read again whenever the system broadcasts a change of the location mode or of the
 * providers, and listeners are told only when the on/off state really changed.
 */
public class LocationSettings {

	/** 位置情報設定の状態変化を受け取るリスナー. */
	public interface IOnStateChangeListener {
		/**
		 * 位置情報設定の状態が変化した.
		 * @param isEnabled 変化後の状態. 位置情報が有効になった場合 true
		 */
		void onSettingsStateChange(boolean isEnabled);
	}

	/** コンテキスト. */
	private final Context mContext;
	/** LocationManager. */
	private final LocationManager mLocationManager;
	/** リスナー. */
	private final CopyOnWriteArrayList<IOnStateChangeListener> mListeners = new CopyOnWriteArrayList<>();
	/** 最後に通知した状態. */
	private boolean mEnabled;

	/** 位置情報設定の変更通知を受け取るレシーバー. */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			boolean enabled = isEnabled();
			Log.d(Log.Tag.OTHER, "LocationSettings#onReceive() action=" + aIntent.getAction() + ", enabled=" + enabled);
			// One change of the setting comes as several broadcasts (mode and each provider).
			if (enabled == mEnabled) {
				return;
			}
			mEnabled = enabled;
			for (IOnStateChangeListener listener : mListeners) {
				listener.onSettingsStateChange(enabled);
			}
		}
	};

	/**
	 * コンストラクタ. 位置情報設定の監視を開始する.
	 * @param aContext コンテキスト
	 */
	public LocationSettings(Context aContext) {
		mContext = aContext;
		mLocationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
		mEnabled = isEnabled();
		IntentFilter filter = new IntentFilter();
		filter.addAction(LocationManager.MODE_CHANGED_ACTION);
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		mContext.registerReceiver(mReceiver, filter);
	}

	/** 監視を終了する. */
	public void close() {
		mContext.unregisterReceiver(mReceiver);
	}

	/**
	 * リスナーを登録する.
	 * @param aListener リスナー
	 */
	public void addListener(IOnStateChangeListener aListener) {
		mListeners.addIfAbsent(aListener);
	}

	/**
	 * リスナーを削除する.
	 * @param aListener リスナー
	 */
	public void removeListener(IOnStateChangeListener aListener) {
		mListeners.remove(aListener);
	}

	/**
	 * 端末の位置情報設定が有効かどうか.
	 * @return 有効な場合 true
	 */
	public boolean isEnabled() {
		if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
			return mLocationManager.isLocationEnabled();
		}
		return Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE,
				Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
	}
}
