/*
 * Imports a question catalogue from a CSV upload into a new FormVersion, adds facilities and lists
 * all studies. addForms reads the rows in order and builds a root form holding page forms, their
 * questions and each question's answers. While reading, it records which form or question depends
 * on which answer, keyed by the questionID column. It then persists the version, flushes and
 * refreshes it, and only after that sets the predecessor answer ids, because those ids exist only
 * once the rows are stored. All methods share the injected persistence context.
 */
package gov.va.rams.service;

import gov.va.rams.entities.Answer;
import gov.va.rams.entities.ContainedForm;
import gov.va.rams.entities.Facility;
import gov.va.rams.entities.Form;
import gov.va.rams.entities.FormQuestion;
import gov.va.rams.entities.FormVersion;
import gov.va.rams.entities.Question;
import gov.va.rams.entities.ResponseFormat;
import gov.va.rams.entities.Study;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

@Stateless
@Consumes(value = {"application/json"})
@Produces(value = {"application/json"})
@Path("manage")
public class ManageServiceREST {
    @PersistenceContext(unitName = "RAMSPU")
    private EntityManager em;

    public ManageServiceREST() {
    }
    
    // Holds a question placement together with the answer it depends on until that answer has a
    // generated id.
    private static class ConditionalQuestion {
        FormQuestion formQuestion;
        Answer answer;
    }

    // Holds a form placement together with the answer it depends on, resolved in the same way
    // after the flush.
    private static class ConditionalForm {
        ContainedForm form;
        Answer answer;
    }
    
    // The PUT route accepts the same plain-text CSV body and runs the same import as POST.
    @PUT
    @Path("forms")
    @Consumes("text/plain")
    public FormVersion addFormsPut(InputStream csv) throws IOException {
        return addForms(csv);
    }

    @POST
    @Path("forms")
    @Consumes("text/plain")
    public FormVersion addForms(InputStream csv) throws IOException {
        FormVersion version = new FormVersion();
        
        // Indexes the existing response formats by name so that each UI type maps to one entity;
        // any name not found is persisted and added to this map.
        HashMap<String,ResponseFormat> responseFormats = new HashMap<>();
        for (ResponseFormat rf : em.createNamedQuery("ResponseFormat.findAll", ResponseFormat.class).getResultList()) {
            responseFormats.put(rf.getName(), rf);
        }
        // Answers are registered here by questionID as they are read, so a dependency1 value can
        // only resolve to an answer on an earlier row; if the name is not found, no link is
        // recorded.
        HashMap<String, Answer> answersByName = new HashMap<>();
        LinkedList<ConditionalQuestion> conditionalQuestions = new LinkedList<>();
        LinkedList<ConditionalForm> conditionalForms = new LinkedList<>();
        Form root = new Form();
        root.setContainedFormCollection(new ArrayList<>());
        root.setIsPage(true);
        root.setNarrative("Go nuts!");
        root.setTitle("RAMS Root Form");
        version.setRootForm(root);
        
        // scan CSV
        try (CSVParser parser = new CSVParser(new InputStreamReader(csv), CSVFormat.EXCEL.withHeader())) {
            Form currentForm = null;
            Question currentQuestion = null;
            int currentFormPosition = 1;
            for (CSVRecord record : parser) {
                if (!record.get("Form Name").isEmpty()) {
                    // new form
                    currentQuestion = null;
                    currentFormPosition = 1;
                    currentForm = new Form();
                    currentForm.setIsPage(true);
                    currentForm.setNarrative(record.get("Question Entry"));
                    // If Question Entry is empty on a form row, the narrative falls back to the
                    // Form Section column.
                    if (currentForm.getNarrative().isEmpty()) {
                        currentForm.setNarrative(record.get("Form Section"));
                    }
                    currentForm.setTitle(record.get("Form Name"));

                    currentForm.setFormQuestionCollection(new ArrayList<>());

                    ContainedForm contain = new ContainedForm();
                    contain.setContainerForm(root);
                    contain.setContainedForm(currentForm);
                    // Forms are numbered by their order under the root, so the third form row gets
                    // position 3.
                    contain.setFormSequencePosition(1 + root.getContainedFormCollection().size());
                    root.getContainedFormCollection().add(contain);
                    
                    String dep = record.get("dependency1");
                    if (!dep.isEmpty()) {
                        ConditionalForm cf = new ConditionalForm();
                        cf.form = contain;
                        // For example, dependency1 "Q5" links this form to the answer whose row
                        // carried questionID "Q5".
                        cf.answer = answersByName.get(dep);
                        if (cf.answer != null) {
                            conditionalForms.add(cf);
                        }
                    }
                } else if (!record.get("Question Entry").isEmpty() || !record.get("Third level").isEmpty()) {
                    // new question
                    currentQuestion = new Question();
                    String text = record.get("Question Entry");
                    if (text.isEmpty()) {
                        text = record.get("Third level");
                    }
                    currentQuestion.setQuestionHyperText(text);
                    
                    String uiType = record.get("Type in UI");
                    if (uiType.isEmpty()) {
                        uiType = "unknown";
                    }
                    // A question with an empty Type in UI is stored under the format name
                    // "unknown".
                    if (responseFormats.get(uiType) == null) {
                        ResponseFormat rf = new ResponseFormat();
                        rf.setName(uiType);
                        em.persist(rf);
                        responseFormats.put(uiType, rf);
                    }
                    currentQuestion.setResponseFormat(responseFormats.get(uiType));
                    
                    String help = record.get("Inline Help Message 1");
                    if (!help.isEmpty()) {
                        currentQuestion.setHelpHyperText(help);
                    }
                    
                    currentQuestion.setAnswerCollection(new ArrayList<>());

                    FormQuestion contain = new FormQuestion();
                    contain.setForm(currentForm);
                    contain.setQuestion(currentQuestion);
                    // The counter is post-incremented, so the first question of a form gets 1 and
                    // the counter moves on to 2.
                    contain.setFormSequencePosition(currentFormPosition++);
                    // A question that comes before any form row gets a placement with no form and
                    // is not added to any collection.
                    if (currentForm != null) {
                        currentForm.getFormQuestionCollection().add(contain);
                    }
                    
                    String dep = record.get("dependency1");
                    if (!dep.isEmpty()) {
                        ConditionalQuestion cq = new ConditionalQuestion();
                        cq.formQuestion = contain;
                        cq.answer = answersByName.get(dep);
                        if (cq.answer != null) {
                            conditionalQuestions.add(cq);
                        }
                    }
                } else if (!record.get("Second Level").isEmpty() || !record.get("Fourth level").isEmpty()) {
                    // new answer
                    String uiType = record.get("Type in UI");
                    // An answer row that names a type replaces its question's format. For example,
                    // a question read as "unknown" takes the type given on its first typed answer
                    // row.
                    if (!uiType.isEmpty()) {
                        if (responseFormats.get(uiType) == null) {
                            ResponseFormat rf = new ResponseFormat();
                            rf.setName(uiType);
                            em.persist(rf);
                            responseFormats.put(uiType, rf);
                        }
                        if (currentQuestion != null) {
                            currentQuestion.setResponseFormat(responseFormats.get(uiType));
                        }
                    }
                    
                    Answer answer = new Answer();
                    answer.setQuestion(currentQuestion);
                    String text = record.get("Second Level");
                    if (text.isEmpty()) {
                        text = record.get("Fourth level");
                    }
                    answer.setValue(text);
                    // The sequence position is the collection size after the add, so the first
                    // answer gets 1 and the second gets 2.
                    if (currentQuestion != null) {
                        currentQuestion.getAnswerCollection().add(answer);
                        answer.setSequencePosition(currentQuestion.getAnswerCollection().size());
                    }
                    // If a later row repeats a questionID, it replaces the earlier answer under
                    // that key.
                    String qid = record.get("questionID");
                    if (!qid.isEmpty()) {
                        answersByName.put(record.get("questionID"), answer);
                    }
                }
            }
        }
        
        version.setStartedUsingAt(new Date());
        em.persist(version);
        // Flushing forces the inserts so that generated keys exist, and the refresh reloads the
        // version before the links below read the answer ids.
        em.flush();
        em.refresh(version);
        // link dependencies now that answers have generated ids
        for (ConditionalQuestion dependency: conditionalQuestions) {
            dependency.formQuestion.setRequiredPredecessorAnswersID(dependency.answer.getAnswersID());
        }
        for (ConditionalForm dependency: conditionalForms) {
            dependency.form.setRequiredPredecessorAnswersID(dependency.answer.getAnswersID());
        }
        return version;
    }
    
    @POST
    @Path("facility")
    public void addFacility(Facility facility) {
        // The stored timestamp is always the time of this request; any value sent by the client is
        // overwritten.
        facility.setSynchronizedTimestamp(new Date());
        em.persist(facility);
    }

    @GET
    @Path("study")
    public Response getStudies() {
        List<Study> ls = em.createNamedQuery("Study.findAll", Study.class).getResultList();
        // The anonymous GenericEntity subclass keeps the List<Study> type, which erasure would
        // otherwise lose, so the JSON provider can serialise the elements as Study.
        return Response.ok(new GenericEntity<List<Study>>(ls) {
        }).build();
    }
}
