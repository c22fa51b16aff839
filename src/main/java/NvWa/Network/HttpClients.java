/*
 * Static helpers send HTTP GET and POST requests and report each outcome to an Android Handler.
 * Most results arrive as a Message whose Bundle holds "Type" (成功 or 失败) and "Data";
 * DownPictureSync instead uses bare what codes. POST helpers serialize a HashMap with Gson, add a
 * devicenumber key, gzip the UTF-8 JSON and send it as the body. PostData and UploadData also
 * gunzip and parse the reply. GetData and DownPictureSync block the caller, while DownFile's map
 * form, UploadData and PostData each start their own thread. Every request uses a fixed 5-second
 * connect timeout and the given socket timeout.
 */
package NvWa.Network;

import CustomClass.ImageUtils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.obronix.common.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 网络数据处理中心
 */
public class HttpClients {
    /**
     * These values go under the "Type" key; "Data" carries bytes or a parsed object on 成功 and null
     * on 失败.
     */
    public static final int 成功 = 0;
    public static final int 失败 = 1;

    /**
     * 通用的Get方法
     *
     * @param Url
     * @param handler  返回type：0 成功，1 网络失败
     * @param TimeOut  设置网络超时时间 单位毫秒
     */
    public static void GetData(final String Url, final Handler handler, int TimeOut) {
        // Runs on the calling thread, so it blocks until the reply or the timeout arrives; TimeOut
        // applies to socket reads only.
        HttpParams httpParameters = new BasicHttpParams();
        // 设置连接超时和 Socket 超时
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5 * 1000);
        HttpConnectionParams.setSoTimeout(httpParameters, TimeOut);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpGet getMethod = new HttpGet(Url);
        try {
            HttpResponse response = httpClient.execute(getMethod);
            int _code = response.getStatusLine().getStatusCode();
            // The body is read before the status check; any status other than 200 discards it and
            // reports 失败.
            byte[] _data = EntityUtils.toByteArray(response.getEntity());

            if (_code == 200) {
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("Type", 成功);
                b.putByteArray("Data", _data);
                msg.setData(b);
                handler.sendMessage(msg);
            } else {
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putInt("Type", 失败);
                b.putByteArray("Data", null);
                msg.setData(b);
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            // Network, timeout and read errors all end here; handler is used without a null check
            // in every branch, so callers pass one.
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("Type", 失败);
            b.putByteArray("Data", null);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    /**
     * 通用的Get方法
     *
     * @param Url
     * @param handler 返回type：0 成功，1 网络失败
     */
    public static void GetData(final String Url, final Handler handler) {
        // Uses a 10-second read timeout.
        GetData(Url, handler, 10000);
    }

    /**
     * 下载文件
     */
    public static void DownFile(String Url, String ID, Handler handler) {
        DownFile(Url, ID, handler, 10000);
    }

    /**
     * 下载文件
     */
    public static void DownFile(String Url, String ID, Handler handler, int TimeOut) {

        // The id becomes the only caller key; the map form adds devicenumber to it before sending.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", ID);
        DownFile(Url, map, handler, TimeOut);
    }

    public static void DownFile(String Url, HashMap<String, Object> map, Handler handler) {
        DownFile(Url, map, handler, 10000);
    }
    /**
     * Blocks on the calling thread, posts id, an optional width and devicenumber as gzipped JSON,
     * and saves the reply to Path. Results arrive through what codes only: 成功 or 失败 by the save
     * result, 4 when a 200 body is under 100 bytes, 2 on other statuses, 3 on any exception.
     */
    public static void DownPictureSync(String Url, String ID, Handler handler,String Path,int width, int TimeOut) {

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", ID);
        // A width of 0 leaves the key out of the request.
        if(width!=0)
            map.put("width", width);
        map.put("devicenumber", Config.getUniqueID());
        try {
            Gson _gson = new Gson();
            String _jsonText = _gson.toJson(map);
            byte[] _jsonData = _jsonText.getBytes("utf-8");
            byte[] _jsonDataZip = GZipUtils.compress(_jsonData);

            HttpParams httpParameters = new BasicHttpParams();
            // 设置连接超时和 Socket 超时
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5 * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, TimeOut);
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost postMethod = new HttpPost(Url);

            ByteArrayInputStream _bais = new ByteArrayInputStream(_jsonDataZip);
            // The gzipped bytes form the whole body, with their length given to the entity.
            InputStreamEntity _ise = new InputStreamEntity(_bais, _jsonDataZip.length);
            postMethod.setEntity(_ise);

            HttpResponse response = httpClient.execute(postMethod);
            int _code = response.getStatusLine().getStatusCode();
            byte[] _data = EntityUtils.toByteArray(response.getEntity());
            //handler异常
            if (handler != null) {
                if (_code == 200) {
                    if (_data.length < 100) {
                        handler.sendEmptyMessage(4);
                    } else {
                        if (ImageUtils.save(_data, Path))
                            handler.sendEmptyMessage(成功);
                        else
                            handler.sendEmptyMessage(失败);
                    }

                } else
                    handler.sendEmptyMessage(2);
            }
        } catch (Exception e) {
            if (handler != null)
                handler.sendEmptyMessage(3);
        }
    }

    /**
     * 参数文件,返回文件
     *
     * @param Url
     * @param handler 返回Byte[]
     */
    public static void DownFile(final String Url, final HashMap<String, Object> map, final Handler handler, final int TimeOut) {
        // The work moves to a new thread named after Url, so the method returns at once and the
        // handler receives the result later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // devicenumber is put into the caller's own map, changing it.
                map.put("devicenumber", Config.getUniqueID());
                try {
                    Gson _gson = new Gson();
                    String _jsonText = _gson.toJson(map);
                    byte[] _jsonData = _jsonText.getBytes("utf-8");
                    byte[] _jsonDataZip = GZipUtils.compress(_jsonData);

                    HttpParams httpParameters = new BasicHttpParams();
                    // 设置连接超时和 Socket 超时
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 5 * 1000);
                    HttpConnectionParams.setSoTimeout(httpParameters, TimeOut);
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpPost postMethod = new HttpPost(Url);

                    ByteArrayInputStream _bais = new ByteArrayInputStream(_jsonDataZip);
                    InputStreamEntity _ise = new InputStreamEntity(_bais, _jsonDataZip.length);
                    postMethod.setEntity(_ise);

                    HttpResponse response = httpClient.execute(postMethod);
                    int _code = response.getStatusLine().getStatusCode();
                    // Unlike PostData, the reply bytes are passed on as received, without
                    // gunzipping.
                    byte[] _data = EntityUtils.toByteArray(response.getEntity());
                    //handler异常
                    if (handler != null) {
                        if (_code == 200) {
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putInt("Type", 成功);
                            b.putByteArray("Data", _data);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putInt("Type", 失败);
                            b.putByteArray("Data", null);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    if (handler != null) {
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putInt("Type", 失败);
                        b.putByteArray("Data", null);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }
            }
        }, Url).start();
    }

    /**
     * 参数文件,返回文本,Class为null则返回List<Hashmap>，否则返回对象
     *
     * @param Url
     * @param Data
     * @param handler 返回1：null or List<HashMap> 0: Class类型
     */
    public static <T> void UploadData(final String Url, final Object Data, final Class<T> Class, final Handler handler, final int TimeOut) {
        // Runs on a new thread; a non-null handler gets exactly one message, whether the call
        // succeeds or fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, byte[]> dataHashMap;
                try {
                    // Data must be a HashMap with String keys and non-null values; anything else
                    // throws and ends as 失败.
                    HashMap<String, Object> data = (HashMap<String, Object>) Data;
                    Iterator<Map.Entry<String, Object>> iter = data.entrySet().iterator();
                    dataHashMap = new HashMap<String, byte[]>();
                    ArrayList<String> deleteKeyList = new ArrayList<>();
                    while (iter.hasNext()) {
                        Map.Entry<String, Object> entry = iter.next();
                        String key = entry.getKey();
                        Object val = entry.getValue();
                        // Byte-array values are collected as file parts and dropped from the JSON;
                        // removal waits until after the loop, since removing during iteration
                        // would break the iterator.
                        if (val.getClass().toString().equals("class [B")) {

                            dataHashMap.put(key, (byte[]) val);
                            deleteKeyList.add(key);
                        }
                    }

                    //删除添加的图片键
                    for (String key : deleteKeyList) {
                        data.remove(key);
                    }

                    Gson _gson = new Gson();
                    // The remaining entries plus devicenumber become gzipped JSON, sent as one
                    // more part named parameter; the caller's map keeps these changes.
                    data.put("devicenumber", Config.getUniqueID());
                    String _jsonText = _gson.toJson(Data);
                    byte[] _jsonData = _jsonText.getBytes("utf-8");
                    byte[] _jsonDataZip = GZipUtils.compress(_jsonData);
                    //组装参数
                    dataHashMap.put("parameter", _jsonDataZip);

                    HttpParams httpParameters = new BasicHttpParams();
                    // 设置连接超时和 Socket 超时
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 5 * 1000);
                    HttpConnectionParams.setSoTimeout(httpParameters, TimeOut);
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpPost postMethod = new HttpPost(Url);
                    // Parts are separated by this marker, and the body ends with it plus two
                    // trailing dashes.
                    String boundary = "----------------------------7da2e536604c8";
                    postMethod.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);

                    //--start 组装字节流
                    ByteArrayOutputStream _baos = new ByteArrayOutputStream();
                    DataOutputStream _dos = new DataOutputStream(_baos);
                    Iterator<Map.Entry<String, byte[]>> iterTemp = dataHashMap.entrySet().iterator();
                    while (iterTemp.hasNext()) {
                        Map.Entry<String, byte[]> entry = iterTemp.next();
                        String key = entry.getKey();
                        byte[] val = entry.getValue();

                        // Each part is written in turn; e.g. key photo becomes a part named photo
                        // with filename photo, type octet-stream, then its raw bytes and CRLF.
                        _dos.writeBytes("--" + boundary + "\r\n");
                        _dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + "\"\r\n");
                        _dos.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
                        _dos.write(val);
                        _dos.writeBytes("\r\n");
                    }
                    _dos.writeBytes("--" + boundary + "--\r\n");
                    _dos.close();
                    // The whole body is buffered in memory so its exact length can be given to the
                    // entity.
                    byte[] dataByte = _baos.toByteArray();
                    _baos.close();
                    //--end

                    // 设置通道的请求参数
                    ByteArrayInputStream _bais = new ByteArrayInputStream(dataByte);
                    InputStreamEntity _ise = new InputStreamEntity(_bais, dataByte.length);

                    postMethod.setEntity(_ise);

                    HttpResponse response = httpClient.execute(postMethod);
                    int _code = response.getStatusLine().getStatusCode();
                    // The reply is gunzipped and parsed before the status is checked, so a
                    // non-gzip or invalid reply throws and reaches the catch as 失败.
                    _jsonData = GZipUtils.decompress(EntityUtils.toByteArray(response.getEntity()));

                    String _replyText = new String(_jsonData, "utf-8");
                    Gson _gson1 = new Gson();
                    Object _reply;

                    // With no Class the JSON must be an array and becomes an ArrayList; the result
                    // is cast to Serializable for the Bundle, which throws if the parsed type
                    // isn't.
                    if (Class == null)
                        _reply = _gson1.fromJson(_replyText, ArrayList.class);
                    else
                        _reply = _gson1.fromJson(_replyText, Class);

                    if (handler != null) {
                        if (_code == 200) {
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putInt("Type", 成功);
                            b.putSerializable("Data", (Serializable) _reply);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putInt("Type", 失败);
                            b.putByteArray("Data", null);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    Log.e(getClass().getName(), "数据传输异常");
                    if (handler != null) {
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putInt("Type", 失败);
                        b.putByteArray("Data", null);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * 参数文件,返回文本,Class为null则返回List<Hashmap>，否则返回对象
     *
     * @param Url
     * @param Data
     * @param handler 返回1：null or List<HashMap> 0: Class类型
     */
    public static <T> void PostData(final String Url, final Object Data, final Class<T> Class, final Handler handler, final int TimeOut) {
        new Thread(new Runnable() {
            // Holds the raw reply text so the catch can log it if a later step fails.
            public String errorLog;

            @Override
            public void run() {
                try {
                    // Data must be a HashMap; devicenumber is put into the caller's map before
                    // serializing.
                    Gson _gson = new Gson();
                    ((HashMap<String, Object>) Data).put("devicenumber", Config.getUniqueID());
                    String _jsonText = _gson.toJson(Data);
                    byte[] _jsonData = _jsonText.getBytes("utf-8");
                    byte[] _jsonDataZip = GZipUtils.compress(_jsonData);

                    HttpParams httpParameters = new BasicHttpParams();
                    // 设置连接超时和 Socket 超时
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 5 * 1000);
                    HttpConnectionParams.setSoTimeout(httpParameters, TimeOut);
                    HttpClient httpClient = new DefaultHttpClient(httpParameters);
                    HttpPost postMethod = new HttpPost(Url);

                    ByteArrayInputStream _bais = new ByteArrayInputStream(_jsonDataZip);
                    InputStreamEntity _ise = new InputStreamEntity(_bais, _jsonDataZip.length);
                    postMethod.setEntity(_ise);

                    HttpResponse response = httpClient.execute(postMethod);
                    int _code = response.getStatusLine().getStatusCode();
                    byte[] _data = EntityUtils.toByteArray(response.getEntity());

                    // Captured before gunzipping, so an uncompressed error reply from the server
                    // stays readable in the log.
                    errorLog = new String(_data, "utf-8");

                    _jsonData = GZipUtils.decompress(_data);

                    String _replyText = new String(_jsonData, "utf-8");
                    Gson _gson1 = new Gson();
                    Object _reply;

                    // A null Class parses the reply as a JSON array into an ArrayList; otherwise
                    // Gson builds the given type.
                    if (Class == null)
                        _reply = _gson1.fromJson(_replyText, ArrayList.class);
                    else
                        _reply = _gson1.fromJson(_replyText, Class);

                    if (handler != null) {
                        if (_code == 200) {
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putInt("Type", 成功);
                            b.putSerializable("Data", (Serializable) _reply);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            Bundle b = new Bundle();
                            b.putInt("Type", 失败);
                            b.putSerializable("Data", null);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }
                    }

                } catch (Exception e) {
                    // Still null when the failure came before any reply arrived.
                    if (errorLog != null)
                        Log.e("http", errorLog);
                    if (handler != null) {
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putInt("Type", 失败);
                        b.putSerializable("Data", null);
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }
            }
        }, Url).start();
    }

    /**
     * 参数文件,返回文本,Class为null则返回List<Hashmap>，否则返回对象
     *
     * @param Url
     * @param Data
     * @param handler 返回1：null or List<HashMap> 0: Class类型
     */
    public static <T> void PostData(final String Url, final Object Data, final Class<T> Class, final Handler handler) {
        // Uses a 10-second read timeout.
        PostData(Url, Data, Class, handler, 10000);
    }
}
