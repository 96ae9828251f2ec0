/*
 * Logs each notnoop ApnsDelegate callback through SLF4J: successful sends at info, resends and
 * cache growth at warn, failures and closed connections at error. For a closed connection the APNS
 * error code is turned into text through a static lookup table.
 */
package com.peltemex.apns;

import com.notnoop.apns.ApnsDelegate;
import com.notnoop.apns.ApnsNotification;
import com.notnoop.apns.DeliveryError;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeltemexApnsDelegate implements ApnsDelegate {

	/**
	 * Filled once in the static block and only read afterwards; a code with no entry is logged as
	 * null.
	 */
	private static Map<Integer, String> errorinfo = new HashMap<Integer, String>();

	static {
		errorinfo.put(0, "no error");
		errorinfo.put(1, "processing error");
		errorinfo.put(2, "missing device token");
		errorinfo.put(3, "missing topic");
		errorinfo.put(4, "missing payload");
		errorinfo.put(5, "invalid token size");
		errorinfo.put(6, "invalid topic size");
		errorinfo.put(7, "invalid payload size");
		errorinfo.put(8, "invalid token");
		errorinfo.put(255, "none");
		errorinfo.put(254, "unknown");

	}

	private Logger log = LoggerFactory.getLogger(PeltemexApnsDelegate.class);

	public void messageSent(ApnsNotification message, boolean resent) {
		log.info("message:" + message.toString() + " send success,resent:" + resent);
	}

	public void messageSendFailed(ApnsNotification message, Throwable e) {
		log.error("message:" + message.toString() + " send error", e);
	}

	public void connectionClosed(DeliveryError e, int messageIdentifier) {
		// The code is masked to its low byte so the lookup key stays within 0 to 255, the range
		// the table's keys lie in.
		log.error("messageid:" + messageIdentifier + " send error, ios notice code:" + e.code() + ",info:" + errorinfo.get(e.code() & 0xFF));
	}

	public void cacheLengthExceeded(int newCacheLength) {
		log.warn("cachelength exceed, set new cachelength:" + newCacheLength);
	}

	public void notificationsResent(int resendCount) {
		log.warn("message resent start, resent count : " + resendCount);
	}
}
