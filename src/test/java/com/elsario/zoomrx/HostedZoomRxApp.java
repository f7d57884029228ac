package com.elsario.zoomrx;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * The app as Android hosts it: the platform installs the manifest's content providers (Firebase's
 * init provider, androidx.startup's initializers) before Application.onCreate, which Robolectric
 * does not do, so this host does it first and then runs ZoomRxApp unchanged. The "server_url",
 * "s3_endpoint" and "tv_upload_url" system properties, when set, are stored as the app's own settings beforehand.
 */
public class HostedZoomRxApp extends ZoomRxApp {
    @Override
    public void onCreate() {
        // The app's settings for its server, S3 and the TV upload, pointed at their stand-ins.
        for (String setting : new String[]{"server_url", "s3_endpoint", "tv_upload_url"}) {
            if (System.getProperty(setting) != null) {
                getSharedPreferences("appInfo", MODE_PRIVATE).edit().putString(setting, System.getProperty(setting)).commit();
            }
        }
        // Android's own PBE ciphers are Bouncy Castle's, which take any salt length.
        java.security.Security.removeProvider("BC");
        java.security.Security.insertProviderAt(new org.bouncycastle.jce.provider.BouncyCastleProvider(), 1);
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
