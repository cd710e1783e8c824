/*
 * Fetches a game's list of in-house ads from a server, downloads and unzips each ad's files into
 * the app's external cache, and picks one to show by a weighted draw on each ad's p value.
 * initWithAppName posts the app name, stores each returned ad in adsInfoDict by id, clears the
 * ready marker of new or changed ads, optionally starts their downloads, and deletes cache entries
 * whose names are not current ids. The SharedPreferences file InternalAd holds the ready markers:
 * an ad id maps to its md5 once extraction wrote some bytes, and to an empty string otherwise.
 * isHitInternalAd decides whether an ad should appear, and playInternalAd picks a downloaded ad,
 * sends its impression request and shows an InternalAdDialog.
 */
package com.ixmedor.internalad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * InternalAd遊戲廣告Android原生端SDK
 * 取得廣告資訊, 透過md5判定是否需要更新, 下載並解壓素材, 依p值選取廣告播放
 */
 
public class InternalAd {
    /**
     * Ad id as a decimal string mapped to that ad's JSON from the latest list response; its key
     * set is both the set of valid ids and the set of ads the draws choose from.
     */
    private Map<String, JSONObject> adsInfoDict;
    /**
     * Ad id mapped to true while a download for it is in flight; set before the request is queued
     * and set back to false when it fails or finishes, so triggerInternalAdDownload does not start
     * a second download of the same ad.
     */
    private Map<String, Boolean> downloadingDict;
    private InternalAdCallback mCallback;
    private Context mContext;
    /**
     * Shared instance handed out by getInstance; the constructor is public as well, so other
     * instances can exist beside it.
     */
    private static InternalAd _instance = null;

    public InternalAd() {
    }

    public static InternalAd getInstance() {
        if (null == _instance)
            _instance = new InternalAd();

        return _instance;
    }

    /**
     * The other methods read mContext, mCallback and adsInfoDict, which are only set here, so this
     * has to run before them; every call replaces both maps with new empty ones and sends a new
     * request.
     */
    public void initWithAppName(final String fAppName, final Context fActivity, final Boolean autoLoad,
                                InternalAdCallback _adCallback) {
        mContext = fActivity;
        mCallback = _adCallback;
        // The ad list and downloads update these on network threads while the game reads them.
        adsInfoDict = new ConcurrentHashMap<String, JSONObject>(10);
        downloadingDict = new ConcurrentHashMap<String, Boolean>(10);
        try {
            // Request body has the shape
            // {"requestType":"internalAds/getAds","data":{"game_from":<app name>}}.
            JSONObject data = new JSONObject();
            data.put("game_from", fAppName);
            JSONObject json = new JSONObject();
            json.put("requestType", "internalAds/getAds");
            json.put("data", data);

            // 建立Http連線, 送出JSON.
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, json.toString());

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS)).build();
            Request request = new Request.Builder().url("https://api.ads.example/prod").post(body).build();
            Call call = client.newCall(request);
            // Both callback methods run on an OkHttp worker thread, not the caller's thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    if (response.isSuccessful()) {
                        try {
                            Log.d("InternalAd", "internalAds/getAds rsp: " + fAppName);
                            String body = response.body().string();
                            Log.d("InternalAd", "internalAds/getAds rsp: " + body);
                            SharedPreferences sharedPref = mContext.getSharedPreferences("InternalAd", Context.MODE_PRIVATE);
                            JSONObject jsonObject = new JSONObject(body);

                            // Ads are only read when status is 0; the cleanup pass further down
                            // runs whatever the status, against whatever ids adsInfoDict holds by
                            // then.
                            if (jsonObject.getInt("status") == 0) {
                                JSONArray jArr = jsonObject.getJSONArray("data");
                                for (int i = 0; i<jArr.length(); i++) {
                                    JSONObject element = (JSONObject) jArr.get(i);
                                    int adId = element.getInt("id");
                                    // Ids are turned into strings because the same string is the
                                    // map key, the preference key and the name of the ad's unzip
                                    // folder.
                                    String adIdString = adId + "";
                                    adsInfoDict.put(adIdString, element);

                                    String md5 = element.getString("md5");
                                    String originMd5 = sharedPref.getString(adIdString, "");
                                    // A missing marker or one holding a different md5 means the
                                    // stored files are absent or out of date.
                                    if (originMd5.equals("") || !originMd5.equals(md5)){ // 要更新
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        // Clearing the marker before any download makes
                                        // hasInternalAd and the draws treat the ad as not ready,
                                        // so files from an older md5 are not shown while the new
                                        // ones load.
                                        editor.putString(adIdString, "");
                                        editor.commit();

                                        // When autoLoad is false the download waits until
                                        // triggerInternalAdDownload runs from isHitInternalAd.
                                        if (autoLoad) {
                                            String resUrl = element.getString("res");
                                            downloadFileAndRecord(resUrl, adIdString, md5);
                                        }
                                    }
                                }
                            }

                            // 移除無效廣告
                            String cacheDirPath = mContext.getExternalCacheDir().getAbsolutePath();
                            File rootDir = new File(cacheDirPath + "/InternalAd/");
                            if (rootDir.exists()) {
                                File[] files = rootDir.listFiles();
                                for (File file: files) {
                                    // Anything under the cache folder whose name is not a current
                                    // id is removed, including downloaded zip archives, since a
                                    // zip such as 12.zip is not the id 12; its marker is cleared
                                    // too.
                                    if (adsInfoDict.containsKey(file.getName()) == false) {
                                        Log.d("InternalAd", "delete: " + file.getName());
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putString(file.getName(), "");
                                        editor.commit();

                                        if (file.isDirectory()) {
                                            File[] delFiles = file.listFiles();
                                            for (File delFile: delFiles)
                                                deleteFile(delFile);
                                            file.delete();
                                        } else
                                            file.delete();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs for failed and successful responses alike, releasing the connection.
                    response.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判斷有沒有可以顯示廣告
     * 透過SharedPreferences判斷有沒有廣告資訊, 有代表廣告已下載
     */
    public boolean hasInternalAd() {
        SharedPreferences sharedPref = mContext.getSharedPreferences("InternalAd", Context.MODE_PRIVATE);
        try {
            // Only ids from the latest list count, so a stored marker for an ad the server no
            // longer returns has no effect.
            Set set = adsInfoDict.keySet();
            for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                String adIdString = (String) iterator.next();
                String value = sharedPref.getString(adIdString, "");
                if (!value.equals(""))
                    return true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 判斷當前流程能不能插廣告
     * 根據能顯示廣告後, 廣告p值總和判斷有沒有產生
     */
    public boolean isHitInternalAd() {
        // Starts downloads for every ad that is not ready and not already loading; they finish
        // later, so this call's result still reflects the markers as they are now.
        triggerInternalAdDownload();
        if (hasInternalAd() == false)
            return false;

        // A uniform whole number from 0 to 9999, on the same scale as p times 10000.
        int pValueRandom = ((int)(Math.random()*10000));
        // Sums p over all listed ads, downloaded or not. Example: p values 0.25 and 0.1 give 2500
        // + 1000 = 3500, so a draw below 3500 hits, a 35% chance; a total of 10000 or more always
        // hits.
        int pValueInternalAdTotal = getInternalAdPValueTotal(false);
        Log.d("InternalAd", "pValueRandom = " + pValueRandom + ", pValueInternalAdTotal = " + pValueInternalAdTotal);
        return (pValueRandom >= 0 && pValueRandom < pValueInternalAdTotal);
    }

    /**
     * With isAlreadyDownloaded true only ads whose marker is set are summed; with false every
     * listed ad is. Each p is scaled by 10000 and cut to an int, so p 0.12345 adds 1234.
     */
    private int getInternalAdPValueTotal(boolean isAlreadyDownloaded) {
        SharedPreferences sharedPref = mContext.getSharedPreferences("InternalAd", Context.MODE_PRIVATE);
        int pValueInternalAdTotal = 0;
        try {
            Set set = adsInfoDict.keySet();
            for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                String adIdString = (String) iterator.next();
                boolean downloaded = !sharedPref.getString(adIdString, "").equals("");
                if (isAlreadyDownloaded && !downloaded)
                    continue;

                JSONObject jsonObject = adsInfoDict.get(adIdString);
                pValueInternalAdTotal += (int)(jsonObject.getDouble("p")*10000);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return pValueInternalAdTotal;
    }

    public void playInternalAd(Bitmap bitmap) {
        if (hasInternalAd() == false)
            return;

        SharedPreferences sharedPref = mContext.getSharedPreferences("InternalAd", Context.MODE_PRIVATE);
        // Only ready ads take part here, so the draw spans their summed weights rather than 10000.
        int pValueInternalAdTotal = getInternalAdPValueTotal(true);
        // Draw in [0, total). With a total of 0 it is 0, no range below matches, and the ad is
        // reported as not shown.
        int pValueRandom = (int)(Math.random()*pValueInternalAdTotal);

        JSONObject selectedAdInfo = null;
        try {
            // Each ready ad owns the range [pBegin, pBegin + p) in the map's iteration order.
            // Example: A with 2500 and B with 1000 give [0,2500) and [2500,3500); a draw of 3000
            // selects B.
            int pBegin = 0;
            Set set = adsInfoDict.keySet();
            for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                String adIdString = (String) iterator.next();
                if ((sharedPref.getString(adIdString, "")).equals(""))
                    continue;

                JSONObject jsonObject = adsInfoDict.get(adIdString);
                int p = (int)(jsonObject.getDouble("p")*10000);
                int pEnd = pBegin+p;
                Log.d("InternalAd", "pValueRandom = " + pValueRandom + ", pValueInternalAdTotal = " + pValueInternalAdTotal + ", pBegin = " + pBegin + ", pEnd = " + pEnd);
                if (pValueRandom >= pBegin && pValueRandom < pEnd) {
                    selectedAdInfo = jsonObject;
                    break;
                }
                pBegin = pEnd;
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // Also reached when reading p threw, since the exception is caught above and the loop
        // stops early.
        if (selectedAdInfo == null) {
            mCallback.onFinish(false);
            return;
        }

        try {
            // The impression request is queued and not waited on; the dialog below opens whether
            // or not it succeeds.
            final String url = selectedAdInfo.getString("impression_url");
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS)).build();
            Request request = new Request.Builder().url(url).get().build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println(e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    System.out.println("impression_url get finish");
                    response.close();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog receives mCallback, so reporting the result from here on is left to it.
        InternalAdDialog dialog = new InternalAdDialog(selectedAdInfo, mContext, bitmap, mCallback);
        dialog.show();
    }

    /**
     * Any exception while scanning is swallowed with no log, so one ad missing md5 or res stops
     * the scan for the ads after it.
     */
    private void triggerInternalAdDownload() {
        SharedPreferences sharedPref = mContext.getSharedPreferences("InternalAd", Context.MODE_PRIVATE);
        try {
            Set set = adsInfoDict.keySet();
            for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                String adIdString = (String) iterator.next();
                JSONObject jsonObject = adsInfoDict.get(adIdString);
                String value = sharedPref.getString(adIdString, "");
                boolean notDownloaded = value.equals("");
                // A missing entry counts as not downloading.
                boolean isDownloading = (downloadingDict.containsKey(adIdString) && downloadingDict.get(adIdString));
                if (notDownloaded && !isDownloading) {
                    String md5 = jsonObject.getString("md5");
                    String resUrl = jsonObject.getString("res");
                    downloadFileAndRecord(resUrl, adIdString, md5);
                }
            }
        } catch (Exception e){

        }
    }

    private void downloadFileAndRecord(final String downloadUrl, final String fAdId, final String md5) {
        // Marked before the request is queued so a scan running at the same moment skips this ad.
        downloadingDict.put(fAdId, true);
        Log.d("InternalAd", "download start: " + fAdId);

        final String externalPath = mContext.getExternalCacheDir().getAbsolutePath();
        // The archive is saved under the last path segment of the URL. Example: a URL ending in
        // /ads/12.zip is saved as InternalAd/12.zip and extracted into InternalAd/12/.
        String[] substrings = downloadUrl.split("\\/");
        final String fileName = substrings[substrings.length-1];
        Request request = new Request.Builder()
                .url(downloadUrl)
                .addHeader("Connection", "close")
                .build();

        OkHttpClient client = new OkHttpClient.Builder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS)).build();
        client.newCall(request).enqueue(new Callback(){
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                downloadingDict.put(fAdId, false);
            }
            public void onResponse(Call call, Response response) throws IOException {
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                byte[] bytes = new byte[2048];
                int len = 0;

                File file = new File(externalPath + "/InternalAd/", fileName);
                File dir = file.getParentFile();
                File unzipToDir = new File(externalPath + "/InternalAd/", fAdId);
                if (!dir.exists()) {
                    Log.d("InternalAd", "make dir: " + dir.getAbsolutePath());
                    dir.mkdirs();
                }
                // Old archive and old extracted folder are removed first so files from an earlier
                // md5 cannot mix with the new ones.
                if (file.exists()) {
                    Log.d("InternalAd", "remove old file: " + file.getAbsolutePath());
                    file.delete();
                }
                if (unzipToDir.exists()) {
                    Log.d("InternalAd", "remove unzip to file: " + unzipToDir.getAbsolutePath());
                    deleteFile(unzipToDir);
                }

                try {
                    inputStream = response.body().byteStream();
                    outputStream = new FileOutputStream(file);
                    // contentLength is only used for the logged percentage.
                    long total = response.body().contentLength();
                    long current = 0;
                    while ((len=inputStream.read(bytes))!=-1) {
                        outputStream.write(bytes, 0, len);
                        current += len;
                        Log.d("InternalAd", "download progress: " + (int) ((current*1.0f / total)*100));
                    }
                    outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                    }

                    try {
                        if (outputStream != null)
                            outputStream.close();

                        // Extraction runs in finally, so it also runs after a failed or partial
                        // download; unzip then returns 0 or a byte count.
                        long extractedSize = unzip(file.getAbsolutePath(), unzipToDir.getAbsolutePath());
                        // The marker is set only when extraction wrote at least one byte;
                        // otherwise it stays empty and a later triggerInternalAdDownload downloads
                        // the ad again.
                        if (extractedSize > 0) {
                            SharedPreferences sharedPref = mContext.getSharedPreferences("InternalAd", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString(fAdId, md5);
                            editor.commit();
                        }
                    } catch (IOException e) {
                    }
                    // Cleared after the marker is written, so a scanning thread sees either a
                    // ready ad or one that is still loading.
                    downloadingDict.put(fAdId, false);
                }
            }
        });
    }

    /** Deletes a file, or a folder with everything in it. */
    private void deleteFile(File file) {
        // listFiles returns null for a plain file, which ends the recursion and leaves only the
        // delete below.
        File[] files = file.listFiles();
        if (files != null)
            for (File child: files)
                deleteFile(child);
        file.delete();
    }

    /**
     * Returns the total bytes written from all file entries, or 0 if any exception occurred, even
     * after some files were written.
     */
    private long unzip(String zipFileString, String outPathString) {
        ZipFile zipFile = null;
        long size = 0;

        try {
            zipFile = new ZipFile(zipFileString);
            Enumeration<?> zipUnit = zipFile.entries(); // 返回ZipFile所有條目的列舉

            while (zipUnit.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)zipUnit.nextElement();
                if (entry.isDirectory())
                    continue;

                String zipUnitFileName = entry.getName();
                String[] subStrings = zipUnitFileName.split("\\/");
                String path = "";
                // The first path part is dropped. Example: pack/img/a.png becomes img/a.png; a
                // top-level entry such as a.png becomes empty and is skipped below.
                for (int isub = 1; isub < subStrings.length; isub++) { // 第零個是資料夾, 略過
                    if (isub == subStrings.length-1)
                        path += subStrings[isub];
                    else
                        path += (subStrings[isub] + "/");
                }
                if (path.equals(""))
                    continue;

                File file = new File(outPathString, path);
                // The trailing separator keeps a sibling folder such as 12x from passing the
                // prefix check for 12.
                String basePath = new File(outPathString).getCanonicalPath() + File.separator;
                // Entries whose resolved path leaves the target folder, such as through .. parts,
                // are skipped instead of written.
                if (!file.getCanonicalPath().startsWith(basePath)) {
                    Log.d("InternalAd", "skip entry outside target dir: " + zipUnitFileName);
                    continue;
                }
                if (!file.getParentFile().exists()) {
                    Log.d("InternalAd", "make dir: " + file.getParentFile().getAbsolutePath()); // mkdirs
                    file.getParentFile().mkdirs();
                }
                if (file.exists()) {
                    Log.d("InternalAd", "remove old file: " + file.getAbsolutePath());
                    file.delete();
                }
                FileOutputStream fileOut = new FileOutputStream(file); // copy from zip
                InputStream zipIn = zipFile.getInputStream(entry);
                // copy closes both streams when done, so the close after it is a repeat on an
                // already closed stream.
                int fileSize = copy(zipIn, fileOut);
                fileOut.close();

                size += fileSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("InternalAd", "unzip error: " + zipFileString);
            // Reset so the caller sees any failure as an empty extraction.
            size = 0;
        } finally {
            try {
                Log.d("InternalAd", "unzip finish: " + zipFileString);
                zipFile.close();
            } catch (Exception e) {
                e.printStackTrace();
                size = 0;
            }
        }

        return size;
    }

    /**
     * Returns the number of bytes copied; on a read or write error it returns the count reached so
     * far after closing both streams.
     */
    private int copy(InputStream input, OutputStream output){
        byte[] buffer = new byte[8 * 1024];
        BufferedInputStream in = new BufferedInputStream(input, buffer.length);
        BufferedOutputStream out = new BufferedOutputStream(output, buffer.length);
        int count = 0, n = 0;
        try {
            while((n = in.read(buffer, 0, buffer.length)) != -1){
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        return count;
    }
}
