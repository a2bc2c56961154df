/*
 * Stores client configuration as key/value rows of the bg_cfg table, read through a keyed table
 * view over column "k", and tells registered observers when values change. Values come from local
 * setCfg calls or from the server: checkUpdate compares the stored "latestmodified" value with the
 * server's and, when they differ, sends a "device"/"cfg" RPC GET with this object as callback.
 * onResponse then passes the returned data set through the market-prefix filter and the
 * change-firing writer. Reads try the market-specific key "m<marketId>.<key>" before the plain
 * key.
 */
package org.zaltarix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <div lang="zh-cn">
 * 客户端配置所维护类
 * </div>
 */
public class Config implements AjaxRequest.Callback {

    private SqlTable.ColumnKeyableDataTable mConfig;
    private String mMarketId;
    private static final String MODIFIED_KEY = "latestmodified";
    private static final String TAG = "Configer";
    /**
     * Created on the first addObserver; null means no observer is registered.
     */
    private ArrayList<Main.ConfigChangeObserver> mObservers;

    public Config(String marketId) {
        mMarketId = marketId;
        mConfig = new SqlTable.ColumnKeyableDataTable(Util.getDB(), "SELECT * FROM bg_cfg", "k", 10000);
    }

    /**
     * Called from the synchronized map writer, so observers run while this Config's lock is held.
     */
    private void fireConfigChanged(String k, String prev, String now) {
        if (mObservers != null) {
            for (Main.ConfigChangeObserver o : mObservers) {
                o.onConfigChanged(k, prev, now);
            }
        }
    }

    /**
     * <div lang="zh-cn">
     * 添加一个配置项变化监听器
     * </div>
     * @param o
     */
    public void addObserver(Main.ConfigChangeObserver o) {
        if(mObservers == null) {
            mObservers = new ArrayList<Main.ConfigChangeObserver>(5);
        }
        mObservers.add(o);
    }

    /**
     * <div lang="zh-cn">
     * 重新从数据库中载入数据
     * </div>
     */
    public synchronized void reload() {
        mConfig.reload();
    }

    /**
     * <div lang="zh-cn">
     * 设置本地客户端配置信息
     * </div>
     * @param k
     * @param v
     */
    public synchronized void setCfg(String k, Object v) {
        // A null id marks a new key: a fresh row is made and given k and v. An existing key only
        // has its v column updated by id. Either way the row is then saved.
        String id = mConfig.getIdByKey(k);
        boolean isNew = id == null;
        String[] row = mConfig.getRowByKey(k);
        if (isNew) {
            row = mConfig.newRow();
            mConfig.set("k", k);
            mConfig.set("v", v);
        } else {
            mConfig.set(id, "v", v);
        }
        mConfig.save(row);
    }

    /**
     * <div lang="zh-cn">
     * 从Http返回的json数据中设置配置数据
     * </div>
     *
     * @param ds 含k、v列的键值数据集
     */
    public void setCfg(MemoryDataSet<?> ds) {
        // With market id "7" the prefix is "m7.": "m7.theme" is stored as "theme", "m3.theme" is
        // dropped, and "mode" has no dot, so it is kept as is.
        String prefix = "m" + mMarketId + ".";
        HashMap<String, String> m = new HashMap<String, String>();
        while (ds.next()) {
            String k = ds.get("k", null);
            // multiple rows has same key, only use the first row
            if (m.containsKey(k) || Util.isEmpty(k)) {
                continue;
            }
            String v = ds.get("v");
            if (k != null && k.charAt(0) == 'm' && k.indexOf('.') > 0) {
                if (!k.startsWith(prefix))
                    continue;
                k = k.substring(prefix.length());
            }
            m.put(k, v);
        }
        setCfg(m);
    }

    private synchronized void setCfg(HashMap<String, String> m) {
        Set<Map.Entry<String, String>> set = m.entrySet();
        for (Map.Entry<String, String> es : set) {
            String k = es.getKey();
            // Read before the write so that prev holds the old value for the change event.
            String prev = getString(k);
            String now = es.getValue();
            setCfg(k, now);
            // prev comes from getString with default "", so a new key with an empty value fires
            // nothing.
            if(prev == now || (prev != null && prev.equalsIgnoreCase(now))) {
                continue;
            }
            fireConfigChanged(k, prev, now);
        }
    }

    /**
     * <div lang="zh-cn">
     * 根据服务器指示的配置信息更新时间，确定是否需要更新软件所有的配置信息
     * </div>
     *
     * @param ts 服务器返回的latestmodified配置项的值
     */
    public synchronized void checkUpdate(String ts) {
        // An absent stored value reads as "0", so any other server value starts a fetch. The new
        // timestamp is saved right after sending, without waiting for the response.
        boolean same = mConfig.getColValByKey(MODIFIED_KEY, "v", "0").equals(ts);
        if (!same) {
            AjaxRequest.rpcGet("device", "cfg", this);
            setCfg(MODIFIED_KEY, ts);
        }
    }

    /**
     * <div lang="zh-cn">
     * 获取从服务器上获取的"latestmodified"项的值
     * </div>
     *
     * @return
     */
    public synchronized String getServerLastModified() {
        return mConfig.getColValByKey(MODIFIED_KEY, "v", "0");
    }

    /**
     * 获取字符串值key相关的value
     *
     * @return
     */
    public String getString(String key, String defaultValue) {
        // Any non-null market-specific value wins, even an empty one; only when none is stored
        // does the plain key, or else the default, apply.
        String mid = null;
        if (mMarketId != null) {
            mid = mConfig.getColValByKey("m" + mMarketId + "." + key, "v", null);
            if (mid != null)
                return mid;
        }
        return mConfig.getColValByKey(key, "v", defaultValue);
    }

    /**
     * 获取字符串值key相关的value,default value is a empty string.
     *
     * @return
     */
    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * 获取int型value,但是所有value是存储在数据库中的，这个方法是在getString的基础上解析的，对效率的影响请注意
     *
     * @return
     */
    public int getInt(String key, int defaultValue) {
        // The default goes in as its string, so a missing key parses back to it; a stored value
        // that is not a number makes parseInt throw NumberFormatException.
        return Integer.parseInt(getString(key, defaultValue + ""));
    }

    public float getFloat(String key, float defaultValue) {
        return Float.parseFloat(getString(key, defaultValue + ""));
    }

    public long getLong(String key, long defaultValue) {
        return Long.parseLong(getString(key, defaultValue + ""));
    }

    /**
     * <div lang="zh-cn">
     * 获取bool型value,所有布尔类型应该以字符串"true"和"false"存放到数据库中，判断逻辑：
     * <br/>如果value是null则取defaultValue的值；
     * <br/>如果value是"false"(不区分大小写)则为false；
     * <br/>如果value是"0"则为false
     * <br/>其余的均为true
     * </div>
     *
     * @param key
     * @param defaultValue
     * @return
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String v = getString(key, null);
        if (v != null) {
            // An empty stored string is neither "false" nor "0", so it reads as true.
            return !"false".equalsIgnoreCase(v) && !"0".equals(v);
        } else
            return defaultValue;
    }

    @Override
    public void onRequestOpen(AjaxRequest req) {
    }

    @Override
    public void onResponse(AjaxResponse res) {
        // Each key that differs from its old value fires one change event.
        setCfg(res.getDataSet());
    }

    @Override
    public void onRequestError(Exception ex) {
    }
}
