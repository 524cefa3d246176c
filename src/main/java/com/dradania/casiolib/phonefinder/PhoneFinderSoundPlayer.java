/*
 * Plays a looping phone-finder sound from a content Uri or an asset file. It raises the music
 * stream volume for playback and restores the saved system volume when stopped. playSound resets
 * any current playback, saves the current volume, maps the stored 0–1000 preference onto the upper
 * part of the stream range, and starts playback. It can also post a delayed stop message, which
 * the handler turns into reset. Static helpers build a display name for a sound and check whether
 * a Uri still resolves to content.
 */
package com.dradania.casiolib.phonefinder;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;

public final class PhoneFinderSoundPlayer {

	public static final int VOLUME_TOTAL_COUNT = 1000; // 音量設定値の最大値
	private MediaPlayer mMediaPlayer = null;
	private AssetManager mAssetManager = null;
	/**
	 * -1 means no volume is saved; reset restores only values of 0 or more and then sets -1 again,
	 * so a second reset leaves the volume alone.
	 */
	private int mSystemVolume = -1;

	/**
	 * コンストラクタ。
	 * 
	 * @param context
	 *            サウンドを再生する場所のcontext
	 * @param assetManager
	 *            プリセットのサウンドファイルを読み込むAssetManager
	 */
	public PhoneFinderSoundPlayer(final Context context, AssetManager assetManager) {

		mMediaPlayer = new MediaPlayer();
		mAssetManager = assetManager;

		// Built with the no-argument Handler constructor, so it runs on the looper of the thread
		// that creates the player; a stop message after release is ignored because the player
		// field is then null.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_STOPSOUND:
						if (mMediaPlayer != null) {
							reset(context);
						}
						break;
					default:
						break;
				}
			}
		};
	}

	/**
	 * 音を再生する。再生時間を指定すると指定時間経過後に自動的に音を止めるメッセージを送る。
	 * 
	 * @param context
	 *            サウンドを再生する場所のcontext
	 * @param strFileName
	 *            サウンドファイル名
	 * @param t
	 *            サウンドファイルの再生時間
	 * @return 再生を開始できた場合はtrue
	 */
	// strFileName が Uri でない場合は、asset 内の同名のサウンドファイルを再生する
	public boolean playSound(final Context context, final String strFileName, long t) {

		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// 既に再生中の場合は終了
		mHandler.removeMessages(MSG_STOPSOUND);

		// Reset runs before the volume is saved below, so a previous playback's volume is restored
		// first and the saved value is the user's own, not a raised one.
		reset(context);

		// 再生音量設定の準備
		mMediaPlayer.setVolume(1, 1); // 音量の設定

		mMediaPlayer.setLooping(true);// ループ再生設定

		// 現在のシステム音量を退避
		mSystemVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

		int pfVolume = CasioLibPrefs.getPhoneFinderVolume(context);
		// Clamps the stored preference into 0..VOLUME_TOTAL_COUNT so the mapped volume stays
		// between initVol and audioMaxVol.
		if (pfVolume > VOLUME_TOTAL_COUNT) {
			pfVolume = VOLUME_TOTAL_COUNT;
		} else if (pfVolume < 0) {
			pfVolume = 0;
		}

		int audioMaxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		int audioVolRange = 0;
		int initVol = 0;

		if (CasioLibUtil.isLargePhoneFinderVolume()) {
			initVol = audioMaxVol * 2 / 3;
			audioVolRange = (audioMaxVol - initVol); // pfVolumeが0なら initVol、
														// 最大の1000なら audioMaxVol となる
		} else {
			initVol = audioMaxVol / 2;
			audioVolRange = (audioMaxVol - initVol);
		}
		int tempVol;
		// Integer math truncates; with audioMaxVol 15 and pfVolume 500, the large mode gives
		// initVol 10, range 5 and 5*500/1000+10 = 12, while the normal mode gives initVol 7, range
		// 8 and 4+7 = 11.
		tempVol = (audioVolRange * pfVolume / VOLUME_TOTAL_COUNT) + initVol;

		am.setStreamVolume(AudioManager.STREAM_MUSIC, tempVol, 0); // 再生音量の設定

		boolean ret = false;
		try {
			// Strings that CasioLibUtil treats as a Uri are read through the content resolver;
			// anything else is opened by that name from the assets.
			if (CasioLibUtil.isUri(strFileName)) {
				mMediaPlayer.setDataSource(context, Uri.parse(strFileName));
				mMediaPlayer.prepare(); // 再生準備
				mMediaPlayer.start(); // 再生開始
				ret = true;

			} else {
				AssetFileDescriptor afd = null;
				try {
					afd = mAssetManager.openFd(strFileName);
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					mMediaPlayer.prepare();
					mMediaPlayer.start();

					ret = true;
				} catch (IOException e) {
					Log.e(Log.Tag.OTHER, "catch exception." , e);
				} finally {
					// The descriptor is closed on success and on failure, after prepare has read
					// what it needs.
					if (afd != null) {
						try {
							afd.close();
						} catch (IOException e) {
							Log.e(Log.Tag.OTHER, "catch exception." , e);
						}
					}
				}
			}
		} catch (IOException e) {
			// On any failure ret stays false and no stop message is posted, while the raised
			// stream volume remains until reset is called.
			Log.e(Log.Tag.OTHER, "catch exception." , e);
		}

		// t is a delay in milliseconds; a negative t posts no stop message, so the loop plays
		// until reset is called.
		if (ret && t >= 0) {
			mHandler.sendEmptyMessageDelayed(MSG_STOPSOUND, t);
		}
		return ret;
	}

	/**
	 * プリセットサウンドの一覧取得
	 */
	public static String[] getSoundList() {
		return CasioLib.getInstance().getConfig().mPresetSoundFileNames;
	}

	/**
	 * Returns a Uri's media title, a non-preset path's file name without extension, or a preset's
	 * name only when it is in the current preset list; otherwise it returns an empty string.
	 */
	public static String getSoundName(Context aContext, String aSoundName, boolean aIsPresetSound) {
		String result = "";

		if (CasioLibUtil.isUri(aSoundName)) {
			// Uriの場合は、タイトルを取得して返す
			Cursor cursor = null;
			try {
				Uri soundTempUri = Uri.parse(aSoundName);
				String[] strColumn = { MediaStore.MediaColumns.TITLE };
				cursor = aContext.getContentResolver().query(soundTempUri, strColumn, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
				}
			} catch (Exception e) {
				Log.e(Log.Tag.OTHER, "catch exception." , e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else if (!aIsPresetSound) {
			// プリセットではない場合は、そのままのファイル名を返す
			result = getFileName(aSoundName);
		} else {
			// プリセットの場合
			// 引数で渡されたプリセット候補が、現在有効となっているプリセットサウンドリスト内に
			// 存在しているかどうかで有効性を返す。
			String[] currentSoundList = getSoundList();
			for (String soundName : currentSoundList) {
				if (soundName.equals(aSoundName)) {
					result = getFileName(aSoundName);
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Null and non-Uri names count as valid; only a Uri is checked, and it passes only if its
	 * query returns at least one row.
	 */
	public static boolean isValidMusicUri(Context aContext, String aSoundName) {
		boolean result = true;

		if (aSoundName != null && CasioLibUtil.isUri(aSoundName)) {
			result = false;

			// Uriの場合は、ファイルが存在している（内容が取れる）かどうかを確認する
			Cursor cursor = null;
			try {
				Uri soundTempUri = Uri.parse(aSoundName);
				cursor = aContext.getContentResolver().query(soundTempUri, null, null, null, null);

				// 先頭行に移動できる場合はデータがあることを表す
				if (cursor != null && cursor.moveToFirst()) {
					result = true;
				}
			} catch (Exception e) {
				Log.e(Log.Tag.OTHER, "catch exception." , e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return result;
	}

	private static String getFileName(String aSoundName) {
		String result;

		File f = new File(aSoundName);
		result = f.getName();
		// Strips only the last extension: "dir/a.b.mp3" becomes "a.b", while ".wav" keeps its name
		// because the dot is at index 0.
		int removeLength = result.lastIndexOf('.');
		if (removeLength > 0) {
			result = result.substring(0, removeLength);
		}

		return result;
	}

	/**
	 * サウンドを停止する。
	 */
	// サウンドを停止する(サウンドの再生完了を待たず呼ぶ)
	public void reset(Context context) {
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Returns the player to its idle state so that setDataSource can be called again on the
		// next play.
		mMediaPlayer.reset(); // 再生終了

		// 退避したシステム音量を戻す
		if (mSystemVolume >= 0) {

			am.setStreamVolume(AudioManager.STREAM_MUSIC, mSystemVolume, 0); // 再生音量の設定
			mSystemVolume = -1;
		}
	}

	/**
	 * サウンドの再生中かどうかを取得する。
	 * 
	 * @return サウンドの再生中であるかどうか
	 */
	// サウンドが再生中かどうかの取得
	public boolean isPlaying() {
		return mMediaPlayer.isPlaying();
	}

	/**
	 * MediaPlayerを解放する。
	 */
	// MediaPlayerの解放, サウンドが不要になったときに使用
	public void release() {
		mMediaPlayer.release();
		mMediaPlayer = null;
	}

	/**
	 * The only message the handler acts on; playSound removes any pending one before starting
	 * again.
	 */
	private final static int MSG_STOPSOUND = 2;
	private final Handler mHandler;
}
