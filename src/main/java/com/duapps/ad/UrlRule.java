package com.duapps.ad;

import java.util.List;

/**
 * What UrlMacroReplacer did to one URL: the rule pattern that matched, the parameter it wrote and
 * the id type used ("gaid" or "anid"), the URL's query keys, and whether the URL changed.
 */
public class UrlRule {
    public String pattern;
    public String paramKey;
    public String type;
    public List<String> keys;
    public String url;
    public boolean matched;
    public boolean modified;

    public UrlRule(String pattern, String paramKey, String type, List<String> keys, String url) {
        this.pattern = pattern;
        this.paramKey = paramKey;
        this.type = type;
        this.keys = keys;
        this.url = url;
    }
}
