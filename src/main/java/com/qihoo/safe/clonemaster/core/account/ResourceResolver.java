/*
 * Abstracts how a component's resources are obtained: getXml fetches a meta-data XML resource, and
 * getResources builds a package's Resources and may throw.
 */
package com.qihoo.safe.clonemaster.core.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

public interface ResourceResolver {
    XmlResourceParser getXml(Context context, ServiceInfo serviceInfo, String resName);

    Resources getResources(Context context, ApplicationInfo applicationInfo) throws Exception;
}
