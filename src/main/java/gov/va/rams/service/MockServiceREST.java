package gov.va.rams.service;

import gov.va.rams.entities.Study;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.Singleton;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.Multipart;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * REST endpoints for uploading and downloading SSIS spreadsheet files and for
 * generating study identifiers.
 */
@Singleton
@Path("fascade")
public class MockServiceREST {

	/***
	 * Assigning and Configuring the System Logger
	 */
	static final Logger logz = LoggerFactory.getLogger(MockServiceREST.class);	 


	
	/**
	 * Files are written below this root in one subfolder per upload kind; the download endpoints
	 * read the same subfolders back.
	 */
	private static final String STATIC_FILE_LOCATION= "/usr/tomcat/uploads/";
	
	
	/**
	 * The connection to the database, picked up from the java:comp/env context
	 * in web.xml.
	 */
	@PersistenceContext(unitName = "RAMSPU")
    private EntityManager em;
	
	
	/***
	 * Closes the given resource, logging any failure to close it.
	 * @param c the resource to close, may be null
	 */
	public static void safeClose(Closeable c) {
		// A null resource is ignored, so callers can pass a stream that was never opened.
		if (c != null) { 
		   try {
		      c.close();
		   } catch (IOException e) {
			   // A failure to close is only logged at debug level and never reaches the caller.
			   logz.debug("Unable to close",e);
		   }
		}
	}//end of safeClose
	
	
	/**
	 * Matching is exact and case-sensitive. inputString must not be null, and an empty list always
	 * gives false.
	 */
	public static boolean stringContainsStringFromList(String inputString, String[] stringList) {
	    for ( int i = 0; i < stringList.length; i++ ) {
	        if ( inputString.equals( stringList[i] )) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/*Accepts only a plain name with a single extension, no path separators*/
	public static boolean isGoodFileName(String s) {
		// The name needs exactly one dot with at least one allowed character on each side.
		// "report.xlsx" passes, while "report.v2.xlsx" and "report" fail. Slashes and backslashes
		// are not in the allowed set.
		return s.matches("^[A-Za-z0-9_+ $!@-]+\\.[A-Za-z0-9_+ $!@-]+$");
	}
	
	
	 /***
	    * This will store the uploaded XLS(X) file in the given upload folder, prefixed with a timestamp.
	    * @param attachments the posted files, exactly one is expected
	    * @param location the folder below the upload root
	    * @return {@link Response.Status#NO_CONTENT} if upload is a success
	    * @throws IOException
	    * @throws ServiceException
	    */
	 private Response fileUpload(List<Attachment> attachments, String location) throws IOException, ServiceException {
	
		    
			int fileCount = 0;
			String fileName = "";
			SimpleDateFormat formatter = new SimpleDateFormat("yyy-MM-dd-HH-mm-ss");
			// Both rejections return 406 before anything is written to disk.
			if (attachments.isEmpty() || attachments.size() == 0) {
				logz.debug("No attachments to upload");
				return Response.status(Response.Status.NOT_ACCEPTABLE).build();
			}
			else if (attachments.size() > 1) {
				logz.debug("Too many attachments to upload - only expected 1");
				return Response.status(Response.Status.NOT_ACCEPTABLE).build();
			}
			else {
	    
	    	    // mkdir creates only one level, so the root has to exist before the subfolder can
	    	    // be made.
	    	    File rootDir = new File(STATIC_FILE_LOCATION);
	    	    File ssisDir = new File(STATIC_FILE_LOCATION + location);
	    	    
	    	    
	    	    boolean rootDirMake = false;
	    	    boolean ssisDirMake = false;
	    	    
	    	    /*Create the upload root and the target dir when missing*/
	    	    if (!rootDir.exists())
	    	    {
	    	    	// Directory creation failures are only logged; a missing folder then surfaces
	    	    	// as an IOException from Files.copy.
	    	    	try {
	        	    	rootDirMake = rootDir.mkdir();
	        	    	ssisDirMake = ssisDir.mkdir();
	    	    	}
	    	    	catch(SecurityException se) {
	    	    		logz.debug("Unable to create /usr/tomcat/uploads/, security exception");
	    	    	}
	    	    	
	    	        if(rootDirMake) {
	    	            logz.debug("root for " + location + " dir created");
	    	        }
	    	        if(ssisDirMake) {
	    	            logz.debug(location + " dir created");
	    	        }
	    	    }
	    	    else if (!ssisDir.exists()) {
	    		    ssisDirMake = false;

	    		    try{
	    		        ssisDirMake = ssisDir.mkdir();
	    		    }
	    		    catch(SecurityException se) {
	    		        logz.debug("Unable to create /usr/tomcat/uploads/" + location +", security exception");
	    		    }
	    		    
	    		    if(ssisDirMake) {
	    		        logz.debug(location + " dir created");
	    		    }
	    	    }
	    	    
				for (Attachment attachment : attachments) {
					 // getName keeps only the last segment of the client-supplied name, so any
					 // directory part sent by the client is dropped before validation.
					 String filename = FilenameUtils.getName(attachment.getContentDisposition().getParameter("filename"));
					 String fileExt = FilenameUtils.getExtension(filename);
					
					 // The null check must come before isGoodFileName, which would throw on null.
					 if(filename == null || !isGoodFileName(filename)) {
						 logz.debug("Invalid FileName: " + filename);
						 throw ServiceException.forbidden();
					 }
					 
					 
					 else if (!fileExt.equalsIgnoreCase("XLS") && !fileExt.equalsIgnoreCase("XLSX")) {
						 logz.debug("Invalid FileExt: " + fileExt);
						 throw ServiceException.forbidden();
					 }
					 
					 Date today_filename = Calendar.getInstance().getTime();
					 String date_filename = formatter.format(today_filename);
					 // The timestamp has one-second resolution, so two uploads with the same name
					 // in the same second land on one path, and REPLACE_EXISTING keeps the later
					 // one.
					 java.nio.file.Path path = Paths.get(STATIC_FILE_LOCATION + location + "/" + date_filename + "-" + filename);
					
					
				
					InputStream in = null;
					
					try {
						in = attachment.getObject(InputStream.class);
						Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
					}
					catch (IOException e) {
						throw new IOException(e);
					}
					finally {
						safeClose(in);
					}
				}//end of for loop through attachments
			}//end of else expecting 1
			
	    
	    return Response.noContent().build();
	}


	 
	
	 /**
	  * This will store a SSIS XLS(X) file in the SSIS upload folder.
	  * @param attachments (<TT>multipart/form-data</TT>) the posted XLS(X) file
	  * @return {@link Response.Status#NO_CONTENT} if upload is a success
	  * @throws IOException
	  */
	 @POST @Path("file/upload/ssis")
	 @Consumes(MediaType.MULTIPART_FORM_DATA)
	 public Response uploadSSIS(@Multipart("file") List<Attachment> attachments) throws IOException, ServiceException {
		 
		 
		 // The leading slash is needed because it is joined to the root without a separator. The
		 // same applies to the other upload endpoints.
		 String location = "/ssis";
		 return fileUpload(attachments, location);
	 }
	 
	 
	 
	 /**
	  * This will store a SSIS OT2 CITI XLS(X) file in the SSIS OT2 CITI upload folder.
	  * @param attachments (<TT>multipart/form-data</TT>) the posted XLS(X) file
	  * @return {@link Response.Status#NO_CONTENT} if upload is a success
	  * @throws IOException
	  */
	 @POST @Path("file/upload/ssis/ot2/citi")
	 @Consumes(MediaType.MULTIPART_FORM_DATA)
	 public Response uploadSSISot2citi(@Multipart("file") List<Attachment> attachments) throws IOException {
	     
	   String location = "/ssis_ot2_citi";
	   return fileUpload(attachments, location);
	 }
	 
	 
	 /**
	  * This will store a SSIS OT2 TMS XLS(X) file in the SSIS OT2 TMS upload folder.
	  * @param attachments (<TT>multipart/form-data</TT>) the posted XLS(X) file
	  * @return {@link Response.Status#NO_CONTENT} if upload is a success
	  * @throws IOException
	  */
	 @POST @Path("file/upload/ssis/ot2/tms")
	 @Consumes(MediaType.MULTIPART_FORM_DATA)
	 public Response uploadSSISot2tms(@Multipart("file") List<Attachment> attachments) throws IOException {
	     
	   String location = "/ssis_ot2_tms";
	   return fileUpload(attachments, location);
	 }
	 
	 
	 
	 
	 
	 /**
	  * Zips all files in the SSIS upload folder, deletes the zipped source files
	  * and returns the zip as an attachment.
	  * @return http {@link Response}
	  */
	 @GET @Path("file/download/ssis")
	 @Produces("application/zip")
	 public Response downloadFile() throws IOException{
		 /*By default let's zip to "ssis.zip"*/
		 final String OUTPUT_ZIP_FILE = "/usr/tmp/ssis.zip";
		 // Each call zips every file currently in the folder into a fixed temp path. Because the
		 // bean is a container-managed Singleton, calls are serialized by default and two requests
		 // do not write that path at once.
		 final String SOURCE_FOLDER = STATIC_FILE_LOCATION + "/ssis";

	     class FileListGen {
	     	List<String> fileListing = new ArrayList<String>();

	         /**
	          * This method will fill the fileListing list with listing results from the SOURCE_FOLDER
	          * @param node File which is the root folder to recursively iterate and gather the list of files
	          */
	         public void generateFileList(File node){

		         	if(node.isFile()){
		         		fileListing.add(node.getAbsoluteFile().toString().substring(SOURCE_FOLDER.length() , node.getAbsoluteFile().toString().length()));
	             }

	             if(node.isDirectory()){
	                 // The recursion descends into subfolders, so nested files are zipped too.
	                 String[] subNote = node.list();
	                 for(String filename : subNote){
	                     generateFileList(new File(node, filename));
	                 }
	            }

	         }

	     }
	     
	     /*Check files in the folder initially*/
	     FileListGen flg = new FileListGen();
	     flg.generateFileList(new File(SOURCE_FOLDER));
	     List<String> fileList = flg.fileListing;
	     
	     
	     logz.debug("file listing");
	     logz.debug(fileList.toString());



	     /*Let's zip*/
	     byte[] buffer = new byte[1024];

	     
	     
	     FileOutputStream fos = null;
	     ZipOutputStream zos = null;
	     
	     try{
		    	 fos = new FileOutputStream(OUTPUT_ZIP_FILE);
		    	 zos = new ZipOutputStream(fos);
		    	 
	    	 logz.debug("Output to Zip : " + OUTPUT_ZIP_FILE);
	 	     
	 	    for(String file : fileList){
	 	    	logz.debug("File Added : " + file);
	 	     	ZipEntry ze= new ZipEntry(file);
	 	    	zos.putNextEntry(ze);
	 	    	FileInputStream in = null;
	 	    	
	 	    	try {
	 	    		in = new FileInputStream(SOURCE_FOLDER + "/" + file);
	 	    		int len;
	 	    	    while ((len = in.read(buffer)) > 0) {
	 	    	    	zos.write(buffer, 0, len);
	 	    	    }
	 	    	}
	 	    	catch (IOException ioe) {
	 	    		throw new IOException(ioe);
	 	    	}
	 	    	finally {
	 	    		safeClose(in);
	 	    	}
	 	    }

	 	    zos.closeEntry();
	 	    // The stream must be closed here so the zip's central directory is written before the
	 	    // file is handed back. The later safeClose then does nothing.
	 	    zos.close();

	 	    logz.debug("Done: SSIS zipped");
	     }
	     catch(IOException ex){
	        throw new IOException(ex);
	     }
	     
	     finally {
	    	 safeClose(zos);
	    	 safeClose(fos);
	     }
	    File fileDownload = new File(OUTPUT_ZIP_FILE);
	  /**Delete the zipped source files*/
	  for(String file : fileList) {
		  java.nio.file.Path path = Paths.get(STATIC_FILE_LOCATION + "/ssis", file);
		  // Files.delete throws if a listed file is already gone, which ends the request without a
		  // response body.
		  Files.delete(path);
	  }	  
	    
	    return Response.ok(fileDownload)
	       .header("Content-Disposition",
			   "attachment;filename=\"" + "ssis.zip" + "\"")
	       .build();
	 }
	 
	 
	 
	 /**
	  * Same flow as downloadFile, for the OT2 TMS folder and zip name.
	  */
	 @GET @Path("file/download/ssis/ot2/tms")
	 @Produces("application/zip")
	 public Response downloadFileot2tms() throws IOException{
		 /*By default let's zip to "ssisot2tms.zip"*/
		 final String OUTPUT_ZIP_FILE = "/usr/tmp/ssisot2tms.zip";
		 final String SOURCE_FOLDER = STATIC_FILE_LOCATION + "/ssis_ot2_tms";

	     class FileListGen {
	     	List<String> fileListing = new ArrayList<String>();

	         /**
	          * This method will fill the fileListing list with listing results from the SOURCE_FOLDER
	          * @param node File which is the root folder to recursively iterate and gather the list of files
	          */
	         public void generateFileList(File node){

		         	if(node.isFile()){
		         		fileListing.add(node.getAbsoluteFile().toString().substring(SOURCE_FOLDER.length() , node.getAbsoluteFile().toString().length()));
	             }

	             if(node.isDirectory()){
	                 String[] subNote = node.list();
	                 for(String filename : subNote){
	                     generateFileList(new File(node, filename));
	                 }
	            }

	         }

	     }
	     
	     /*Check files in the folder initially*/
	     FileListGen flg = new FileListGen();
	     flg.generateFileList(new File(SOURCE_FOLDER));
	     List<String> fileList = flg.fileListing;
	     
	     
	     logz.debug(fileList.toString());



	     /*Let's zip*/
	     byte[] buffer = new byte[1024];

	     
	     
	     FileOutputStream fos = null;
	     ZipOutputStream zos = null;
	     
	     try{
		    	 fos = new FileOutputStream(OUTPUT_ZIP_FILE);
		    	 zos = new ZipOutputStream(fos);
		    	 
	    	 logz.debug("Output to Zip : " + OUTPUT_ZIP_FILE);
	 	     
	 	    for(String file : fileList){
	 	    	logz.debug("File Added : " + file);
	 	     	ZipEntry ze= new ZipEntry(file);
	 	    	zos.putNextEntry(ze);
	 	    	FileInputStream in = null;
	 	    	
	 	    	try {
	 	    		in = new FileInputStream(SOURCE_FOLDER + "/" + file);
	 	    		int len;
	 	    	    while ((len = in.read(buffer)) > 0) {
	 	    	    	zos.write(buffer, 0, len);
	 	    	    }
	 	    	}
	 	    	catch (IOException ioe) {
	 	    		throw new IOException(ioe);
	 	    	}
	 	    	finally {
	 	    		safeClose(in);
	 	    	}
	 	    }

	 	    zos.closeEntry();
	 	    zos.close();

	 	    logz.debug("Done: SSIS TMS zipped");
	     }
	     catch(IOException ex){
	        throw new IOException(ex);
	     }
	     
	     finally {
	    	 safeClose(zos);
	    	 safeClose(fos);
	     }
	    File fileDownload = new File(OUTPUT_ZIP_FILE);
	  /**Delete the zipped source files*/
	  for(String file : fileList) {
		  java.nio.file.Path path = Paths.get(STATIC_FILE_LOCATION + "/ssis_ot2_tms", file);
		  Files.delete(path);
	  }	  
	    
	    return Response.ok(fileDownload)
	       .header("Content-Disposition",
			   "attachment;filename=\"" + "ssisot2tms.zip" + "\"")
	       .build();
	 }
	 
	 
	 /**
	  * Same flow as downloadFile, for the OT2 CITI folder and zip name.
	  */
	 @GET @Path("file/download/ssis/ot2/citi")
	 @Produces("application/zip")
	 public Response downloadFileot2citi() throws IOException{
		 /*By default let's zip to "ssisot2citi.zip"*/
		 final String OUTPUT_ZIP_FILE = "/usr/tmp/ssisot2citi.zip";
		 final String SOURCE_FOLDER = STATIC_FILE_LOCATION + "/ssis_ot2_citi";

	     class FileListGen {
	     	List<String> fileListing = new ArrayList<String>();

	         /**
	          * This method will fill the fileListing list with listing results from the SOURCE_FOLDER
	          * @param node File which is the root folder to recursively iterate and gather the list of files
	          */
	         public void generateFileList(File node){

		         	if(node.isFile()){
		         		fileListing.add(node.getAbsoluteFile().toString().substring(SOURCE_FOLDER.length() , node.getAbsoluteFile().toString().length()));
	             }

	             if(node.isDirectory()){
	                 String[] subNote = node.list();
	                 for(String filename : subNote){
	                     generateFileList(new File(node, filename));
	                 }
	            }

	         }

	     }
	     
	     /*Check files in the folder initially*/
	     FileListGen flg = new FileListGen();
	     flg.generateFileList(new File(SOURCE_FOLDER));
	     List<String> fileList = flg.fileListing;
	     
	     



	     /*Let's zip*/
	     byte[] buffer = new byte[1024];

	     
	     
	     FileOutputStream fos = null;
	     ZipOutputStream zos = null;
	     
	     try{
		    	 fos = new FileOutputStream(OUTPUT_ZIP_FILE);
		    	 zos = new ZipOutputStream(fos);
		    	 
	    	 logz.debug("Output to Zip : " + OUTPUT_ZIP_FILE);
	 	     
	 	    for(String file : fileList){
	 	    	logz.debug("File Added : " + file);
	 	     	ZipEntry ze= new ZipEntry(file);
	 	    	zos.putNextEntry(ze);
	 	    	FileInputStream in = null;
	 	    	
	 	    	try {
	 	    		in = new FileInputStream(SOURCE_FOLDER + "/" + file);
	 	    		int len;
	 	    	    while ((len = in.read(buffer)) > 0) {
	 	    	    	zos.write(buffer, 0, len);
	 	    	    }
	 	    	}
	 	    	catch (IOException ioe) {
	 	    		throw new IOException(ioe);
	 	    	}
	 	    	finally {
	 	    		safeClose(in);
	 	    	}
	 	    }

	 	    zos.closeEntry();
	 	    zos.close();

	 	    logz.debug("Done: SSIS CITI zipped");
	     }
	     catch(IOException ex){
	        throw new IOException(ex);
	     }
	     
	     finally {
	    	 safeClose(zos);
	    	 safeClose(fos);
	     }
	    File fileDownload = new File(OUTPUT_ZIP_FILE);
	  /**Delete the zipped source files*/
	  for(String file : fileList) {
		  java.nio.file.Path path = Paths.get(STATIC_FILE_LOCATION + "/ssis_ot2_citi", file);
		  Files.delete(path);
	  }	  
	    
	    return Response.ok(fileDownload)
	       .header("Content-Disposition",
			   "attachment;filename=\"" + "ssisot2citi.zip" + "\"")
	       .build();
	 }	 

	 
	 
	 
	 /***
	  * This portion returns a string as the StudyID built from the following parts:
	  * Part 1 is the four digit Site Code.
	  * Part 2 is six random digits; the whole ID must be unique.
	  * Part 3 is the current year.
	  * Part 4 is H for Human and A for Animal.
	  * @param siteCode
	  * @param HumOrAni
	  * @return JSON holding the generated studyAssignedID
	  */
	 @GET @Path("studyidgenerator/sitecode/{siteCode}/humorani/{HumOrAni}")
	 @Produces(MediaType.APPLICATION_JSON)
	 public Response studyIDGen(@PathParam("siteCode") String siteCode, @PathParam("HumOrAni") String HumOrAni) throws NoSuchAlgorithmException{
		 
		 

		/*First Check that Site code is properly formatted*/
		if(!siteCode.matches("^[0-9][0-9][0-9][0-9]$") | !(HumOrAni.equals("H") | HumOrAni.equals("A"))) {
			// The non-short-circuit | evaluates both checks. The site code must be exactly four
			// ASCII digits, and the kind must be exactly "H" or "A".
			logz.debug("invalid generator input");
			throw ServiceException.forbidden();
		}
		/*Generate an ID that does not already exist.
		 * If the generated ID is taken, try again*/
		else {
			String id = new String(); //ID Generated 
			// The loop regenerates the whole ID until no Study already has that assigned ID. For
			// example, site 1234, random part 4271 and kind H give "1234004271" followed by the
			// year and then "H".
			do {
				id=""; id+= siteCode; //Add the site code
				
				int tempRandInt = 0; //Majority of ID
				try { //Can throw exception
					SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
					// Dividing by 10000 limits the magnitude to 214748, so %06d always yields
					// exactly six digits. It also keeps the value away from Integer.MIN_VALUE,
					// where Math.abs would stay negative.
					int randInt = sr.nextInt() / 10000; 
					tempRandInt = randInt;
					//Six digits for the middle section.
					id += String.format("%06d", Math.abs( randInt ) );
				} catch (NoSuchAlgorithmException e) {
					throw new NoSuchAlgorithmException(e);
				}
				
				
				//Append the current year
				id += String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

				//Is it Human or Animal?
				id+=HumOrAni;
						
				logz.debug("ID GENERATED " + String.format("%06d", Math.abs( tempRandInt ) ));
			} while(em.createNamedQuery("Study.findByAssignedID", Study.class)
					.setParameter("assignedID", id)
					.getResultList()
					.size() != 0
			);
			/*Create JSON response that has Study ID*/
			JSONObject json = new JSONObject();
			try {
				json.put("studyAssignedID", id);
			} catch (JSONException e) {
				// If the put fails, the error is only logged and the body is the empty object
				// "{}".
				logz.debug("Unable to JSONify the new study identifier generated", e);
			}
			
			
			return Response.ok().
					entity(json.toString()).
					build();
		}

	 }








}
