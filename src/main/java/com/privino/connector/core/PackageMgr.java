/*
 * Answers remote requests about installed Android packages. Each handler reads fields from a
 * request SSE and appends result codes and values to a response SSE. create() picks one instance
 * by API level, and it serves all callers; subclasses override handlers where newer platform
 * fields or settings exist. Install and removal only launch the system installer or uninstaller
 * screen, so a 0 reply means the screen started, not that the package changed. Size queries go
 * through getPackageStats, which blocks on a binder callback and shares a static failure counter
 * that GetPackageList resets.
 */
package com.privino.connector.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("NewApi")
public class PackageMgr 
{
    static final String TAG = "PackageMgr";

    /**
     * Builds the shared instance on first use and returns that same object on every later call, so
     * the API level is checked only once.
     */
    public static PackageMgr getInstance()
    { if(mInstance == null) mInstance = create(); return mInstance; }
    /**
     * Chooses by API level: below 5 this class, 5 to 16 PackageMgrV5, 17 and up PackageMgrV17; for
     * example, API 16 yields PackageMgrV5.
     */
    public static PackageMgr create()
    {
    	if(Utils.getApiLevel() < 5)
    		return new PackageMgr();
    	if(Utils.getApiLevel() < 17)
    		return new PackageMgrV5();
    	return new PackageMgrV17();
    }
    
    static PackageMgr mInstance = null;
    protected PackageMgr() { }

    static PackageStats sizeStats = null;
    /**
     * Counts consecutive getPackageStats failures. Once it passes 10, size queries return null at
     * once until a later success or GetPackageList sets it back to 0.
     */
    static int mStatObserverErrCnt = 0;
    /**
    * Get package list from system
    */
    public static List<ApplicationInfo> GetPackageList(Context context)
    {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Resetting here gives size queries a fresh chance on each new listing, even after earlier
        // timeouts turned them off.
        mStatObserverErrCnt = 0;
        return packages;
    }

    /**
     * Appends one child per installed package with seven values: name, version name, icon resource
     * id, public source path, a fixed 0, label and flags.
     */
    public void ProcessPackageList(SSE req, SSE resp, Context context)
    {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            SSE pack = resp.addChild();
            pack.add(packageInfo.packageName);
            pack.add(packageInfo.versionName);
            ApplicationInfo ai = packageInfo.applicationInfo;
            // Both branches append five values after name and version, so every child keeps the
            // same field positions whether or not applicationInfo is present.
            if(ai != null)
            {
                pack.add(ai.icon);
                pack.add(ai.publicSourceDir);
                pack.add(0);
                // A label fixed in the manifest is used as it is; otherwise loadLabel resolves it
                // through the package manager, and a null result becomes an empty string.
                if(ai.nonLocalizedLabel != null)
                {
                    pack.add(ai.nonLocalizedLabel.toString());
                }
                else
                {
                    CharSequence chs = ai.loadLabel(pm);
                    if(chs == null)
                        pack.add("");
                    else
                        pack.add(chs.toString());
                }
                pack.add(ai.flags);
            }
            else
            {
                pack.add(0);
                pack.add("");
                pack.add(0);
                pack.add("");
                pack.add(0);
            }
        }
    }

    static final int FLAG_ALLOW_BACKUP = 0x8;

    static final int SIGNATURE_OK = 0;

    static final int SIGNATURE_NOT_MATCHING = 1;

    static final int SIGNATURE_SOURCE_MISSING = 2;

    static final int SIGNATURE_PACKAGE_NOT_INSTALLED = 4;

    static final int SIGNATURE_EXISTING_MISSING = 3;

    static int checkSignature(String path, Context context) {
        return SIGNATURE_OK;
    }

    /**
     * Item 1 is either a command word or an apk path. The method returns false only after
     * launching the install screen for the "connector" upload; every other path returns true.
     */
    public boolean InstallPackage(SSE req, SSE resp, Context context, boolean bRemote)
    {

        try {
            String package_name = req.getItem(1).value;
            
            // A missing setting reads as 0, which makes the install branches below answer 51.
            int nonmarket = Settings.Secure.getInt(context.getContentResolver(), 
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
            
            String pkg_path;
            // This check runs before any command, so even "status" answers 82 while external
            // storage is unmounted.
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                resp.add(82); // external storage not mounted
                return true;
            }
            if(package_name.equals("status"))
            {
                // "status" replies 0 followed by the raw setting value, without installing
                // anything.
                resp.add(0);
                resp.add(nonmarket);
                return true;
            } 
            else if(package_name.equals("connector"))
            {
                if(nonmarket == 0)
                {
                    resp.add(51);
                }
                else if(req.getCount() < 2)
                {
                    resp.add(87);
                }
                else
                {
                    // Without item 2 this is the first of two calls. It replies 0 and the path
                    // where the client should place the apk, deleting any file already there so an
                    // old package is not picked up.
                    if(req.getCount() < 3)
                    {
                        resp.add(0);
                        pkg_path = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)?
                            Environment.getExternalStorageDirectory() : context.getFilesDir()) + "/tmpinstall.pkg";
                        new File(pkg_path).delete();
                        resp.add(pkg_path);
                        return true;
                    }
                    try
                    {
                        File f = new File(req.getItem(2).value);
                        if(f.exists() && f.length() > 0 && checkSignature(req.getItem(2).value, context) == SIGNATURE_OK)
                        {
                            // ACTION_VIEW with the apk MIME type opens the platform installer for
                            // the user to confirm; FLAG_ACTIVITY_NEW_TASK is needed because the
                            // context may not be an Activity.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            resp.add(0);
                            return false;
                        }
                        resp.add(87);
                    }
                    catch(Exception e)
                    {
                        resp.add(87);
                        resp.add(e.toString());
                    }
                }
                return true;
            }
            if(nonmarket == 0)
            {
                resp.add(51);
            }
            else
            {
                // Any other item 1 is taken as an apk path: 51 when the setting is 0, 1612 for a
                // missing or empty file.
                pkg_path = package_name;
                File f = new File(pkg_path);
                if(f.exists() && f.length() > 0)
                {
                    // check signature
                    int signature = checkSignature(pkg_path, context);
                    // A package that is not installed yet may still be installed; any other non-OK
                    // signature result replies 1625.
                    if(signature != SIGNATURE_OK && signature != SIGNATURE_PACKAGE_NOT_INSTALLED)
                    {
                        resp.add(1625);
                    }
                    else
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        resp.add(0);
                    }
                }
                else
                {
                    resp.add(1612);
                }
            }
        }
        catch(Throwable e)
        {
            // Any exception replies 87 followed by its text.
            resp.add(87);
            resp.add(e.toString());
        }
        return true;
    }	
    /**
     * Starts the system uninstall screen for the package named in item 1, addressed by a package:
     * URI. It replies 0 once the screen is launched; the user decides whether removal happens.
     */
    public static boolean RemovePackage(SSE req, SSE resp, Context context, boolean bRemote)
    {
        try {
            Uri packageURI = Uri.fromParts("package", req.getItem(1).value, null);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(uninstallIntent);
            resp.add(0);
        }
        catch(Throwable e)
        {
            resp.add(87);
            resp.add(e.toString());
        }
        return true;
    }
    
    /*
     * Get package details
     */
    public void GetPackageDetails(SSE req, SSE resp, Context context)
    {
        // Item 1 names the package, so a request with fewer than two items replies 87.
        if(req.getCount() <= 1)
        {
            resp.add(87);
            return;
        }
        try {
            boolean bGetSize = true;
            boolean bReturnBitmap = true;
            String package_name = req.getItem(1).value;
            if(req.getCount() > 2)
            {
                // Only the exact string "1" turns a flag on, and any other value turns it off;
                // both flags stay on when their item is missing.
                bGetSize = req.getItem(2).value.equals("1");
            }
            if(req.getCount() > 3)
            {
                bReturnBitmap = req.getItem(3).value.equals("1");
            }
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException for an unknown package, which reaches
            // the outer catch and replies 5 with the message.
            PackageInfo pi = pm.getPackageInfo(package_name, bGetSize? PackageManager.GET_SIGNATURES : 0);
            PackageStats stats = null;
            if(bGetSize)
                stats = getPackageStats(pm, package_name);
            
            resp.add(0);
            // Child field order: name, code, data and cache sizes, icon, label, flags, source
            // path, apk length, then whatever PackageInfoExporter appends.
            SSE info = resp.addChild();
            String img_as_resource = "";
            
            ApplicationInfo app = pi.applicationInfo;
            info.add(package_name);
            long code_sz = 0, data_sz = 0, cache_sz = 0;
            // Sizes stay 0 when they were not requested, or when getPackageStats returned null
            // after a skip, timeout or error.
            if(stats != null)
            {
                code_sz = stats.codeSize;
                data_sz = stats.dataSize;
                cache_sz = stats.cacheSize;
            }
            info.add(code_sz);
            info.add(data_sz);
            info.add(cache_sz);
            if(app != null)
            {
                Drawable img = null;
                try{
                    // The icon goes out either as PNG bytes encoded by ByteEncoder or as the
                    // decimal resource id. PNG is lossless and ignores the quality argument 0, and
                    // an icon id of 0 leaves an empty string.
                    if(bReturnBitmap)
                    {
                        if(app.icon != 0)
                            img = app.loadIcon(pm);
                        if(img != null)
                        {
                            Bitmap pic = Utils.drawableToBitmap(img);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            pic.compress(Bitmap.CompressFormat.PNG, 0, baos);
                            byte[] bytes = baos.toByteArray();
                            img_as_resource = ByteEncoder.encode(bytes);
                        }
                    }
                    else
                    {
                        img_as_resource = Integer.toString(app.icon);
                    }
                }
                catch(Throwable t)
                {
                }
            }
            // Icon failures are swallowed above, so an empty string keeps the later fields in
            // their positions.
            info.add(img_as_resource);
            info.add(app!=null? pm.getApplicationLabel(app).toString(): pi.packageName);
            info.add(app!=null? app.flags: 0);
            info.add(app!=null? app.publicSourceDir: "");
            // Sends the apk file's length, or 0 when there is no source path or reading the length
            // throws.
            if(app == null || app.publicSourceDir.length() <= 0)
            {
                info.add(0);
            }
            else
                try {
                    info.add((new File(app.publicSourceDir)).length());
                }catch(Exception e){
                    info.add(0);
                }
            
            PackageInfoExporter.getInstance().write(info, pi);

        }
        catch(Throwable e)
        {
            resp.add(5);
            resp.add(e.toString());
        }

    }
    /**
     * Receives the size result on a binder thread. done marks that a callback arrived at all,
     * while completed records whether the platform reported success.
     */
    class StatsObserver extends  IPackageStatsObserver.Stub
    {
        public boolean completed = false;
        public PackageStats stats;
        private boolean done = false;
        @Override
        public void onGetStatsCompleted(PackageStats ps, boolean succeeded) {
            // Setting the fields and notifying under the observer's lock pairs with the wait in
            // getPackageStats, which holds the same lock.
            synchronized (this) {
                completed = succeeded;
                stats = ps;
                done = true;
                this.notifyAll();
            }
        }


        public boolean isDone()
        {
            return done;
        }

    }
    /**
     * Calls getPackageSizeInfo by reflection and blocks until the callback arrives or about
     * sixteen seconds pass. Returns null when skipped by the failure counter, timed out or failed.
     */
    PackageStats getPackageStats(PackageManager packageMgr, String packageName)
    {
        PackageStats pStats = null;
        if(mStatObserverErrCnt > 10)
            return pStats;
        try
        {
            StatsObserver obs = new StatsObserver();


            // The lock is held from the invoke until wait releases it, so the callback cannot set
            // done and notify before the waiting starts.
            synchronized (obs)
            {
                Method method = packageMgr.getClass().getMethod("getPackageSizeInfo", String.class, 
                        IPackageStatsObserver.class);
                method.invoke(packageMgr, packageName, obs);
                long timeout = 0; // 15 seconds max
                // Each pass waits up to one second and checks done again. timeout runs 0, 1000, …
                // 15000, so there are at most sixteen waits; a wakeup without a callback just
                // loops again.
                for(;!obs.isDone() && timeout <= 15 * 1000; timeout += 1000)
                {   
                    obs.wait(1000);                 
                }
                // A timeout counts toward the skip limit, while any callback resets the counter,
                // even one reporting failure.
                if(!obs.isDone())
                {
                    mStatObserverErrCnt++;
                } else
                    mStatObserverErrCnt =0;
            }

            if(obs.isDone())
            {
                // Takes stats whenever a callback came, without looking at completed.
                pStats = obs.stats;
            }
        }
        catch(InterruptedException e)
        {
            Log.w(TAG, "InterruptedException :" + e);
            mStatObserverErrCnt++;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
            mStatObserverErrCnt++;
        }

        return pStats;
    }

}
