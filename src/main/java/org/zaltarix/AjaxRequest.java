package org.zaltarix;

import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * <div lang="zh-cn">
 * 网络请求类
 * </div>
 */
public class AjaxRequest {

    /**
     * <div lang="zh-cn">
     * POST方法标识
     * </div>
     */
    public static String POST = "POST";

    /**
     * <div lang="zh-cn">
     * GET方法标识
     * </div>
     */
    public static String GET = "GET";
    private String mUrl;
    private String mMethod;
    private Callback mCall;
    private HttpURLConnection mConnector;
    private Map<String, Object> mData;
    private boolean mLoading;
    private boolean aborted;
    private static String TAG = "AjaxRequest";
    private static String sConstParams;
    private static String sDeveloperId;
    private static String sMarketId;
    private static String sSessionKey;

    /**
     * <div lang="zh-cn">
     * 重设静态常量配置参数
     * </div>
     */
    public static void resetConstParam() {
        // Always starts with "_v=20"; each key is appended only when non-null, so developer "d1"
        // and no market or session gives "_v=20&di=d1". ensureConnector reads only this cached
        // string, so every key setter must call this.
        StringBuilder sb = new StringBuilder("_v=20");
        if (sDeveloperId != null)
            sb.append("&di=" + sDeveloperId);
        if (sMarketId != null)
            sb.append("&_m=" + sMarketId);
        if (sSessionKey != null)
            sb.append("&_s=" + sSessionKey);
        sConstParams = sb.toString();
    }

    /**
     * <div lang="zh-cn">
     * 设置锁定应用的key，这些key会自动添加到Ajax请求中，用户服务器校验
     * </div>
     *
     * @param developerId
     * @param marketId
     */
    public static void setKey(String developerId, String marketId) {
        // Both keys are replaced together; passing null for one drops it from the rebuilt constant
        // parameters.
        sDeveloperId = developerId;
        sMarketId = marketId;
        resetConstParam();
    }

    /**
     * <div lang="zh-cn">
     * 获取请求方法
     * </div>
     *
     * @return
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * <div lang="zh-cn">
     * 设置请求方法
     * </div>
     *
     * @param method
     */
    public void setMethod(String method) {
        mMethod = method;
    }

    /**
     * <div lang="zh-cn">
     * 返回请求路径
     * </div>
     *
     * @return
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * <div lang="zh-cn">
     * 设置请求参数
     * </div>
     *
     * @param k
     * @param v
     */
    public void setParam(String k, Object v) {
        // The map is created on first use. A null value removes the key so it is not sent, and
        // other values are stored as their toString() form.
        if (mData == null)
            mData = new HashMap<String, Object>(8);
        if (v == null)
            mData.remove(k);
        else
            mData.put(k, v.toString());
    }

    /**
     * <div lang="zh-cn">
     * 获取请求参数
     * </div>
     *
     * @param k
     * @return
     */
    public Object getParam(String k) {
        return mData == null ? null : mData.get(k);
    }

    /**
     * <div lang="zh-cn">
     * 设置请求路径
     * </div>
     *
     * @param u
     */
    public void setUrl(String u) {
        mUrl = Util.normalizeUrl(u);
    }

    /**
     * <div lang="zh-cn">
     * 设置回调
     * </div>
     *
     * @param call
     */
    public void setCallback(Callback call) {
        mCall = call;
    }

    /**
     * <div lang="zh-cn">
     * 判断是否加载完成
     * </div>
     *
     * @return
     */
    public boolean isLoading() {
        return mLoading;
    }

    /**
     * <div lang="zh-cn">
     * 设置加载状态
     * </div>
     *
     * @param l
     */
    void setLoading(boolean l) {
        mLoading = l;
    }

    /**
     * <div lang="zh-cn">
     * 构建新请求实例
     * </div>
     *
     * @param url
     * @param method
     * @param call
     */
    public AjaxRequest(String url, String method, Callback call) {
        setUrl(url);
        setMethod(method);
        setCallback(call);
    }

    /**
     * <div lang="zh-cn">
     * 创建新GET请求
     * <pre><code>
     * AjaxRequest req = AjaxRequest.get("http://www.example.com", null, "keyword", "weather", "tid", 12345);
     * </code></pre>
     *
     * </div>
     *
     * @param url
     * @param call
     * @param paramKeyAndvals
     * @return
     */
    public static AjaxRequest get(String url, Callback call, Object... paramKeyAndvals) {
        // Arguments are read as alternating key/value pairs, as in the example above; a null array
        // skips query building. The encoding failure is rethrown unchecked so callers need no
        // throws clause.
        if (paramKeyAndvals != null) {
            try {
                String q = Util.fillUrlParams(paramKeyAndvals);
                url = Util.appendQueryParams(url, q);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        // The request is already queued when returned; use create or rpcCreate to set parameters
        // or headers before sending.
        AjaxRequest ar = new AjaxRequest(url, GET, call);
        ar.send(null);
        return ar;
    }

    /**
     * <div lang="zh-cn">
     * 设置安全令牌，修改令牌后AjaxRequest的常量参数字符串会自动重新生成
     * </div>
     *
     * @param key
     */
    public static void setSessionKey(String key) {
        sSessionKey = key;
        resetConstParam();
    }

    /**
     * <div lang="zh-cn">
     * 创建RPC调用风格的AjaxRequest.get方法调用
     * <pre><code>
     * AjaxRequest req = AjaxRequest.rpcGet("common", "search", null, "keyword", "weather", "tid", 12345);
     * </code></pre>
     *
     * </div>
     *
     * @param module
     * @param method
     * @param call
     * @param paramKeyAndvals
     * @return
     */
    public static AjaxRequest rpcGet(String module, String method, Callback call,
                                     Object... paramKeyAndvals) {
        // Without parameters q stays null and is passed to appendQueryParams as is.
        String q = null;
        if (paramKeyAndvals != null) {
            try {
                q = Util.fillUrlParams(paramKeyAndvals);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        String url = Util.appendQueryParams(Util.apiUrl(module, method), q);
        AjaxRequest ar = new AjaxRequest(url, GET, call);
        ar.send(null);
        return ar;
    }

    /**
     * <div lang="zh-cn">
     * 创建RPC调用风格的AjaxRequest.get方法调用
     * <pre><code>
     * AjaxRequest req = AjaxRequest.rpcGet("common", "search", null, "keyword", "weather", "tid", 12345);
     * </code></pre>
     *
     * </div>
     *
     * @param module
     * @param method
     * @param call
     * @param params
     * @return
     */
    public static AjaxRequest rpcGet(String module, String method, Callback call, HashMap<?, ?> params) {
        String q = Util.toQueryString(params);
        String url = Util.appendQueryParams(Util.apiUrl(module, method), q);
        AjaxRequest ar = new AjaxRequest(url, GET, call);
        ar.send(null);
        return ar;
    }

    /**
     * Unlike rpcGet this does not send; the caller must call send.
     */
    public static AjaxRequest rpcCreate(String module, String method, Callback call) {
        return new AjaxRequest(Util.apiUrl(module, method), GET, call);
    }

    public static AjaxRequest create(String url, String method, Callback call) {
        return new AjaxRequest(url, method, call);
    }

    /**
     * <div lang="zh-cn">
     * 发送请求，目前只支持HTTP GET
     * </div>
     *
     * @param data
     */
    public void send(Object data) {
        // data may be null, a Map or a String; any other type throws. Parameters from setParam are
        // merged in: into the caller's Map, where they replace equal keys, or appended to a String
        // as "data&params".
        boolean isMap = data instanceof Map;
        if (mData != null) {
            if (isMap) {
                ((Map<String, Object>) data).putAll(mData);
            } else if (data == null) {
                data = Util.toQueryString(mData);
            } else {
                data = data + "&" + Util.toQueryString(mData);
            }
        }
        if (data != null) {
            if (isMap) {
                // Methods are compared by reference, so only the GET and POST constants themselves
                // match here. ensureConnector maps other spellings onto them, but only once the
                // connector is created.
                if (mMethod == GET) {
                    // mUrl is rewritten in place with the merged query.
                    mUrl = Util.appendQueryParams(mUrl, (Map<?, ?>) data);
                } else if (mMethod == POST) {
                    // Request bodies are not supported, so any data sent with POST throws.
                    throw new UnsupportedOperationException();
                } else
                    throw new RuntimeException("Unknown method:" + mMethod);
            } else if (data.getClass() == String.class) {
                if (mMethod == GET) {
                    mUrl = Util.appendQueryParams(mUrl, (String) data);
                } else if (mMethod == POST) {
                    throw new UnsupportedOperationException();
                } else
                    throw new RuntimeException("Unknown method:" + mMethod);
            } else {
                throw new RuntimeException("Unknown data type " + data.getClass().getName());
            }
        }
        try {
            // An empty URL only prints a stack trace; the request is still queued.
            if (mUrl.equals("")) {
                new Throwable().printStackTrace();
            }
            // The connection is opened on the pool thread, not here. Exceptions thrown while
            // queuing are reported to onRequestError on the caller's thread.
            Util.getThreadPool().execute(new AjaxExecutor(this, mConnector, mCall));
        } catch (Exception e) {
            if (mCall != null)
                mCall.onRequestError(e);
        }
    }

    /**
     * <div lang="zh-cn">
     * 设置请求头
     * </div>
     *
     * @param name
     * @param value
     * @return
     * @throws MalformedURLException
     * @throws IOException
     */
    public AjaxRequest setHeader(String name, String value) throws MalformedURLException, IOException {
        // This creates the connection from the current URL, so query parameters that send appends
        // afterwards do not reach it.
        ensureConnector();
        mConnector.setRequestProperty(name, value);
        return this;
    }

    /**
     * <div lang="zh-cn">
     * 获取HttpURLConnection链接实例
     * </div>
     *
     * @return
     * @throws MalformedURLException
     * @throws IOException
     */
    public HttpURLConnection getConnector() throws MalformedURLException, IOException {
        ensureConnector();
        return mConnector;
    }

    /**
     * <div lang="zh-cn">
     * 中止发送
     * </div>
     */
    public void abort() {
        // The executor checks this flag only after connect() returns; if it is set then, no
        // response is obtained or delivered. Before the pool thread creates the connector there
        // is nothing to disconnect yet.
        aborted = true;
        if (mConnector != null)
            mConnector.disconnect();
    }

    /**
     * <div lang="zh-cn">
     * 判断请求是否中断
     * </div>
     *
     * @return
     */
    public boolean isAbort() {
        return aborted;
    }

    /**
     * Runs once per request. It appends the constant parameters, maps the method onto the shared
     * GET or POST constant ignoring case, and rejects POST. openConnection does not connect, so
     * headers can still be set afterwards.
     */
    private void ensureConnector() throws MalformedURLException, IOException {
        if (mConnector == null) {
            if (sConstParams != null)
                mUrl = Util.appendQueryParams(mUrl, sConstParams);
            // Ajax.GET 和 Ajax.POST 均不区分大小写, 但要求使用预定义的字符串, 使用不一致的会抛出异常
            if (GET.equalsIgnoreCase(mMethod))
                mMethod = GET;
            else if (POST.equalsIgnoreCase(mMethod)) {
                mMethod = POST;
                throw new UnsupportedOperationException();
            } else
                throw new RuntimeException("Unknown connector:" + mMethod);
            mConnector = (HttpURLConnection) new URL(mUrl).openConnection();
            // 30000 ms is 30 seconds, used for both the connect and the read timeout.
            mConnector.setConnectTimeout(30000);
            mConnector.setReadTimeout(30000);
            mConnector.setRequestMethod(mMethod);
            // Asks the server not to keep the connection alive after this response.
            mConnector.setRequestProperty("Connection", "close");
        }
    }

    /**
     * Runs on the pool thread. The order is: mark loading, create the connector, call
     * onRequestOpen while headers can still be set, connect, check abort, obtain the response and
     * deliver it.
     */
    private static class AjaxExecutor implements Runnable {

        private Callback mCall;
        private AjaxRequest mReq;

        public AjaxExecutor(AjaxRequest req, HttpURLConnection connector, Callback call) {
            mCall = call;
            mReq = req;
        }

        public void run() {
            AjaxResponse ares = null;
            try {
                mReq.mLoading = true;
                mReq.ensureConnector();
                if (mCall != null)
                    mCall.onRequestOpen(mReq);
                mReq.mConnector.connect();
                if (mReq.aborted)
                    return;
                ares = AjaxResponse.obtain(mReq);
                if (mCall != null) {
                    // With a callback, the response passes to it; UICallback cycles it after
                    // onUIResponse.
                    mCall.onResponse(ares);
                    return;
                }
            } catch (Exception e) {
                // onRequestError runs first. The connection is disconnected and any obtained
                // response cycled even if the callback throws.
                try {
                    if (mCall != null)
                        mCall.onRequestError(e);
                } finally {
                    if (mReq.mConnector != null)
                        mReq.mConnector.disconnect();
                    if (ares != null)
                        ares.cycle();
                }
                return;
            }
            // Reached only without a callback. Reading the text drains the body and disconnects,
            // and any failure is ignored.
            try {
                ares.getText();
            } catch (Exception e) {
            }
        }
    }

    /**
     * All three methods are invoked on the pool thread, not the UI thread.
     */
    public static interface Callback {

        /**
         * open HttpURLConnection后, connect()前回调, 可对connector进行设置.
         *
         * @param req
         */
        public abstract void onRequestOpen(AjaxRequest req);

        /**
         * 正确返回回调.
         *
         * @param res
         */
        public abstract void onResponse(AjaxResponse res);

        /**
         * 错误回调.
         *
         * @param e
         */
        public abstract void onRequestError(Exception e);

    }

    /**
     * 在UI线程回调AjaxRequest.Callback
     */
    public static abstract class UICallback implements Callback, Runnable {

        /**
         * One instance holds a single pending result or error, so it serves one request at a time.
         */
        private AjaxResponse mRes;
        private Exception mEx;

        public void onResponse(AjaxResponse res) {
            mRes = res;
            res.getText(); // read the text from the connection before switching to the UI thread
            Message.obtain(Util.UI_HANDLER, this).sendToTarget();
        }

        public void onRequestError(final Exception ex) {
            mEx = ex;
            Message.obtain(Util.UI_HANDLER, this).sendToTarget();
        }

        public void onRequestOpen(AjaxRequest req) {
        }

        public void run() {
            // run is posted through Util.UI_HANDLER and must execute on the UI thread.
            if (!Util.isUIThread()) {
                throw new IllegalStateException("\u5e94\u8be5\u5728UI\u7ebf\u7a0b\u4e2d\u8c03\u7528\u672c\u65b9\u6cd5\u3002");
            }
            // An error takes precedence over a response and is cleared afterwards. Exceptions from
            // onUIResponse also go to onUIRequestError, and the response is cycled on both paths.
            if (mEx != null) {
                onUIRequestError(mEx);
                mEx = null;
            } else {
                try {
                    onUIResponse(mRes);
                } catch (Exception ex) {
                    onUIRequestError(ex);
                }

                if (mRes != null) {
                    mRes.cycle();
                    mRes = null;
                }
            }
        }

        /**
         * 在UI线程回调AjaxResponse
         *
         * @param res
         */
        public abstract void onUIResponse(AjaxResponse res);

        /**
         * 在UI线程执行错误回调.与AjaxRequest.Callback的区别是，在onResponse中引发的异常，也会交给该回调处理
         *
         * @param e
         */
        public abstract void onUIRequestError(Exception e);

    }

}
