/*
 * Builds notnoop ApnsService instances from a certificate path and password, each aimed at the
 * production destination. Every factory method starts from getBaseApnsServiceBuilder, adds one
 * sending mode (plain, pooled, queued and pooled, or batched) and builds, so a change to the base
 * builder reaches all of them.
 */
package com.peltemex.apns;

import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.ApnsServiceBuilder;

import java.util.concurrent.ThreadFactory;

public class ApnsServiceUtil {

	public static ApnsService getOneApnsService(String cerPath, String pwd) {
		ApnsServiceBuilder builder = getBaseApnsServiceBuilder(cerPath, pwd);
		return builder.build();
	}

	public static ApnsService getPoolApnsService(String cerPath, String pwd, int size) {
		ApnsServiceBuilder builder = getBaseApnsServiceBuilder(cerPath, pwd);
		builder.asPool(size);
		return builder.build();
	}

	/**
	 * asQueued and asPool are applied to the same builder, so the returned service is both queued
	 * and pooled.
	 */
	public static ApnsService getQueApnsService(String cerPath, String pwd, int size, ThreadFactory threadFactory) {
		ApnsServiceBuilder builder = getBaseApnsServiceBuilder(cerPath, pwd);
		builder.asQueued(threadFactory);
		builder.asPool(size);
		return builder.build();
	}

	public static ApnsService getBatchApnsService(String cerPath, String pwd, int waitTimeInSec, int maxWaitTimeInSec, ThreadFactory threadFactory) {
		ApnsServiceBuilder builder = getBaseApnsServiceBuilder(cerPath, pwd);
		builder.asBatched(waitTimeInSec, maxWaitTimeInSec, threadFactory);
		return builder.build();
	}

	/**
	 * Returns the builder unbuilt so callers can add options before build().
	 */
	public static ApnsServiceBuilder getBaseApnsServiceBuilder(String cerPath, String pwd) {
		ApnsServiceBuilder builder = APNS.newService();
		builder.withCert(cerPath, pwd);
		builder.withProductionDestination();
		return builder;
	}
}
