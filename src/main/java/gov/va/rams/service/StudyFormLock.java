package gov.va.rams.service;

import gov.va.rams.entities.Form;
import gov.va.rams.entities.Study;
import gov.va.rams.entities.User;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Singleton;

/**
 * StudyFormLock is used to lock an instance of Study,Form pair for one User at a time.
 * Note. Each lock times out after 10 minutes unless renewed.
 */
@Singleton
public class StudyFormLock {

	/**
	 * UserCalendar pairs the user holding a form lock with the lock's expiration.
	 */
	private static class UserCalendar {
		/** user who locked the form for editing. */
		User user;
		/** requested expiration for the form lock. */
		Calendar calendar;

		/**
		 * Creates a new UserCalendar object.
		 *
		 * @param user
		 *            the user
		 * @param calendar
		 *            the calendar
		 */
		public UserCalendar(final User user, final Calendar calendar) {
			this.user = user;
			this.calendar = calendar;
		}

		/**
		 * Obtains the user that has locked a study form.
		 *
		 * @return the user
		 */
		public User getUser() {
			return user;
		}

		/**
		 * Sets the user that has locked a study form.
		 *
		 * @param user
		 *            the new user
		 */
		public void setUser(final User user) {
			this.user = user;
		}

		/**
		 * Obtains the expiration for the locked form opened for editing.
		 *
		 * @return the calendar
		 */
		public Calendar getCalendar() {
			return calendar;
		}

		/**
		 * Set the timeout for the userLocked form.
		 *
		 * @param calendar
		 *            the new calendar
		 */
		public void setCalendar(final Calendar calendar) {
			this.calendar = calendar;
		}

		@Override
		public String toString() {
			return user + " since " + calendar;
		}
	}

	/**
	 * Form locks keyed by study, then by form.
	 */
	private final Map<Study, Map<Form, UserCalendar>> locks = new HashMap<Study, Map<Form, UserCalendar>>();

	/** lock_timeout is a 10 minute lock timeout expiration. */
	private static final int lock_timeout = 10 * 60 * 1000;

	/**
	 * inspect produces a report of all ResourceLocks the StudyFormLock currently controls (taken).
	 *
	 * @return String represtation of all locked resources.
	 */
	@Lock(LockType.READ)
	public String inspect() {
		// READ lets concurrent inspects run. The other methods use the Singleton's default WRITE
		// lock, so the maps are never changed while they are read.
		return locks.toString();
	}

	/**
	 * Request to acquire a resource lock.
	 *
	 * @param study
	 *            - the study
	 * @param form
	 *            - the form
	 * @param user
	 *            the user
	 * @return boolean indicating whether the locked was acquired or not.
	 */
	public boolean acquire(final Study study, final Form form, final User user) {
		Calendar expiration = Calendar.getInstance();
		// Expiry is now plus 600000 ms, fixed at acquisition or renewal.
		expiration.add(Calendar.MILLISECOND, lock_timeout);

		Map<Form, UserCalendar> studyLocks = locks.get(study);
		UserCalendar formLock;

		/** If no locks exist for this study, then create one and indicate acquisition success. */
		if (studyLocks == null) {
			// A study's map exists only while it holds at least one lock. The release methods
			// remove emptied maps.
			studyLocks = new HashMap<Form, UserCalendar>();
			studyLocks.put(form, new UserCalendar(user, expiration));
			locks.put(study, studyLocks);
			return true;
		}

		/** If the lock for this form exists and has not expired, then indicate failure. */
		if (((formLock = studyLocks.get(form)) != null) && (!formLock.getCalendar().before(Calendar.getInstance()))) {
			// A lock holds while its expiry is now or later. The same user re-acquiring an
			// unexpired lock also gets false.
			return false;
		}

		/** Otherwise, indicate successful lock acquisition. (Possibly, overwriting expired resource lock). */
		studyLocks.put(form, new UserCalendar(user, expiration));
		// Expired locks are only removed when overwritten here or released.
		return true;
	}

	/**
	 * renew updates the lock aquisition time, so that the resource lock expires in an appropriate amount of time.
	 *
	 * @param study
	 *            the study
	 * @param form
	 *            the form
	 * @param user
	 *            the user
	 */
	public void renew(final Study study, final Form form, final User user) {
		Calendar expiration;

		Map<Form, UserCalendar> studyLocks = locks.get(study);
		if (studyLocks == null) {
			return;
		}
		UserCalendar formLock = studyLocks.get(form);

		// Only the holder renews. Expiry is not checked, so an expired lock no one has taken is
		// revived. For a non-holder this is a silent no-op.
		if ((formLock != null) && formLock.getUser().equals(user)) {
			expiration = Calendar.getInstance();
			expiration.add(Calendar.MILLISECOND, lock_timeout);
			formLock.setCalendar(expiration);
			return;
		}
	}

	/**
	 * unilaterally releases the lock on a given resource.
	 *
	 * @param study
	 *            the study
	 * @param form
	 *            the form
	 * @param user
	 *            the user
	 * @return true, if successful
	 */
	public boolean administrativeRelease(final Study study, final Form form, final User user) {
		Map<Form, UserCalendar> studyLocks = locks.get(study);
		// Removes the lock whoever holds it. The user argument is not consulted.
		if ((studyLocks != null) && (studyLocks.remove(form) != null)) {
			if (studyLocks.isEmpty()) {
				locks.remove(study);
			}
			return true;
		}
		return false;
	}

	/**
	 * Releases the lock on a given resource.
	 *
	 * @param study
	 *            the study
	 * @param form
	 *            the form
	 * @param user
	 *            the user
	 * @return true, if successful
	 */
	public boolean release(final Study study, final Form form, final User user) {
		Map<Form, UserCalendar> studyLocks = locks.get(study);
		if (studyLocks == null) {
			return false;
		}
		UserCalendar formLock = studyLocks.get(form);

		// Only the holding user may release, even after expiry.
		if (((formLock != null) && formLock.getUser().equals(user))) {
			studyLocks.remove(form);
			if (studyLocks.isEmpty()) {
				locks.remove(study);
			}
			return true;
		}
		return false;
	}
}
