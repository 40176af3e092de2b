package com.lorlevik.ssp.se.implementor.java.utilities.register;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import wt.util.WTContext;

/**
 * This class manages the installation registry file containing information
 * about assemblies installed into the system.
 * 
 * It is also organized with views of the information organized in the
 * following ways:
 * <ul>
 * <li>by assembly ID
 * <li>by locale
 * <li>by temporary patch
 * </ul>
 *
 * The registry is kept as an XML document inside a zip file.
 */
public class InstallationRegistry {

   /** Version of the Installation Registry document */
   private int  instregVersion_ = 0;

   /*
    * XML USAGE
    */

   /** XML element and attribute names referenced later */
   private static final String  ROOT_ELEMENT           = "InstallationRegistry";
   private static final String  IAREG_ZIP_ENTRY_NAME   = "InstallationRegistry.xml";
   private static final String  IAREG_ZIP_FILE_NAME    = "registry";
   
   /** The installation registry information */
   private Document        doc_;

   /*
    * DERIVED CONTAINERS
    */
   /** The assemblies represented in the document */
   private HashMap releaseIds_;
   private HashMap assemblies_;
   private HashMap assemblyElements_;

   /** The locales represented in the document */
   private HashMap locales_;
   private HashMap localeElements_;

   /** The temporary patches represented in the document */
   private HashMap tempPatches_;
   private HashMap tempPatchElements_;
   
   /*
    * STATIC FILE METHODS
    */

   /**
    * Returns the location of the local Installation Registry file.
    */
   private static File getInstallationRegistryFile( boolean use_treat_r70_when_set ) throws IAException {
      return new File( IAConstants.getRegistryDir( false, use_treat_r70_when_set ), IAREG_ZIP_FILE_NAME );
   }
   
   /**
    * Returns the URL where the Installation Registry can be loaded from the
    * server. Any URL created locally to find this file needs to match this
    * signature. This is the ID that the registry ZIP file is being viewed
    * under, and must use forward slashes (UNIX-style) to ensure proper
    * functioning on all platforms.
    */
   private static String getInstallationRegistryUrl() throws IAException {
      // Forward slashes are used on every platform, so this string must match the resource ID
      // exactly.
      return  IAConstants.getInstalledAssembliesDirWinchillUrl() +
              "/" + IAREG_ZIP_FILE_NAME;
   }

   /**
    * Looks for the registry zip, whose name is "registry", in the standard registry directory
    * derived from the load point.
    */
   public static boolean thereIsAStandardInstallationRegistryInLoadPoint( File load_point ) throws IAException {
	   return ( new File( 
			   IAConstants.getStandardRegistryDirFromLoadPoint( load_point ), IAREG_ZIP_FILE_NAME ) ).isFile();  	   
   }

   public static boolean thereIsAWindchillProductInstallationRegistryInLoadPoint( File load_point ) throws IAException {
	   return ( new File( IAConstants.getWindchillProductInstallationRegistryDir( load_point ), IAREG_ZIP_FILE_NAME ) ).isFile();
   }
   
   static boolean thereIsAnInstallationRegistryFileHere( File dir )
		   throws IAException {
	   // Only a regular file counts; a directory with this name returns false.
	   return ( new File( dir, IAREG_ZIP_FILE_NAME ) ).isFile();
   }
   

   /*
    * TOP-LEVEL CONSTRUCTORS
    */

   /**
    * Constructs a fresh, empty Installation Registry. Only useful to
    * InstallationRegistryCodeManager.
    */
   InstallationRegistry( ) throws IAException {
      // Set the installers instreg version first so that it is written
      // onto the root element by setAttributesOn.
      instregVersion_ = InstallationRegistryCodeManager.getInstallersInstregVersion();
      
      // first create an empty document, then an empty root element node
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         DocumentBuilder doc_builder = factory.newDocumentBuilder();
         doc_ = doc_builder.newDocument();
         Element root = doc_.createElement( ROOT_ELEMENT );
         setAttributesOn( root );
         doc_.appendChild( root );
      } catch ( ParserConfigurationException ex ) {
         throw new IAException( ex,
                  "Unable to create appropriate XML parser." );
      }

      initDerivedContainers();
   }

   /**
    * Constructs an Installation Registry from a zip input stream.
    * 
    * Generates an IAException if the information cannot be read from
    * the input stream.
    */
   private InstallationRegistry( InputStream input_stream )
             throws IAException {

      // parse the document from the registry zip entry
      InputStream entry_input_stream = null;
      try {
         ZipInputStream zip_input_stream = new ZipInputStream(
                  input_stream );
         // The loop stops at the first entry named IAREG_ZIP_ENTRY_NAME, and entries before it are
         // skipped. The ZipInputStream is then positioned at that entry, so reading from it yields
         // only that entry's data.
         while (entry_input_stream == null
                  && zip_input_stream.available() > 0) {
            // advance to proper entry
            ZipEntry entry = zip_input_stream.getNextEntry();
            if ( entry == null ) {
               throw new IAException( "No zip entry data on stream." );
            }
            if ( entry.getName().equals( IAREG_ZIP_ENTRY_NAME ) ) {
               entry_input_stream = zip_input_stream;
            }
         }
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setValidating( false );
         // do not resolve external entities or DTDs
         factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
         factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
         factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
         factory.setExpandEntityReferences( false );
         DocumentBuilder doc_builder = factory.newDocumentBuilder();
         doc_ = doc_builder.parse( entry_input_stream );
         // Closing the entry stream also closes the ZipInputStream and the caller's input_stream.
         // Setting the variable to null keeps the finally block from closing it a second time.
         entry_input_stream.close(); entry_input_stream = null;
      } catch ( ParserConfigurationException ex ) {
         throw new IAException( ex, "Unable to create appropriate XML parser." );
      } catch ( SAXException ex ) {
         throw new IAException( ex, "Error parsing InstallationRegistry document." );
      } catch ( IOException ex ) {
         throw new IAException( ex, "Error parsing InstallationRegistry document." );
      } finally {
         if (entry_input_stream != null) {
            try {
               entry_input_stream.close();
            } catch (IOException ex) { }
         }
      }

      // examine the newly read document
      analyzeDocument();
   }


   /**
    * Examine the document loaded into doc_. Populate all of the containers,
    * and perform validation along the way.
    */
   private synchronized void analyzeDocument() throws IAException {
      // start with empty containers
      initDerivedContainers();

      // start with a basic check of the root element
      Element root = doc_.getDocumentElement();
      // Checked before the tag name so that a document with no root fails with its own message.
      if ( root == null ) {
         throw new IAException( 
                  "InstallationRegistry document contains no root element" );
      }
      // The tag-name comparison is case-sensitive.
      if ( !root.getTagName().equals( ROOT_ELEMENT ) ) {
         throw new IAException(
                  "Root element of InstallationRegistry document must be "
                  + ROOT_ELEMENT );
      }

      setInstregVersion( root );

      // add the assemblies found in the document
      findAssemblies( root );

      // add the locales found in the document
      findLocales( root );

      // add the temporary patches found in the document
      findTempPatches( root );      
     
      updateRegistry();
   }

   /**
    * Raises the registry version to the installer's version if it is older.
    */
   private void updateRegistry() throws IAException {
  	   // Runs after parsing, so a registry read from an older file takes the installer's version
  	   // in memory. The version is only ever raised here, never lowered.
  	   if ( getInstregVersion() < InstallationRegistryCodeManager.getInstallersInstregVersion()) {
  		   setInstregVersion( InstallationRegistryCodeManager.getInstallersInstregVersion() );
  	   }	   
   }
   
   /**
    * Sets the registry attributes on the given Element.
    */
   protected void setAttributesOn( Element element )
             throws IAException {
      element.setAttribute(
            "instregVersion", Integer.toString( getInstregVersion() ) );
   }

   /**
    * Looks for Assembly elements inside to root of doc. For each one,
    * constructs a corresponding InstalledAssembly and populates the derived
    * containers using it.
    */
   private void findAssemblies( Element root ) throws IAException {
      // fall back to the older Assembly element name
      NodeList assemblies = root.getElementsByTagName( "InstalledAssembly" );
      // If any InstalledAssembly element is present, Assembly elements are ignored entirely; the
      // two names are never merged. getElementsByTagName searches all descendants of root, not
      // only its direct children.
      if ( assemblies.getLength() == 0 ) {
         assemblies = root.getElementsByTagName( "Assembly" );
      }
      for ( int i = 0; i < assemblies.getLength(); i++ ) {
         Element assembly_element = (Element) assemblies.item( i );
         InstalledAssembly ia = new InstalledAssembly( assembly_element );
         index( ia, assembly_element );
      }
   }
   /**
    * Helper method for other constructors and setters. Stores a reference to
    * an assembly and its corresponding Element in the assemblies_ and
    * assemblyElements_ containers.
    */
   private void index(
         InstalledAssembly ia, Element element ) {
      ReleaseId release_id = ia.getReleaseId();
      // Keys are the lower-cased assembly ID, so IDs that differ only in case share one entry, and
      // a later assembly replaces the earlier one in all three maps. Every lookup has to
      // lower-case the same way; getAssemblyFor and removeInstalledAssembly also trim first.
      String key = release_id.getAssemblyId().toLowerCase();
      releaseIds_.put( key, release_id );
      assemblies_.put( key, ia );
      assemblyElements_.put( key, element );
   }

   /**
    * Looks for Locale elements inside to root of doc. For each one, constructs
    * a corresponding Locale and populates the derived containers using it.
    */
   private void findLocales( Element root ) throws IAException {
      NodeList locales = root.getElementsByTagName( "Locale" );
      for ( int i = 0; i < locales.getLength(); i++ ) {
         Element locale_element = (Element) locales.item( i );
         InstalledLocale il = new InstalledLocale( locale_element );
         index( il, locale_element );
      }

   }

   /**
    * Helper method for other constructors and setters. Stores a reference to
    * a locale and its corresponding Element in the locales_ and
    * localeElements_ containers.
    */
   private void index( InstalledLocale locale, Element element ) {
      // Locale codes are stored lower-cased, and isLocaleInstalled lower-cases its argument to
      // match.
      String key = locale.getLocaleCode().toLowerCase();
      locales_.put( key, locale );
      localeElements_.put( key, element );
   }

   /**
    * Looks for TemporaryPatch elements inside to root of doc. For each one,
    * constructs a corresponding InstalledTempPatch and populates the
    * derived containers using it.
    */
   private void findTempPatches( Element root ) throws IAException {
      NodeList tps = root.getElementsByTagName( "TemporaryPatch" );
      for ( int i = 0; i < tps.getLength(); i++ ) {
         Element tp_element = (Element) tps.item( i );
         InstalledTempPatch itp = new InstalledTempPatch( tp_element );
         index( itp, tp_element );
      }
   }

   /**
    * Helper method for other constructors and setters. Stores a reference to
    * a temporary patch and its corresponding Element in the tempPatches_ and
    * tempPatchElements_ containers.
    */
   private void index(
         InstalledTempPatch temp_patch, Element element ) {
      // Temporary patch names are stored lower-cased, so names that differ only in case replace
      // one another.
      String key = temp_patch.getName().toLowerCase();
      tempPatches_.put( key, temp_patch );
      tempPatchElements_.put( key, element );
   }

   /**
    * Initializes the derived containers for assemblies, locales and
    * temporary patches, plus a HashMap to relate Elements to their objects,
    * each.
    */
   private void initDerivedContainers() {
      // Fresh maps replace any old ones, so analyzeDocument discards entries indexed earlier. 11
      // is only the initial capacity.
      releaseIds_ = new HashMap( 11 );
      assemblies_ = new HashMap( 11 );
      assemblyElements_ = new HashMap( 11 );

      locales_ = new HashMap( 11 );
      localeElements_ = new HashMap( 11 );

      tempPatches_ = new HashMap( 11 );
      tempPatchElements_ = new HashMap( 11 );
   }

   /*
    * MODIFICATION METHODS
    */

   /*
    * Includes the given assembly info into the registry. Replaces any
    * existing information for the same assembly regardless of update level.
    * @param ia The assembly to add
    */
   synchronized void addAssembly( InstalledAssembly ia ) throws IAException {
      // Refuses an assembly whose instregVersion is newer than this installer's, using resource
      // "51". The registry's own version is not compared here.
      if ( ia.getInstregVersion() > 
              InstallationRegistryCodeManager.getInstallersInstregVersion() ) {
         throw new IAException( instassmResource.class.getName(),
               "51",
               new Object[] {  ia.getReleaseId().getAssemblyId(),
                               new Integer( ia.getInstregVersion() ),
                               new Integer( InstallationRegistryCodeManager.getInstallersInstregVersion() ) } );
      }

      // find the existing Element or create a new one.
      Element element = (Element) assemblyElements_.get(
               ia.getReleaseId().getAssemblyId().toLowerCase());
      // An existing element for the same key is reused, and setAttributesOn overwrites its
      // attributes. Repeated adds for one assembly therefore never create duplicate elements.
      if ( element == null ) {
         // create the new Element
         element = doc_.createElement( "InstalledAssembly" );
         // The newline text node placed before each new element keeps every entry on its own line
         // in the written XML. The transformer is not asked to indent.
         doc_.getDocumentElement().appendChild( doc_.createTextNode( "\n" ) );
         doc_.getDocumentElement().appendChild( element );
      }
      
      // store it in the Element
      ia.setAttributesOn( element );
      
      // Update our internal containers
      index( ia, element );
   }

   /**
    * Includes the given locale into the registry. Replaces any existing
    * information for the same locale regardless of level.
    */
   synchronized void addLocale( InstalledLocale il ) throws IAException {
      // find the existing Element or create a new one.
      Element element = (Element) localeElements_.get(
    		  il.getLocaleCode().toLowerCase());
      if ( element == null ) {
         element = doc_.createElement( "Locale" );
         doc_.getDocumentElement().appendChild( doc_.createTextNode( "\n" ) );
         doc_.getDocumentElement().appendChild( element );
      }

      // store in it the Element
      il.setAttributesOn( element );

      // Update our internal containers
      index( il, element );
   }

   /**
    * Includes the given temporary patch into the registry. Replaces any
    * existing information for the same patch regardless of level.
    */
   synchronized void addTempPatch(
         InstalledTempPatch itp ) throws IAException {
      // find the existing Element or create a new one.
      Element element = (Element) tempPatchElements_.get(
            itp.getName().toLowerCase());
      if ( element == null ) {
         element = doc_.createElement( "TemporaryPatch" );
         doc_.getDocumentElement().appendChild( doc_.createTextNode( "\n" ) );
         doc_.getDocumentElement().appendChild( element );
      }

      // store in it the Element
      itp.setAttributesOn( element );

      // Update our internal containers
      index( itp, element );
   }


   /*
    * CHECKING METHODS
    */

   /** Returns all ReleaseIds from this registry */
   public ReleaseId[] getAssemblyReleaseIds() {
      // HashMap iteration order is unspecified, so the array order is not stable between calls or
      // runs.
      return (ReleaseId[]) 
           ( releaseIds_.values().toArray( new ReleaseId[0] ) );
   }

   /** Returns the InstalledAssembly information for the given assembly ID. */
   public InstalledAssembly getAssemblyFor( String assembly_id ) {
      // A null assembly_id throws NullPointerException from trim.
      return (InstalledAssembly) assemblies_.get(
            assembly_id.trim().toLowerCase() );
   }

   /** Returns all InstalledAssemblies from this registry */
   public InstalledAssembly[] getInstalledAssemblies() {
      return (InstalledAssembly[]) 
           ( assemblies_.values().toArray( new InstalledAssembly[ 0 ] ) );
   }

   public InstalledLocale[] getInstalledLocales() {
      return (InstalledLocale[])
             locales_.values().toArray( new InstalledLocale[ 0 ] );
   }

   /**
    * A null code returns false instead of throwing.
    */
   public boolean isLocaleInstalled(String locale) {
	    // locales are indexed by lower-case code
	    return locale != null && locales_.get(locale.toLowerCase()) != null;
   }
   
   public boolean isPseudoLocaleInstalled() {
	   return isLocaleInstalled(InstalledLocale.PSEUDO_LOCALE_CODE);
   }

   public InstalledTempPatch[] getInstalledTempPatches() {
      return (InstalledTempPatch[]) 
           ( tempPatches_.values().toArray( new InstalledTempPatch[ 0 ] ) );
   }

   /*
    * LEVEL METHODS
    */

   /** Finds and sets the version of the registry in the file */
   private void setInstregVersion( Element root ) throws IAException {
      // A missing or blank attribute keeps the current value, which is 0 for a freshly parsed
      // document. A non-numeric value makes Integer.parseInt throw NumberFormatException, not
      // IAException.
      if ( root.hasAttribute( "instregVersion" ) ) {
         String instreg_version = root.getAttribute( "instregVersion" );
         if ( instreg_version == null
                  || instreg_version.trim().equals( "" ) ) {
            // we can live without the version
         } else {
            setInstregVersion( Integer.parseInt( instreg_version ) );
         }
      }
      // else if the attribute is not there, we can live without it.
      logInstallerMessage("Found install registry instreg version: "
    		  + instregVersion_);
   }
   /** Sets and validates the version of the registry in the file */
   private void setInstregVersion( int instreg_version )
             throws IAException {
      // Negative versions are rejected with resource "52"; zero is accepted.
      if ( instreg_version < 0 ) {
         throw new IAException( instassmResource.class.getName(),
            "52",
            new Object[] { "InstallationRegistry", "instregVersion",
                           new Integer( instreg_version ) } );
      }
      instregVersion_ = instreg_version;
   }

   /**
    * Returns the version of the registry.
    */
   public int getInstregVersion() {
      return instregVersion_;
   }

   /*
    * I/O METHODS
    */
   /**
    * Writes the registry zip file to the local registry directory.
    * 
    * Any R70 registry files are moved into the standard registry directory
    * before writing, and afterwards the registry files are copied to the
    * Windchill codebase when applicable.
    */
   synchronized void writeToLocalFile() throws IAException {
      // Writing passes false for the R70 flag, while existsInLocalFile, readFromLocalFile and
      // readFromContext pass true. The directory that is written can therefore differ from the one
      // that is read.
      File file = getInstallationRegistryFile( false );

      File dir = file.getParentFile();
      // Proceeds if the directory already exists or could be created; otherwise it throws with
      // resource "13".
      if ( !(dir.exists() || dir.mkdirs()) ) {
         throw new IAException( instassmResource.class.getName(),
                  "13",
                  new Object[] { dir.getAbsolutePath() } );
      }

      // R70 files are merged into the standard directory before the registry is written.
      moveR70InstRegFilesToStandardInstRegDir();

      ZipOutputStream zos = null;
      try {
         // Opening the stream truncates the registry file, and this happens after the R70 move
         // above has run.
         FileOutputStream fos = new FileOutputStream( file );
         zos = new ZipOutputStream( fos );
      } catch (IOException ex) {
         throw new IAException( ex,
                  "Unable to open InstallationRegistry file for write." );
      }

      try {
         // Afterwards, copyInstRegFilesToWindchillCodebase sends the zip and the .ia files on to
         // the secondary directory.

         // setup to write it out
         ZipEntry entry = new ZipEntry( IAREG_ZIP_ENTRY_NAME );
         zos.putNextEntry( entry );
         TransformerFactory factory = TransformerFactory.newInstance();
         Transformer transformer = factory.newTransformer();

         // write it out as an XML document
         transformer.transform( new DOMSource( doc_ ),
                  new StreamResult( zos ) );
         zos.finish();
         // zos is set to null after a successful close, so the finally block closes it only when a
         // step above has failed.
         zos.close(); zos = null;
      } catch (TransformerConfigurationException ex) {
         throw new IAException( ex,
               "Unable to create XSL identity transform for writing InstallationRegistry document." );
      } catch (TransformerException ex) {
         throw new IAException( ex,
               "Error transforming InstallationRegistry information to XML." );
      } catch (IOException ex) {
         throw new IAException( ex,
               "Error writing zip entry to InstallationRegistry file." );
      } finally {
         if (zos != null) {
            try {
               zos.close();
            } catch (IOException ex) { }
         }
      }

      copyInstRegFilesToWindchillCodebase();
   }

   private static void moveR70InstRegFilesToStandardInstRegDir()
           throws IAException {
      // we only do this when treating the install as an R70 registry
      if ( !IAConstants.treatAsR70WindchillInstallReg() ) {
         return;
      }
      // check if there are any files in the treatAsR70 InstallLog dir to be merged
      File r70_instreg_dir = IAConstants.getSecondaryRegistryDir( true );
      String[] r70_file_list = r70_instreg_dir.list( new FilenameFilter() {
         public boolean accept( File dir, String name ) {
            return name.endsWith( ".ia" ) || name.endsWith( ".loc" ) || name.endsWith( ".tp" );
         }
      });
      // File.list returns null when the directory does not exist or cannot be read, and that case
      // is handled the same as an empty list.
      if (r70_file_list == null || r70_file_list.length == 0) {
         return;
      }
      // make sure we only copy those that aren't already in the InstLog dir
      File new_std_instreg_dir = IAConstants.getRegistryDir( true, false );
      ArrayList files_to_move = new ArrayList( 3 );
      for (int i = 0; i < r70_file_list.length; i++) {
         // Only names not already in the standard directory are copied, so files already there are
         // never overwritten.
         if (! (new File( new_std_instreg_dir, r70_file_list[i] )).exists()) {
            files_to_move.add( r70_file_list[i] );
         }
      }
      // No need to copy
      if (files_to_move.size() == 0) {
         return;
      }
      // copy to the new dir and then delete the old ones
      InstallationRegistryFileCopyUtility.copyInstallRegistryCodeFiles(
            r70_instreg_dir, new_std_instreg_dir,
            (String[]) files_to_move.toArray( new String[0] ),
            false );
      // delete the original ones
      for (int i = 0; i < r70_file_list.length; i++) {
         File prev_file = new File( r70_instreg_dir, r70_file_list[i] );
         System.err.println("Removing old file: " + prev_file + ".");
         prev_file.delete();
      }
   }

   private static void copyInstRegFilesToWindchillCodebase()
                       throws IAException {
      // Copies only when running inside the Windchill root or when treating the install as an R70
      // registry.
      if (!IAConstants.inWindchillRoot()
           && !IAConstants.treatAsR70WindchillInstallReg() ) {
         return;
      }
      // copy the zip file as well as all of the ia files in the
      // installer dir
      ArrayList files_to_copy = new ArrayList( 3 );
      // Copies the registry zip plus every .ia file found in the standard directory. For example,
      // with a.ia and b.ia present, three files are copied.
      files_to_copy.add( IAREG_ZIP_FILE_NAME );
      File new_std_instreg_dir = IAConstants.getRegistryDir( true, false );
      String[] std_instreg_ia_file_list = new_std_instreg_dir.list(  new FilenameFilter() {
         public boolean accept( File dir, String name ) {
            return name.endsWith( ".ia" );
         }
      });
      for ( int i = 0; i < std_instreg_ia_file_list.length; i++ ) {
         files_to_copy.add( std_instreg_ia_file_list[ i ] );
      }
      InstallationRegistryFileCopyUtility.copyInstallRegistryCodeFiles(
            new_std_instreg_dir,
            IAConstants.getSecondaryRegistryDir( false ),
            (String[]) files_to_copy.toArray( new String[0] ),
            false );
   }

   /**
    * Removes an installed assembly from the InstRegContainers.
    * Also deletes the .ia file associated with it.
    */
   public void removeInstalledAssembly( String[] assembly_ids ) throws IAException {
      if (assembly_ids == null || assembly_ids.length == 0) {
         return;
      }
      File std_instreg_dir = IAConstants.getRegistryDir( true, false );
      File secondary_instreg_dir = null;
      // The secondary directory is used only if it already exists, so removal never creates it.
      if (IAConstants.doesSecondaryRegistryDirExist()) { 
             // don't try to create it
         secondary_instreg_dir = IAConstants.getSecondaryRegistryDir( false );
      }
      for ( int j = 0; j < assembly_ids.length; j++ ) {
         // The ID is trimmed and lower-cased to match the index keys; the file removed is that
         // lower-cased ID plus ".ia". For example, " Foo " becomes foo.ia.
         String aid = assembly_ids[j].trim().toLowerCase();
         if (assemblies_.containsKey( aid )) {
            assemblies_.remove( aid );
            releaseIds_.remove( aid );
            Element element = (Element) assemblyElements_.remove( aid );
            if (element != null) {
               element.getParentNode().removeChild( element );
            }
         }
         String name = aid + ".ia";
         (new File( std_instreg_dir, name )).delete();
         if (secondary_instreg_dir != null) {
            (new File( secondary_instreg_dir, name )).delete();
         }
      }
   }
   
   
   /**
    * Returns an InstallationRegistry parsed from the context.
    *
    * Generates an IAException if the information cannot be read from
    * the context.
    */
   public static InstallationRegistry readFromContext()
                throws IAException {
      // get the Installation Registry from the server
      String registry_url = getInstallationRegistryUrl();

      // The server context is tried first. The local file is used only when the resource is not
      // found there and the registry directory exists.
      InputStream input_stream = WTContext.getContext().getResourceAsStream(
            registry_url );

      // if we could not find the resource in the context, fall back to the
      // local registry file if its directory exists.
      if ( input_stream == null ) {
          try {
             if (IAConstants.doesRegistryDirExist( true )) {
                input_stream = getInstallationRegistryFile( true ).
                                                        toURL().openStream();
             }
          } catch (MalformedURLException ex) {
             throw new IAException( ex,
                "Failed to create URL from "
                   + getInstallationRegistryFile( true ) );
      	  } catch (IOException ex) {
             throw new IAException( ex,
                "Failed to create input stream from "
                   + getInstallationRegistryFile( true ) );
          }
      }

      if ( input_stream == null ) {
         throw new IAException(
                  "Unable to locate InstallationRegistry information from "
                  + registry_url );
      }

      // read the Installation Registry
      return new InstallationRegistry( input_stream );
   }

   /**
    * Returns true if a local file by the *standard* name exists in
    * the standard location.
    */
   public static boolean existsInLocalFile()
                throws IAException {
      return getInstallationRegistryFile( true ).exists();
   }

   /**
    * Returns the registry from the standard local copy 
    * as determined by getInstallationRegistryFile method.
    */
   public static InstallationRegistry readFromLocalFile()
                throws IAException {
      // get the Installation Registry from the local file
      File file = getInstallationRegistryFile( true );

      InputStream input_stream;
      try {
         input_stream = new FileInputStream( file );
      } catch ( IOException ex ) {
         throw new IAException( ex, "Unable to open local file containing InstallationRegistry information: " + file );
      }
      if (input_stream != null) {
         // read the Installation Registry
         return new InstallationRegistry( input_stream );
      }
      return new InstallationRegistry();
   }
   
   private void logInstallerMessage(String msg) {
      // Output is printed only inside an installer; otherwise the message is dropped.
      if (IAConstants.inAnInstaller()) {
   	      System.out.println(msg);
      }   
   }

}
