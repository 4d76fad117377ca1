/*
 * Defines a binder contract for querying and managing cloned packages. Stub turns incoming
 * transactions into calls on a server implementation, and Proxy turns local calls into
 * transactions on a remote binder. Both sides share DESCRIPTOR as the interface token and one code
 * per method, numbered 1 to 47 in declaration order. Arguments travel in declaration order, with a
 * Parcelable argument always written first and a binder callback last. Every reply holds an
 * exception header and then exactly one value: a raw int for int and boolean results, a tagged
 * value otherwise. Proxy must read each reply with the matching method.
 */
package com.qihoo.safe.clonemaster.core.install;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.parcel.PluginInfo;

import java.util.List;

/**
 * Binder contract of the clone package manager served by PluginPackageManager in the SVR process
 * and called through PackageManagerHelper. Each method has a fixed transaction code, the same in
 * Proxy and onTransact. The names are the server's; the comment gives the PackageManager call
 * each one answers.
 */
public interface IPluginManager extends IInterface {
    /**
     * Proxy writes this token at the head of every request and Stub enforces it before reading any
     * argument, so both sides must use the identical string; a mismatch makes enforceInterface
     * throw a SecurityException.
     */
    String DESCRIPTOR = "com.qihoo.safe.clonemaster.core.pm.IPluginManager";

    /**
     * Codes follow declaration order, so this is code 1; inserting a method anywhere but the end
     * would shift every later code on both sides.
     */
    PackageInfo getPackageInfo(String packageName, int flags) throws RemoteException;
    /**
     * Code 2; the boolean crosses as an int, 1 or 0, and Proxy turns any nonzero value back into
     * true.
     */
    boolean isInstalled(String packageName) throws RemoteException;
    ActivityInfo getActivityInfo(ComponentName component, int flags) throws RemoteException;
    ActivityInfo getReceiverInfo(ComponentName component, int flags) throws RemoteException;
    /** getServiceInfo(ComponentName) */
    ServiceInfo getServiceInfoForComponent(ComponentName component, int flags) throws RemoteException;
    ProviderInfo getProviderInfo(ComponentName component, int flags) throws RemoteException;
    ActivityInfo resolveActivityInfo(Intent intent, int flags) throws RemoteException;
    /** resolveServiceInfo */
    ServiceInfo getServiceInfo(Intent intent, int flags) throws RemoteException;
    InstrumentationInfo getInstrumentationInfo(ComponentName name, int flags) throws RemoteException;
    ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) throws RemoteException;
    /** queryContentProviders */
    List<ProviderInfo> queryProviders(String processName, int uid, int flags) throws RemoteException;
    List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) throws RemoteException;
    List<ResolveInfo> queryBroadcastReceivers(Intent intent, String resolvedType, int flags) throws RemoteException;
    ResolveInfo resolveService(Intent intent, String resolvedType, int flags) throws RemoteException;
    List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) throws RemoteException;
    List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags) throws RemoteException;
    /** the installed clones */
    PluginInfo<PackageInfo> getInstalledPackages(int flags) throws RemoteException;
    /** packages queued for installation, as the host knows them */
    List<PackageInfo> getPendingPackages(int flags) throws RemoteException;
    /** the installed clones */
    PluginInfo<ApplicationInfo> getInstalledApplications(int flags) throws RemoteException;
    PermissionInfo getPermissionInfo(String name, int flags) throws RemoteException;
    List<PermissionInfo> queryPermissionsByGroup(String group, int flags) throws RemoteException;
    PermissionGroupInfo getPermissionGroupInfo(String name, int flags) throws RemoteException;
    List<PermissionGroupInfo> getAllPermissionGroups(int flags) throws RemoteException;
    /** resolveContentProvider */
    ProviderInfo getProviderInfoByAuthority(String authority, int flags) throws RemoteException;
    /**
     * Code 25; the observer crosses as a strong binder written after the name, and the reply still
     * carries one null value that Proxy reads and drops.
     */
    void deleteApplicationCacheFiles(String packageName, PackageDataObserver observer) throws RemoteException;
    void clearApplicationUserData(String packageName, PackageDataObserver observer) throws RemoteException;
    ApplicationInfo getApplicationInfo(String packageName, int flags) throws RemoteException;
    List<InstrumentationInfo> queryInstrumentations(String processName, int flags) throws RemoteException;
    /** installPackage, blocking until the result */
    int installPackageAndWait(String apkPath, int flags) throws RemoteException;
    /** 1 queued, -1 already there, -2 invalid archive */
    int installPackage(String apkPath, int flags, InstallationCallback callback) throws RemoteException;
    /**
     * Code 31, answered like isInstalled: a raw int 1 or 0 read back as a boolean.
     */
    boolean isInstalling(String packageName) throws RemoteException;
    int getInstallProgress(String packageName) throws RemoteException;
    int deletePackage(String packageName, int flags) throws RemoteException;
    /** re-checks the clones against the device's packages */
    void updatePackages() throws RemoteException;
    List<ActivityInfo> getReceivers(String packageName, int flags) throws RemoteException;
    /** getReceiverIntentFilter */
    List<IntentFilter> getIntentFilters(ActivityInfo receiver) throws RemoteException;
    int checkSignatures(String packageName1, String packageName2) throws RemoteException;
    int checkUidSignatures(int uid1, int uid2) throws RemoteException;
    Intent getLaunchIntent(String packageName) throws RemoteException;
    /** number of installed clones, GMS packages left out */
    int getInstalledCount() throws RemoteException;
    /** getPackageUid */
    int getPluginUid(String packageName) throws RemoteException;
    /** getNameForUid */
    String getPluginPackageName(int uid) throws RemoteException;
    /**
     * The boolean argument is sent as an int, 1 or 0, and the boolean result comes back the same
     * way.
     */
    boolean setPluginEnabled(String packageName, boolean enabled) throws RemoteException;
    void reinstallPendingPackages() throws RemoteException;
    /**
     * Code 45; void, with the component written typed first and the two ints after it.
     */
    void setComponentEnabledSetting(ComponentName component, int state, int flags) throws RemoteException;
    /** getComponentEnabledSetting */
    int getComponentState(ComponentName component) throws RemoteException;
    /**
     * Code 47, the last one; onTransact uses it as the upper bound of the codes it decodes.
     */
    int checkUidPermission(String permission, int uid) throws RemoteException;

    /**
     * Server half: a subclass supplies the interface methods, and onTransact decodes each request
     * into one of them.
     */
    abstract class Stub extends Binder implements IPluginManager {
        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface find
            // it when a caller in the same process passes it to asInterface.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder lives in this process,
         * and a Proxy otherwise; in the local case calls are plain Java calls, so arguments and
         * results are shared objects rather than parceled copies.
         */
        public static IPluginManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPluginManager) {
                return (IPluginManager) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's query for the descriptor; it is answered
            // before the range check because its code lies outside 1..47.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the table go to Binder's own handling; adding a method means raising
            // this bound as well as adding a case and a Proxy method.
            if (code < 1 || code > 47) {
                return super.onTransact(code, data, reply, flags);
            }
            // Consumes and checks the token Proxy wrote first; only after that do the argument
            // reads line up.
            data.enforceInterface(DESCRIPTOR);
            // Stays null for the void methods, so their reply still carries one value, a tagged
            // null.
            Object result = null;
            // Parcel reads are positional and Java evaluates call arguments left to right, so each
            // case reads exactly in the order Proxy wrote; for example, case 10 reads the Intent,
            // then the resolved type, then the flags.
            switch (code) {
                case 1: result = getPackageInfo(data.readString(), data.readInt()); break;
                case 2: result = isInstalled(data.readString()); break;
                // readTypedObject returns null when Proxy wrote a null through writeTypedObject,
                // so a null component reaches the method as null.
                case 3: result = getActivityInfo(data.readTypedObject(ComponentName.CREATOR), data.readInt()); break;
                case 4: result = getReceiverInfo(data.readTypedObject(ComponentName.CREATOR), data.readInt()); break;
                case 5: result = getServiceInfoForComponent(data.readTypedObject(ComponentName.CREATOR), data.readInt()); break;
                case 6: result = getProviderInfo(data.readTypedObject(ComponentName.CREATOR), data.readInt()); break;
                case 7: result = resolveActivityInfo(data.readTypedObject(Intent.CREATOR), data.readInt()); break;
                case 8: result = getServiceInfo(data.readTypedObject(Intent.CREATOR), data.readInt()); break;
                case 9: result = getInstrumentationInfo(data.readTypedObject(ComponentName.CREATOR), data.readInt()); break;
                case 10: result = resolveIntent(data.readTypedObject(Intent.CREATOR), data.readString(), data.readInt()); break;
                case 11: result = queryProviders(data.readString(), data.readInt(), data.readInt()); break;
                case 12: result = queryIntentServices(data.readTypedObject(Intent.CREATOR), data.readString(), data.readInt()); break;
                case 13: result = queryBroadcastReceivers(data.readTypedObject(Intent.CREATOR), data.readString(), data.readInt()); break;
                case 14: result = resolveService(data.readTypedObject(Intent.CREATOR), data.readString(), data.readInt()); break;
                case 15: result = queryIntentActivities(data.readTypedObject(Intent.CREATOR), data.readString(), data.readInt()); break;
                case 16: result = queryIntentContentProviders(data.readTypedObject(Intent.CREATOR), data.readString(), data.readInt()); break;
                case 17: result = getInstalledPackages(data.readInt()); break;
                case 18: result = getPendingPackages(data.readInt()); break;
                case 19: result = getInstalledApplications(data.readInt()); break;
                case 20: result = getPermissionInfo(data.readString(), data.readInt()); break;
                case 21: result = queryPermissionsByGroup(data.readString(), data.readInt()); break;
                case 22: result = getPermissionGroupInfo(data.readString(), data.readInt()); break;
                case 23: result = getAllPermissionGroups(data.readInt()); break;
                case 24: result = getProviderInfoByAuthority(data.readString(), data.readInt()); break;
                case 25: deleteApplicationCacheFiles(data.readString(), PackageDataObserver.Stub.asInterface(data.readStrongBinder())); break;
                case 26: clearApplicationUserData(data.readString(), PackageDataObserver.Stub.asInterface(data.readStrongBinder())); break;
                case 27: result = getApplicationInfo(data.readString(), data.readInt()); break;
                case 28: result = queryInstrumentations(data.readString(), data.readInt()); break;
                case 29: result = installPackageAndWait(data.readString(), data.readInt()); break;
                // The callback binder is read last because Proxy appends it after the path and
                // flags.
                case 30: result = installPackage(data.readString(), data.readInt(),
                        InstallationCallback.Stub.asInterface(data.readStrongBinder())); break;
                case 31: result = isInstalling(data.readString()); break;
                case 32: result = getInstallProgress(data.readString()); break;
                case 33: result = deletePackage(data.readString(), data.readInt()); break;
                case 34: updatePackages(); break;
                case 35: result = getReceivers(data.readString(), data.readInt()); break;
                case 36: result = getIntentFilters(data.readTypedObject(ActivityInfo.CREATOR)); break;
                case 37: result = checkSignatures(data.readString(), data.readString()); break;
                case 38: result = checkUidSignatures(data.readInt(), data.readInt()); break;
                case 39: result = getLaunchIntent(data.readString()); break;
                case 40: result = getInstalledCount(); break;
                case 41: result = getPluginUid(data.readString()); break;
                case 42: result = getPluginPackageName(data.readInt()); break;
                // The inverse of Proxy writing the boolean as 1 or 0: any nonzero int becomes
                // true.
                case 43: result = setPluginEnabled(data.readString(), data.readInt() != 0); break;
                case 44: reinstallPendingPackages(); break;
                case 45: setComponentEnabledSetting(data.readTypedObject(ComponentName.CREATOR), data.readInt(), data.readInt()); break;
                case 46: result = getComponentState(data.readTypedObject(ComponentName.CREATOR)); break;
                case 47: result = checkUidPermission(data.readString(), data.readInt()); break;
            }
            // Written before the result so that readException on the Proxy side finds an empty
            // header and leaves the result next in the parcel.
            reply.writeNoException();
            writeResult(reply, result);
            return true;
        }

        /**
         * Every reply carries one value after the exception header: an int, a boolean as an int, or
         * a value with its type tag (String, Parcelable with its class, list element by element).
         */
        private static void writeResult(Parcel reply, Object result) {
            // Ints are written raw, with no type tag, so Proxy must read int replies with readInt
            // through callInt and never with readValue.
            if (result instanceof Integer) {
                reply.writeInt((Integer) result);
            } else if (result instanceof Boolean) {
                // For example, isInstalled returning true writes 1, and Proxy.isInstalled reads 1
                // and yields true.
                reply.writeInt((Boolean) result ? 1 : 0);
            } else {
                // writeValue puts a type tag before the value, which lets readValue rebuild a
                // String, a Parcelable, a List or null without knowing which method answered.
                reply.writeValue(result);
            }
        }

        /**
         * Client half: each method packs its arguments, sends them under its code and unpacks the
         * single reply value.
         */
        private static class Proxy implements IPluginManager {
            /**
             * The server's binder; every transaction of this proxy goes through it.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the token and the arguments in order. Ints and booleans go as ints, binders as
             * strong binders, Strings as Strings. A Parcelable comes first when a method takes one,
             * written typed so that null is kept.
             */
            private static Parcel args(Object... values) {
                // Taken from the parcel pool; call recycles it after the transaction, so a caller
                // hands the parcel over and must not reuse it.
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                write(data, values);
                return data;
            }

            /**
             * Java picks this overload whenever the first argument's static type is Parcelable, as
             * for args(component, flags); with a String first, the plain varargs overload applies.
             */
            private static Parcel args(Parcelable first, Object... rest) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // A typed write puts a marker int before the object, 0 for null, so the Stub's
                // readTypedObject can tell null from a value.
                data.writeTypedObject(first, 0);
                write(data, rest);
                return data;
            }

            private static void write(Parcel data, Object[] values) {
                // Each value here is an Integer, a Boolean or a String; a null argument falls to
                // the last branch and is sent as a null String, while any other type would fail
                // the String cast.
                for (Object v : values) {
                    if (v instanceof Integer) {
                        data.writeInt((Integer) v);
                    } else if (v instanceof Boolean) {
                        data.writeInt((Boolean) v ? 1 : 0);
                    } else {
                        data.writeString((String) v);
                    }
                }
            }

            /**
             * Sends the call and returns the single value of the reply: the boxed int for int and
             * boolean methods, otherwise what writeResult wrote.
             */
            private Object call(int code, Parcel data, boolean intResult) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous: the thread blocks until the server has
                    // filled the reply.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception the server wrote into the header; on success it skips
                    // the header, so the next read is the result.
                    reply.readException();
                    // intResult must match how writeResult wrote the value: readInt for a raw int,
                    // readValue for a tagged one. Parcelables in the reply are created through the
                    // class loader of this Proxy class.
                    return intResult ? (Object) reply.readInt() : reply.readValue(getClass().getClassLoader());
                } finally {
                    // Both parcels are freed even when transact or a read throws; the returned
                    // object has already been read out, so it outlives them.
                    reply.recycle();
                    data.recycle();
                }
            }

            private Object call(int code, Parcel data) throws RemoteException {
                return call(code, data, false);
            }

            private int callInt(int code, Parcel data) throws RemoteException {
                // Unboxes the Integer read by call; use it only for methods whose Stub side
                // returns an int or a boolean.
                return (Integer) call(code, data, true);
            }

            @Override public PackageInfo getPackageInfo(String packageName, int flags) throws RemoteException {
                return (PackageInfo) call(1, args(packageName, flags));
            }
            @Override public boolean isInstalled(String packageName) throws RemoteException {
                // Code 2 answers with 1 or 0; any nonzero int counts as true.
                return callInt(2, args(packageName)) != 0;
            }
            @Override public ActivityInfo getActivityInfo(ComponentName component, int flags) throws RemoteException {
                // component is Parcelable, so args writes it typed first and the flags after it,
                // matching case 3.
                return (ActivityInfo) call(3, args(component, flags));
            }
            @Override public ActivityInfo getReceiverInfo(ComponentName component, int flags) throws RemoteException {
                return (ActivityInfo) call(4, args(component, flags));
            }
            @Override public ServiceInfo getServiceInfoForComponent(ComponentName component, int flags) throws RemoteException {
                return (ServiceInfo) call(5, args(component, flags));
            }
            @Override public ProviderInfo getProviderInfo(ComponentName component, int flags) throws RemoteException {
                return (ProviderInfo) call(6, args(component, flags));
            }
            @Override public ActivityInfo resolveActivityInfo(Intent intent, int flags) throws RemoteException {
                return (ActivityInfo) call(7, args(intent, flags));
            }
            @Override public ServiceInfo getServiceInfo(Intent intent, int flags) throws RemoteException {
                return (ServiceInfo) call(8, args(intent, flags));
            }
            @Override public InstrumentationInfo getInstrumentationInfo(ComponentName name, int flags) throws RemoteException {
                return (InstrumentationInfo) call(9, args(name, flags));
            }
            @Override public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) throws RemoteException {
                // Written as Intent, resolved type, flags; a null resolvedType becomes a null
                // String and is read back as null.
                return (ResolveInfo) call(10, args(intent, resolvedType, flags));
            }
            @SuppressWarnings("unchecked")
            @Override public List<ProviderInfo> queryProviders(String processName, int uid, int flags) throws RemoteException {
                // No Parcelable here, so all three values go through the plain varargs overload as
                // String, int, int, matching case 11.
                return (List<ProviderInfo>) call(11, args(processName, uid, flags));
            }
            @SuppressWarnings("unchecked")
            @Override public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) throws RemoteException {
                return (List<ResolveInfo>) call(12, args(intent, resolvedType, flags));
            }
            @SuppressWarnings("unchecked")
            @Override public List<ResolveInfo> queryBroadcastReceivers(Intent intent, String resolvedType, int flags) throws RemoteException {
                return (List<ResolveInfo>) call(13, args(intent, resolvedType, flags));
            }
            @Override public ResolveInfo resolveService(Intent intent, String resolvedType, int flags) throws RemoteException {
                return (ResolveInfo) call(14, args(intent, resolvedType, flags));
            }
            @SuppressWarnings("unchecked")
            @Override public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) throws RemoteException {
                return (List<ResolveInfo>) call(15, args(intent, resolvedType, flags));
            }
            @SuppressWarnings("unchecked")
            @Override public List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags) throws RemoteException {
                return (List<ResolveInfo>) call(16, args(intent, resolvedType, flags));
            }
            @SuppressWarnings("unchecked")
            @Override public PluginInfo<PackageInfo> getInstalledPackages(int flags) throws RemoteException {
                // The PluginInfo wrapper comes back whole through readValue, not as a bare list.
                return (PluginInfo<PackageInfo>) call(17, args(flags));
            }
            @SuppressWarnings("unchecked")
            @Override public List<PackageInfo> getPendingPackages(int flags) throws RemoteException {
                return (List<PackageInfo>) call(18, args(flags));
            }
            @SuppressWarnings("unchecked")
            @Override public PluginInfo<ApplicationInfo> getInstalledApplications(int flags) throws RemoteException {
                return (PluginInfo<ApplicationInfo>) call(19, args(flags));
            }
            @Override public PermissionInfo getPermissionInfo(String name, int flags) throws RemoteException {
                return (PermissionInfo) call(20, args(name, flags));
            }
            @SuppressWarnings("unchecked")
            @Override public List<PermissionInfo> queryPermissionsByGroup(String group, int flags) throws RemoteException {
                return (List<PermissionInfo>) call(21, args(group, flags));
            }
            @Override public PermissionGroupInfo getPermissionGroupInfo(String name, int flags) throws RemoteException {
                return (PermissionGroupInfo) call(22, args(name, flags));
            }
            @SuppressWarnings("unchecked")
            @Override public List<PermissionGroupInfo> getAllPermissionGroups(int flags) throws RemoteException {
                return (List<PermissionGroupInfo>) call(23, args(flags));
            }
            @Override public ProviderInfo getProviderInfoByAuthority(String authority, int flags) throws RemoteException {
                return (ProviderInfo) call(24, args(authority, flags));
            }
            @Override public void deleteApplicationCacheFiles(String packageName, PackageDataObserver observer) throws RemoteException {
                // The reply's null value is read and ignored, since the method returns nothing.
                call(25, observerArgs(packageName, observer));
            }
            @Override public void clearApplicationUserData(String packageName, PackageDataObserver observer) throws RemoteException {
                call(26, observerArgs(packageName, observer));
            }
            /**
             * The binder is appended after the token and the name, matching cases 25 and 26, which
             * read the name first; a null callback is sent as a null binder.
             */
            private static Parcel observerArgs(String packageName, IInterface callback) {
                Parcel data = args(packageName);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return data;
            }
            @Override public ApplicationInfo getApplicationInfo(String packageName, int flags) throws RemoteException {
                return (ApplicationInfo) call(27, args(packageName, flags));
            }
            @SuppressWarnings("unchecked")
            @Override public List<InstrumentationInfo> queryInstrumentations(String processName, int flags) throws RemoteException {
                return (List<InstrumentationInfo>) call(28, args(processName, flags));
            }
            @Override public int installPackageAndWait(String apkPath, int flags) throws RemoteException {
                return callInt(29, args(apkPath, flags));
            }
            @Override public int installPackage(String apkPath, int flags, InstallationCallback callback) throws RemoteException {
                // The binder is written separately after path and flags because args writes only
                // ints, booleans and Strings.
                Parcel data = args(apkPath, flags);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                // An int result, so it is read raw through callInt, as case 30 writes it.
                return callInt(30, data);
            }
            @Override public boolean isInstalling(String packageName) throws RemoteException {
                return callInt(31, args(packageName)) != 0;
            }
            @Override public int getInstallProgress(String packageName) throws RemoteException {
                return callInt(32, args(packageName));
            }
            @Override public int deletePackage(String packageName, int flags) throws RemoteException {
                return callInt(33, args(packageName, flags));
            }
            @Override public void updatePackages() throws RemoteException {
                // Only the token is written, since the method takes no arguments.
                call(34, args());
            }
            @SuppressWarnings("unchecked")
            @Override public List<ActivityInfo> getReceivers(String packageName, int flags) throws RemoteException {
                return (List<ActivityInfo>) call(35, args(packageName, flags));
            }
            @SuppressWarnings("unchecked")
            @Override public List<IntentFilter> getIntentFilters(ActivityInfo receiver) throws RemoteException {
                // With a single Parcelable argument, args writes just the typed ActivityInfo,
                // which case 36 reads with ActivityInfo.CREATOR.
                return (List<IntentFilter>) call(36, args(receiver));
            }
            @Override public int checkSignatures(String packageName1, String packageName2) throws RemoteException {
                return callInt(37, args(packageName1, packageName2));
            }
            @Override public int checkUidSignatures(int uid1, int uid2) throws RemoteException {
                // Two ints in order, uid1 then uid2, matching the two reads of case 38.
                return callInt(38, args(uid1, uid2));
            }
            @Override public Intent getLaunchIntent(String packageName) throws RemoteException {
                // An Intent result is a Parcelable, so it travels tagged through writeValue and
                // readValue.
                return (Intent) call(39, args(packageName));
            }
            @Override public int getInstalledCount() throws RemoteException {
                return callInt(40, args());
            }
            @Override public int getPluginUid(String packageName) throws RemoteException {
                return callInt(41, args(packageName));
            }
            @Override public String getPluginPackageName(int uid) throws RemoteException {
                // Comes back null when the server returns null, because a null result is written
                // as a tagged null.
                return (String) call(42, args(uid));
            }
            @Override public boolean setPluginEnabled(String packageName, boolean enabled) throws RemoteException {
                // enabled is boxed to a Boolean and written as 1 or 0; the reply is an int as
                // well.
                return callInt(43, args(packageName, enabled)) != 0;
            }
            @Override public void reinstallPendingPackages() throws RemoteException {
                call(44, args());
            }
            @Override public void setComponentEnabledSetting(ComponentName component, int state, int flags) throws RemoteException {
                // Void with a Parcelable first: the component is written typed, then state and
                // flags as ints, matching case 45.
                call(45, args(component, state, flags));
            }
            @Override public int getComponentState(ComponentName component) throws RemoteException {
                // Uses the Parcelable-first overload with no further values, and reads the int
                // result raw.
                return callInt(46, args(component));
            }
            @Override public int checkUidPermission(String permission, int uid) throws RemoteException {
                // Code 47, the highest, so it is the bound checked at the top of onTransact.
                return callInt(47, args(permission, uid));
            }
        }
    }
}
