/*
 * Runs the copy steps of a plugin install as a binder stub; each step is called separately with a
 * package name and an optional progress callback. copyApk resolves the package from the device, or
 * failing that from the APK path the package manager helper stores as package data, and copies it
 * into the plugin environment. copyNativeLibs then reads either that copy or, for a system
 * package, the original sourceDir, so for other packages copyApk must run first. Every successful
 * step ends by reporting progress 100, and every failure deletes the whole package.
 */
package com.qihoo.safe.clonemaster.core.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.broadcast.FileUtils;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.servicestubs.NativeLibCopier;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.install.InstallationCallback;
import com.qihoo.safe.clonemaster.core.install.InstallationService;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

import java.io.File;
import java.io.IOException;

/**
 * Carries out the plugin install steps: copyApk copies the APK, saveSignature saves signatures,
 * copyNativeLibs extracts native libraries and copyObbFiles copies OBB files. Each returns 1 on
 * success. On failure it deletes the package and returns -2 for a missing package or APK, -3 for
 * native libraries, or -110 for a copy or write error.
 */
public class PluginCopier extends InstallationService.Stub {

	private static final String TAG = PluginCopier.class.getSimpleName();

	/**
	 * Used only to decide whether a package is a system package.
	 */
	private Context context;
    
    @Override
    public int copyApk(final String packageName, final InstallationCallback callback)
	    throws RemoteException {

        Logger.debug(TAG, "start copyApk: %s", packageName);
		ApplicationInfo applicationInfo;
		try {
			// Looked up on the device, else in the APK file being cloned. If neither has the
			// package, the plugin is deleted and -2 returned.
			applicationInfo = getPackageInfo(packageName, 0).applicationInfo;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, "copyApk exception", e);
			PackageManagerHelper.getInstance().deletePackage(packageName, 0);
			return -2;
		}
		// For the archive fallback, getPackageInfo has already set sourceDir to the stored APK
		// path.
		String sourceApk = applicationInfo.sourceDir;
		boolean systemApk = FileUtils.isSystemPackage(context, applicationInfo.packageName);
		final File baseApkFile = PluginEnvironment.getBaseApkFile(applicationInfo.packageName);
		int result;
		// System packages are not copied. copyNativeLibs() reads their native libraries straight from
		// sourceDir instead of the plugin copy.
		if (!systemApk) {
			try {
				Logger.debug(TAG, "copyApk: %s -> %s", sourceApk, baseApkFile.getPath());
				// 确保目录存在
				FileUtils.ensureParentDir(baseApkFile);
				// With no callback the copy runs without progress reports, and the final
				// notifyProgress also does nothing.
				if (callback == null) {
					FileUtils.copyFile(sourceApk, baseApkFile.getPath());
				} else {
					FileUtils.copyFileWithProgress(sourceApk, baseApkFile.getPath(), new FileUtils.ProgressListener() {
						
						@Override
						public void onProgress(int progress) {
							notifyProgress(packageName, callback, progress);
						}
					});
				}
				result = 1;
			} catch (Exception e) {
				Logger.error(TAG, "copyApk exception", e);
				PackageManagerHelper.getInstance().deletePackage(packageName, 0);
				return -110;
			}
		} else {
			result = 1;
		}
		// Reported for system packages too, even though nothing was copied.
		notifyProgress(packageName, callback, 100);
		Logger.debug(TAG, "finish copyApk: %s", packageName);
		return result;
	}

	private void notifyProgress(String packageName, InstallationCallback callback, int progress) {
		// Every step accepts a null callback. A RemoteException from a dead caller is logged and
		// does not abort the step.
		if (callback != null) {
			try {
				callback.onProgress(packageName, progress);
			} catch (RemoteException e) {
				Logger.error(TAG, "onProgress exception: %s (%d)", packageName, progress);
			}
		}
	}

	public PluginCopier(Context context) {
		this.context = context;
	}

	/**
	 * The device's PackageInfo of the package; for a package the device does not have, that of the
	 * APK file being cloned, whose path InstallManager keeps as the package's data. An APK file whose
	 * signatures cannot be read (unsigned) is read without them, so none are saved.
	 */
	private static PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
		PackageManager pm = PackageManagerHelper.getInstance().getPackageManager();
		try {
			return pm.getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			// Only a String path counts. Any other stored data, or none, rethrows the original
			// NameNotFoundException.
			Object apkPath = PackageManagerHelper.getInstance().getPackageData(packageName);
			if (!(apkPath instanceof String)) {
				throw e;
			}
			PackageInfo archive = pm.getPackageArchiveInfo((String) apkPath, flags);
			// The retry is skipped when flags is already 0, since it would repeat the same call.
			if (archive == null && flags != 0) {
				archive = pm.getPackageArchiveInfo((String) apkPath, 0);
			}
			if (archive == null) {
				throw e;
			}
			// Both source paths are set to the stored APK path, so copyApk's sourceDir names the
			// file to copy.
			archive.applicationInfo.sourceDir = archive.applicationInfo.publicSourceDir = (String) apkPath;
			return archive;
		}
	}
    
    @SuppressLint("PackageManagerGetSignatures") 
    @Override
    public int saveSignature(String packageName, InstallationCallback callback)
	    throws RemoteException {
        
        Logger.debug(TAG, "start saveSignature: %s", packageName);
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, "saveSignature exception", e);
			PackageManagerHelper.getInstance().deletePackage(packageName, 0);
			return -2;
		}
		// Null signatures are not an error: nothing is written and the step still returns 1.
		if (packageInfo.signatures != null) {
			int index = 0;
			for (Signature signature : packageInfo.signatures) {
				// Key files are indexed by position, so a package with two signatures writes key
				// files 0 and 1.
				File keyFile = PluginEnvironment.getSignatureKeyFile(packageName, index);
				try {
					FileUtils.writeBytes(keyFile, signature.toByteArray());
					Logger.info(TAG, "saveSignature: %s, %d, %s", packageName, index, FileUtils.toHexString(signature.toByteArray()));
				} catch (Exception e) {
					Logger.error(TAG, "saveSignature exception: " + packageName, e);
					PackageManagerHelper.getInstance().deletePackage(packageName, 0);
					// One failed write aborts the remaining signatures.
					return -110;
				}
				index++;
			}
		}
		notifyProgress(packageName, callback, 100);
		Logger.debug(TAG, "finish saveSignature: %s", packageName);
		return  1;
	}

    @Override
    public int copyNativeLibs(String packageName, InstallationCallback callback)
	    throws RemoteException {
        
        Logger.debug(TAG, "start copyNativeLibrary: %s", packageName);
		File srcFile;
		boolean isSystemPackage = FileUtils.isSystemPackage(context, packageName);
		// Uses the device PackageManager directly, without getPackageInfo's archive fallback, so a
		// system package the device lacks fails with -2.
		if (isSystemPackage) {
			try {
				ApplicationInfo applicationInfo = PackageManagerHelper.getInstance().getPackageManager().getApplicationInfo(packageName, 0);
				srcFile = new File(applicationInfo.sourceDir);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.error(TAG, "copyNativeLibrary failed (invalid system apk): %s", packageName);
				PackageManagerHelper.getInstance().deletePackage(packageName, 0);
				return -2;
			}
		} else {
			// 确保插件APK是存在的
			srcFile = PluginEnvironment.getBaseApkFile(packageName);
			// For a non-system package this depends on copyApk having run; without the copied APK
			// the step fails with -2.
			if (!srcFile.exists()) {
				Logger.error(TAG, "copyNativeLibrary failed (invalid plugin apk): %s", packageName);
				PackageManagerHelper.getInstance().deletePackage(packageName, 0);
				return -2;
			}
		}

		// 从APK包中拷贝native库文件
		int result = NativeLibCopier.copyNativeLibraries(srcFile,
				PluginEnvironment.getPluginLibDir(packageName));

		// Only a negative copier result is a failure; zero or a positive result counts as success.
		if (result < 0) {
			PackageManagerHelper.getInstance().deletePackage(packageName, 0);
			Logger.error(TAG, "copyNativeLibrary failed (%s, %s): %d, isSystemPackage=%b", packageName, srcFile, result, isSystemPackage);
			PackageManagerHelper.getInstance().deletePackage(packageName, 0);
			return -3;
		} else {
			Logger.debug(TAG, "copyNativeLibrary (%s, %s): %d, isSystemPackage=%b", packageName, srcFile, result, isSystemPackage);
		}
		notifyProgress(packageName, callback, 100);
		Logger.debug(TAG, "finish copyNativeLibrary: %s", packageName);
		return 1;
	}

    @Override
    public int copyObbFiles(final String packageName, final InstallationCallback callback)
	    throws RemoteException {

        Logger.debug(TAG, "start copyObbFiles: %s", packageName);
		// OBB files are read from the original package's folder on external storage. A missing
		// folder, or one that cannot be listed, counts as having no files, and the step succeeds.
		File obbDir = new File(Environment.getExternalStorageDirectory(), "/Android/obb/" + packageName);
		if (obbDir.exists() && obbDir.isDirectory()) {
			File[] files = obbDir.listFiles();
			if (files != null) {
				for (File srcObbFile : files) {
					// Subdirectories are skipped; only plain files directly inside the folder are
					// copied.
					if (srcObbFile.isFile()) {
						try {
							String srcPath = srcObbFile.getPath();
							String destObbFile = PluginEnvironment.getExternalSubDir(packageName, "obb") + File.separator + srcObbFile.getName();
							// Each file gets its own progress listener, so the reported values
							// follow the file being copied rather than the whole folder.
							FileUtils.copyFileWithProgress(srcPath, destObbFile, new FileUtils.ProgressListener() {
								
								@Override
								public void onProgress(int progress) {
									notifyProgress(packageName, callback, progress);
								}
							});
							Logger.debug(TAG, "copyObbFiles: %s -> %s", srcPath, destObbFile);
						} catch (IOException e) {
							Logger.error(TAG, "copyObbFiles exception: " + srcObbFile, e);
							PackageManagerHelper.getInstance().deletePackage(packageName, 0);
							// One failed copy stops the loop and deletes the package, leaving
							// later files uncopied.
							return -110;
						}
					}
				}
			}
		}
		notifyProgress(packageName, callback, 100);
		Logger.debug(TAG, "finish copyObbFiles: %s", packageName);
		return 1;
	}
}
