/*
 * Declares network calls: byte, file, string and form-post requests each take an IHttpListener and
 * return an int, while cancelHttpChannel takes an int task id; two more calls build URLs and
 * signing parameters.
 */
package com.torbedor.iReader.module.idriver.net;

import com.torbedor.iReader.module.idriver.IBinder;

import java.util.Map;

public interface INetBinder extends IBinder{
    int getUrlByteArray(String url, byte[] postData, IHttpListener listener);

    int getUrlFile(String apkUrl, String path, IHttpListener listener);

    int getUrlString(String url, Map stringMap, IHttpListener listener);

    int getUrlString(String url, byte[] gzipData, int gzipDataLength, IHttpListener listener);

    String appendURLParamNoSign(String sourceUrl);

    void addSignParam(Map<String, String> param);

    String getPhpBaseUrl();

    void cancelHttpChannel(int taskId);

    int onPost(String url, Map<String, String> param, IHttpListener listener);
}
