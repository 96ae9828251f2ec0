package com.peltemex.apns;

import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsDelegate;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.ApnsServiceBuilder;

import java.io.File;
import java.util.concurrent.ThreadFactory;

/**
 * apns推送 工厂类
 * 
 */
public class ApnsPushFactory {
	/** apns推送服务类 */
	private ApnsService apnsService;

	/** 建造者 */
	private ApnsServiceBuilder builder;

	/** 是否生产证书 */
	private Boolean production;

	/** 是否是队列发送 */
	private Boolean queue;

	/** 创建新的ApnsService 线程池相关属性 */
	private ThreadFactory threadFactory;

	/** 连接池属性 */
	private Integer poolConnections;

	/** 是否自动检测连接异常 */
	private Boolean errorDetection;

	/** 缓存长度，仅当大于100时设置 */
	private Integer cacheLength;
	/** 是否自动调整cacheLength */
	private Boolean autoAdjustCacheLength;

	/** apns通知，发送后的处理 */
	private ApnsDelegate delegate;

	/**
	 * Location of the archive containing private key and the certificate issued by Apple.
	 * 
	 * @param file certificate file; if it does not exist or is not a file, no builder is created.
	 * @param password for decrypting the private key and the certificate. @see com.notnoop.apns.ApnsServiceBuilder#withCert
	 */
	public ApnsPushFactory(File file, String password) {
		// When the file is missing or not a regular file the builder stays null, so a later build
		// or init throws NullPointerException.
		if (!file.exists() || !file.isFile()) {
			return;
		}
		builder = APNS.newService();
		builder.withCert(file.getAbsolutePath(), password);
	}

	/**
	 * Location of the archive containing private key and the certificate issued by Apple.
	 * 
	 * @param file path of the certificate file.
	 * @param password for decrypting the private key and the certificate. @see com.notnoop.apns.ApnsServiceBuilder#withCert
	 */
	public ApnsPushFactory(String file, String password) {
		builder = APNS.newService();
		builder.withCert(file, password);
	}

	/**
	 * 初始化APNS服务器
	 */
	public void init() {
		// Must run after all setters, because build reads the fields at call time.
		apnsService = this.build();
	}

	/**
	 * 构建APNS服务类
	 * 
	 * @return ApnsService
	 */
	public ApnsService build() {
		// A null or false production flag both mean sandbox; only an explicit true selects the
		// production gateway.
		if (production != null && production) {
			builder.withProductionDestination();
		} else {
			builder.withSandboxDestination();
		}
		if (queue != null && queue) {
			builder.asQueued(threadFactory);
		}
		// Error detection is switched off only by an explicit false; null leaves the builder
		// default in place.
		if (errorDetection != null && !errorDetection) {
			builder.withNoErrorDetection();
		}
		// Pooling is applied only for a positive count; null, zero or negative keep a single
		// connection.
		if (poolConnections != null && poolConnections > 0) {
			builder.asPool(poolConnections);
		}
		// Values of 100 or less are ignored, so a cache length of 100 keeps the builder default.
		if (cacheLength != null && cacheLength > 100) {
			builder.withCacheLength(cacheLength);
		}
		if (autoAdjustCacheLength != null) {
			builder.withAutoAdjustCacheLength(autoAdjustCacheLength);
		}
		if (delegate != null) {
			builder.withDelegate(delegate);
		}
		// Every call reuses the same builder, so settings applied by an earlier build stay on it
		// for later builds.
		return builder.build();
	}

	/**
	 * 获取apns服务，调用方法
	 */
	public ApnsService getApnsService() {
		return apnsService;
	}

	/**
	 * 设置apns服务
	 * 
	 * @param apnsService
	 */
	public void setApnsService(ApnsService apnsService) {
		this.apnsService = apnsService;
	}

	public Boolean isProduction() {
		return production;
	}

	public void setProduction(Boolean production) {
		this.production = production;
	}

	public Boolean isQueue() {
		return queue;
	}

	public void setQueue(Boolean queue) {
		this.queue = queue;
	}

	public ThreadFactory getThreadFactory() {
		return threadFactory;
	}

	public void setThreadFactory(ThreadFactory threadFactory) {
		this.threadFactory = threadFactory;
	}

	/**
	 * Unboxes the field, so this throws NullPointerException while poolConnections was never set.
	 */
	public int getPoolConnections() {
		return poolConnections;
	}

	public void setPoolConnections(Integer poolConnections) {
		this.poolConnections = poolConnections;
	}

	/**
	 * Throws NullPointerException while cacheLength is unset, for the same unboxing reason.
	 */
	public int getCacheLength() {
		return cacheLength;
	}

	public void setCacheLength(Integer cacheLength) {
		this.cacheLength = cacheLength;
	}

	/**
	 * Throws NullPointerException while autoAdjustCacheLength is unset.
	 */
	public boolean isAutoAdjustCacheLength() {
		return autoAdjustCacheLength;
	}

	public void setAutoAdjustCacheLength(Boolean autoAdjustCacheLength) {
		this.autoAdjustCacheLength = autoAdjustCacheLength;
	}

	public ApnsDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(ApnsDelegate delegate) {
		this.delegate = delegate;
	}

	public Boolean getErrorDetection() {
		return errorDetection;
	}

	public void setErrorDetection(Boolean errorDetection) {
		this.errorDetection = errorDetection;
	}

}
