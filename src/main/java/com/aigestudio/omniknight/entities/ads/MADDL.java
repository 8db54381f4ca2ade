/*
 * Gathers what a download of an advertised app needs: a random id, the position and tab, and the
 * report link arrays for each stage, taken from a MADAll.
 */
package com.aigestudio.omniknight.entities.ads;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Random;

/**
 * 广告下载（还需要执行下载APP需要的相关信息）
 */
public final class MADDL implements Serializable {
	private static final Random RANDOM = new Random();
	/** 用于区分属于哪个广告的 */
	public int id;
	/** 各阶段的上报链接 */
	public String[] rpDLStart, rpDLFinish, rpInstall, rpActivate, rpCustom;
	/** 广告的位置 */
	public String adPos;
	/** 是否启用系统通知栏 */
	public boolean isCPN;
	/** tab page*/
	public String tab;

	public MADDL() {
		this(null, null);
	}

	public MADDL(String adPos, MADAll e) {
		this(adPos, null, e);
	}

	public MADDL(String pos, String tab, MADAll e) {
		// The id is a random int that may be negative and is not derived from the ad.
		id = RANDOM.nextInt();
		this.adPos = pos;
		this.tab = tab;
		// A null e leaves every link array null; otherwise the same array objects are shared with
		// e, not copied.
		if (null != e) rpDLStart = e.rpDLStart;
		if (null != e) rpDLFinish = e.rpDLFinish;
		if (null != e) rpInstall = e.rpInstall;
		if (null != e) rpActivate = e.rpActivate;
		if (null != e) rpCustom = e.rpCustom;
		// isCPN is true only when a non-empty position is given, so the no-argument constructor
		// always leaves it false.
		isCPN = !TextUtils.isEmpty(pos);
	}
}
