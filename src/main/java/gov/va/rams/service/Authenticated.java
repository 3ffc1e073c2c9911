package gov.va.rams.service;

import gov.va.rams.entities.Study;
import gov.va.rams.entities.Study_Members;
import gov.va.rams.entities.User;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;

import org.codehaus.jettison.json.JSONException;

/**
 * Base for authenticated REST resources: resolves the current user and
 * checks study access.
 */
class Authenticated {
    @EJB protected SharePoint sp;
    @PersistenceContext(unitName = "RAMSPU")
    protected EntityManager em;
    @Context private HttpServletRequest request;
    @Context private HttpServletResponse response;

    protected String applicationDebug;
    protected boolean applicationDebugLog;
    
    /**
     * Reads the rams/sp environment context. applicationDebugLog is true only when
     * applicationDebug equals TRUE in any case; a missing entry or a missing context leaves it
     * false.
     */
    @PostConstruct
    private void configure() {
        javax.naming.Context env;
        try {
            env = InitialContext.doLookup("java:comp/env/rams/sp");
            try {
                applicationDebug = (String) env.lookup("applicationDebug");
            } catch (NamingException ne) {
                /* Missing configuration */
                Logger.getLogger(Authenticated.class.getName()).log(Level.INFO, "Missing configuration for applicationDebug set to TRUE");
                applicationDebug = "FALSE";
            }
            if (applicationDebug.toUpperCase().equals("TRUE")) {
                applicationDebugLog = true;
                Logger.getLogger(Authenticated.class.getName()).log(Level.INFO, "  applicationDebugLog (if applicationDebug set to TRUE): " + applicationDebugLog);
            } else {
                applicationDebugLog = false;
                Logger.getLogger(Authenticated.class.getName()).log(Level.INFO, "  applicationDebugLog (if applicationDebug set to FALSE): " + applicationDebugLog);
            }
        } catch (NamingException ne) {
            /* Missing configuration */
            Logger.getLogger(Authenticated.class.getName())
                    .log(Level.INFO, "Missing configuration for SharePoint module", ne);
            applicationDebugLog = false;
            Logger.getLogger(Authenticated.class.getName()).log(Level.INFO, "  applicationDebugLog (if applicationDebug set to FALSE): " + applicationDebugLog);
        }
    }    
    
    /**
     * Get the current user for the user principal received with the request.
     *
     * @return the user account associated with the request user principal.
     */
    protected User getCurrentUser() {
        // The resolved user is cached on the request under the User class name, so repeated calls
        // within one request do a single lookup.
        User user = (User) request.getAttribute(User.class.getName());
        if (user == null) {
            // check for login name user principal
            if (request.getUserPrincipal() == null) {
                // Requests without a user principal are rejected before any database or SharePoint
                // access.
                throw ServiceException.forbidden();
            }
            user = getOrUpdateOrCreateUser(request.getUserPrincipal().getName());
            request.setAttribute(User.class.getName(), user);
        }
        return user;
    }

    /**
     * Role.
     */
    protected enum Access {
        /**
         * View: 1. Answered/unanswered and scoreable/unscorable questions 2.
         * Response(s) 3. Comments 4. Access to library tree 5. Any other
         * study-associated information
         */
        VIEW,
        /**
         * Modify:
         * 1. Edit question format
         * 2. Reorder questions, create sublists
         * 3. Add questions
         */
        MODIFY,
        /**
         * Comment: 1. Leave one or more comments 2. Edit any existing comment
         */
        COMMENT,
        /**
         * Advance study from one evaluation stage to the next
         */
        ADVANCE,
        /**
         * DocGen: 
         * 1. Generate and download document (via application)
         */
        DOCGEN
    }

    /**
     * Determine the study membership access level for the given user on the given study.
     *
     * @param user the user account to authorize
     * @param access the level of access to authorize
     * @param study the study to determine authorization
     * @throws ServiceException internal server error as <b>404 - Not Found</b>
     * if access is not authorized
     */
    protected void authorize(User user, Access access, Study study) {
        if (applicationDebugLog) { Logger.getLogger(Authenticated.class.getName()).log(Level.INFO, "AUTHENTICATED.authorize called with: user: " + user.toString() + " access: " + access.toString() + "study: " + study.getStudyMembersCollection().toString(), ""); }
        // An unclaimed study skips every check, MODIFY included, for any user.
        if (study.isUnclaimed()) {
            // graciously permit READ/WRITE access to anyone until the first usage of the study has been claimed
            return;
        }
        // Explicit membership is checked first; the SharePoint reviewer lookup runs only when
        // membership does not grant the access.
        if (isMember(user, access, study)) {
            return;
        }
        // Reviewers get implicit COMMENT, VIEW, ADVANCE and DOCGEN access, never MODIFY.
        switch (access) {
            case COMMENT:
            case VIEW:
            case ADVANCE:
            case DOCGEN:
                if (isReviewer(user, study)) {
                    // permit implicit access for reviewers
                    if (applicationDebugLog) { Logger.getLogger(Authenticated.class.getName()).log(Level.INFO, "AUTHENTICATED.authorize isReviewer: TRUE",""); }
                    return;
                }
                if (applicationDebugLog) { Logger.getLogger(Authenticated.class.getName()).log(Level.INFO, "AUTHENTICATED.authorize isReviewer: FALSE",""); }
                break;
            case MODIFY:
                // do not permit additional members (explicit or implicit) to MODIFY
                break;
        }
        // A refusal is reported as not found, so the response looks the same for a hidden study
        // and a missing one.
        throw ServiceException.notFound(); // otherwise, study not found
    }

    /**
     * Mark the response as publicly cacheable.
     */
    protected void permitCaching() {
        response.setHeader("Cache-Control", "public");
    }

    /* Study modification */
    /**
     * Determine study membership according to the given access level for the given user on the given study.
     * @param user
     * @param access
     * @param study
     * @return true if user is granted the access level to study
     */
    protected static boolean isMember(User user, Access access, Study study) {
        // Only the first active team membership matching the user decides. VIEW needs membership
        // alone; every other access level needs write permission.
        for (Study_Members membership : study.getStudyMembersCollection()) {
            if (membership.isActiveMember() && membership.isTeamMember() && membership.getUser() != null && membership.getUser().equals(user)) {
                switch (access) {
                    case COMMENT:
                    case ADVANCE:
                    case DOCGEN:
                    case MODIFY:
                        return membership.isWritePermissions();
                    case VIEW:
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Determine whether the given user is a reviewer of the given study.
     * @param user
     * @param study
     * @return true if the user's login name is among the study's reviewers
     */
    protected boolean isReviewer(User user, Study study) {
        // A SharePoint failure is logged and treated as not a reviewer, so the lookup error denies
        // access.
        try {
             return sp.getReviewerLoginNames(study).contains(user.getLoginName());
        } catch (IOException | JSONException ex) {
            Logger.getLogger(Authenticated.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    protected boolean isAdministrator(User user, Study study) {
        try {
             // A SharePoint failure is logged and treated as not the administrator.
             return user.getLoginName().equals(sp.getAdministratorLoginName(study));
        } catch (IOException | JSONException ex) {
            Logger.getLogger(Authenticated.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }
    
    
    /**
     * Get user -- create if it doesn't exist.
     * @param loginName login name; converted to lower case before lookup.
     * @return 
     */
    protected User getOrUpdateOrCreateUser(String loginName) {
        // Login names are stored and looked up in lower case, so principals that differ only in
        // case map to one account.
        loginName = loginName.toLowerCase();
        
        //query
        List<User> query = em.createNamedQuery("User.findByLoginName", User.class).setParameter("loginName", loginName).getResultList();
        User user;
        // If several rows match, the first one is used.
        if (query.size() != 0) {
            //found -- update if timestamp null
            user = query.get(0);            
            // A user with no synchronized timestamp is refreshed from SharePoint once; later
            // lookups reuse the stored row.
            if (user.getSynchronizedTimestamp() == null) {
                user = refreshUser(user);
            }
        } else {
            //create
            user = sp.getUserByLoginName(loginName);
            // Flush and refresh make the generated id and database-set fields available before the
            // user is returned.
            em.persist(user);
            em.flush();
            em.refresh(user);
        }
        return user;
    }
    
    /**
     * Get user from SharePoint.
     * @param id user id
     * @return 
     */
    protected User getOrUpdateUser(Integer id) {
        return refreshUser(em.find(User.class, id));
    }
    
    private User refreshUser(User user) {
        // The SharePoint copy replaces the stored fields but keeps the local id, so the merge
        // updates the existing row instead of inserting one.
        User updated = sp.getUserByLoginName(user.getLoginName());
        updated.setUsersID(user.getUsersID());
        return em.merge(updated);
    }
}
