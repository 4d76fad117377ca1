/*
 * Acts as one content provider that forwards each request to another provider named inside the
 * request Uri. wrapUri builds such a Uri from a target authority and a target Uri. Each forwarding
 * operation calls parseTarget to recover the provider info and the target Uri, then getClient to
 * obtain a ContentProviderClient for that authority, and repeats the same call on the client with
 * the unwrapped Uri. When parseTarget finds no target or the provider is unresolved, getClient
 * returns null and the operation returns null or 0. A RemoteException from the target is logged
 * and produces the same default. No state is kept between requests.
 */
package com.qihoo.safe.clonemaster.core.provider;

import mirror.android.content.ContentProviderClientRef;
import mirror.android.content.ContentProviderNativeRef;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.qihoo.safe.clonemaster.core.activity.PluginActivityManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

import java.io.FileNotFoundException;
import java.util.List;

public class ContentProviderProxy extends ContentProvider {


	private static final String TAG = ContentProviderProxy.class.getSimpleName();

	/**
	 * Pairs the target's resolved provider with the Uri to send it. info is null when
	 * resolveContentProvider finds no match, and getClient treats that as no target.
	 */
	private static class ProxyTarget {
		Uri uri;
		ProviderInfo info;

		ProxyTarget(ProviderInfo info, Uri uri) {
			super();
			this.info = info;
			this.uri = uri;
		}
	}
	/**
	 * Nothing to set up here; all work happens per request.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
		Logger.verbose(TAG, "query %s", uri);
		Cursor result = null;
		// A null target (fewer than three path segments) makes getClient return null, so the
		// method returns null without calling any provider.
		ProxyTarget target = parseTarget(uri);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			result = client.query(target.uri, projection, selection, selectionArgs, sortOrder);
		} catch (RemoteException e) {
			Logger.error(TAG, "update with RemoteException", e);
		}
		return result;
	}

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder, @Nullable CancellationSignal cancellationSignal) {
		Logger.verbose(TAG, "query %s", uri);
		Cursor result = null;
		ProxyTarget target = parseTarget(uri);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			// The cancellation signal is passed through so the target can abort the query.
			result = client.query(target.uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
		} catch (RemoteException e) {
			Logger.error(TAG, "query with RemoteException", e);
		}
		return result;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri) {
		Logger.verbose(TAG, "getType %s", uri);
		String result = null;
		ProxyTarget target = parseTarget(uri);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			result = client.getType(target.uri);
		} catch (RemoteException e) {
			Logger.error(TAG, "update with RemoteException", e);
		}
		return result;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		Logger.verbose(TAG, "insert %s", uri);
		Uri result = null;
		ProxyTarget target = parseTarget(uri);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			result = client.insert(target.uri, values);
		} catch (RemoteException e) {
			Logger.error(TAG, "update with RemoteException", e);
		}
		return result;
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		Logger.verbose(TAG, "delete %s", uri);
		// 0 is the result both for a missing target and for a failed call, the same as deleting no
		// rows.
		int result = 0;
		ProxyTarget target = parseTarget(uri);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			result = client.delete(target.uri, selection, selectionArgs);
		} catch (RemoteException e) {
			Logger.error(TAG, "update with RemoteException", e);
		}
		return result;
	}
	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
		Logger.verbose(TAG, "update %s", uri);
		int result = 0;
		ProxyTarget target = parseTarget(uri);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			result = client.update(target.uri, values, selection, selectionArgs);
		} catch (RemoteException e) {
			Logger.error(TAG, "update with RemoteException", e);
		}
		return result;
	}

	private ProxyTarget parseTarget(Uri uri) {
		List<String> paths = uri.getPathSegments();
		ProxyTarget ret = null;
		if (paths != null && paths.size() >= 3) {
			String providerName = paths.get(1);
			// Segment 1 is looked up as an authority. A null ProviderInfo is kept here and
			// rejected later in getClient.
			ProviderInfo info = PackageManagerHelper.getInstance().resolveContentProvider(providerName, 0);
			Uri targetUri = Uri.parse(paths.get(2));
			ret = new ProxyTarget(info, targetUri);
		}
		return ret;
	}

	@Nullable
	private ContentProviderClient getClient(ProxyTarget target) {
		Logger.verbose(TAG, "getContentProviderClient %s", target);
		if (target == null || target.info == null) return null;
		// Clearing the calling identity makes acquireProviderClient run as this process rather
		// than as the app that called into this provider. The identity is restored right after
		// that one call.
		long token = Binder.clearCallingIdentity();
		IBinder localContentProvider = PluginActivityManager.getInstance().acquireProviderClient(target.info.authority, ActivityThreadHolder.getDefault());
		Binder.restoreCallingIdentity(token);
		// Converts the raw binder into the provider interface through the mirror reference. It
		// then builds a ContentProviderClient around it by reflection, passing this provider's
		// ContentResolver and true as the final argument.
		IInterface contentProvider = ContentProviderNativeRef.asInterface.call(localContentProvider);
		return ContentProviderClientRef.ctor.newInstance(getContext().getContentResolver(),
				contentProvider,
				true);
	}


	public static Uri wrapUri(String authority, Uri result) {
		Logger.verbose(TAG, "wrapUri %s %s", authority, result);
		return Uri.withAppendedPath(Uri.parse(String.format("content://%s.provider_proxy/%d/%s", "com.qihoo.safe.clonemaster", ActivityThreadHolder.getDefault(), authority)), Uri.encode(result.toString()));
	}

@Override
public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
	Logger.verbose(TAG, "bulkInsert %s", uri);
	int result = 0;
	ProxyTarget target = parseTarget(uri);
	ContentProviderClient client = getClient(target);
	if (client == null) return result;
	try {
		// The whole array goes to the target in one call, so the count is whatever the target
		// reports.
		result = client.bulkInsert(target.uri, values);
	} catch (RemoteException e) {
		Logger.error(TAG, "bulkInsert with RemoteException", e);
	}
	return result;
}







	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Nullable
	@Override
	public Uri canonicalize(@NonNull Uri url) {
		Logger.verbose(TAG, "canonicalize %s", url);
		Uri result = null;
		ProxyTarget target = parseTarget(url);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			// The canonical Uri from the target is returned as is, not rewrapped through wrapUri.
			result = client.canonicalize(target.uri);
		} catch (RemoteException e) {
			Logger.error(TAG, "canonicalize with RemoteException", e);
		}
		return result;
	}



	@Nullable
	@Override
	public String[] getStreamTypes(@NonNull Uri url, @NonNull String mimeTypeFilter) {
		Logger.verbose(TAG, "getStreamTypes %s", url);
		String[] result = null;
		ProxyTarget target = parseTarget(url);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			// The mime filter passes through unchanged; only the Uri is unwrapped.
			result = client.getStreamTypes(target.uri, mimeTypeFilter);
		} catch (RemoteException e) {
			Logger.error(TAG, "getStreamTypes with RemoteException", e);
		}
		return result;
	}

	@Nullable
	@Override
	public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
		Logger.verbose(TAG, "openAssetFile %s", uri);
		AssetFileDescriptor result = null;
		ProxyTarget target = parseTarget(uri);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			// A FileNotFoundException from the target is not caught here and reaches the caller,
			// unlike a RemoteException.
			result = client.openAssetFile(target.uri, mode);
		} catch (RemoteException e) {
			Logger.error(TAG, "openAssetFile with RemoteException", e);
		}
		return result;
	}

	@Nullable
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode, @Nullable CancellationSignal signal) throws FileNotFoundException {
		Logger.verbose(TAG, "openAssetFile19 %s", uri);
		AssetFileDescriptor result = null;
		ProxyTarget target = parseTarget(uri);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			result = client.openAssetFile(target.uri, mode, signal);
		} catch (RemoteException e) {
			Logger.error(TAG, "openAssetFile with RemoteException", e);
		}
		return result;
	}

	@Nullable
	@Override
	public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
		Logger.verbose(TAG, "openFile %s", uri);
		ParcelFileDescriptor result = null;
		ProxyTarget target = parseTarget(uri);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			result = client.openFile(target.uri, mode);
		} catch (RemoteException e) {
			Logger.error(TAG, "openFile with RemoteException", e);
		}
		return result;
	}

	@Nullable

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode, @Nullable CancellationSignal signal) throws FileNotFoundException {
		Logger.verbose(TAG, "openFile %s", uri);
		ParcelFileDescriptor result = null;
		ProxyTarget target = parseTarget(uri);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			// Same forwarding as the two-argument openFile, with the signal passed on so the open
			// can be cancelled.
			result = client.openFile(target.uri, mode, signal);
		} catch (RemoteException e) {
			Logger.error(TAG, "openFile with RemoteException", e);
		}
		return result;
	}

	@Nullable
	@Override
	public AssetFileDescriptor openTypedAssetFile(@NonNull Uri uri, @NonNull String mimeTypeFilter, @Nullable Bundle opts) throws FileNotFoundException {
		Logger.verbose(TAG, "update %s", uri);
		AssetFileDescriptor result = null;
		ProxyTarget target = parseTarget(uri);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			// ContentProviderClient names this call openTypedAssetFileDescriptor; it is the
			// client-side form of this provider's openTypedAssetFile.
			result = client.openTypedAssetFileDescriptor(target.uri, mimeTypeFilter, opts);
		} catch (RemoteException e) {
			Logger.error(TAG, "update with RemoteException", e);
		}
		return result;
	}

	@Nullable
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public AssetFileDescriptor openTypedAssetFile(@NonNull Uri uri, @NonNull String mimeTypeFilter, @Nullable Bundle opts, @Nullable CancellationSignal signal) throws FileNotFoundException {
		Logger.verbose(TAG, "openTypedAssetFile %s", uri);
		AssetFileDescriptor result = null;
		ProxyTarget target = parseTarget(uri);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			// Forwards the options bundle and signal unchanged along with the unwrapped Uri.
			result = client.openTypedAssetFileDescriptor(target.uri, mimeTypeFilter, opts, signal);
		} catch (RemoteException e) {
			Logger.error(TAG, "openTypedAssetFile with RemoteException", e);
		}
		return result;
	}

	@NonNull
	@Override
	public <T> ParcelFileDescriptor openPipeHelper(@NonNull Uri uri, @NonNull String mimeType,
												   @Nullable Bundle opts, @Nullable T args,
												   @NonNull PipeDataWriter<T> func) throws FileNotFoundException {
		Logger.verbose(TAG, "openPipeHelper %s", uri);
		// Not forwarded: the pipe is created by the base ContentProvider in this process, with no
		// target lookup.
		return super.openPipeHelper(uri, mimeType, opts, args, func);
	}



	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Nullable
	@Override
	public Uri uncanonicalize(@NonNull Uri url) {
		Logger.verbose(TAG, "uncanonicalize %s", url);
		Uri result = null;
		ProxyTarget target = parseTarget(url);
		ContentProviderClient client = getClient(target);
		if (client == null) return result;
		try {
			// The result is returned as is, not wrapped back through wrapUri.
			result = client.uncanonicalize(target.uri);
		} catch (RemoteException e) {
			Logger.error(TAG, "uncanonicalize with RemoteException", e);
		}
		return result;
	}
}
