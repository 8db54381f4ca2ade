package com.aigestudio.omniknight.entities.ads;

/**
 * 上报信息记录
 */
public final class MADReport {
	/** 处于哪个广告上： 广告ID */
	public String tid;
	/** 上报的URL */
	public String behavior;
	/** 上报的状态 */
	public boolean isReport;
}
