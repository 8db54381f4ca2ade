package com.aigestudio.omniknight.entities.ads;

/**
 * 广告推广
 */
public final class MADDLTX {

	/** 广告推广渠道信息 */
	public String cid;
	/** 广告推广URL */
	public String dlUrl;
}
