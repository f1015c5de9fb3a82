/*
 * Copies bundled asset folders onto disk, reads asset files as text, and checks whether an asset
 * folder holds a named entry, all through one AssetManager taken from the application context at
 * class load. copyAssetFolder recurses through the asset tree, creating matching subdirectories
 * and streaming each file across, and CopyAssets calls it without overwriting. openAsset and
 * readAssetText hand streams to readStreamText, which consumes and closes them.
 */
package com.calvinia.muscle.editor.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.calvinia.muscle.editor.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class AssetFiles {
    /**
     * Both static fields are set once when the class is first loaded, so App.appContext must
     * already hold a context before any method here is called.
     */
    private static final Context context = App.appContext;
    private static AssetManager assets = context.getAssets();

    /**
     * Copies all files under /assets/assetsFolderName to apDIR.
     * Doesn't overwrite or replace files if they already exist in apDIR.
     * @param assetsFolderName Base assets folder
     * @param apDIR Destination directory
     */
    public static void CopyAssets(String assetsFolderName, String apDIR) {
        copyAssetFolder(assetsFolderName, apDIR, false);
    }

    /**
     * Recursively iterate through folders and files under sourceFolder.
     * Entries whose name contains a dot are treated as files, all others as folders.
     * @param sourceFolder Sub folder under assets
     * @param destinationFolder Directory to copy to
     * @param overwrite true: replace file if it exists false: don't replace
     */
    public static void copyAssetFolder(String sourceFolder, String destinationFolder, boolean overwrite) {
        String[] fileList;
        try {
            // An empty sourceFolder lists the top level of the assets. A listing failure ends this
            // call, and in a recursive call only that subfolder is skipped.
            fileList = assets.list(sourceFolder);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Make target subfolder
        File target = new File(destinationFolder);
        // A failed mkdirs is only logged, and the loop still runs, so each file write then fails
        // on its own.
        if (!target.exists() && !target.mkdirs()) {
            Log.e("--CopyAssets--", "cannot create directory.");
        }

        for (int i = 0; i < fileList.length; i++) {
            try {
                String item= fileList[i];
                if (item.contains(".")) { // file
                    File file = new File(target, item);
                    file.getParentFile().mkdirs(); // list() may give nested paths (Robolectric)
                    // With overwrite false an existing file is kept untouched, so rerunning
                    // CopyAssets copies only the entries missing on disk.
                    if (file.exists()) {
                        if (!overwrite) {
                            continue;
                        } else {
                            file.delete();
                        }
                    }
                    // The asset path joins folder and entry with a slash: folder "data" and item
                    // "x.txt" give "data/x.txt", while at the top level the item name is used
                    // alone.
                    InputStream source;
                    // Don't pass in blank sourceFolder.
                    if(sourceFolder.length() != 0)
                       source= assets.open(sourceFolder + "/" + item);
                    else
                        source= assets.open(item);

                    // Copy the file to the destination
                    OutputStream destination = new FileOutputStream(file);

                    byte[] buffer = new byte[1024];
                    int nread;

                    // Copies in 1024-byte chunks until read reports no more bytes (0 or -1).
                    while ((nread = source.read(buffer)) > 0) {
                        destination.write(buffer, 0, nread);
                    }

                    source.close();
                    destination.close();
                } else { // folder
                    // Normalizes the trailing slash so the child path is well formed: "/sdcard/ap"
                    // plus item "fonts" becomes "/sdcard/ap/fonts/". The reassignment carries over
                    // to later entries.
                    destinationFolder = destinationFolder.endsWith("/") ? destinationFolder : destinationFolder + "/";
                    String newDestinationFolderName =  destinationFolder + item + "/";

                    if(sourceFolder.length() == 0) {
                        copyAssetFolder(item, newDestinationFolderName, overwrite);
                    } else {
                        copyAssetFolder(sourceFolder + "/" + item, newDestinationFolderName, overwrite);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开资产中的指定文件
     * @param strAssetFileName 资产中的文件路径
     * @return 文件流，打开失败返回null
     */
    public static InputStream openAsset(String strAssetFileName) {
        // Returns null instead of throwing when the asset cannot be opened, and readStreamText
        // accepts that null and returns null in turn.
        InputStream ain = null;
        try {
            ain = assets.open(strAssetFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ain;
    }

    /**
     * 读取流中的文本(一般是text文件)，读取后关闭流
     * @param assestConfig 输入流
     */
    public static String readStreamText(InputStream assestConfig) {
        if (assestConfig == null) {
            return null;
        }

        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            isr = new InputStreamReader(assestConfig);
            br = new BufferedReader(isr);

            // readLine strips each line ending and the loop appends "\n", so "a\r\nb" comes back
            // as "a\nb\n" and an empty stream gives an empty string. Bytes are decoded with the
            // platform default charset.
            StringBuilder jsonsb = new StringBuilder();
            String strJsonText = br.readLine();
            while (strJsonText != null) {
                jsonsb.append(strJsonText + "\n");
                strJsonText = br.readLine();
            }
            strJsonText = jsonsb.toString();
            return strJsonText;
        } catch (IOException ie) {
            ie.printStackTrace();
            return null;
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            return null;
        } finally {
            // Closes the reader chain and the caller's stream, so the stream passed in must not be
            // reused after this call.
            try {
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (assestConfig != null) {
                    assestConfig.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 在<B>assetsFolderName</B>目录下查找是否存在匹配的名字
     * @param assetsFolderName assests下的文件夹名,空表示根目录
     * @param findName 要查找(精准匹配)的文件名
     * @return 返回真，则表示存在名为<B>findName</B>的条目
     */
    public static boolean assetExists(String assetsFolderName,String findName)
    {
        try{
            if (TextUtils.isEmpty(findName)) {
                return false;
            }

            // Only direct children of the folder are compared, by exact case-sensitive name, and
            // any exception yields false.
            String []fileNames =assets.list(assetsFolderName);
            if(fileNames == null) {
                return false;
            }
            for(String fname:fileNames){
                if(findName.equals(fname))
                    return true;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 读取资产文件中的文本file(一般是text文件)
     * @param file 资产中的文件路径
     */
    public static String readAssetText(String file) {
        // Yields null if the asset cannot be opened or read.
        String text = null;
        AssetManager assets = context.getAssets();
        try {
            InputStream ain = assets.open(file);
            text = readStreamText(ain);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

}
