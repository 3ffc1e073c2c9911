package gov.va.rams.service;

import javax.ejb.ApplicationException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * ServiceException extends WebApplicationException for JAX-RS. This provides a facility for the
 * server application to communicate non-trivial exception conditions back to the client.
 * 
 */
@ApplicationException
public class ServiceException extends WebApplicationException {
	/** A Default Serial Version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a ServiceException with the given status.
	 *
	 * @param code
	 *            - The Status code to report
	 */

	private ServiceException(final Response.Status code) {
		// Constructors are private, so instances only come from the factories.
		// @ApplicationException makes the EJB container rethrow it as is, keeping the HTTP status.
		super(code);
	}

	/**
	 * Creates a ServiceException with the given status and cause.
	 *
	 * @param code
	 *            - The Status code to report
	 * @param cause
	 *            - The underlying exeception
	 */

	private ServiceException(final Response.Status code, final Throwable cause) {
		// WebApplicationException takes the cause first, then the status.
		super(cause, code);
	}

	/**
	 * notFound - Communicates that the associated entity was not found
	 *
	 * @return the ServiceException
	 */
	public static WebApplicationException notFound() {
		return new ServiceException(Response.Status.NOT_FOUND);
	}

	/**
	 * forbidden - Communicates that access to the associated entity is forbidden.
	 *
	 * @return the ServiceException
	 */
	public static WebApplicationException forbidden() {
		return new ServiceException(Response.Status.FORBIDDEN);
	}

	/**
	 * fatal - Communicates an internal operation exception.
	 *
	 * @param cause
	 *            - The originating Execption
	 * @return the ServiceException
	 */
	public static WebApplicationException fatal(final Exception cause) {
		// The cause is attached, but the response status is always 500.
		return new ServiceException(Response.Status.INTERNAL_SERVER_ERROR, cause);
	}

}
