/*
 * Registers the JAX-RS application at the root path and declares its classes: the JSON provider
 * and three resource classes. getClasses builds a new set on each call and fills it through
 * addRestResourceClasses.
 */
package gov.va.rams.service;

import java.util.Set;

import org.eclipse.persistence.jaxb.rs.MOXyJsonProvider;

@javax.ws.rs.ApplicationPath("")

public class ApplicationConfig extends javax.ws.rs.core.Application {

    @Override
    public Set<Class<?>> getClasses() {
        Set<Class<?>> resources = new java.util.HashSet<>();
        addRestResourceClasses(resources);
        return resources;
    }
  
    @javax.ws.rs.ext.Provider
    @javax.ws.rs.Produces("application/json")
    @javax.ws.rs.Consumes("application/json")
    public static class JSON extends MOXyJsonProvider {
        public JSON() {
            // Bodies carry the object's fields without a wrapping root element, and empty
            // collections are still written as empty arrays.
            setIncludeRoot(false);
            setMarshalEmptyCollections(true);
        }
    }
 
    private void addRestResourceClasses(Set<Class<?>> resources) {
        resources.add(JSON.class);
        resources.add(gov.va.rams.service.ManageServiceREST.class);
        resources.add(gov.va.rams.service.MockServiceREST.class);
        resources.add(gov.va.rams.service.ServiceREST.class);
    }
    
}
