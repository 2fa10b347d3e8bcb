/*
 * Process-wide registry of per-page ad settings, keyed by int page key in SparseArrays, plus the
 * app license. The page lookups first read sources saved through AdConfig and fall back to the
 * in-memory maps only when that list is empty. The license is read once from manifest meta-data,
 * kept in a static volatile field, and saved to AdConfig; when the manifest has none, the saved
 * copy is used.
 */
package com.duapps.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.List;

/**
 * Class to manager all entrance config.
 */
public class PageConfigManager {
    static final String logTag = "em";
    private static PageConfigManager instance;
    public Context context;

    public SparseArray<List<String>> pageLists;
    public SparseArray<String> sourceNames;

    SparseArray<String> defaultNames;

    public SparseArray<String> defaultValues;

    public static volatile String license;

    public HashSet<Integer> enabledKeys;

    /**
     * Stores the application context, so the singleton keeps no reference to an Activity it was
     * first called with.
     */
    public static synchronized PageConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new PageConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The null check outside the lock is not repeated inside it, so two threads may both read and
     * save the license; both store the same value. If the lookup throws, license stays null and
     * the next call tries again.
     */
    public static String getLicense(Context context) {
        if (license == null) {
            synchronized (PageConfigManager.class) {
                try {
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
                    String value = info.metaData.getString("app_license");
                    if (TextUtils.isEmpty(value)) {
                        value = AdConfig.getSavedLicense(context);
                    } else {
                        AdConfig.saveLicense(context, value);
                    }
                    license = value;
                } catch (Exception e) {
                    AdLog.error(logTag, "error in getting license! license: " + license, e);
                }
            }
        }
        return license;
    }

    /**
     * 按位置顺序获取对应页面下的来源列表
     */
    public final List<String> getPageList(int pageKey) {
        // Saved sources take priority; the in-memory list, which may be null, is used only when
        // none are saved.
        List<String> sourceList = AdConfig.getPageSources(context, pageKey);
        if (sourceList.size() == 0) {
            return pageLists.get(pageKey);
        } else {
            return sourceList;
        }
    }

    /**
     * 获取指定入口设置的默认展示名字
     */
    public final String getPageName(int pageKey) {
        // Falls back to defaultValues, not defaultNames, when nothing is saved.
        List<String> sourceList = AdConfig.getPageSources(context, pageKey);
        if (sourceList.size() == 0) {
            return defaultValues.get(pageKey);
        } else {
            // the first source is the default name
            return sourceList.get(0);
        }
    }

    /**
     * 获取指定入口的代码中设置的默认名字
     */
    public final String getDefaultName(int pageKey) {
        return defaultNames.get(pageKey);
    }

    /**
     * 获取所有配置中的key
     */
    public final synchronized HashSet<Integer> getAllKeys() {
        // Union of the keys of pageLists, sourceNames, defaultValues and enabledKeys; the set
        // removes keys that appear in more than one of them. Each call builds a new set.
        HashSet<Integer> keys = new HashSet<>();
        int size = pageLists.size();
        while (size-- > 0) {
            keys.add(pageLists.keyAt(size));
        }
        size = sourceNames.size();
        while (size-- > 0) {
            keys.add(sourceNames.keyAt(size));
        }
        keys.addAll(enabledKeys);
        size = defaultValues.size();
        while (size-- > 0) {
            keys.add(defaultValues.keyAt(size));
        }
        return keys;
    }

    /**
     * 是否有某个key的广告位的配置
     *
     * @param key 可以是入口的key，也可以是广告位的key
     * @return 如果不包含相关配置则返回false
     */
    public final boolean hasKey(int key) {
        // Checks enabledKeys only; a key that exists just in pageLists or defaultValues gives
        // false.
        return enabledKeys.contains(key);
    }

    /**
     * All maps start empty, so the in-memory fallbacks return null until entries are added.
     */
    private PageConfigManager(Context context) {
        this.context = context;
        this.pageLists = new SparseArray<>();
        this.sourceNames = new SparseArray<>();
        defaultNames = new SparseArray<>();
        defaultValues = new SparseArray<>();
        enabledKeys = new HashSet<Integer>();
    }

}
