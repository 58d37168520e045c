/*
 * Distributed mutual-exclusion lock kept as a single Redis key, set only when it is absent and
 * given an expiry so a crashed holder cannot block others forever. acquire polls every 100 ms
 * until the timeout runs out, and release deletes the key only while this instance still holds it
 * within its expiry window.
 */
package com.norvatia.ml.wrapper.oauth;

import java.time.LocalDateTime;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.params.SetParams;

public class JedisLock {


	JedisCluster jedis;
	String lockKey;
	/**
	 * Milliseconds the key lives in Redis (PX); the defaults are one minute here and ten seconds
	 * of acquire time below.
	 */
	long expireMsecs = 60 * 1000;
	long timeoutMsecs = 10 * 1000;
	/**
	 * Local time of the successful SET; release uses it to tell whether the key may have expired.
	 */
	long lockedMsecs;
	boolean locked = false;


	public JedisLock(JedisCluster jedis, String lockKey) {
		this.jedis = jedis;
		this.lockKey = lockKey;
	}

	public JedisLock(JedisCluster jedis, String lockKey, long timeoutMsecs) {
		this(jedis, lockKey);
		this.timeoutMsecs = timeoutMsecs;			
	}

	public JedisLock(JedisCluster jedis, String lockKey, long timeoutMsecs, long expireMsecs) {
		this(jedis, lockKey, timeoutMsecs);
		this.expireMsecs = expireMsecs;
	}

	
	/**
	 * These constructors store no cluster, so callers pass one to acquire(JedisCluster) and
	 * release(JedisCluster).
	 */
	public JedisLock(String lockKey) {
		this(null, lockKey);
	}

	public JedisLock(String lockKey, long timeoutMsecs) {
		this(null, lockKey, timeoutMsecs);
	}

	public JedisLock(String lockKey, long timeoutMsecs, long expireMsecs) {
		this(null, lockKey, timeoutMsecs, expireMsecs);
	}

	public String getLockKey() {
		return lockKey;
	}

	/**
	 * concurrent distribution lock acquire
	 * 
	 * @return
	 * @throws InterruptedException
	 */
	public synchronized boolean acquire() throws InterruptedException {
		return acquire(jedis);
	}

	/**
	 * lock aquire. 
	 * * default : 10 secs acquire timeout 
	 * * default : 1 min lock expire
	 * 
	 * @return
	 * @throws InterruptedException
	 */
	public synchronized boolean acquire(JedisCluster jedis) throws InterruptedException {
		long timeout = timeoutMsecs;
		// With the default 10000 ms, timeout steps 10000, 9900 … 0, giving 101 SET attempts, each
		// failure followed by a 100 ms sleep.
		while (timeout >= 0) {
			//set the lock 
			SetParams setParams = new SetParams();
			// NX sets the key only if it does not exist, and PX gives it an expiry; the value is
			// just the current timestamp.
			setParams.nx().px(expireMsecs);
			String flag = jedis.set(lockKey, LocalDateTime.now().toString(), setParams);
			if( flag != null && flag.equals("OK") ) {
				lockedMsecs = System.currentTimeMillis();
				locked = true;
				return true;
			}
			timeout -= 100;
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * Acquired lock release
	 */
	public synchronized void release() {
		release(jedis);
	}

	public synchronized void release(JedisCluster jedis) {
		// Past lockedMsecs + expireMsecs the key may have expired and been taken by another
		// holder, so it is left alone and locked stays true.
		if( locked && System.currentTimeMillis() < lockedMsecs +this.expireMsecs){
			jedis.del(lockKey);
			locked = false;
		}
	}

}
