/*
 * Serves API levels 5 to 16 when chosen by PackageMgr.create(), replacing two request handlers and
 * inheriting the rest. GetPackageDetails adds the external storage sizes that newer PackageStats
 * fields expose, guarded by API level so older devices never read them. InstallPackage reads the
 * non-market setting from Settings.Global on API 17 and later and from Settings.Secure before
 * that. Replies keep the base class's codes and field order, so clients parse both the same way.
 */
package com.privino.connector.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;

class PackageMgrV5 extends PackageMgr {
	
	public PackageMgrV5()
	{
		super();
	}
	// override
	@TargetApi(14)
	@Override
	public void GetPackageDetails(SSE req, SSE resp, Context context)
	{
        // Item 1 names the package, so fewer than two items replies 87.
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
                bGetSize = req.getItem(2).value.equals("0");
            }
            if(req.getCount() > 3)
            {
                bReturnBitmap = req.getItem(3).value.equals("0");
            }
            PackageManager pm = context.getPackageManager();
            // Signatures are requested only together with sizes; an unknown package throws
            // NameNotFoundException and replies 5 with the message.
            PackageInfo pi = pm.getPackageInfo(package_name, bGetSize? PackageManager.GET_SIGNATURES : 0);
            PackageStats stats = null;
            if(bGetSize)
                stats = getPackageStats(pm, package_name);
            
            resp.add(0);
            SSE info = resp.addChild();
            String img_as_resource = "";
            
            ApplicationInfo app = pi.applicationInfo;
            info.add(package_name);
            long code_sz = 0, data_sz = 0, cache_sz = 0;
            if(stats != null)
            {
                code_sz = stats.codeSize;
                data_sz = stats.dataSize;
                cache_sz = stats.cacheSize;
                // Above API 10, data size also counts external data, media and OBB storage, and
                // cache size counts external cache; for example, dataSize 10 MB plus 2 MB of
                // external data reports 12 MB.
                if(Utils.getApiLevel() > 10)
                {
                    data_sz += stats.externalDataSize;
                    data_sz += stats.externalMediaSize;
                    data_sz += stats.externalObbSize;
                    cache_sz += stats.externalCacheSize;
                    // Above API 13, code size becomes internal plus external code; for example,
                    // codeSize 4 MB and externalCodeSize 1 MB report 5 MB.
                    if(Utils.getApiLevel() > 13)
                    {
                        // reset code size
                        code_sz =0;
                        // add external codesize to codesize
                        code_sz += stats.codeSize;
                        code_sz += stats.externalCodeSize;
                    }
                    
                }
            }
            info.add(code_sz);
            info.add(data_sz);
            info.add(cache_sz);
            if(app != null)
            {
                Drawable img = null;
                try{
                    // Sends PNG bytes encoded by ByteEncoder, or the decimal icon resource id when
                    // bitmaps are off; an icon id of 0 leaves an empty string.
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
            // Icon errors are swallowed so that label, flags, path and apk length still go out in
            // their fixed positions.
            info.add(img_as_resource);
            info.add(app!=null? pm.getApplicationLabel(app).toString(): pi.packageName);
            info.add(app!=null? app.flags: 0);
            info.add(app!=null? app.publicSourceDir: "");
            // Sends the apk file length, or 0 when there is no source path or reading it throws.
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
            
            // PackageInfoExporter appends its own fields after the apk length.
            PackageInfoExporter.getInstance().write(info, pi);

        }
        catch(Throwable e)
        {
            resp.add(5);
            resp.add(e.toString());
        }
	}
	
	/**
	 * Follows the same request flow and reply codes as PackageMgr.InstallPackage; only the source
	 * of the non-market setting differs.
	 */
	@Override
	@TargetApi(17)
    public boolean InstallPackage(SSE req, SSE resp, Context context, boolean bRemote)
    {

        try {
            String package_name = req.getItem(1).value;
            
            // The -1 is always replaced by one of the two branches below before use.
            int nonmarket = -1;
            // The setting lives in Settings.Secure before API 17 and in Settings.Global from 17
            // on; a missing value reads as 0, which makes install requests reply 51.
            if(Utils.getApiLevel() < 17)
            {
                nonmarket = Settings.Secure.getInt(context.getContentResolver(), 
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
            }
            else
            {
                nonmarket = Settings.Global.getInt(context.getContentResolver(), 
                        Settings.Global.INSTALL_NON_MARKET_APPS, 0);
            }
            
            String pkg_path;
            // Checked before any command, so even "status" replies 82 while external storage is
            // unmounted.
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                resp.add(82); // external storage not mounted
                return true;
            }
            // "status" replies 0 and the setting, so a client can check it before uploading.
            if(package_name.equals("status"))
            {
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
                    // With only items 0 and 1, the reply is 0 plus a fresh upload path, with any
                    // old file there deleted; the follow-up call passes that path as item 2.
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
                        // Only an existing, non-empty file that passes checkSignature opens the
                        // installer, after which the method returns false; otherwise the reply is
                        // 87.
                        if(f.exists() && f.length() > 0 && checkSignature(req.getItem(2).value, context) == SIGNATURE_OK)
                        {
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
                // Any other item 1 is an apk path: 51 when the setting is 0, 1612 for a missing or
                // empty file, and 1625 when the signature result is neither OK nor
                // package-not-installed.
                pkg_path = package_name;
                File f = new File(pkg_path);
                if(f.exists() && f.length() > 0)
                {
                    // check signature
                    int signature = checkSignature(pkg_path, context);
                    if(signature != SIGNATURE_OK && signature != SIGNATURE_PACKAGE_NOT_INSTALLED)
                    {
                        resp.add(1625);
                    }
                    else
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the installer;
                        // 0 means the screen opened, not that the install finished.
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
}
