/*
 * Maps one row of the Forms table: a titled form with optional narrative text and a flag marking
 * it as a page. A form owns two ordered child collections, the ContainedForm links for which it is
 * the container and its FormQuestion links. Both collections are cascaded, so every persist,
 * merge, remove, refresh and detach on the form also applies to their elements. Identity, equality
 * and hashing depend only on the generated FormsID.
 */
package gov.va.rams.entities;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Forms entity.
 */
@Entity
@Table(name = "Forms")
@XmlRootElement
public class Form implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Generated by the database on insert; null until the form is persisted.
     */
    @Id
    @Basic(optional = false)
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "FormsID")
    private Integer formsID;
    /**
     * Required title of 1 to 255 characters; an empty string fails validation just as null does.
     */
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 255)
    @Column(name = "Title")
    private String title;
    /**
     * Optional large-object text; the size bound is Integer.MAX_VALUE, so in practice it sets no
     * length limit.
     */
    @Lob
    @Size(max = 2147483647)
    @Column(name = "Narrative")
    private String narrative;
    /**
     * Primitive flag, so a form built without calling setIsPage is stored as not a page.
     */
    @Basic(optional = false)
    @NotNull
    @Column(name = "IsPage")
    private boolean isPage;
    /**
     * Inverse side of the mapping: ContainedForm.containerForm holds the foreign key, so each
     * child must point back to this form for the link to be saved. Elements load sorted by
     * formSequencePosition.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "containerForm")
    @OrderBy(value = "formSequencePosition")
    private Collection<ContainedForm> containedFormCollection;
    /**
     * Same pattern for questions: FormQuestion.form owns the link, and elements come back ordered
     * by formSequencePosition.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "form")
    @OrderBy(value = "formSequencePosition")
    private Collection<FormQuestion> formQuestionCollection;

    public Form() {
    }

    public Integer getFormsID() {
        return formsID;
    }

    public void setFormsID(Integer formsID) {
        this.formsID = formsID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNarrative() {
        return narrative;
    }

    public void setNarrative(String narrative) {
        this.narrative = narrative;
    }

    public boolean getIsPage() {
        return isPage;
    }

    public void setIsPage(boolean isPage) {
        this.isPage = isPage;
    }

    public Collection<ContainedForm> getContainedFormCollection() {
        return containedFormCollection;
    }

    public void setContainedFormCollection(Collection<ContainedForm> containedFormCollection) {
        this.containedFormCollection = containedFormCollection;
    }

    public Collection<FormQuestion> getFormQuestionCollection() {
        return formQuestionCollection;
    }

    public void setFormQuestionCollection(Collection<FormQuestion> formQuestionCollection) {
        this.formQuestionCollection = formQuestionCollection;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Hash uses only the id, so a form with id 12 hashes to 12 and an unsaved form hashes to
        // 0.
        hash += (formsID != null ? formsID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Form)) {
            return false;
        }
        Form other = (Form) object;
        // Forms compare equal exactly when both ids are null or both hold the same value; title,
        // narrative and children play no part.
        if ((this.formsID == null && other.formsID != null) || (this.formsID != null && !this.formsID.equals(other.formsID))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "gov.va.rams.entities.Form[ formsID=" + formsID + " ]";
    }
}
