/*
 * Plain serializable holder for one link-parse outcome: url, status, type, content, title, expiry
 * and timestamp.
 */
package com.duapps.ad;

import java.io.Serializable;

public final class ParseResult implements Serializable {

	public String url;

	public int status;

	public int type = 0;

	public String content;

	public String title;

	public long expireTime;

	public long timestamp;
}
