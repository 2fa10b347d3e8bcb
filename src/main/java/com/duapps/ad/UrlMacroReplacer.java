/*
 * Rewrites an ad URL's query string with device identifiers, following rule strings of the form
 * pattern@key=value@key=value. getExchangeUrl takes rules from decrypted postback data or, when
 * data is empty, from the decrypted online config. applyRules walks the rules as a JSON array and
 * stops at the first rule whose regex matches the whole URL. applyRule then adds, replaces or
 * removes each listed parameter, filling macros such as {gaid} and {aid} and their hash variants.
 * It records on the URL's cached UrlRule which key and identifier type were used and whether the
 * URL changed; the advertising ID is fetched once in the background when the singleton is built.
 */
package com.duapps.ad;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Url Macro replacer
 *
 */
public class UrlMacroReplacer {
    private static final String TAG = "ed";
    private static UrlMacroReplacer instance;
    /**
     * Key of the current call's UrlRule in paramRules; applyRule reads it while its own originUrl
     * argument is being rewritten.
     */
    private String originalUrl;
    /**
     * Holds one UrlRule per URL seen, in insertion order; entries are never removed.
     */
    private LinkedHashMap<String, UrlRule> paramRules = new LinkedHashMap<>();
    private Context context;
    // the device Ad ID
    private String advertisingId;

    /**
     * Get a static UrlMacroReplacer Instance
     *
     * @param context
     * @return the exchange ids url replacer instance
     */
    public static UrlMacroReplacer getInstance(Context context) {
        if (instance == null) {
            synchronized (UrlMacroReplacer.class) {
                if (instance == null) {
                    instance = new UrlMacroReplacer(context);
                }
            }
        }
        return instance;
    }

    /**
     * The instance keeps whichever context the first caller passed.
     */
    private UrlMacroReplacer(Context context) {
        this.context = context;
        // advertisingId stays null until this task finishes, and gaid macros resolve to empty
        // before then.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                advertisingId = AdvertisingIdHelper.getAdvertisingId(UrlMacroReplacer.this.context);
            }
        });
    }

    /**
     * Nothing is stored when orignUrl already has an entry.
     */
    private synchronized void cacheRule(String orignUrl, UrlRule urlExg) {
        if (!paramRules.containsKey(orignUrl)) {
            paramRules.put(urlExg.url, urlExg);
        }
    }

    private synchronized UrlRule getRule(String url) {
        if (null != paramRules) {
            if (paramRules.containsKey(url)) {
                return paramRules.get(url);
            }
        }
        return null;
    }

    /**
     * Returns a new replaced URL, or the original URL when no rule matches. Synchronized, as
     * originalUrl belongs to one call at a time.
     *
     * @param originUrl
     * @return exchange url result
     */
    public final synchronized String getExchangeUrl(String originUrl, String data) {
        try {
            // Null or empty input is returned unchanged before any state is touched.
            if (TextUtils.isEmpty(originUrl)) {
                return originUrl;
            }
            originalUrl = originUrl;
            ArrayList<String> listKeys = new ArrayList<>();
            UrlRule urlRule = new UrlRule("", "", "", listKeys, originUrl);
            cacheRule(originUrl, urlRule);
            String jsonStr = "";
            // Passed data takes priority; the online config is used only when data is empty, and
            // with neither the URL is returned as is.
            if (TextUtils.isEmpty(data)) {
                String onlineStr = AdConfig.getUrlExchangeRules(context);
                if (TextUtils.isEmpty(onlineStr)) {
                    return originUrl;
                }
                jsonStr = CommonUtils.decryptOnlineStatus(onlineStr);
            } else {
                jsonStr = CommonUtils.decryptPostbackData(data);
            }

            if (!TextUtils.isEmpty(jsonStr)) {
                originUrl = applyRules(originUrl, jsonStr);
            }
        } catch (Exception e) {
            // keep the url unchanged on failure
        }

        return originUrl;
    }

    private String applyRules(String originUrl, String jsonStr) {
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            // Rules are tried in array order and the first match wins, so a later rule is never
            // applied to the result of an earlier one.
            for (int i = 0; i < jsonArray.length(); i++) {
                // Cleared first, so a rule string that applyRule skips is no match.
                getRule(originalUrl).matched = false;
                String replacedUrl = applyRule(originUrl, (String) jsonArray.get(i));
                UrlRule rule = getRule(originalUrl);
                if (rule.matched) {
                    return replacedUrl;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AdLog.error(TAG, "解析失败:" + e.getMessage());
        }
        return originUrl;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private String applyRule(String originUrl, String ruleStr) {
        try {
            // Example rule: ".*@k={null}" splits into the pattern ".*" and one pair, k={null}.
            if (!TextUtils.isEmpty(ruleStr) && ruleStr.contains("@")) {

                String[] split = ruleStr.split("@");
                if (split == null || split.length <= 0) {
                    return originUrl;
                }

                String pattern = split[0];
                UrlRule urlRule = getRule(originalUrl);
                if (urlRule == null) {
                    return originUrl;
                }
                // String.matches tests the whole URL, not a substring, so a pattern must account
                // for the full text.
                urlRule.matched = originUrl.matches(pattern);

                if (!urlRule.matched) {
                    return originUrl;
                }

                // Looked up by the input URL, which equals originalUrl here because applyRules
                // passes it through unchanged, so this is the same UrlRule that
                // getRule(originalUrl) returns.
                UrlRule exgExRule = paramRules.get(originUrl);
                if (null != exgExRule.keys && exgExRule.keys.size() > 0) {
                    exgExRule.keys.clear();
                }
                exgExRule.pattern = pattern;

                String inputUrl = originUrl;
                // Entries after the pattern are key=value pairs; one without '=' is skipped, and
                // only the text before any second '=' is used as the value.
                for (int i = 1; i < split.length; i++) {
                    String str = split[i];

                    if (str.contains("=")) {
                        String[] params = str.split("=");
                        String paramKey = params[0];
                        String paramValue = "";
                        if (params.length > 1) {
                            paramValue = params[1];
                        }

                        Uri uri = Uri.parse(originUrl);
                        String queryParams = uri.getQueryParameter(paramKey);

                        // Names from the URL as rewritten so far are added for each pair, so a key
                        // appended by an earlier pair counts as present.
                        Set<String> params_set = uri.getQueryParameterNames();
                        for (String p : params_set) {
                            exgExRule.keys.add(p);
                        }

                        // With an empty key or value, the value becomes empty and no macro is
                        // resolved.
                        if (TextUtils.isEmpty(paramValue)
                                || TextUtils.isEmpty(paramKey)) {
                            paramValue = "";
                        } else {
                            UrlRule rule = getRule(originalUrl);
                            // gaid macros always overwrite paramKey and type, while aid macros set
                            // them only when no key is recorded yet, so a gaid entry wins; hash
                            // variants add _md5 or _sha1 to the recorded key. Example: the pairs
                            // a={aid}, g={gaid} leave paramKey g and type gaid.
                            if (rule != null) {
                                // Uses the cached ID; until the background fetch has finished
                                // there is none, and the value is left empty.
                                if (paramValue.equals("{gaid}")) {
                                    paramValue = advertisingId == null ? "" : advertisingId;
                                    rule.paramKey = paramKey;
                                    rule.type = "gaid";
                                } else if (paramValue.equals("{aid}")) {
                                    paramValue = CommonUtils.getAndroidId(context);
                                    if (TextUtils.isEmpty(rule.paramKey)) {
                                        rule.paramKey = paramKey;
                                        rule.type = "anid";
                                    }

                                } else if (paramValue.equals("{gaid_md5}")) {
                                    paramValue = advertisingId == null ? "" : CommonUtils
                                            .md5Hex(advertisingId);
                                    rule.paramKey = paramKey + "_md5";
                                    rule.type = "gaid";
                                } else if (paramValue.equals("{gaid_sha1}")) {
                                    paramValue = advertisingId == null ? "" : CommonUtils
                                            .sha1Hex(advertisingId);
                                    rule.type = "gaid";
                                    rule.paramKey = paramKey + "_sha1";
                                } else if (paramValue.equals("{aid_md5}")) {
                                    paramValue = CommonUtils
                                            .md5Hex(CommonUtils
                                                    .getAndroidId(context));
                                    if (TextUtils.isEmpty(rule.paramKey)) {
                                        rule.paramKey = paramKey + "_md5";
                                        rule.type = "anid";
                                    }
                                } else if (paramValue.equals("{aid_sha1}")) {
                                    paramValue = CommonUtils
                                            .sha1Hex(CommonUtils
                                                    .getAndroidId(context));
                                    if (TextUtils.isEmpty(rule.paramKey)) {
                                        rule.paramKey = paramKey + "_sha1";
                                        rule.type = "anid";
                                    }
                                } else if (paramValue.equals("{null}")) {
                                    // {null} becomes the marker value delete, which the removal
                                    // step further down strips together with its key.
                                    paramValue = "delete";
                                }
                            } else {
                                paramValue = "";
                            }
                        }

                        boolean isHasKey = containsParamKey(paramKey, exgExRule.keys);

                        // A key absent from the URL is appended after '?' or '&'. Example: "p"
                        // with g={aid} becomes "p?g=" followed by the Android ID.
                        if (TextUtils.isEmpty(queryParams)
                                && !isHasKey) {
                            StringBuilder stbBud = new StringBuilder(originUrl);
                            stbBud.append(originUrl.contains("?") ? "&" : "?").append(paramKey).append("=")
                                    .append(paramValue);
                            originUrl = stbBud.toString();

                            UrlRule exgRule = getRule(originalUrl);
                            if (exgRule != null) {
                                exgRule.modified = true;
                            }
                        } else if (!TextUtils.isEmpty(originUrl)
                                && !(TextUtils.isEmpty(paramValue) && TextUtils
                                .isEmpty(paramKey))) {
                            // Otherwise the existing value is replaced in place, up to the next
                            // '&' or the end of the URL. Example: "p?k=1&m=2" with k=x gives
                            // "p?k=x&m=2".
                            int index = indexOfParam(originUrl, paramKey);
                            if (index != -1) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(originUrl.substring(0, index));
                                sb.append(paramKey + "=");
                                sb.append(paramValue);
                                int endIndex = originUrl.indexOf("&", index);
                                if (endIndex != -1) {
                                    sb.append(originUrl.substring(endIndex));

                                    UrlRule exgRule = getRule(originalUrl);
                                    if (exgRule != null) {
                                        exgRule.modified = true;
                                    }
                                }
                                originUrl = sb.toString();
                            }
                        }
                        // Strips the "key=delete" pair written above, whether it follows '&' or '?'.
                        if (!TextUtils.isEmpty(paramValue)
                                && "delete".equals(paramValue)) {
                            // Example: "p?k=1" with k={null} first becomes "p?k=delete", then
                            // loses "?k=delete" and ends as "p"; "p?k=1&m=2" instead ends as
                            // "p?m=2".
                            String del = "&" + paramKey + "=" + "delete";
                            String first = "?" + paramKey + "=" + "delete";
                            if (originUrl.contains(first)) {
                                originUrl = originUrl.contains(first + "&") ? originUrl.replace(first + "&", "?")
                                        : originUrl.replace(first, "");
                                UrlRule exgRule = getRule(originalUrl);
                                if (exgRule != null) {
                                    exgRule.modified = true;
                                }
                            } else if (originUrl.contains(del)) {
                                originUrl = originUrl.replace(del, "");

                                UrlRule exgRule = getRule(originalUrl);
                                if (exgRule != null) {
                                    exgRule.modified = true;
                                }
                            }
                        }
                        // Recomputed after every pair against the URL this call started with, so
                        // it ends up true exactly when the final URL differs from the input.
                        exgExRule.modified = !inputUrl.equals(originUrl);
                    }
                }//end for
            }
        } catch (Exception e) {
            // return the url as far as it was replaced
        }
        return originUrl;
    }

    /**
     * Index of "key=" where it starts a query parameter, right after '?' or '&', or -1.
     */
    private static int indexOfParam(String url, String paramKey) {
        // Returns the position just after the separator. Example: in "p?k=1&m=2", the key m finds
        // "&m=" at 5 and returns 6.
        int index = url.indexOf("?" + paramKey + "=");
        if (index == -1) {
            index = url.indexOf("&" + paramKey + "=");
        }
        return index == -1 ? -1 : index + 1;
    }

    private static boolean containsParamKey(String paramKey, List<String> keys) {
        // Returns false for an empty key or an empty key list; otherwise it looks for an exact,
        // case-sensitive match.
        if (!TextUtils.isEmpty(paramKey) && keys.size() > 0) {
            for (String key : keys) {
                if (paramKey.equals(key)) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }
}
