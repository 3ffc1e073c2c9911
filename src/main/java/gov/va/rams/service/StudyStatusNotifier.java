package gov.va.rams.service;

import gov.va.rams.entities.StudyStatus;

import java.util.Date;
import java.util.WeakHashMap;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;

/**
 * StudyStatusNotifier is a singleton service that lets callers wait for updates to a StudyStatus.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class StudyStatusNotifier {
	/** latestUpdate contains the latest update timestamps for every StudyStatus */
	private final WeakHashMap<StudyStatus, Date> latestUpdates = new WeakHashMap<StudyStatus, Date>();
	/** MAX_WAIT_TIME indicates the maximum amount of time users may be On Hold for Study Updates */
	final static long MAX_WAIT_TIME = 5 * 60 * 1000;

	/**
	 * getUpdateTimestamp simply extracts the latest update timestamp for a study status or creates one from the
	 * study status's update time if one does not exist.
	 *
	 * @param ss
	 *            a StudyStatus
	 * 
	 * @return latest update timestamp for the study.
	 */
	private synchronized Date getUpdateTimestamp(final StudyStatus ss) {
		// The one Date per status is the monitor shared by waiters and notifiers. It is mutated
		// but never replaced, or waiters would sleep on a stale object.
		Date timestamp = latestUpdates.get(ss);

		if (timestamp == null) {
			// A copy, so advancing it never changes the entity's updatedAt.
			timestamp = new Date(ss.getUpdatedAt().getTime());
			latestUpdates.put(ss, timestamp);
		}

		return timestamp;
	}

	/**
	 * notifyUpdate informs watchers of any changes to be updated timestamp that postodate their Date baseline.
	 * 
	 * @param ss
	 *            the study status for which to tickle watchers.
	 */
	public void notifyUpdate(final StudyStatus ss) {
		// BEAN concurrency turns off the container lock, so a thread waiting in awaitUpdate does
		// not block notifyUpdate.
		Date timestamp = getUpdateTimestamp(ss);

		synchronized (timestamp) {
			// The timestamp only moves forward. Older or equal updatedAt values wake no one.
			if (ss.getUpdatedAt().after(timestamp)) {

				/**
				 * The Timestamp is not replaced so that all current watchers will be updated,
				 * however the timestamp is incremented to report the appropriate change time[stamp].
				 */
				timestamp.setTime(ss.getUpdatedAt().getTime());
				timestamp.notifyAll();
			}
		}
	}

	/**
	 * awaitUpdate waits on changes to any changes to be updated timestamp that postodate their Date baseline, preventing starvation with MAX_WAIT_TIME.
	 *
	 * @param ss
	 *            the study status for which to tickle watchers.
	 * @param since
	 *            a date for which the watch will begin waiting.
	 * @return whether the latest update timestamp is after since
	 * @throws InterruptedException
	 *             when a method that has been called to block is interrupted by another thread.
	 */
	public boolean awaitUpdate(final StudyStatus ss, final Date since) throws InterruptedException {
		Date timestamp = getUpdateTimestamp(ss);

		synchronized (timestamp) {
			final long end = System.currentTimeMillis() + MAX_WAIT_TIME;
			// The remaining time is recomputed after each wake, so spurious or unrelated wakeups
			// neither cut the wait short nor extend it beyond 300000 ms.
			for (long left = MAX_WAIT_TIME; left > 0 && !timestamp.after(since); left = end - System.currentTimeMillis()) {
				timestamp.wait(left);
			}
			// False means the wait timed out with no update newer than since.
			return timestamp.after(since);
		}
	}
}
