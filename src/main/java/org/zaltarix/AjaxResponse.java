package org.zaltarix;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <div lang="zh-cn">
 * Ajax返回的响应封装类
 * </div>
 *
 */
public class AjaxResponse {

    private HttpURLConnection mHres;
    private AjaxRequest mReq;
    private JsonDataSet mDs;
    private String mText;
    private JSONObject mRaw;
    private InputStream mIs;
    private static String TAG = "AjaxResponse";
    private static String CHARSET = "utf-8";
    private static JSONArray EMPTY_META = null;
    /**
     * Incremented on each obtain and decremented on each first cycle; checkMemoryLeak throws while
     * it is positive.
     */
    private static int sCheckRes = 0;
    /**
     * Holds at most 10 spare instances, shared across threads and guarded by synchronizing on the
     * list itself.
     */
    private static LinkedList<AjaxResponse> CACHE;
    private boolean cycled;

    static {
        try {
            // An array holding one empty array, returned by getDataArray when the response has no
            // "data" array.
            EMPTY_META = new JSONArray("[[]]");
        } catch (JSONException e) {
        }
        CACHE = new LinkedList<AjaxResponse>();
    }

    /**
     * <div lang="zh-cn">
     * 从响应池中获取实例，池为空时新建
     * </div>
     *
     * @param req
     * @return
     * @throws MalformedURLException
     * @throws IOException
     */
    public static AjaxResponse obtain(AjaxRequest req) throws MalformedURLException, IOException {
        AjaxResponse ajr;
        synchronized (CACHE) {
            if (CACHE.size() == 0) {
                ajr = new AjaxResponse(req);
            } else {
                // A reused instance is rebound to the new request and its connector; cached text,
                // JSON and data set were cleared by cycle.
                ajr = CACHE.remove();
                ajr.mHres = req.getConnector();
                ajr.cycled = false;
                ajr.mReq = req;
            }
            sCheckRes++;
        }
        return ajr;
    }

    /**
     * <div lang="zh-cn">
     * 此响应对应的请求
     * </div>
     *
     * @param req
     * @throws MalformedURLException
     * @throws IOException
     */
    public AjaxResponse(AjaxRequest req) throws MalformedURLException, IOException {
        mReq = req;
        mHres = req.getConnector();
    }

    /**
     * <div lang="zh-cn">
     * 获取此响应的请求
     * </div>
     *
     * @return
     */
    public AjaxRequest getRequest() {
        return mReq;
    }

    /**
     * <div lang="zh-cn">
     * 回收到响应池
     * </div>
     */
    public void cycle() {
        // Closing ends loading on the request. The cycled flag keeps a second call from pooling
        // or counting the same instance twice; when the pool already holds 10, the instance is
        // not added.
        if (mHres != null)
            close();
        if (!cycled) {
            mDs = null;
            mText = null;
            mRaw = null;
            synchronized (CACHE) {
                if (CACHE.size() < 10)
                    CACHE.add(this);
                cycled = true;
                sCheckRes--;
            }
        }
    }

    /**
     * <div lang="zh-cn">
     * 获取http返回的状态码
     * </div>
     *
     * @return
     */
    public int getStatusCode() {
        try {
            return mHres.getResponseCode();
        } catch (IOException e) {
            // -1 marks an IOException while reading the status and is never a real HTTP code.
            return -1;
        }
    }

    /**
     * <div lang="zh-cn">
     * 获取数据集
     * </div>
     *
     * @return
     */
    public MemoryDataSet<JSONArray> getDataSet() {
        if (mDs == null)
            mDs = new JsonDataSet(getDataArray());
        return mDs;
    }

    /**
     * <div lang="zh-cn">
     * 获取一条数据
     * </div>
     *
     * @return
     */
    public MemoryDataSet<JSONArray> getRow() {
        // Advances the shared data set; returns that same set on its next row, or null past the
        // end.
        return getDataSet().next() ? mDs : null;
    }

    /**
     * <div lang="zh-cn">
     * 获取封装好的分页数据
     * </div>
     *
     * @return
     */
    public Pagenation<JSONArray> getPagenation() {
        JSONObject raw = getRaw();
        // Missing fields default to current page 1, total 0 and size 0.
        return new Pagenation<JSONArray>(
                raw.optInt("current", 1),
                raw.optInt("total", 0),
                raw.optInt("size"), getDataSet());
    }

    /**
     * <div lang="zh-cn">
     * 获取转化成utf-8编码的字符串
     * </div>
     *
     * @return
     */
    public String getText() {
        return getText(CHARSET);
    }

    /**
     * <div lang="zh-cn">
     * 按指定编码获取响应字符串
     * </div>
     * @param charset select charset for this time
     * @return the text string
     */
    public String getText(String charset) {
        // The stream can be read only once, so the first text is cached and later calls return it
        // whatever charset they pass. An IOException yields "". The stream is closed and the
        // connection disconnected in every case.
        if (mText != null)
            return mText;
        try {
            mText = Util.inputStreamToString(getInputStream(), charset);
        } catch (IOException e) {
            mText = "";
        } finally {
            if (mIs != null) {
                try {
                    mIs.close();
                } catch (Exception e) {
                }
                mIs = null;
            }
            if (mHres != null)
                mHres.disconnect();
        }
        return mText;
    }

    /**
     * <div lang="zh-cn">
     * 获取响应的json数据，对性能的不足请注意优化
     * </div>
     *
     * @return
     */
    public JSONObject getRaw() {
        if (mRaw == null) {
            try {
                mRaw = new JSONObject(getText());
            } catch (JSONException e) {
                // The unparsable body is appended to the message.
                throw new RuntimeException("JSON Format ERROR:" + e.getMessage()
                        + ".\n" + getText());
            }
        }
        return mRaw;
    }

    /**
     * <div lang="zh-cn">
     * 判断返回是否无错
     * </div>
     *
     * @return
     */
    public boolean isOk() {
        // A response without "errno" counts as success.
        return getRaw().optInt("errno", 0) == 0;
    }

    /**
     * <div lang="zh-cn">
     * 获取错误号码
     * </div>
     *
     * @return
     */
    public int getErrno() {
        return getRaw().optInt("errno", 0);
    }

    /**
     * <div lang="zh-cn">
     * 获取错误信息
     * </div>
     *
     * @return
     */
    public String getMsg() {
        return getRaw().optString("msg", "");
    }

    /**
     * <div lang="zh-cn">
     * 作为数据数组取出返回数据，不能是RPC的方法调用形式
     * </div>
     *
     * @return
     */
    public JSONArray getDataArray() {
        JSONArray dataArray = getRaw().optJSONArray("data");
        if (dataArray == null)
            return EMPTY_META;
        else
            return dataArray;
    }

    /**
     * <div lang="zh-cn">
     * 作为RPC调用风格取返回结果的文本值
     * </div>
     *
     * @return
     */
    public String getDataAsString() {
        return getRaw().optString("rst");
    }

    /**
     * <div lang="zh-cn">
     * 作为RPC调用风格取返回结果的int值
     * </div>
     *
     * @return
     */
    public int getDataAsInt() {
        return getRaw().optInt("rst");
    }

    /**
     * <div lang="zh-cn">
     * 取响应实体包含的http头部
     * </div>
     *
     * @param k
     * @return
     */
    public String getHeader(String k) {
        return mHres.getHeaderField(k);
    }

    /**
     * <div lang="zh-cn">
     * 取响应实体的原始数据流
     * </div>
     *
     * @return
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException {
        if (mIs == null)
            mIs = mHres.getInputStream();
        return mIs;
    }

    /**
     * 关闭连接
     */
    public void close() {
        // mHres and mReq are set to null, so repeated calls do nothing further.
        if (mHres != null) {
            if (mIs != null) {
                try {
                    mIs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mIs = null;
            }
            mHres.disconnect();
            mHres = null;
        }
        if (mReq != null) {
            mReq.setLoading(false);
            mReq = null;
        }
    }

    /**
     * <div lang="zh-cn">
     * 检查是否内存泄露
     * </div>
     * @throws RuntimeException
     */
    public static void checkMemoryLeak() {
        if (sCheckRes > 0)
            throw new RuntimeException("response not cycled count " + sCheckRes);
    }
}
