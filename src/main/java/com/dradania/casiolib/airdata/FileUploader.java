/*
 * Keeps the locally stored AirData files current. For each requested data type it downloads the
 * files from an S3 bucket or a server URL into a tmp folder, checks them, and moves them into
 * place only when the cloud version is newer. uploadAsync and uploadForceAsync queue one update()
 * run on a single background thread and post the merged Result back to the caller's thread through
 * a Handler. S3 transfers block on a latch and read one shared success flag that only the newest
 * AWSTransferListener may set. The delete methods remove downloaded data directly on the calling
 * thread.
 */
package com.dradania.casiolib.airdata;

import static com.dradania.casiolib.airdata.AirDataConfig.TIMEZONE_UTC;
import static com.dradania.casiolib.airdata.AirDataConfig.toTimeString;

import android.content.Context;
import android.os.Handler;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dradania.casiolib.airdata.AirData.Type;
import com.dradania.casiolib.airdata.AirDataConfig.BleFirmwareDataFiles.BleFirm;
import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles.DstId;
import com.dradania.casiolib.airdata.AirDataConfig.DstInfoFiles.DstRule;
import com.dradania.casiolib.airdata.AirDataConfig.GpsFirmwareDataFiles.CasioFirm;
import com.dradania.casiolib.airdata.AirDataConfig.GpsFirmwareDataFiles.SonyFirm;
import com.dradania.casiolib.airdata.AirDataConfig.WatchSoftFiles.WatchSoft;
import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.blefirmware.BleFirmVersion;
import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstHistory;
import com.dradania.casiolib.airdata.dstinfo.DstIdSetting;
import com.dradania.casiolib.airdata.dstinfo.DstIdVersion;
import com.dradania.casiolib.airdata.dstinfo.DstInfo;
import com.dradania.casiolib.airdata.dstinfo.DstRamadan;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.airdata.dstinfo.DstSelections;
import com.dradania.casiolib.airdata.dstinfo.DstVersion;
import com.dradania.casiolib.airdata.dstinfo.LeapSecond;
import com.dradania.casiolib.airdata.dstinfo.LeapSecondVersion;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.SonyFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapSetting;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftSetting;
import com.dradania.casiolib.airdata.watchsoft.WatchSoftVersion;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.RemoteCasioWatchFeaturesService;
import com.dradania.casiolib.ble.common.BleConstants;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.CasioLibUtil.DeviceType;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.Log.Tag;
import com.dradania.casiolib.util.ServerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Cannot be instantiated from outside. Every public method is static and works through INSTANCE,
 * so callers never hold their own uploader.
 */
public final class FileUploader {

	/**
	 * Name of the scratch folder made inside each target folder. Every update step wipes it,
	 * recreates it, downloads into it and moves files out only after all checks pass, so installed
	 * files are not touched before the replacement step.
	 */
	private static final String OUTPUT_TEMP_FOLDER_NAME		= "tmp";

	/**
	 * The sole instance. Every update run therefore shares one executor thread, one downloader and
	 * one success flag.
	 */
	private static final FileUploader INSTANCE = new FileUploader();

	/**
	 * Upper bound for each wait on an S3 transfer: TimeUnit.SECONDS.toMillis(20) gives 20000 ms.
	 * If the wait runs out before a final state arrives, the flag still holds false from its reset
	 * and the step fails.
	 */
	private static final long TIMEOUT_TIME = TimeUnit.SECONDS.toMillis(20);

	/**
	 * Outcome of the latest S3 transfer. Each step sets it to false before starting a transfer,
	 * the current listener sets it on COMPLETED, FAILED or CANCELED, and the step reads it right
	 * after the latch wait. A count-down that ends await() makes the listener's earlier write
	 * visible to the waiting thread.
	 */
	private boolean mIsAWSS3DownloadSuccessed = false;

	/**
	 * The listener of the transfer currently awaited. Callbacks from any other listener are
	 * ignored.
	 */
	private volatile AWSTransferListener mCurrentListener = null;

	/**
	 * 実行結果
	 */
	public static enum Result {
		/** 正常完了（更新していない） */
		SUCCESS_NO_UPDATE,
		/** 正常完了（更新した） */
		SUCCESS_UPDATE,
		/** 失敗 */
		FAILED
	}

	/**
	 * 実行結果のコールバックリスナー
	 */
	public interface IOnFileUploadedListener {

		/**
		 * 実行結果を通知する<br>
		 * @param aResult 実行結果
		 * @param aUpdateDstRule {@link DstRule}のファイルを更新したか
		 */
		public void onFileUploaded(Result aResult ,boolean aUpdateDstRule);
	}

	/**
	 * 更新の実行結果
	 */
	private static class ResultInfo {
		/** 実行結果 */
		public Result mResult = Result.FAILED;
		/** {@link DstRule}を更新したか */
		public boolean mUpdateDstRule = false;
	}

	/**
	 * Does every transfer in this class. The overload that takes a key, a bucket and a listener
	 * reports its outcome through the listener. The URL overload returns true or false to the
	 * caller.
	 */
	private final ServerUtil.Downloader mDownloader;

	/**
	 * One worker thread, so update runs queue up and never overlap. The shared flag and the
	 * per-folder tmp directories depend on runs being serial.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Constructor
	 */
	private FileUploader() {
		// Built once with the singleton and reused for every transfer of every run.
		mDownloader = new ServerUtil.Downloader();
	}

	/**
	 * ファイルのアップロードを実行する。 <br>
	 * {@link CasioLibPrefs#isAirDataAutoDownloadEnabled(Context)}が有効の場合は、自動ダウンロードを実行する。<br>
	 * 無効の場合は、{@link Result#FAILED}を通知する。
	 * @param aContext コンテキスト
	 * @param aUpdateTypes 更新するデータタイプ
	 * @param aListener 通知リスナー
	 */
	public static void uploadAsync(final Context aContext,
			final Set<Type> aUpdateTypes, final IOnFileUploadedListener aListener) {

		// AirData自動ダウンロード設定が有効な場合は更新する
		if (CasioLibPrefs.isAirDataAutoDownloadEnabled(aContext)) {
			// new Handler() binds to the Looper of the calling thread and throws if that thread
			// has none, so this must be called from a Looper thread such as the main thread. The
			// result is later posted back to that thread.
			INSTANCE.run(aContext, aUpdateTypes, aListener, new Handler());
			// 無効な場合は失敗通知を返す
		} else {
			// Called at once on the caller's thread, before this method returns. The queued path
			// skips a null listener, but this path calls it directly.
			aListener.onFileUploaded(Result.FAILED, false);
		}
	}

	/**
	 * ファイルアップロードの実行を強制する。<br>
	 * {@link CasioLibPrefs#isAirDataAutoDownloadEnabled(Context)}の設定値に関係なく、
	 * 必ずファイルのアップロードを実行する。<br>
	 * 結果の通知方法は{@link #uploadAsync(Context, Set, IOnFileUploadedListener)}と同様。
	 * @param aContext コンテキスト
	 * @param aUpdateTypes 更新するデータタイプ
	 * @param aListener 通知リスナー
	 */
	public static void uploadForceAsync(final Context aContext,
			final Set<Type> aUpdateTypes, final IOnFileUploadedListener aListener) {

		// The same queued run as uploadAsync without the preference check, so it also needs a
		// Looper on the calling thread.
		INSTANCE.run(aContext, aUpdateTypes, aListener, new Handler());
	}

	/**
	 * {@link AirData}でDownloadした{@link Type}ごとのデータを強制削除する。<br>
	 * @param aContext コンテキスト
	 * @param aType {@link AirData.Type}
	 * @param aDeviceType {@link CasioLibUtil.DeviceType}
	 */
	public static void deleteDownloadData(final Context aContext, final Type aType, final CasioLibUtil.DeviceType aDeviceType) {
		// Runs on the caller's thread, not on the update executor. Each branch first removes
		// files. For DST rules and leap seconds it then reloads DstInfo so that its in-memory data
		// matches the disk.
		Log.d(Tag.OTHER, "FileUploader.deleteDownloadData() start airdata-type=" + aType + ", device-type=" + aDeviceType);

		if (aType == Type.DST_INFO) {
			// Dst関連dataを削除
			final CasioLib casioLib = CasioLib.getInstance();
			// The same lock object updateDstRule and updateLeapSecond hold while swapping files,
			// so this delete never interleaves with their replacement steps.
			synchronized (casioLib.getAirData().getDstInfo().getDstFileLockObject()) {
				for (final DstRule file : DstRule.sortFiles()) {
					// MAP_POINT is skipped here, as updateDstRule never downloads or replaces it,
					// so that file survives a DST delete.
					if (file != DstRule.MAP_POINT) {
						CasioLibUtil.deleteFile(file.getLocalFile(aContext, false));
					}
				}
			}
			// Reloaded after the lock is released, so DstInfo's rules reflect the deleted files.
			casioLib.getAirData().getDstInfo().loadDstRuleData(aContext);
			// DstId data is kept per device type, so only the folder for aDeviceType goes. The DST
			// rule files above are looked up without a device type and are removed whatever
			// aDeviceType is.
			CasioLibUtil.deleteFile(DstId.getLocalDir(aContext, false, aDeviceType));
		} else if (aType == Type.LEAP_SECOND) {
			// 閏秒NW時刻関連dataを削除
			final CasioLib casioLib = CasioLib.getInstance();
			synchronized (casioLib.getAirData().getDstInfo().getDstFileLockObject()) {
				// The leap second folder is removed whole under the same lock updateLeapSecond
				// holds while renaming its files.
				CasioLibUtil.deleteFile(AirDataConfig.DstInfoFiles.LeapSecond.getLocalDir(aContext, false));
			}
			// Reload so DstInfo's leap second data matches the emptied folder.
			casioLib.getAirData().getDstInfo().loadLeapSecondData(aContext);
		} else {
			// Folders to remove for the remaining types. A type with no branch below leaves the
			// list empty and nothing is deleted.
			final List<File> files = new ArrayList<File>();
			if (aType == Type.WATCH_SOFT) {
				// ソフト更新プロテクト機能がある場合は、全プロテクトバージョンdataを削除する
				for (final int version : WatchSoft.getHasDataProtectVersions(aContext, aDeviceType)) {
					// Every protect version that has data gets its own folder, and all of them are
					// removed, not only the one a paired watch reports.
					files.add(WatchSoft.getLocalDir(aContext, false, aDeviceType, version));
				}
			} else if (aType == Type.MAP) {
				files.add(AirDataConfig.GpsMapDataFiles.Map.getLocalDir(aContext, false, aDeviceType));
			} else if (aType == Type.SONY_FIRM) {
				files.add(SonyFirm.getLocalDir(aContext, false, aDeviceType));
			} else if (aType == Type.CASIO_FIRM) {
				files.add(CasioFirm.getLocalDir(aContext, false, aDeviceType));
			} else if (aType == Type.BLE_FIRM) {
				files.add(BleFirm.getLocalDir(aContext, false, aDeviceType));
			}
			// No reload follows for these types; only the folders are deleted.
			for (final File file : files) {
				CasioLibUtil.deleteFile(file);
			}
		}

		Log.d(Tag.OTHER, "FileUploader.deleteDownloadData() end");
	}

	/**
	 * {@link AirData}でDownloadした全てのファイルを強制的に削除する。<br>
	 * @param aContext コンテキスト
	 */
	public static void deleteAllData(final Context aContext) {
		Log.d(Tag.OTHER, "FileUploader.deleteAllData()");

		// Removes the folder returned by AirDataConfig.getLocalDir in one call rather than type by
		// type.
		CasioLibUtil.deleteFile(AirDataConfig.getLocalDir(aContext, false));

		// DST情報と閏秒情報を読み直す
		final DstInfo airDataDstRuleData = CasioLib.getInstance().getAirData().getDstInfo();
		// Both reloads run after the delete so the in-memory DST rules and leap second data match
		// the emptied storage.
		airDataDstRuleData.loadDstRuleData(aContext);
		airDataDstRuleData.loadLeapSecondData(aContext);
	}

	/**
	 * Queues one update on the single executor thread and posts exactly one result through
	 * aHandler, whether update() returns or throws.
	 */
	private void run(final Context aContext,
			final Set<Type> aUpdateTypes,
			final IOnFileUploadedListener aListener,
			final Handler aHandler) {
		// execute() returns at once. The work below runs later on the executor thread, after any
		// earlier queued run has finished.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {

				// Starts as FAILED with no DST rule update, which is what the listener receives if
				// update() throws.
				ResultInfo info = new ResultInfo();
				try {
					info = update(aContext, aUpdateTypes);
				} catch (RuntimeException e) {
					// A RuntimeException, such as the one updateDstRule throws for a DstRule value
					// it has no check for, is logged and reported as FAILED instead of escaping
					// the task.
					Log.w(Tag.OTHER, "FileUploader - update() failed. " + e);
				} finally {
					// Copied into a final local because the anonymous Runnable below can only
					// capture final variables, and info is reassigned above.
					final ResultInfo fResultInfo = info;
					aHandler.post(new Runnable() {
						@Override
						public void run() {
							// A null listener is accepted on this path, and the result is then
							// dropped.
							if (aListener != null) {
								aListener.onFileUploaded(fResultInfo.mResult, fResultInfo.mUpdateDstRule);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * DSTや複数ファイルをダウンロードする。
	 */
	private ResultInfo update(final Context aContext, final Set<Type> aUpdateTypes) {
		// Both server flags are read once per run, for logging and to choose the test server. The
		// per-step methods read the S3 flag again from preferences for every transfer.
		boolean useAirDataAWSServer = CasioLibPrefs.isUseAirDataAWSServer(aContext);
		boolean useAirDataTestServer = CasioLibPrefs.isUseAirDataTestServer(aContext);
		Log.d(Tag.OTHER, "FileUploader - update() useAWSServer=" + useAirDataAWSServer
				+ ", useTestServer=" + useAirDataTestServer + ", updateTypes=" + aUpdateTypes);

		// Holds one Result per step that actually ran. Skipped steps add nothing, so an empty list
		// ends as SUCCESS_NO_UPDATE.
		List<Result> statusList = new ArrayList<Result>();

		// AirData処理の結果保持用
		Result dstRuleResult = Result.SUCCESS_NO_UPDATE;
		// DST rules and leap seconds do not depend on the device type, so they are fetched once
		// per run, before the paired watch loop. dstRuleResult keeps its SUCCESS_NO_UPDATE default
		// when DST_INFO is not requested.
		if (aUpdateTypes.contains(Type.DST_INFO)) {
			// DstRuleファイルをダウンロードする
			dstRuleResult = updateDstRule(aContext, useAirDataTestServer);
			statusList.add(dstRuleResult);
			Log.d(Tag.OTHER, "update status DstRule=" + statusList.get(statusList.size() - 1));
		}
		if (aUpdateTypes.contains(Type.LEAP_SECOND)) {
			// NetWork時刻同期閏秒の更新
			statusList.add(updateLeapSecond(aContext, useAirDataTestServer));
			Log.d(Tag.OTHER, "update status LeapSecond=" + statusList.get(statusList.size()-1));
		}

		// 同一ディレクトリの重複チェックを行わない為
		HashSet<File> checkDirs = new HashSet<File>();

		// ペアリング済みの機種ごとに更新する
		for (WatchInfo watchInfo : CasioLib.getInstance().getDBHelper().getPairedWatchInfoList()) {
			// A device name that maps to no DeviceType is skipped and adds no status, as is a type
			// that does not use all AirData files.
			final DeviceType deviceType = DeviceType.getDeviceType(watchInfo.getDeviceName());
			if (deviceType == null) {
				continue;
			}
			// Past this filter, DstId is fetched under any server setting. The later types are
			// fetched only when the S3 server or test server flag is set; otherwise they add no
			// status.
			if (!deviceType.isUseAirDataAllFile()) {
				continue;
			}

			// AIRDATA
			if (aUpdateTypes.contains(Type.DST_INFO)
					&& AirData.isEnableAirDataForDeviceType(Type.DST_INFO, deviceType)) {
				// DstIdファイルをダウンロードする
				statusList.add(updateDstId(aContext, useAirDataTestServer, deviceType, checkDirs));
				Log.d(Tag.OTHER, "update status DstId=" + statusList.get(statusList.size()-1));
			}

			// AWSサーバー又はテストサーバー使用時のみダウンロードする
			if (useAirDataAWSServer || useAirDataTestServer) {

				// WATCH_SOFT
				if (aUpdateTypes.contains(Type.WATCH_SOFT)
						&& AirData.isEnableAirDataForDeviceType(Type.WATCH_SOFT, deviceType)) {
					// ソフト更新プロテクトバージョンを取得
					final byte[] versionInfoValue = watchInfo.getRemoteValueCache().get(
							BleConstants.GattUuid.CASIO_WATCH_FEATURES_SERVICE,
							BleConstants.GattUuid.CASIO_VERSION_INFORMATION);
					// The protect version is read from the cached value of the version information
					// characteristic held for this watch. A value below 0 skips WATCH_SOFT for
					// this watch without adding a status.
					final int protectVersion = RemoteCasioWatchFeaturesService.VersionInformation.PROTECT_WATCH_SOFT
							.getVersion(versionInfoValue);

					// ファイル取得、チェックして問題無ければ旧ファイル削除と置き換えを行う
					if (0 <= protectVersion) {
						// checkDirs is shared across the whole loop. A second watch whose type
						// resolves to the same folder gets SUCCESS_NO_UPDATE without a download,
						// even if the first attempt failed, because that FAILED is already in the
						// list.
						statusList.add(updateWatchSoft(aContext, useAirDataTestServer, deviceType, protectVersion, checkDirs));
						Log.d(Tag.OTHER, "update status WatchSoft=" + statusList.get(statusList.size() - 1));
					}
				}

				// 対応機種のみ
				if (aUpdateTypes.contains(Type.MAP)
						&& AirData.isEnableAirDataForDeviceType(Type.MAP, deviceType)) {
					// Each type is also filtered by isEnableAirDataForDeviceType, so only types
					// this device type supports add a status.
					statusList.add(updateMap(aContext, useAirDataTestServer, deviceType, checkDirs));
					Log.d(Tag.OTHER, "update status Map=" + statusList.get(statusList.size() - 1));
				}
				if (aUpdateTypes.contains(Type.SONY_FIRM)
						&& AirData.isEnableAirDataForDeviceType(Type.SONY_FIRM, deviceType)) {
					statusList.add(updateSonyFirm(aContext, useAirDataTestServer, deviceType, checkDirs));
					Log.d(Tag.OTHER, "update status SonyFirm=" + statusList.get(statusList.size() - 1));
				}

				// 対応機種のみ
				if (aUpdateTypes.contains(Type.CASIO_FIRM)
						&& AirData.isEnableAirDataForDeviceType(Type.CASIO_FIRM, deviceType)) {
					statusList.add(updateCasioFirm(aContext, useAirDataTestServer, deviceType, checkDirs));
					Log.d(Tag.OTHER, "update status CasioFirm=" + statusList.get(statusList.size() - 1));
				}

				// 対応機種のみ
				if (aUpdateTypes.contains(Type.BLE_FIRM)
						&& AirData.isEnableAirDataForDeviceType(Type.BLE_FIRM, deviceType)) {
					statusList.add(updateBleFirm(aContext, useAirDataTestServer, deviceType, checkDirs));
					Log.d(Tag.OTHER, "update status BleFirm=" + statusList.get(statusList.size() - 1));
				}
			}
		}

		// Merged by priority: any FAILED wins, then any SUCCESS_UPDATE, else SUCCESS_NO_UPDATE.
		// For example [SUCCESS_NO_UPDATE, SUCCESS_UPDATE, FAILED] gives FAILED, and
		// [SUCCESS_NO_UPDATE, SUCCESS_UPDATE] gives SUCCESS_UPDATE.
		ResultInfo info = new ResultInfo();
		if (statusList.contains(Result.FAILED)) {
			info.mResult = Result.FAILED;
		} else if (statusList.contains(Result.SUCCESS_UPDATE)) {
			info.mResult = Result.SUCCESS_UPDATE;
		} else {
			info.mResult = Result.SUCCESS_NO_UPDATE;
		}
		// Set from the DST rule step alone. An updated DstId, leap second, map or firmware leaves
		// it false.
		info.mUpdateDstRule = (dstRuleResult == Result.SUCCESS_UPDATE);

		Log.d(Tag.OTHER, "FileUploader - update() return result=" + info.mResult + ", updateDstRule=" + info.mUpdateDstRule);
		return info;
	}

	/**
	 * Downloads the version file and stops unless its number is above the loaded one. It then
	 * downloads and checks each rule file except MAP_POINT, checks the ramadan periods against the
	 * new rules, swaps the files in under the DST lock and reloads DstInfo. Every return before
	 * the swap leaves the installed files as they were.
	 */
	private Result updateDstRule(final Context aContext, final boolean aUseTestServer) {

		Log.d(Tag.OTHER, "FileUploader - updateDstRule()");

		// アクセス用 時刻
		Log.d(Tag.OTHER, "[ACCS] " + toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), TIMEZONE_UTC));

		// Dstデータの更新
		final CasioLib casioLib = CasioLib.getInstance();

		// 対象ディレクトリの取得
		final File localDir = DstRule.getLocalDir(aContext, false);
		final File tmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);
		// Wiping first drops leftovers from an earlier run that stopped midway. mkdirs returns
		// false when the folder could not be made, and the step then fails.
		CasioLibUtil.deleteFile(tmpDir);
		if (!tmpDir.mkdirs()) {
			Log.w(Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
			return Result.FAILED;
		}

		// [VERSION]
		final DstVersion currentDstVersion = casioLib.getAirData().getDstInfo().getDstVersion();
		// The version file lands in tmp under its normal name and serves only as the gate for the
		// rest of the step.
		final File versionFileDown = new File(tmpDir, DstRule.VERSION.getFileName());
		// S3 path: a new latch and listener for this transfer, the flag reset, the download
		// started, then a wait of up to TIMEOUT_TIME. Only a COMPLETED callback leaves the flag
		// true; a timeout, failure or cancel leaves it false.
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			// Reset before the download starts, so a value left by the previous transfer is never
			// read as this one's.
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "updateDstRule version check key=" + DstRule.VERSION.getAWSS3DownloadKey(aUseTestServer) + ", bucket=" + DstRule.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, DstRule.VERSION.getAWSS3DownloadKey(aUseTestServer),
					DstRule.getAWSS3Bucket(aUseTestServer), versionFileDown, listener);
			try {
				// The boolean await returns is not read. Whether the wait ended by count-down,
				// timeout or interrupt, the flag check that follows decides.
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!isAWSSS3DownloadSuccessed()) {
				return Result.FAILED;
			}
		} else {
			Log.d(Tag.OTHER, "updateDstRule version check url=" + DstRule.VERSION.getServerUrl(aUseTestServer));
			// URL path: the call blocks until done, and its boolean result decides directly.
			if (!mDownloader.download(DstRule.VERSION.getServerUrl(aUseTestServer), versionFileDown)) {
				return Result.FAILED;
			}
		}

		// A negative number means the version file is unusable and the step fails. Otherwise the
		// number is the cloud app version.
		final int upVersion = DstVersion.checkDstVersionFile(versionFileDown);
		if (upVersion < 0) {
			return Result.FAILED;
		}

		// Equal counts as up to date: cloud 12 against local 12 returns SUCCESS_NO_UPDATE, and
		// only 13 or more goes on. The tmp folder then keeps the version file until the next run
		// wipes it.
		if (upVersion <= currentDstVersion.getAppVersion()) {
			// バージョン未更新の場合は終わり
			Log.d(Tag.OTHER, "[VALD] no update cloud-app-ver=" + upVersion
					+ ", local-app-ver=" + currentDstVersion.getAppVersion());
			return Result.SUCCESS_NO_UPDATE;
		}
		// The gate copy is removed. If sortFiles lists VERSION, the loop below fetches it again,
		// checks it, and that copy is the one moved into place.
		CasioLibUtil.deleteFile(versionFileDown);

		// [VERSION 以外]
		for (final DstRule file : DstRule.sortFiles()) {
			if (file == DstRule.MAP_POINT) {
				// 地図データは本クラスの経路ではダウンロード・更新されない
				continue;
			}

			// ダウンロード
			final File fileDown = new File(tmpDir, file.getFileName());
			// The result of this transfer, flag or boolean, is not read here. Whether each file is
			// accepted rests entirely on its check below.
			if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
				CountDownLatch countDownLatch = new CountDownLatch(1);
				AWSTransferListener listener = new AWSTransferListener(countDownLatch);
				setAWSSDownloadResult(false);
				Log.d(Tag.OTHER, "updateDstRule file=" + file + ", key=" + file.getAWSS3DownloadKey(aUseTestServer) + ", bucket=" + DstRule.getAWSS3Bucket(aUseTestServer));
				mDownloader.download(aContext, file.getAWSS3DownloadKey(aUseTestServer), DstRule.getAWSS3Bucket(aUseTestServer), fileDown, listener);
				try {
					countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				Log.d(Tag.OTHER, "updateDstRule file=" + file + ", url=" + file.getServerUrl(aUseTestServer));
				mDownloader.download(file.getServerUrl(aUseTestServer), fileDown);
			}

			// ダウンロードしたファイルのチェック
			if (file == DstRule.CITY_HT) {
				// Each file kind has its own format check, and the first one that fails ends the
				// step with nothing replaced.
				if (!CityInfo.Loader.checkCityHtFile(fileDown)) {
					return Result.FAILED;
				}
			} else if (file == DstRule.CITY_HTADD) {
				if (!CityInfo.Loader.checkCityHtAddFile(fileDown)) {
					return Result.FAILED;
				}
			} else if (file == DstRule.CITY_WT) {
				if (!CityInfo.Loader.checkCityWtFile(fileDown)) {
					return Result.FAILED;
				}
			} else if (file == DstRule.RULE || file == DstRule.RULE_2) {
				// RULE and RULE_2 share one checker that is told which of the two it is reading.
				if (!DstRules.checkDstRuleFile(fileDown, file)) {
					return Result.FAILED;
				}
			} else if (file == DstRule.SELECTION) {
				if (!DstSelections.checkDstSlectionFile(fileDown)) {
					return Result.FAILED;
				}
			} else if (file == DstRule.RAMADAN) {
				if (!DstRamadan.checkDstRamadanFile(fileDown)) {
					return Result.FAILED;
				}
			} else if (file == DstRule.HISTORY) {
				if (!DstHistory.checkDstHistoryFile(fileDown)) {
					return Result.FAILED;
				}
			} else if (file == DstRule.VERSION) {
				if (DstVersion.checkDstVersionFile(fileDown) < 0) {
					return Result.FAILED;
				}
			} else {
				// Reached by any DstRule value without a branch above. run() catches the exception
				// and reports FAILED, so a new DstRule value needs a check here before it can be
				// updated.
				throw new RuntimeException("uncheck file. file=" + file);
			}
		}

		// ラマダンチェック呼び出し
		final DstRules downloadDstRules
		= DstRules.loadDstRulesFromFile(new File(tmpDir, DstRule.RULE.getFileName()));
		// On top of the per-file checks, the ramadan data must fit the newly downloaded RULE file,
		// not the installed one and not RULE_2. A mismatch fails before anything is replaced.
		final DstRamadan ramadan = DstRamadan.loadDstRamadanFromFile(new File(tmpDir, DstRule.RAMADAN.getFileName()));
		if (!ramadan.checkDstRamadanPeriod(downloadDstRules)) {
			return Result.FAILED;
		}

		// 置き換え
		synchronized (casioLib.getAirData().getDstInfo().getDstFileLockObject()) {
			// Inside the lock, all installed files are removed first and the new ones are renamed
			// in after, so code taking the same lock never sees old and new files mixed. Targets
			// are removed beforehand because File.renameTo may fail when the target already
			// exists.
			for (DstRule file : DstRule.sortFiles()) {
				if (file == DstRule.MAP_POINT) {
					// 地図データは本クラスの経路ではダウンロード・更新されない
					continue;
				}
				final File fileCur = file.getLocalFile(aContext, false);
				CasioLibUtil.deleteFile(fileCur);
			}
			for (DstRule file : DstRule.sortFiles()) {
				if (file == DstRule.MAP_POINT) {
					// 地図データは本クラスの経路ではダウンロード・更新されない
					continue;
				}
				final File fileSrc = new File(tmpDir, file.getFileName());
				final File fileDst = file.getLocalFile(aContext, false);
				// renameTo reports failure by returning false rather than throwing, so each result
				// is checked.
				if (!fileSrc.renameTo(fileDst)) {
					Log.w(Tag.FILE, "failed to rename " + file.getFileName());
					return Result.FAILED;
				}
			}
		}

		// 読み直し
		casioLib.getAirData().getDstInfo().loadDstRuleData(aContext);
		// Logged after the reload, so it shows the version DstInfo now holds.
		Log.d(Tag.OTHER, "[ADEF] new app-ver="
				+ casioLib.getAirData().getDstInfo().getDstVersion().getAppVersion());

		// 正常
		return Result.SUCCESS_UPDATE;
	}



	/**
	 * Same flow as updateDstRule for the leap second pair: a version gate, the LEAPSECOND file,
	 * then a second copy of the version file, each checked. Both files are moved in under the DST
	 * lock before DstInfo reloads. When no version is loaded, any valid cloud version goes ahead.
	 */
	private Result updateLeapSecond(final Context aContext, final boolean aUseTestServer) {
		Log.d(Tag.OTHER, "FileUploader - updateLeapSecond()");

		// アクセス用 時刻
		Log.d(Tag.OTHER, "[ACCS] " + toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), TIMEZONE_UTC));

		// 閏秒データの更新
		final CasioLib casioLib = CasioLib.getInstance();

		// 対象ディレクトリの取得
		final File localDir = AirDataConfig.DstInfoFiles.LeapSecond.getLocalDir(aContext, false);
		final File tmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);
		CasioLibUtil.deleteFile(tmpDir);
		// Same tmp reset as in the DST rule step, inside the leap second folder.
		if (!tmpDir.mkdirs()) {
			Log.w(Tag.OTHER, "failed create tmp directory. dir="+tmpDir);
			return Result.FAILED;
		}

		// [VERSION]
		final LeapSecondVersion currentVersion = casioLib.getAirData().getDstInfo().getLeapSecondVersion();
		final File versionFileDown = new File(tmpDir, AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getFileName());
		// S3 transfers here follow the same sequence as in updateDstRule: new latch and listener,
		// flag reset, download, bounded wait, flag read.
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update LeapSecond version check key="+AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getAWSS3DownloadKey(aUseTestServer)+", bucket="+AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getAWSS3DownloadKey(aUseTestServer), AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(aUseTestServer), versionFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!isAWSSS3DownloadSuccessed()) {
				return Result.FAILED;
			}
		} else {
			Log.d(Tag.OTHER, "update LeapSecond version check url="+AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getServerUrl(aUseTestServer));
			if (!mDownloader.download(AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getServerUrl(aUseTestServer), versionFileDown)) {
				return Result.FAILED;
			}
		}

		// Returns the cloud version, or a negative number for an unusable file.
		final int upVersion = LeapSecondVersion.checkFile(versionFileDown);
		if (upVersion < 0) {
			return Result.FAILED;
		}

		// With nothing loaded the comparison is skipped. With version 7 loaded, cloud 7 stops here
		// and 8 goes on.
		if (currentVersion != null) {
			if (upVersion <= currentVersion.getAppVersion()) {
				// バージョン未更新の場合は終わり
				Log.d(Tag.OTHER, "[VALD] no update cloud-app-ver=" + upVersion
						+ ", local-app-ver=" + currentVersion.getAppVersion());
				return Result.SUCCESS_NO_UPDATE;
			}
		}
		// The gate copy is removed. The same path is filled again below by a second download of
		// the version file, and that second copy is the one installed.
		CasioLibUtil.deleteFile(versionFileDown);

		// [LEAPSECOND]
		final File leapSecondFileDown = new File(tmpDir, AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getFileName());
		// Unlike the DST rule loop, the transfer result is read here, and a failed download stops
		// the step before the format check.
		final boolean downloadResult;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update LeapSecond key="+AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getAWSS3DownloadKey(aUseTestServer) + ", bucket=" + AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getAWSS3DownloadKey(aUseTestServer), AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(aUseTestServer), leapSecondFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			downloadResult = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update LeapSecond url="+AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getServerUrl(aUseTestServer));
			downloadResult = mDownloader.download(AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getServerUrl(aUseTestServer), leapSecondFileDown);
		}

		if (!downloadResult) {
			return Result.FAILED;
		}
		// Format check on the downloaded leap second data. A bad file fails before any installed
		// file is touched.
		if (!LeapSecond.checkFile(leapSecondFileDown)) {
			return Result.FAILED;
		}

		// The second version download reuses the path just cleared. It is a new transfer, so it is
		// checked again below.
		final File versionFileDownFromServer = new File(tmpDir, AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getFileName());
		final boolean downloadVersionResult;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update LeapSecond version key="+AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getAWSS3DownloadKey(aUseTestServer)+", bucket="+AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getAWSS3DownloadKey(aUseTestServer), AirDataConfig.DstInfoFiles.LeapSecond.getAWSS3Bucket(aUseTestServer), versionFileDownFromServer, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			downloadVersionResult = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update LeapSecond version url="+AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getServerUrl(aUseTestServer));
			downloadVersionResult = mDownloader.download(AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getServerUrl(aUseTestServer), versionFileDownFromServer);
		}

		if (!downloadVersionResult) {
			return Result.FAILED;
		}

		if (LeapSecondVersion.checkFile(versionFileDownFromServer) < 0) {
			return Result.FAILED;
		}

		// 置き換え
		synchronized (casioLib.getAirData().getDstInfo().getDstFileLockObject()) {
			// Both installed files are removed and both new ones renamed while holding the lock
			// that deleteDownloadData and updateDstRule also take.
			final File setting = AirDataConfig.DstInfoFiles.LeapSecond.LEAPSECOND.getLocalFile(aContext, false);
			final File version = AirDataConfig.DstInfoFiles.LeapSecond.VERSION.getLocalFile(aContext, false);
			CasioLibUtil.deleteFile(setting);
			CasioLibUtil.deleteFile(version);
			// HashMap iteration order is not fixed, so the two renames may run in either order.
			// The first failed rename ends the step.
			final Map<File, File> files = new HashMap<File, File>();
			files.put(leapSecondFileDown, setting);
			files.put(versionFileDownFromServer, version);
			for (Map.Entry<File, File> file : files.entrySet()) {
				if (!file.getKey().renameTo(file.getValue())) {
					Log.w(Tag.FILE, "failed to rename " + file.getKey().getName());
					return Result.FAILED;
				}
			}

		}

		// 読み直し
		casioLib.getAirData().getDstInfo().loadLeapSecondData(aContext);
		// Logs the leap second version DstInfo holds after the reload.
		Log.d(Tag.OTHER, "[ADEF] new app-ver="
				+ casioLib.getAirData().getDstInfo().getLeapSecondVersion().getAppVersion());

		// 正常
		return Result.SUCCESS_UPDATE;
	}


	/**
	 * Works per device type. It fetches the DstId version file, a setting file that names the data
	 * file and gives its MD5, that data file, and the version file again, then replaces the
	 * installed set in the device type's DstId folder. aChecked lets each folder be handled once
	 * per run.
	 */
	@SuppressWarnings("unchecked")
	private Result updateDstId(final Context aContext,
			final boolean aUseTestServer,
			final DeviceType aDeviceType,
			final Set<File> aChecked) {
		Log.d(Tag.OTHER, "FileUploader - updateDstId() device-type=" + aDeviceType);

		// アクセス用 時刻
		Log.d(Tag.OTHER, "[ACCS] " + toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), TIMEZONE_UTC));

		// 対象ディレクトリの取得
		final File localDir = DstId.getLocalDir(aContext, false, aDeviceType);

		// The folder is marked before any download, so a later device type with the same folder
		// returns SUCCESS_NO_UPDATE even if this attempt fails. The failure is already counted by
		// the first call.
		if (aChecked.contains(localDir)) {
			// 同一ディレクトリの重複ダウンロードを行わない為
			Log.d(Tag.OTHER, "already checked. dir=" + localDir);
			return Result.SUCCESS_NO_UPDATE;
		}
		aChecked.add(localDir);

		// Same tmp reset as the other steps, here inside this device type's DstId folder.
		final File tmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);
		CasioLibUtil.deleteFile(tmpDir);
		if (tmpDir.mkdirs() == false) {
			Log.w(Tag.OTHER, "failed create tmp directory. dir="+tmpDir);
			return Result.FAILED;
		}

		// [VERSION]
		final DstIdVersion currentDstVersion = DstIdVersion.load(aContext, aDeviceType);
		// The loaded version may be null when nothing is installed for this device type, and the
		// gate below then lets any valid cloud version through.
		final File versionFileDown = new File(tmpDir, DstId.VERSION.getFileName(aDeviceType));
		// Same S3 latch, listener and flag sequence as the other steps. Failure or timeout returns
		// FAILED before anything else is fetched.
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update DstId version check key="+DstId.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+DstId.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, DstId.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType), DstId.getAWSS3Bucket(aUseTestServer), versionFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!isAWSSS3DownloadSuccessed()) {
				return Result.FAILED;
			}
		} else {
			Log.d(Tag.OTHER, "update DstId version check url="+DstId.VERSION.getServerUrl(aUseTestServer, aDeviceType));
			if (!mDownloader.download(DstId.VERSION.getServerUrl(aUseTestServer, aDeviceType), versionFileDown)) {
				return Result.FAILED;
			}
		}

		// Negative means an unusable version file; otherwise it is the cloud app version.
		final int upVersion = DstIdVersion.checkFile(versionFileDown);
		if (upVersion < 0) {
			return Result.FAILED;
		}

		// Example: loaded 3 and cloud 3 stops here; cloud 4 goes on to the setting file.
		if (currentDstVersion != null) {
			if (upVersion <= currentDstVersion.getAppVersion()) {
				// バージョン未更新の場合は終わり
				Log.d(Tag.OTHER, "[VALD] no update cloud-app-ver=" + upVersion
						+ ", local-app-ver=" + currentDstVersion.getAppVersion());
				return Result.SUCCESS_NO_UPDATE;
			}
		}
		// The gate copy is removed. A fresh version file is downloaded after the data and
		// installed.
		CasioLibUtil.deleteFile(versionFileDown);

		// [DstId SETTING]
		final File settingFileDown = new File(tmpDir, DstId.SETTING.getFileName(aDeviceType));
		// The setting file is fetched first because it names the data file and holds the checksum
		// the data must match.
		final boolean result;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update DstId setting key="+DstId.SETTING.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+DstId.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, DstId.SETTING.getAWSS3DownloadKey(aUseTestServer, aDeviceType), DstId.getAWSS3Bucket(aUseTestServer), settingFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update DstId setting url="+DstId.SETTING.getServerUrl(aUseTestServer, aDeviceType));
			result = mDownloader.download(DstId.SETTING.getServerUrl(aUseTestServer, aDeviceType), settingFileDown);
		}
		if (!result) {
			return Result.FAILED;
		}
		// The setting is checked before it is parsed, since its content drives the data download
		// and the checksum test.
		if (!DstIdSetting.checkFile(settingFileDown)) {
			return Result.FAILED;
		}

		// [DstId DATA]
		final DstIdSetting setting = DstIdSetting.load(settingFileDown);
		// The data file keeps the name the setting gives it, both in tmp and after installation.
		final File dataFileDown = new File(tmpDir, setting.getFileName());
		final boolean dataDownloadResult;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update DstId data key="+DstId.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileName())+", bucket="+DstId.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, DstId.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileName()), DstId.getAWSS3Bucket(aUseTestServer), dataFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dataDownloadResult = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update DstId data url=" + DstId.getServerUrl(aUseTestServer, aDeviceType, setting.getFileName()));
			dataDownloadResult = mDownloader.download(DstId.getServerUrl(aUseTestServer, aDeviceType,
					setting.getFileName()), dataFileDown);
		}
		if (!dataDownloadResult) {
			return Result.FAILED;
		}
		// A reported success is not enough on its own: the file must also exist before its
		// checksum is taken.
		if (!dataFileDown.exists()) {
			return Result.FAILED;
		}

		// [CHECK SUM]
		final String checkSum = CasioLibUtil.getMD5CheckSum(dataFileDown);
		// The MD5 of the downloaded bytes must match the value in the setting. Any mismatch fails
		// with nothing replaced.
		if (!CasioLibUtil.isEqualsMD5CheckSum(setting.getCheckSum(), checkSum)) {
			Log.d(Tag.OTHER, "mismatch checksum. checksum1=" + setting.getCheckSum() + ", checksum2=" + checkSum);
			return Result.FAILED;
		}

		// [DstId VERSION]
		final File versionFileDownFromServer = new File(tmpDir, DstId.VERSION.getFileName(aDeviceType));
		// A fresh copy of the version file, taken after the data, is what gets installed. It is
		// only format checked; its number is not compared again.
		final boolean downloadVersionResult;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update DstId version key="+DstId.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+DstId.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, DstId.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType), DstId.getAWSS3Bucket(aUseTestServer), versionFileDownFromServer, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			downloadVersionResult = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update DstId version url="+DstId.VERSION.getServerUrl(aUseTestServer, aDeviceType));
			downloadVersionResult = mDownloader.download(DstId.VERSION.getServerUrl(aUseTestServer, aDeviceType), versionFileDownFromServer);
		}

		if (!downloadVersionResult) {
			return Result.FAILED;
		}

		// Negative means the second version copy is unusable, and the step fails before
		// replacement.
		if (DstIdVersion.checkFile(versionFileDownFromServer) < 0) {
			return Result.FAILED;
		}

		// 置き換え
		final File localSettingFile = DstId.SETTING.getLocalFile(aContext, false, aDeviceType);
		// The installed setting is read before it is deleted because it names the old data file,
		// which may differ from the new one. With no installed setting, only the setting and
		// version paths are cleared.
		final DstIdSetting currentSetting = DstIdSetting.load(aContext, false, aDeviceType);
		final File version = DstId.VERSION.getLocalFile(aContext, false, aDeviceType);
		CasioLibUtil.deleteFile(localSettingFile);
		if (currentSetting != null) {
			final File data = new File(localDir, currentSetting.getFileName());
			CasioLibUtil.deleteFile(data);
		}
		CasioLibUtil.deleteFile(version);

		// Three renames from tmp into the DstId folder, in HashMap order, which is not fixed. The
		// first failed rename ends the step.
		final Map<File, File> files = new HashMap<File, File>();
		files.put(settingFileDown, localSettingFile);
		files.put(dataFileDown, new File(localDir, setting.getFileName()));
		files.put(versionFileDownFromServer, version);
		for (Map.Entry<File, File> file : files.entrySet()) {
			if (!file.getKey().renameTo(file.getValue())) {
				Log.w(Tag.FILE, "failed to rename " + file.getKey().getName());
				return Result.FAILED;
			}
		}

		// Reloaded only for the log line. A null load is logged as -1.
		final DstIdVersion newDstVersion = DstIdVersion.load(aContext, aDeviceType);
		Log.d(Tag.OTHER, "[ADEF] new app-ver="
				+ (newDstVersion == null ? -1 : newDstVersion.getAppVersion()));

		// 正常
		return Result.SUCCESS_UPDATE;
	}

	/**
	 * Same sequence as updateDstId. Every file name, key, URL and folder is also keyed by
	 * aProtectVersion, so each protect version keeps its own version, setting and data files.
	 */
	@SuppressWarnings("unchecked")
	private Result updateWatchSoft(final Context aContext,
			final boolean aUseTestServer,
			final DeviceType aDeviceType,
			final int aProtectVersion,
			final Set<File> aChecked) {
		Log.d(Tag.OTHER, "FileUploader - updateWatchSoft() device-type=" + aDeviceType
				+ ", protect-version=" + aProtectVersion);


		// アクセス用 時刻
		Log.d(Tag.OTHER, "[ACCS] " + toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), TIMEZONE_UTC));

		// 対象ディレクトリの取得
		final File localDir = WatchSoft.getLocalDir(aContext, false, aDeviceType, aProtectVersion);

		// The folder depends on the protect version. Two watches of one device type with different
		// protect versions are both fetched, while identical pairs share one fetch.
		if (aChecked.contains(localDir)) {
			// 同一ディレクトリの重複ダウンロードを行わない為
			Log.d(Tag.OTHER, "already checked. dir=" + localDir);
			return Result.SUCCESS_NO_UPDATE;
		}
		aChecked.add(localDir);

		// tmp is reset inside the folder for this protect version only; other protect versions are
		// left alone.
		final File tmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);
		CasioLibUtil.deleteFile(tmpDir);
		if (tmpDir.mkdirs() == false) {
			Log.w(Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
			return Result.FAILED;
		}

		// [VERSION]
		final WatchSoftVersion currentVersion = WatchSoftVersion.load(aContext, aDeviceType, aProtectVersion);
		// The loaded version is read for this protect version only. A null result means nothing is
		// installed there, so any valid cloud version proceeds.
		final File versionFileDown = new File(tmpDir, WatchSoft.VERSION.getFileName(aDeviceType, aProtectVersion));
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update WatchSoft version check key="+WatchSoft.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType, aProtectVersion)+", bucket="+WatchSoft.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, WatchSoft.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType, aProtectVersion), WatchSoft.getAWSS3Bucket(aUseTestServer), versionFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!isAWSSS3DownloadSuccessed()) {
				return Result.FAILED;
			}
		} else {
			Log.d(Tag.OTHER, "update WatchSoft version check url=" + WatchSoft.VERSION.getServerUrl(aUseTestServer, aDeviceType, aProtectVersion));
			if (!mDownloader.download(WatchSoft.VERSION.getServerUrl(aUseTestServer, aDeviceType, aProtectVersion), versionFileDown)) {
				return Result.FAILED;
			}
		}

		// Negative means an unusable version file; otherwise it is the cloud app version.
		final int upVersion = WatchSoftVersion.checkFile(versionFileDown);
		if (upVersion < 0) {
			return Result.FAILED;
		}

		// Example: loaded 10 and cloud 10 stops here; cloud 11 goes on to fetch the setting.
		if (currentVersion != null) {
			if (upVersion <= currentVersion.getAppVersion()) {
				// バージョン未更新の場合は終わり
				Log.d(Tag.OTHER, "[VALD] no update cloud-app-ver=" + upVersion
						+ ", local-app-ver=" + currentVersion.getAppVersion());
				return Result.SUCCESS_NO_UPDATE;
			}
		}
		CasioLibUtil.deleteFile(versionFileDown);

		// [WatchSoft SETTING]
		final File settingFileDown = new File(tmpDir,
				WatchSoft.SETTING.getFileName(aDeviceType, aProtectVersion));
		// Setting download through S3 or URL. Either way its boolean result is checked next.
		final boolean result;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update WatchSoft setting key="+WatchSoft.SETTING.getAWSS3DownloadKey(aUseTestServer, aDeviceType, aProtectVersion)+", bucket="+WatchSoft.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, WatchSoft.SETTING.getAWSS3DownloadKey(aUseTestServer, aDeviceType, aProtectVersion), WatchSoft.getAWSS3Bucket(aUseTestServer), settingFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update WatchSoft setting url=" + WatchSoft.SETTING.getServerUrl(aUseTestServer, aDeviceType, aProtectVersion));
			result = mDownloader.download(WatchSoft.SETTING.getServerUrl(aUseTestServer, aDeviceType, aProtectVersion), settingFileDown);
		}
		if (!result) {
			return Result.FAILED;
		}
		// The setting is validated before load(), since its file name and checksum drive the data
		// download.
		if (!WatchSoftSetting.checkFile(settingFileDown)) {
			return Result.FAILED;
		}

		// [WatchSoft DATA]
		final WatchSoftSetting setting = WatchSoftSetting.load(settingFileDown);
		// Data file named by the setting, downloaded into tmp under that name.
		final File dataFileDown = new File(tmpDir, setting.getFileName());
		final boolean dataDownloadResult;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update WatchSoft data key="+WatchSoft.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileName(), aProtectVersion)+", bucket="+WatchSoft.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, WatchSoft.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileName(), aProtectVersion), WatchSoft.getAWSS3Bucket(aUseTestServer), dataFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dataDownloadResult = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update WatchSoft data url=" + WatchSoft.getServerUrl(aUseTestServer, aDeviceType, setting.getFileName(), aProtectVersion));
			dataDownloadResult = mDownloader.download(WatchSoft.getServerUrl(aUseTestServer, aDeviceType,
					setting.getFileName(), aProtectVersion), dataFileDown);
		}
		if (!dataDownloadResult) {
			return Result.FAILED;
		}
		if (!dataFileDown.exists()) {
			return Result.FAILED;
		}

		// [CHECK SUM]
		final String checkSum = CasioLibUtil.getMD5CheckSum(dataFileDown);
		// Same MD5 comparison as in updateDstId. A mismatch fails with nothing replaced.
		if (!CasioLibUtil.isEqualsMD5CheckSum(setting.getCheckSum(), checkSum)) {
			Log.d(Tag.OTHER, "mismatch checksum. checksum1=" + setting.getCheckSum() + ", checksum2=" + checkSum);
			return Result.FAILED;
		}

		// [WatchSoft VERSION]
		final File versionFileDownFromServer = new File(tmpDir, WatchSoft.VERSION.getFileName(aDeviceType, aProtectVersion));
		// Second version download into the path cleared after the gate. This copy is installed.
		final boolean downloadVersionResult;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update WatchSoft version key="+WatchSoft.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType, aProtectVersion)+", bucket="+WatchSoft.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, WatchSoft.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType, aProtectVersion), WatchSoft.getAWSS3Bucket(aUseTestServer), versionFileDownFromServer, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			downloadVersionResult = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update WatchSoft version url=" + WatchSoft.VERSION.getServerUrl(aUseTestServer, aDeviceType, aProtectVersion));
			downloadVersionResult = mDownloader.download(WatchSoft.VERSION.getServerUrl(aUseTestServer, aDeviceType, aProtectVersion), versionFileDownFromServer);
		}

		if (!downloadVersionResult) {
			return Result.FAILED;
		}

		// Only a format check; the number is not compared with the gate again.
		if (WatchSoftVersion.checkFile(versionFileDownFromServer) < 0) {
			return Result.FAILED;
		}

		// 置き換え
		final File localSettingFile = WatchSoft.SETTING.getLocalFile(aContext, false, aDeviceType, aProtectVersion);
		// The old setting is read before deletion to find the previous data file's name in this
		// protect version's folder.
		final WatchSoftSetting currentSetting = WatchSoftSetting.load(aContext, false, aDeviceType, aProtectVersion);
		final File version = WatchSoft.VERSION.getLocalFile(aContext, false, aDeviceType, aProtectVersion);
		CasioLibUtil.deleteFile(localSettingFile);
		if (currentSetting != null) {
			final File data = new File(localDir, currentSetting.getFileName());
			CasioLibUtil.deleteFile(data);
		}
		CasioLibUtil.deleteFile(version);

		// Three renames in HashMap order, which is not fixed. The first failed rename ends the
		// step.
		final Map<File, File> files = new HashMap<File, File>();
		files.put(settingFileDown, localSettingFile);
		files.put(dataFileDown, new File(localDir, setting.getFileName()));
		files.put(versionFileDownFromServer, version);
		for (Map.Entry<File, File> file : files.entrySet()) {
			if (!file.getKey().renameTo(file.getValue())) {
				Log.w(Tag.FILE, "failed to rename " + file.getKey().getName());
				return Result.FAILED;
			}
		}

		// Reloaded for the log line only. Null is logged as -1.
		final WatchSoftVersion newVersion = WatchSoftVersion.load(aContext, aDeviceType, aProtectVersion);
		Log.d(Tag.OTHER, "[ADEF] new app-ver="
				+ (newVersion == null ? -1 : newVersion.getAppVersion()));

		// 正常
		return Result.SUCCESS_UPDATE;
	}

	/**
	 * Same sequence as updateDstId for map data. Its version file holds two numbers, a map version
	 * and a tz-dst table version, and an update goes ahead when either is higher than the
	 * installed one.
	 */
	@SuppressWarnings("unchecked")
	private Result updateMap(final Context aContext,
			final boolean aUseTestServer,
			final DeviceType aDeviceType,
			final Set<File> aChecked) {
		Log.d(Tag.OTHER, "FileUploader - updateMap() device-type=" + aDeviceType);

		// アクセス用 時刻
		Log.d(Tag.OTHER, "[ACCS] " + toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), TIMEZONE_UTC));

		// 対象ディレクトリの取得
		final File localDir = AirDataConfig.GpsMapDataFiles.Map.getLocalDir(aContext, false, aDeviceType);

		// One fetch per map folder per run, marked before downloading as in the other per-device
		// steps.
		if (aChecked.contains(localDir)) {
			// 同一ディレクトリの重複ダウンロードを行わない為
			Log.d(Tag.OTHER, "already checked. dir=" + localDir);
			return Result.SUCCESS_NO_UPDATE;
		}
		aChecked.add(localDir);

		final File tmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);
		CasioLibUtil.deleteFile(tmpDir);
		if (tmpDir.mkdirs() == false) {
			Log.w(Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
			return Result.FAILED;
		}

		// [VERSION]
		final MapVersion currentVersion = MapVersion.load(aContext, aDeviceType);
		// Gate copy of the version file, downloaded through S3 or URL with the usual failure
		// returns.
		final File versionFileDown = new File(tmpDir, AirDataConfig.GpsMapDataFiles.Map.VERSION.getFileName(aDeviceType));
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update GpsMapDataFiles version check key="+AirDataConfig.GpsMapDataFiles.Map.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+AirDataConfig.GpsMapDataFiles.Map.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, AirDataConfig.GpsMapDataFiles.Map.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType), AirDataConfig.GpsMapDataFiles.Map.getAWSS3Bucket(aUseTestServer), versionFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!isAWSSS3DownloadSuccessed()) {
				return Result.FAILED;
			}
		} else {
			Log.d(Tag.OTHER, "update GpsMapDataFiles version check url=" + AirDataConfig.GpsMapDataFiles.Map.VERSION.getServerUrl(aUseTestServer, aDeviceType));
			if (!mDownloader.download(AirDataConfig.GpsMapDataFiles.Map.VERSION.getServerUrl(aUseTestServer, aDeviceType), versionFileDown)) {
				return Result.FAILED;
			}
		}

		// Here the check returns a boolean, and the numbers come from a separate load.
		if (!MapVersion.checkFile(versionFileDown)) {
			return Result.FAILED;
		}

		// Even after a passing check, a null load fails the step.
		final MapVersion upVersion = MapVersion.load(versionFileDown);
		if (upVersion == null) {
			return Result.FAILED;
		}

		if (currentVersion != null) {
			// Both numbers must be no higher to skip. With installed (map 5, table 3) and cloud
			// (5, 4), 5<=5 holds but 4<=3 does not, so the update proceeds; cloud (4, 3) skips.
			// Cloud (4, 9) also proceeds although its map number is lower.
			if (upVersion.getMapVersion() <= currentVersion.getMapVersion()
					&& upVersion.getTzDstTblVersion() <= currentVersion.getTzDstTblVersion()) {
				// バージョン未更新の場合は終わり
				Log.d(Tag.OTHER, "[VALD] no update cloud-app [map-ver=" + upVersion.getMapVersion()
						+ ", tz-dst-tbl-ver=" + upVersion.getTzDstTblVersion() + "]"
						+ ", local-app [map-ver=" + currentVersion.getMapVersion()
						+ ", tz-dst-tbl-ver=" + currentVersion.getTzDstTblVersion() + "]");
				return Result.SUCCESS_NO_UPDATE;
			}
		}
		// The gate copy is removed. A second copy is downloaded after the data and installed.
		CasioLibUtil.deleteFile(versionFileDown);

		// [setting]
		final File settingFileDown = new File(tmpDir, AirDataConfig.GpsMapDataFiles.Map.SETTING.getFileName(aDeviceType));
		// Setting download; its boolean result is checked before the format check.
		final boolean result;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update GpsMapDataFiles seting key="+AirDataConfig.GpsMapDataFiles.Map.SETTING.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+AirDataConfig.GpsMapDataFiles.Map.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, AirDataConfig.GpsMapDataFiles.Map.SETTING.getAWSS3DownloadKey(aUseTestServer, aDeviceType), AirDataConfig.GpsMapDataFiles.Map.getAWSS3Bucket(aUseTestServer), settingFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update GpsMapDataFiles seting url=" + AirDataConfig.GpsMapDataFiles.Map.SETTING.getServerUrl(aUseTestServer, aDeviceType));
			result = mDownloader.download(AirDataConfig.GpsMapDataFiles.Map.SETTING.getServerUrl(aUseTestServer, aDeviceType), settingFileDown);
		}
		if (!result) {
			return Result.FAILED;
		}
		// The setting is checked before load(), as it supplies the data file name and its MD5.
		if (!MapSetting.checkFile(settingFileDown)) {
			return Result.FAILED;
		}

		// [data]
		final MapSetting setting = MapSetting.load(settingFileDown);
		// Data file named by the setting and downloaded into tmp.
		final File dataFileDown = new File(tmpDir, setting.getFileName());
		final boolean dataDownloadResult;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update GpsMapDataFiles data key="+AirDataConfig.GpsMapDataFiles.Map.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileName())+", bucket="+AirDataConfig.GpsMapDataFiles.Map.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, AirDataConfig.GpsMapDataFiles.Map.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileName()), AirDataConfig.GpsMapDataFiles.Map.getAWSS3Bucket(aUseTestServer), dataFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dataDownloadResult = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update GpsMapDataFiles data url=" + AirDataConfig.GpsMapDataFiles.Map.getServerUrl(aUseTestServer, aDeviceType, setting.getFileName()));
			dataDownloadResult = mDownloader.download(AirDataConfig.GpsMapDataFiles.Map.getServerUrl(aUseTestServer, aDeviceType,
					setting.getFileName()), dataFileDown);
		}
		if (!dataDownloadResult) {
			return Result.FAILED;
		}
		if (!dataFileDown.exists()) {
			return Result.FAILED;
		}

		// [checkSum]
		final String checkSum = CasioLibUtil.getMD5CheckSum(dataFileDown);
		// The data's MD5 must equal the setting's value, or nothing is replaced.
		if (!CasioLibUtil.isEqualsMD5CheckSum(setting.getCheckSum(), checkSum)) {
			Log.d(Tag.OTHER, "mismatch checksum. checksum1=" + setting.getCheckSum() + ", checksum2=" + checkSum);
			return Result.FAILED;
		}

		// [VERSION]
		final File versionFileDownFromServer = new File(tmpDir, AirDataConfig.GpsMapDataFiles.Map.VERSION.getFileName(aDeviceType));
		// Second version download, whose copy is the one installed.
		final boolean downloadVersionResult;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update GpsMapDataFiles version key="+AirDataConfig.GpsMapDataFiles.Map.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+AirDataConfig.GpsMapDataFiles.Map.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, AirDataConfig.GpsMapDataFiles.Map.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType), AirDataConfig.GpsMapDataFiles.Map.getAWSS3Bucket(aUseTestServer), versionFileDownFromServer, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			downloadVersionResult = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update GpsMapDataFiles version url=" + AirDataConfig.GpsMapDataFiles.Map.VERSION.getServerUrl(aUseTestServer, aDeviceType));
			downloadVersionResult = mDownloader.download(AirDataConfig.GpsMapDataFiles.Map.VERSION.getServerUrl(aUseTestServer, aDeviceType), versionFileDownFromServer);
		}

		if (!downloadVersionResult) {
			return Result.FAILED;
		}

		// Only format checked. Neither map number is compared again.
		if (!MapVersion.checkFile(versionFileDownFromServer)) {
			return Result.FAILED;
		}

		// 置き換え
		final File localSettingFile = AirDataConfig.GpsMapDataFiles.Map.SETTING.getLocalFile(aContext, false, aDeviceType);
		// The old setting supplies the old data file name so that file is removed before the new
		// one moves in.
		final MapSetting currentSetting = MapSetting.load(aContext, false, aDeviceType);
		final File version = AirDataConfig.GpsMapDataFiles.Map.VERSION.getLocalFile(aContext, false, aDeviceType);
		CasioLibUtil.deleteFile(localSettingFile);
		if (currentSetting != null) {
			final File data = new File(localDir, currentSetting.getFileName());
			CasioLibUtil.deleteFile(data);
		}
		CasioLibUtil.deleteFile(version);

		// Three renames in HashMap order, which is not fixed. The first failure ends the step.
		final Map<File, File> files = new HashMap<File, File>();
		files.put(settingFileDown, localSettingFile);
		files.put(dataFileDown, new File(localDir, setting.getFileName()));
		files.put(versionFileDownFromServer, version);
		for (Map.Entry<File, File> file : files.entrySet()) {
			if (!file.getKey().renameTo(file.getValue())) {
				Log.w(Tag.FILE, "failed to rename " + file.getKey().getName());
				return Result.FAILED;
			}
		}

		// Logs -1 for both numbers when the installed version cannot be loaded.
		final MapVersion newMapVersion = MapVersion.load(aContext, aDeviceType);
		if (newMapVersion == null) {
			Log.d(Tag.OTHER, "[ADEF] new map-ver=-1, tz-dst-tbl-ver=-1");
		} else {
			Log.d(Tag.OTHER, "[ADEF] new map-ver=" + newMapVersion.getMapVersion()
					+ ", tz-dst-tbl-ver=" + newMapVersion.getTzDstTblVersion());
		}

		// 正常
		return Result.SUCCESS_UPDATE;
	}

	/**
	 * Same sequence as updateDstId, except that the setting names two data files, Area0 and Area1,
	 * each with its own MD5. Four files are installed together.
	 */
	@SuppressWarnings("unchecked")
	private Result updateSonyFirm(final Context aContext,
			final boolean aUseTestServer,
			final DeviceType aDeviceType,
			final Set<File> aChecked) {
		Log.d(Tag.OTHER, "FileUploader - updateSonyFirm() device-type=" + aDeviceType);


		// アクセス用 時刻
		Log.d(Tag.OTHER, "[ACCS] " + toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), TIMEZONE_UTC));

		// 対象ディレクトリの取得
		final File localDir = SonyFirm.getLocalDir(aContext, false, aDeviceType);

		// One fetch per folder per run, marked before any download.
		if (aChecked.contains(localDir)) {
			// 同一ディレクトリの重複ダウンロードを行わない為
			Log.d(Tag.OTHER, "already checked. dir=" + localDir);
			return Result.SUCCESS_NO_UPDATE;
		}
		aChecked.add(localDir);

		final File tmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);
		CasioLibUtil.deleteFile(tmpDir);
		if (tmpDir.mkdirs() == false) {
			Log.w(Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
			return Result.FAILED;
		}

		// [VERSION]
		final SonyFirmVersion currentVersion = SonyFirmVersion.load(aContext, aDeviceType);
		// Gate copy of the version file, through S3 or URL.
		final File versionFileDown = new File(tmpDir, SonyFirm.VERSION.getFileName(aDeviceType));
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update SonyFirm version check key="+SonyFirm.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+SonyFirm.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, SonyFirm.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType), SonyFirm.getAWSS3Bucket(aUseTestServer), versionFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!isAWSSS3DownloadSuccessed()) {
				return Result.FAILED;
			}
		} else {
			Log.d(Tag.OTHER, "update SonyFirm version check url=" + SonyFirm.VERSION.getServerUrl(aUseTestServer, aDeviceType));
			if (!mDownloader.download(SonyFirm.VERSION.getServerUrl(aUseTestServer, aDeviceType), versionFileDown)) {
				return Result.FAILED;
			}
		}

		// Negative means an unusable version file; otherwise it is the cloud app version.
		final int upVersion = SonyFirmVersion.checkFile(versionFileDown);
		if (upVersion < 0) {
			return Result.FAILED;
		}

		// Example: loaded 2 and cloud 2 stops here; cloud 3 continues.
		if (currentVersion != null) {
			if (upVersion <= currentVersion.getAppVersion()) {
				// バージョン未更新の場合は終わり
				Log.d(Tag.OTHER, "[VALD] no update cloud-app-ver=" + upVersion
						+ ", local-app-ver=" + currentVersion.getAppVersion());
				return Result.SUCCESS_NO_UPDATE;
			}
		}
		CasioLibUtil.deleteFile(versionFileDown);

		// [SonyFirm SETTING]
		final File settingFileDown = new File(tmpDir, SonyFirm.SETTING.getFileName(aDeviceType));
		// Setting download; its result is checked before the format check.
		final boolean result;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update SonyFirm setting key="+SonyFirm.SETTING.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+SonyFirm.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, SonyFirm.SETTING.getAWSS3DownloadKey(aUseTestServer, aDeviceType), SonyFirm.getAWSS3Bucket(aUseTestServer), settingFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update SonyFirm setting url=" + SonyFirm.SETTING.getServerUrl(aUseTestServer, aDeviceType));
			result = mDownloader.download(SonyFirm.SETTING.getServerUrl(aUseTestServer, aDeviceType), settingFileDown);
		}
		if (!result) {
			return Result.FAILED;
		}
		// The setting is validated before load(), since both area file names and checksums come
		// from it.
		if (!SonyFirmSetting.checkFile(settingFileDown)) {
			return Result.FAILED;
		}

		// [SonyFirm DATA]
		final SonyFirmSetting setting = SonyFirmSetting.load(settingFileDown);
		// Area0 is downloaded and checksummed completely before Area1 starts. A failure in either
		// ends the step with nothing replaced.
		final File dataFileDownArea0 = new File(tmpDir, setting.getFileNameArea0());
		final boolean dataDownloadResultArea0;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update SonyFirm data Area0 key="+SonyFirm.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileNameArea0())+", bucket="+SonyFirm.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, SonyFirm.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileNameArea0()), SonyFirm.getAWSS3Bucket(aUseTestServer), dataFileDownArea0, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dataDownloadResultArea0 = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update SonyFirm data Area0 url=" + SonyFirm.getServerUrl(aUseTestServer, aDeviceType, setting.getFileNameArea0()));
			dataDownloadResultArea0 = mDownloader.download(SonyFirm.getServerUrl(aUseTestServer, aDeviceType,
					setting.getFileNameArea0()), dataFileDownArea0);
		}
		if (!dataDownloadResultArea0) {
			return Result.FAILED;
		}
		if (!dataFileDownArea0.exists()) {
			return Result.FAILED;
		}

		// [CHECK SUM Area0]
		final String checkSumArea0 = CasioLibUtil.getMD5CheckSum(dataFileDownArea0);
		if (!CasioLibUtil.isEqualsMD5CheckSum(setting.getCheckSumArea0(), checkSumArea0)) {
			Log.d(Tag.OTHER, "mismatch checksum Area0. checksum1=" + setting.getCheckSumArea0() + ", checksum2=" + checkSumArea0);
			return Result.FAILED;
		}


		// [SonyFirm DATA]
		final File dataFileDownArea1 = new File(tmpDir, setting.getFileNameArea1());
		// Area1 is handled exactly like Area0, using its own name and checksum from the same
		// setting.
		final boolean dataDownloadResultArea1;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update SonyFirm data Area1 key="+SonyFirm.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileNameArea1())+", bucket="+SonyFirm.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, SonyFirm.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileNameArea1()), SonyFirm.getAWSS3Bucket(aUseTestServer), dataFileDownArea1, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dataDownloadResultArea1 = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update SonyFirm data Area1 url=" + SonyFirm.getServerUrl(aUseTestServer, aDeviceType, setting.getFileNameArea1()));
			dataDownloadResultArea1 = mDownloader.download(SonyFirm.getServerUrl(aUseTestServer, aDeviceType,
					setting.getFileNameArea1()), dataFileDownArea1);
		}
		if (!dataDownloadResultArea1) {
			return Result.FAILED;
		}
		// Area1 must exist on disk before its checksum is taken.
		if (!dataFileDownArea1.exists()) {
			return Result.FAILED;
		}

		// [CHECK SUM Area1]
		final String checkSumArea1 = CasioLibUtil.getMD5CheckSum(dataFileDownArea1);
		// Area1's MD5 must match too; passing Area0 alone is not enough.
		if (!CasioLibUtil.isEqualsMD5CheckSum(setting.getCheckSumArea1(), checkSumArea1)) {
			Log.d(Tag.OTHER, "mismatch checksum Area1. checksum1=" + setting.getCheckSumArea1() + ", checksum2=" + checkSumArea1);
			return Result.FAILED;
		}

		// [VERSION]
		final File versionFileDownFromServer = new File(tmpDir, SonyFirm.VERSION.getFileName(aDeviceType));
		// Second version download, installed with the two data files.
		final boolean downloadVersionResult;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update SonyFirm version key="+SonyFirm.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+SonyFirm.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, SonyFirm.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType), SonyFirm.getAWSS3Bucket(aUseTestServer), versionFileDownFromServer, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			downloadVersionResult = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update SonyFirm version url=" + SonyFirm.VERSION.getServerUrl(aUseTestServer, aDeviceType));
			downloadVersionResult = mDownloader.download(SonyFirm.VERSION.getServerUrl(aUseTestServer, aDeviceType), versionFileDownFromServer);
		}

		if (!downloadVersionResult) {
			return Result.FAILED;
		}

		// Only format checked, not compared with the gate again.
		if (SonyFirmVersion.checkFile(versionFileDownFromServer) < 0) {
			return Result.FAILED;
		}

		// 置き換え
		final File localSettingFile = SonyFirm.SETTING.getLocalFile(aContext, false, aDeviceType);
		// The old setting supplies both old data file names, so both are removed before the new
		// pair moves in.
		final SonyFirmSetting currentSetting = SonyFirmSetting.load(aContext, false, aDeviceType);
		final File version = SonyFirm.VERSION.getLocalFile(aContext, false, aDeviceType);
		CasioLibUtil.deleteFile(localSettingFile);
		if (currentSetting != null) {
			final File dataArea0 = new File(localDir, currentSetting.getFileNameArea0());
			final File dataArea1 = new File(localDir, currentSetting.getFileNameArea1());
			CasioLibUtil.deleteFile(dataArea0);
			CasioLibUtil.deleteFile(dataArea1);
		}
		CasioLibUtil.deleteFile(version);

		// Four renames in HashMap order, which is not fixed. The first failure ends the step.
		final Map<File, File> files = new HashMap<File, File>();
		files.put(settingFileDown, localSettingFile);
		files.put(dataFileDownArea0, new File(localDir, setting.getFileNameArea0()));
		files.put(dataFileDownArea1, new File(localDir, setting.getFileNameArea1()));
		files.put(versionFileDownFromServer, version);
		for (Map.Entry<File, File> file : files.entrySet()) {
			if (!file.getKey().renameTo(file.getValue())) {
				Log.w(Tag.FILE, "failed to rename " + file.getKey().getName());
				return Result.FAILED;
			}
		}

		// Reloaded for the log line only. Null is logged as -1.
		final SonyFirmVersion newVersion = SonyFirmVersion.load(aContext, aDeviceType);
		Log.d(Tag.OTHER, "[ADEF] new app-ver="
				+ (newVersion == null ? -1 : newVersion.getAppVersion()));

		// 正常
		return Result.SUCCESS_UPDATE;
	}

	/**
	 * Same sequence as updateDstId, using the CasioFirm folder, one data file and one MD5 from its
	 * setting.
	 */
	@SuppressWarnings("unchecked")
	private Result updateCasioFirm(final Context aContext,
			final boolean aUseTestServer,
			final DeviceType aDeviceType,
			final Set<File> aChecked) {
		Log.d(Tag.OTHER, "FileUploader - updateCasioFirm() device-type=" + aDeviceType);


		// アクセス用 時刻
		Log.d(Tag.OTHER, "[ACCS] " + toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), TIMEZONE_UTC));

		// 対象ディレクトリの取得
		final File localDir = CasioFirm.getLocalDir(aContext, false, aDeviceType);

		// One fetch per folder per run, marked before any download.
		if (aChecked.contains(localDir)) {
			// 同一ディレクトリの重複ダウンロードを行わない為
			Log.d(Tag.OTHER, "already checked. dir=" + localDir);
			return Result.SUCCESS_NO_UPDATE;
		}
		aChecked.add(localDir);

		final File tmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);
		CasioLibUtil.deleteFile(tmpDir);
		if (tmpDir.mkdirs() == false) {
			Log.w(Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
			return Result.FAILED;
		}

		// [VERSION]
		final CasioFirmVersion currentVersion = CasioFirmVersion.load(aContext, aDeviceType);
		// Gate copy of the version file, through S3 or URL.
		final File versionFileDown = new File(tmpDir, CasioFirm.VERSION.getFileName(aDeviceType));
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update CasioFirm version check key="+CasioFirm.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+CasioFirm.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, CasioFirm.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType), CasioFirm.getAWSS3Bucket(aUseTestServer), versionFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!isAWSSS3DownloadSuccessed()) {
				return Result.FAILED;
			}
		} else {
			Log.d(Tag.OTHER, "update CasioFirm version check url=" + CasioFirm.VERSION.getServerUrl(aUseTestServer, aDeviceType));
			if (!mDownloader.download(CasioFirm.VERSION.getServerUrl(aUseTestServer, aDeviceType), versionFileDown)) {
				return Result.FAILED;
			}
		}

		// Negative means an unusable version file; otherwise it is the cloud app version.
		final int upVersion = CasioFirmVersion.checkFile(versionFileDown);
		if (upVersion < 0) {
			return Result.FAILED;
		}

		// Example: loaded 5 and cloud 5 stops; cloud 6 continues.
		if (currentVersion != null) {
			if (upVersion <= currentVersion.getAppVersion()) {
				// バージョン未更新の場合は終わり
				Log.d(Tag.OTHER, "[VALD] no update cloud-app-ver=" + upVersion
						+ ", local-app-ver=" + currentVersion.getAppVersion());
				return Result.SUCCESS_NO_UPDATE;
			}
		}
		CasioLibUtil.deleteFile(versionFileDown);

		// [CasioFirm SETTING]
		final File settingFileDown = new File(tmpDir, CasioFirm.SETTING.getFileName(aDeviceType));
		// Setting download; its result is checked before the format check.
		final boolean result;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update CasioFirm setting key="+CasioFirm.SETTING.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+CasioFirm.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, CasioFirm.SETTING.getAWSS3DownloadKey(aUseTestServer, aDeviceType), CasioFirm.getAWSS3Bucket(aUseTestServer), settingFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update CasioFirm setting url=" + CasioFirm.SETTING.getServerUrl(aUseTestServer, aDeviceType));
			result = mDownloader.download(CasioFirm.SETTING.getServerUrl(aUseTestServer, aDeviceType), settingFileDown);
		}
		if (!result) {
			return Result.FAILED;
		}
		// The setting is validated before load(), since it names the data file and its checksum.
		if (!CasioFirmSetting.checkFile(settingFileDown)) {
			return Result.FAILED;
		}

		// [CasioFirm DATA]
		final CasioFirmSetting setting = CasioFirmSetting.load(settingFileDown);
		// Data file named by the setting, downloaded into tmp.
		final File dataFileDown = new File(tmpDir, setting.getFileName());
		final boolean dataDownloadResult;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update CasioFirm data key="+CasioFirm.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileName())+", bucket="+CasioFirm.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, CasioFirm.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileName()), CasioFirm.getAWSS3Bucket(aUseTestServer), dataFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dataDownloadResult = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update CasioFirm data url=" + CasioFirm.getServerUrl(aUseTestServer, aDeviceType, setting.getFileName()));
			dataDownloadResult = mDownloader.download(CasioFirm.getServerUrl(aUseTestServer, aDeviceType,
					setting.getFileName()), dataFileDown);
		}
		if (!dataDownloadResult) {
			return Result.FAILED;
		}
		if (!dataFileDown.exists()) {
			return Result.FAILED;
		}

		// [CHECK SUM]
		final String checkSum = CasioLibUtil.getMD5CheckSum(dataFileDown);
		// MD5 of the data must equal the setting's value, or nothing is replaced.
		if (!CasioLibUtil.isEqualsMD5CheckSum(setting.getCheckSum(), checkSum)) {
			Log.d(Tag.OTHER, "mismatch checksum. checksum1=" + setting.getCheckSum() + ", checksum2=" + checkSum);
			return Result.FAILED;
		}

		// [VERSION]
		final File versionFileDownFromServer = new File(tmpDir, CasioFirm.VERSION.getFileName(aDeviceType));
		// Second version download, whose copy is installed.
		final boolean downloadVersionResult;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update CasioFirm version key="+CasioFirm.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+CasioFirm.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, CasioFirm.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType), CasioFirm.getAWSS3Bucket(aUseTestServer), versionFileDownFromServer, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			downloadVersionResult = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update CasioFirm version url=" + CasioFirm.VERSION.getServerUrl(aUseTestServer, aDeviceType));
			downloadVersionResult = mDownloader.download(CasioFirm.VERSION.getServerUrl(aUseTestServer, aDeviceType), versionFileDownFromServer);
		}

		if (!downloadVersionResult) {
			return Result.FAILED;
		}

		// Only format checked, not compared with the gate again.
		if (CasioFirmVersion.checkFile(versionFileDownFromServer) < 0) {
			return Result.FAILED;
		}

		// 置き換え
		final File localSettingFile = CasioFirm.SETTING.getLocalFile(aContext, false, aDeviceType);
		// The old setting is read before deletion to find the previous data file name.
		final CasioFirmSetting currentSetting = CasioFirmSetting.load(aContext, false, aDeviceType);
		final File version = CasioFirm.VERSION.getLocalFile(aContext, false, aDeviceType);
		CasioLibUtil.deleteFile(localSettingFile);
		if (currentSetting != null) {
			final File data = new File(localDir, currentSetting.getFileName());
			CasioLibUtil.deleteFile(data);
		}
		CasioLibUtil.deleteFile(version);

		// Three renames in HashMap order, which is not fixed. The first failure ends the step.
		final Map<File, File> files = new HashMap<File, File>();
		files.put(settingFileDown, localSettingFile);
		files.put(dataFileDown, new File(localDir, setting.getFileName()));
		files.put(versionFileDownFromServer, version);
		for (Map.Entry<File, File> file : files.entrySet()) {
			if (!file.getKey().renameTo(file.getValue())) {
				Log.w(Tag.FILE, "failed to rename " + file.getKey().getName());
				return Result.FAILED;
			}
		}

		// Reloaded for the log line only. Null is logged as -1.
		final CasioFirmVersion newVersion = CasioFirmVersion.load(aContext, aDeviceType);
		Log.d(Tag.OTHER, "[ADEF] new app-ver="
				+ (newVersion == null ? -1 : newVersion.getAppVersion()));

		// 正常
		return Result.SUCCESS_UPDATE;
	}

	/**
	 * Same sequence as updateDstId, using the BleFirm folder, one data file and one MD5 from its
	 * setting.
	 */
	@SuppressWarnings("unchecked")
	private Result updateBleFirm(final Context aContext,
			final boolean aUseTestServer,
			final DeviceType aDeviceType,
			final Set<File> aChecked) {
		Log.d(Tag.OTHER, "FileUploader - updateBleFirm() device-type=" + aDeviceType);

		// アクセス用 時刻
		Log.d(Tag.OTHER, "[ACCS] " + toTimeString(TimeCorrectInfo.getInstance().currentTimeMillis(), TIMEZONE_UTC));

		// 対象ディレクトリの取得
		final File localDir = BleFirm.getLocalDir(aContext, false, aDeviceType);

		// One fetch per folder per run, marked before any download.
		if (aChecked.contains(localDir)) {
			// 同一ディレクトリの重複ダウンロードを行わない為
			Log.d(Tag.OTHER, "already checked. dir=" + localDir);
			return Result.SUCCESS_NO_UPDATE;
		}
		aChecked.add(localDir);

		final File tmpDir = new File(localDir, OUTPUT_TEMP_FOLDER_NAME);
		CasioLibUtil.deleteFile(tmpDir);
		if (tmpDir.mkdirs() == false) {
			Log.w(Tag.OTHER, "failed create tmp directory. dir=" + tmpDir);
			return Result.FAILED;
		}

		// [VERSION]
		final BleFirmVersion currentVersion = BleFirmVersion.load(aContext, aDeviceType);
		// Gate copy of the version file, through S3 or URL.
		final File versionFileDown = new File(tmpDir, BleFirm.VERSION.getFileName(aDeviceType));
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update BlesFirm version check key="+BleFirm.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+BleFirm.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, BleFirm.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType), BleFirm.getAWSS3Bucket(aUseTestServer), versionFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!isAWSSS3DownloadSuccessed()) {
				return Result.FAILED;
			}
		} else {
			Log.d(Tag.OTHER, "update BleFirm version check url=" + BleFirm.VERSION.getServerUrl(aUseTestServer, aDeviceType));
			if(!mDownloader.download(BleFirm.VERSION.getServerUrl(aUseTestServer, aDeviceType), versionFileDown)) {
				return Result.FAILED;
			}
		}

		// Negative means an unusable version file; otherwise it is the cloud app version.
		final int upVersion = BleFirmVersion.checkFile(versionFileDown);
		if (upVersion < 0) {
			return Result.FAILED;
		}

		// Example: loaded 8 and cloud 8 stops; cloud 9 continues.
		if (currentVersion != null) {
			if (upVersion <= currentVersion.getAppVersion()) {
				// バージョン未更新の場合は終わり
				Log.d(Tag.OTHER, "[VALD] no update cloud-app-ver=" + upVersion
						+ ", local-app-ver=" + currentVersion.getAppVersion());
				return Result.SUCCESS_NO_UPDATE;
			}
		}
		CasioLibUtil.deleteFile(versionFileDown);

		// [BleFirm SETTING]
		final File settingFileDown = new File(tmpDir, BleFirm.SETTING.getFileName(aDeviceType));
		// Setting download; its result is checked before the format check.
		final boolean result;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update BleFirm setting key="+BleFirm.SETTING.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+BleFirm.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, BleFirm.SETTING.getAWSS3DownloadKey(aUseTestServer, aDeviceType), BleFirm.getAWSS3Bucket(aUseTestServer), settingFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			result = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update BleFirm setting url=" + BleFirm.SETTING.getServerUrl(aUseTestServer, aDeviceType));
			result = mDownloader.download(BleFirm.SETTING.getServerUrl(aUseTestServer, aDeviceType), settingFileDown);
		}
		if (!result) {
			return Result.FAILED;
		}
		// The setting is validated before load(), since it names the data file and its checksum.
		if (!BleFirmSetting.checkFile(settingFileDown)) {
			return Result.FAILED;
		}

		// [BleFirm DATA]
		final BleFirmSetting setting = BleFirmSetting.load(settingFileDown);
		// Data file named by the setting, downloaded into tmp.
		final File dataFileDown = new File(tmpDir, setting.getFileName());
		final boolean dataDownloadResult;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update BleFirm data key="+BleFirm.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileName())+", bucket="+BleFirm.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, BleFirm.getAWSS3DownloadKey(aUseTestServer, aDeviceType, setting.getFileName()), BleFirm.getAWSS3Bucket(aUseTestServer), dataFileDown, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			dataDownloadResult = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update BleFirm data url=" + BleFirm.getServerUrl(aUseTestServer, aDeviceType, setting.getFileName()));
			dataDownloadResult = mDownloader.download(BleFirm.getServerUrl(aUseTestServer, aDeviceType,
					setting.getFileName()), dataFileDown);
		}
		if (!dataDownloadResult) {
			return Result.FAILED;
		}
		if (!dataFileDown.exists()) {
			return Result.FAILED;
		}

		// [CHECK SUM]
		final String checkSum = CasioLibUtil.getMD5CheckSum(dataFileDown);
		// MD5 of the data must equal the setting's value, or nothing is replaced.
		if (!CasioLibUtil.isEqualsMD5CheckSum(setting.getCheckSum(), checkSum)) {
			Log.d(Tag.OTHER, "mismatch checksum. checksum1=" + setting.getCheckSum() + ", checksum2=" + checkSum);
			return Result.FAILED;
		}

		// [VERSION]
		final File versionFileDownFromServer = new File(tmpDir, BleFirm.VERSION.getFileName(aDeviceType));
		// Second version download, whose copy is installed.
		final boolean downloadVersionResult;
		if (CasioLibPrefs.isUseAirDataAWSServer(aContext)) {
			CountDownLatch countDownLatch = new CountDownLatch(1);
			AWSTransferListener listener = new AWSTransferListener(countDownLatch);
			setAWSSDownloadResult(false);
			Log.d(Tag.OTHER, "update BleFirm version key="+BleFirm.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType)+", bucket="+BleFirm.getAWSS3Bucket(aUseTestServer));
			mDownloader.download(aContext, BleFirm.VERSION.getAWSS3DownloadKey(aUseTestServer, aDeviceType), BleFirm.getAWSS3Bucket(aUseTestServer), versionFileDownFromServer, listener);
			try {
				countDownLatch.await(TIMEOUT_TIME, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			downloadVersionResult = isAWSSS3DownloadSuccessed();
		} else {
			Log.d(Tag.OTHER, "update BleFirm version url=" + BleFirm.VERSION.getServerUrl(aUseTestServer, aDeviceType));
			downloadVersionResult = mDownloader.download(BleFirm.VERSION.getServerUrl(aUseTestServer, aDeviceType), versionFileDownFromServer);
		}

		if (!downloadVersionResult) {
			return Result.FAILED;
		}

		// Only format checked, not compared with the gate again.
		if (BleFirmVersion.checkFile(versionFileDownFromServer) < 0) {
			return Result.FAILED;
		}

		// 置き換え
		final File localSettingFile = BleFirm.SETTING.getLocalFile(aContext, false, aDeviceType);
		// The old setting is read before deletion to find the previous data file name.
		final BleFirmSetting currentSetting = BleFirmSetting.load(aContext, false, aDeviceType);
		final File version = BleFirm.VERSION.getLocalFile(aContext, false, aDeviceType);
		CasioLibUtil.deleteFile(localSettingFile);
		if (currentSetting != null) {
			final File data = new File(localDir, currentSetting.getFileName());
			CasioLibUtil.deleteFile(data);
		}
		CasioLibUtil.deleteFile(version);

		// Three renames in HashMap order, which is not fixed. The first failure ends the step.
		final Map<File, File> files = new HashMap<File, File>();
		files.put(settingFileDown, localSettingFile);
		files.put(dataFileDown, new File(localDir, setting.getFileName()));
		files.put(versionFileDownFromServer, version);
		for (Map.Entry<File, File> file : files.entrySet()) {
			if (!file.getKey().renameTo(file.getValue())) {
				Log.w(Tag.FILE, "failed to rename " + file.getKey().getName());
				return Result.FAILED;
			}
		}

		// Reloaded for the log line only. Null is logged as -1.
		final BleFirmVersion newVersion = BleFirmVersion.load(aContext, aDeviceType);
		Log.d(Tag.OTHER, "[ADEF] new app-ver="
				+ (newVersion == null ? -1 : newVersion.getAppVersion()));

		// 正常
		return Result.SUCCESS_UPDATE;
	}

	/**
	 * Called on the executor thread to reset the flag before each transfer, and from the current
	 * listener's callback while it holds the FileUploader lock.
	 */
	private void setAWSSDownloadResult(boolean isAWSS3DownloadSuccessed) {
		mIsAWSS3DownloadSuccessed = isAWSS3DownloadSuccessed;
	}

	/**
	 * Read right after a latch wait. When the wait ended by count-down, the callback's write is
	 * guaranteed to be seen.
	 */
	private boolean isAWSSS3DownloadSuccessed() {
		return mIsAWSS3DownloadSuccessed;
	}

	/**
	 * This is an inner class, so it writes the outer flag of the single instance. A new listener
	 * and latch are made for every transfer, and a late callback of an earlier listener is
	 * ignored, so it can neither set the flag nor count down.
	 */
	private class AWSTransferListener implements TransferListener {

		/**
		 * The latch this transfer's waiter blocks on. It starts at 1, so any count-down after the
		 * first has no effect.
		 */
		private CountDownLatch mLatck;

		public AWSTransferListener(CountDownLatch aLatck) {
			mLatck = aLatck;
			// Taken under the lock, so a callback of the previous listener that is setting the flag
			// finishes first; the caller then resets the flag for this transfer.
			synchronized (FileUploader.this) {
				mCurrentListener = this;
			}
		}

		/**
		 * Errors change nothing here. Only the states passed to onStateChanged release the waiter.
		 */
		@Override
		public void onError(int id, Exception e) {
		}

		/**
		 * Progress is ignored, because the waiter only needs a final state.
		 */
		@Override
		public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
		}

		@Override
		public void onStateChanged(int id, TransferState newState) {
			synchronized (FileUploader.this) {
				if (mCurrentListener != this) {
					return;
				}
				// Only final states are handled. States such as WAITING or IN_PROGRESS fall
				// through the switch, and the waiter keeps blocking until a final state arrives or
				// the timeout ends.
				switch(newState) {
				case COMPLETED:
					// The flag is set before the count-down, so the waiter reads true once await
					// returns.
					setAWSSDownloadResult(true);
					mLatck.countDown();
					break;

				// FAILED and CANCELED both clear the flag and release the waiter, so the step
				// fails at once instead of waiting out the timeout.
				case FAILED:
				case CANCELED:
					setAWSSDownloadResult(false);
					mLatck.countDown();
					break;
				}
			}
		}
	}
}
