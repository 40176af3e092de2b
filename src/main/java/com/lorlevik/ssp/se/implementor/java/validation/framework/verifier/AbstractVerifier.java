package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier;

import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VerifierException;
import com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef.Param;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.ClassicContainerNotFoundException;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pds.StatementSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionMgr;
import wt.util.WTException;

/**
 * The abstract verifier class.
 */
public abstract class AbstractVerifier implements Verifier {

	// /////////////////////////////////////////////////////////////////////////////////////
	// The predefined parameter names //
	// User performing the check.
	public static final String USER_NAME = "user";

	// User password.
	public static final String USER_PASS = "password";

	// Context in which the check will be performed (relative path).
	public static final String PARAM_CONTEXT = "context";

	// //////////////////////////////////////////////////////////////////////////////////////
	// The variables //
	// The context path and its reference.
	protected String context = null;
	protected WTContainerRef contextReference = null;
	// The verifier parameters.
	protected Set parameters;
	// The user password.
	protected String password;
	// The logged in principal.
	protected WTPrincipal principal;
	// User performing the checks.
	protected String user;
	// Expected values.
	protected Set values;
	// Holds validation errors
	protected StringBuffer ERRORLOGGER = new StringBuffer("");

	// Counters
	int PASSES = 0, FAILURES = 0;

	/**
	 * @return the context, "/" if none was set
	 */
	public String getContext() {
		// Lazily stores "/" in the field, so after this call detectContainer no longer sees a null
		// context and looks up "/" by path instead of picking a default container.
		if (context == null) {
			context = "/";
		}
		return context;
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// The getters and setters //

	/**
	 * @return the contextReference
	 */
	public WTContainerRef getContextReference() {
		return contextReference;
	}

	/**
	 * @return the parameters
	 */
	public Set getParameters() {
		return parameters;
	}

	/**
	 * @return the password
	 */
	protected String getPassword() {
		return password;
	}

	/**
	 * @return the principal
	 */
	public WTPrincipal getPrincipal() {
		return principal;
	}

	/**
	 * @return the user
	 */
	protected String getUser() {
		return user;
	}

	/**
	 * @return the values
	 */
	public Set getValues() {
		return values;
	}

	/**
	 * @return the error log
	 */
	public StringBuffer getERRORLOGGER() {
		return ERRORLOGGER;
	}

	/**
	 * @param context
	 *            the context to set
	 */
	public void setContext(String context) {
		this.context = context;
	}

	/**
	 * @param contextReference
	 *            the contextReference to set
	 */
	public void setContextReference(WTContainerRef contextReference) {
		this.contextReference = contextReference;
	}

	/**
	 * @param parameters
	 *            the parameters to set
	 */
	public void setParameters(Set parameters) {
		this.parameters = parameters;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	protected void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param principal
	 *            the principal to set
	 */
	public void setPrincipal(WTPrincipal principal) {
		this.principal = principal;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	protected void setUser(String user) {
		this.user = user;
	}

	/**
	 * @param values
	 *            the values to set
	 */
	public void setValues(Set values) {
		this.values = values;
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// The methods //
	/**
	 * Resets the verifier's parameters.
	 */
	public void reset() {
		user = null;
		password = null;
		context = null;
	}

	/**
	 * Sets the container reference.
	 */
	protected void detectContainer() throws WTException {
		// Reads the field directly rather than through getContext, so that an unset context still
		// takes this branch.
		if (context == null) { // Try to find PDM container
			try {
				contextReference = WTContainerHelper.getClassicRef();
			} catch (ClassicContainerNotFoundException e) {
				ERRORLOGGER.append("Could not find Windchill PDM container, using exchange instead. \n");
				// The Exchange container is used as context
				contextReference = WTContainerHelper.getExchangeRef();
			}

		} else {
			// A non-null context is treated as a container path.
			contextReference = WTContainerHelper.service.getByPath(context);
		}
	}

	/**
	 * Initializes the verifier parameters.
	 */
	protected void init() throws VerifierException {
		// The parameters
		for (Iterator paramIterator = this.getParameters().iterator(); paramIterator.hasNext();) {
			Param param = (Param) paramIterator.next();

			if (param.getName().equals(USER_NAME)) {
				user = param.getValue();
				continue;
			}

			if (param.getName().equals(USER_PASS)) {
				password = param.getValue();
				continue;
			}

			if (param.getName().equals(PARAM_CONTEXT)) {
				this.setContext(param.getValue());
				continue;
			}
		}

		// Missing credentials fall back to fixed defaults, so login is always attempted with some
		// user.
		if (user == null) {
			user = "wcadmin";
		}
		if (password == null) {
			password = "wcadmin";
		}

	}

	/**
	 * Logs in to Windchill.
	 */
	protected void wncLogin(String user, String password) throws VerifierException {
		// The credentials are set on the default method server before the principal is read, so
		// the principal reflects this user.
		RemoteMethodServer rms = RemoteMethodServer.getDefault();
		rms.setUserName(user);
		rms.setPassword(password);

		try {
			// Obtain Windchill principal
			this.principal = SessionMgr.getPrincipal();
		} catch (WTException wte) {
			throw new VerifierException(wte);
		}
	}

	/**
	 * Gets WTUser by its name
	 * 
	 * @param name
	 *            name of the user to be got in the system
	 * @return the object representing the user whit the specified name
	 * @throws VerifierException
	 */
	protected WTUser getUserByName(String name) throws VerifierException {
		QuerySpec qs = null;
		// Shadows the principal field; the field is not changed here.
		WTUser principal = null;

		try {

			// Query
			qs = new QuerySpec(WTUser.class);
			qs.appendWhere(new SearchCondition(WTUser.class, "name", "=", name), null);

			QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

			// Zero or several users with this name both fail the lookup.
			if (qr.size() != 1) {
				throw new VerifierException("User `" + name + "` does not exists or multiple results found.");
			}

			principal = (WTUser) qr.nextElement();

			return principal;
		} catch (QueryException e) {
			ERRORLOGGER.append(e.getMessage() + "\n");
			throw new VerifierException(e, this);
		} catch (WTException e) {
			ERRORLOGGER.append(e.getMessage() + "\n");
			throw new VerifierException(e, this);
		}
	}

	/**
	 * Summarize the parameters used for checking.
	 */
	public String toString() {
		// The class name is formatted together with the prefix, then the prefix's length is cut
		// off, so the name is laid out as if it followed the prefix.
		String begin = " - Verification failed on: ";
		String name = Tools.formatString(begin + this.getClass().getSimpleName()).toString();
		name = name.substring(begin.length());

		return name + "\n\n" + Tools.formatString("   Params: " + this.getParameters()) + "\n"
				+ Tools.formatString("   Values: " + this.getValues());

	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// The interface Verifier methods //
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.Verifier
	 * #verify()
	 */
	public boolean verify() throws VerifierException {
		// Order matters: init supplies the credentials and context, login must happen before any
		// container is looked up, and subclasses call this before running their own queries.
		init();
		wncLogin(this.getUser(), this.getPassword());
		try {
			detectContainer();
		} catch (WTException e) {
			throw new VerifierException(e, this);
		}
		return true;
	}

	/**
	 * The verification main method.
	 * 
	 * @return the result of the verification.
	 * @throws VerifierException
	 */
	public boolean main() throws VerifierException {
		boolean result = false;

		// Check time
		long lStartTime = new Date().getTime(); // start time

		result = verify();

		// Check time
		long lEndTime = new Date().getTime(); // end time
		long execution = lEndTime - lStartTime;

		// Execution time in seconds
		float seconds = execution / 1000f;
		String executionTime = seconds + " sec";
		// The counters are never reset here, so repeated runs add to the same totals. "%02d" pads
		// to two digits: 3 prints as "03" and 120 as "120".
		System.out.println(getClass().getSimpleName() + "\n\t[Passes: " + String.format("%02d", PASSES) + " Fails: " + String.format("%02d",FAILURES) + "] executed in " + executionTime);

		return result;
	}
}
