/*
 * Throttles APNS pushes by rotating a fixed set of wrapped ApnsService instances through a bounded
 * blocking queue. push takes a wrapper, sends, and either puts it back or hands it to sleep once
 * its send count reaches oneSendSize. sleep parks it on a new daemon thread for apnsServiceSleep
 * seconds, then resets its count and requeues it; after sleepSizeAndClose sleeps it also stops the
 * service and swaps in one newly built by the ApnsPushFactory. The queue and each wrapper's
 * counters are shared by callers of push and the sleep threads.
 */
package com.peltemex.apns;

import com.notnoop.apns.ApnsNotification;
import com.notnoop.apns.ApnsService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 每个ApnsService发送oneSendSize个消息后，由睡眠线程暂停一段时间，再放回队列继续使用
 * 
 */
public class BatchSumApnsService {
	private static Logger log = LoggerFactory.getLogger(BatchSumApnsService.class);
	/** 默认每发15个消息暂停一次ApnsService, 线程睡眠时间为2秒钟*/
	public static final int DEFAULT_SEND_SIZE = 15;
	public static final int DEFAULT_SLEEP = 2;
	/**
	 * A value of 0 means connections are never stopped, because sleep only closes when
	 * sleepSizeAndClose is above zero.
	 */
	public static final int DEFAULT_SLEEP_SIZE_CLOSE = 0;
	public static final int DEFAULT_QUEUE_SIZE = 1;
	/** 每个apnservice发送多少个消息后，进入睡眠 */
	private int oneSendSize;
	/** 每个apnservice被暂停时，睡眠线程等待的秒数 */
	private int apnsServiceSleep;
	/** 每个apnservice在睡眠多少次后，将会关闭连接 */
	private int sleepSizeAndClose;
	/** apns service 队列，保证发送不超过多少个service */
	private BlockingQueue<SendApnsService> apnsQueue;
	/** 每个apnservice在sleep线程睡眠时，需要通过线程工厂开启独立线程睡眠，即每次睡眠开启一个线程，*/
	private final ThreadFactory threadFactory;
	private final AtomicInteger threadId = new AtomicInteger(0);
	/** 用于在关闭连接后创建新的ApnsService */
	private final ApnsPushFactory apnsFactory;
	/**
	 * Static, so wrapper names are unique across all instances; the first wrapper created is named
	 * sendApnsPush-101.
	 */
	private static final AtomicInteger apnsId = new AtomicInteger(100);

	public BatchSumApnsService(ApnsPushFactory apnsFactory) {
		this(apnsFactory, DEFAULT_SEND_SIZE, DEFAULT_SLEEP, DEFAULT_QUEUE_SIZE, DEFAULT_SLEEP_SIZE_CLOSE);
	}

	public BatchSumApnsService(ApnsPushFactory apnsFactory, int maxApnsServiceSize) {
		this(apnsFactory, DEFAULT_SEND_SIZE, DEFAULT_SLEEP, maxApnsServiceSize, DEFAULT_SLEEP_SIZE_CLOSE);
	}

	public BatchSumApnsService(ApnsPushFactory apnsFactory, int oneSendSize, int apnsServiceSleep, int maxApnsServiceSize) {
		this(apnsFactory, oneSendSize, apnsServiceSleep, maxApnsServiceSize, DEFAULT_SLEEP_SIZE_CLOSE);
	}

	public BatchSumApnsService(ApnsPushFactory apnsFactory, int maxApnsServiceSize, int sleepSizeAndClose) {
		this(apnsFactory, DEFAULT_SEND_SIZE, DEFAULT_SLEEP, maxApnsServiceSize, sleepSizeAndClose);
	}

	/**
	 * @param apnsFactory 用于创建每个ApnsService
	 * @param oneSendSize 每个ApnsService发送多少个消息后暂停一次,0表示不暂停
	 * @param apnsServiceSleep service 线程睡眠秒数
	 * @param maxApnsServiceSize 队列中ApnsService的个数,根据发送量需求,来自己定义
	 * @param sleepSizeAndClose 每个apns service 睡眠达到该次数后关闭连接,0表示不关闭
	 */
	public BatchSumApnsService(ApnsPushFactory apnsFactory, int oneSendSize, int apnsServiceSleep, int maxApnsServiceSize, int sleepSizeAndClose) {
		// A non-positive size falls back to one wrapper, since LinkedBlockingQueue rejects a
		// capacity below one.
		if (maxApnsServiceSize <= 0) {
			maxApnsServiceSize = 1;
		}
		apnsQueue = new LinkedBlockingQueue<SendApnsService>(maxApnsServiceSize);
		for (int i = 0; i < maxApnsServiceSize; i++) {
			// Capacity equals the number of wrappers, so the queue starts full; each wrapper gets
			// its own service from a separate factory build() call.
			apnsQueue.add(new SendApnsService(apnsFactory.build()));
		}

		this.oneSendSize = oneSendSize;
		this.apnsServiceSleep = apnsServiceSleep;

		this.sleepSizeAndClose = sleepSizeAndClose;
		this.apnsFactory = apnsFactory;

		threadFactory = new ThreadFactory() {
			ThreadFactory wrapped = Executors.defaultThreadFactory();

			public Thread newThread(Runnable r) {
				Thread result = wrapped.newThread(r);
				result.setName(new StringBuilder("sleep-thread-").append(threadId.incrementAndGet()).toString());
				result.setDaemon(true);
				return result;
			}
		};
	}

	/**
	 * 发送APNS消息
	 * 
	 * @param token
	 * @param payload
	 * @return 发送的通知
	 * @throws InterruptedException
	 */
	public ApnsNotification push(String token, String payload) throws InterruptedException {
		// Blocks until a wrapper is free, so at most maxApnsServiceSize pushes run at once.
		SendApnsService apns = apnsQueue.take();
		// The count is read before it is incremented: starting from 1 with oneSendSize 15, the
		// first fourteen pushes read 1 to 14 and the fifteenth reads 15, which sends the wrapper
		// to sleep.
		int size = apns.getSize().getAndIncrement();
		try {
			log.debug("get new apns service {} push", apns);
			return apns.getApnsService().push(token, payload);
		} finally {
			// Runs in finally so the wrapper is requeued or put to sleep even when the push
			// throws; oneSendSize 0 disables sleeping.
			if (oneSendSize == 0 || size < oneSendSize) {
				log.debug("apns service {} add queue", apns);
				apnsQueue.add(apns);
			} else {
				sleep(apns);
			}
		}
	}

	public void sleep(final SendApnsService apns) {
		if (apnsServiceSleep <= 0) {
			// no sleep configured: put the service straight back so it is not lost
			apns.setSize(new AtomicInteger(1));
			apnsQueue.add(apns);
			return;
		}
		// A new daemon thread is started for every sleep, so a sleeping wrapper never holds up the
		// caller of push.
		Thread t = threadFactory.newThread(new Runnable() {
			public void run() {
				log.debug("started sleep thread apns service {}", apns);
				try {
					// Seconds become milliseconds; an interrupt is swallowed, so the wrapper is
					// just requeued early.
					Thread.sleep(apnsServiceSleep * 1000);
				} catch (InterruptedException e) {
				}
				// Counts completed sleeps; with sleepSizeAndClose 3, the third sleep stops and
				// replaces the service and the count goes back to 0.
				int size = apns.getSleepSize().incrementAndGet();
				// After sleepSizeAndClose sleeps the connection is stopped and the count starts
				// again. A stopped service cannot push again, so the wrapper gets a new one from the
				// factory before it is queued again.
				if (sleepSizeAndClose > 0 && size >= sleepSizeAndClose) {
					apns.getApnsService().stop();
					apns.setApnsService(apnsFactory.build());
					log.debug("apns service {} stop", apns);
					apns.setSleepSize(new AtomicInteger(0));
				}
				// Resetting to 1, the start value of a new wrapper, gives the next cycle another
				// full oneSendSize pushes.
				apns.setSize(new AtomicInteger(1));
				log.debug("afresh set apns service {} send size", apns);
				apnsQueue.add(apns);
				log.debug("apns service {} add queue", apns);
			}
		});
		t.start();
	}

	public BlockingQueue<SendApnsService> getApnsQueue() {
		return apnsQueue;
	}

	/**
	 * 包装ApnsService，记录发送次数与睡眠次数
	 */
	public class SendApnsService {
		private AtomicInteger size = new AtomicInteger(1);
		private ApnsService apnsService = null;
		private String name = new StringBuilder("sendApnsPush-").append(apnsId.incrementAndGet()).toString();
		private AtomicInteger sleepSize = new AtomicInteger(0);

		public SendApnsService(ApnsService apnsService) {
			this.apnsService = apnsService;
		}

		@Override
		public String toString() {
			return name;
		}

		public AtomicInteger getSize() {
			return size;
		}

		public void setSize(AtomicInteger size) {
			this.size = size;
		}

		public ApnsService getApnsService() {
			return apnsService;
		}

		public void setApnsService(ApnsService apnsService) {
			this.apnsService = apnsService;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public AtomicInteger getSleepSize() {
			return sleepSize;
		}

		public void setSleepSize(AtomicInteger sleepSize) {
			this.sleepSize = sleepSize;
		}
	}
}
