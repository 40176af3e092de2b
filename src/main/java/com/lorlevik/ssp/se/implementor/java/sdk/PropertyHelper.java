/*
 * Loads a list of property descriptions from a prop_description.xml resource and lets a console
 * user browse them. The XML is unmarshalled with JAXB into one Properties holding Property
 * entries, each entry gets a running number as its id, and a menu of those numbers and names is
 * printed. The loop reads a number or name, prints the matching entry's name, description and
 * usage, and repeats until the user types q or quit or input ends.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import java.io.Closeable;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

public class PropertyHelper {
	
	/**
	 * Only the non-Windows branch uses this path; the leading separator makes the resource name
	 * start from the classpath root rather than from this class's package.
	 */
	private static final String propDescription_filepath = 
    		File.separator + "com" + File.separator + "lorlevik" + File.separator + "ssp" + File.separator + 
    		"se" + File.separator + "implementor" + File.separator + "scripts" + File.separator + "prop_description.xml";
	
	public static void readFile() {		
		
		InputStream in = null;
		JarFile jarFile = null;
		try {			
			if(System.getProperty("os.name").contains("Windows")) {
				// Opens the jar this class was loaded from and scans all its entries; if several
				// names contain prop_description.xml, the stream of the last one is kept.
				File file = new File(new File(PropertyHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
				jarFile = new JarFile(file);
				Enumeration<JarEntry> jarEntries = jarFile.entries();
				while(jarEntries.hasMoreElements()) {
					JarEntry jarEntry = jarEntries.nextElement();
					if(jarEntry.getName().contains("prop_description.xml")) {
						in = jarFile.getInputStream(jarEntry);
					}
				}
			}
			else{
				in = PropertyHelper.class.getResourceAsStream( propDescription_filepath ); 
			}
			
			JAXBContext context = JAXBContext.newInstance(Properties.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // The root element must be properties with property children, matching the two nested
            // JAXB classes below.
            Properties props = (Properties)unmarshaller.unmarshal(in);
            
            ArrayList<String> responses = new ArrayList<String>();
            // Numbering starts at 1, so three properties get ids "1", "2", "3" and menu lines such
            // as "1.\tname".
            int counter = 1;
            for (Property property : props.GetProperties()) {
            	String counterString = String.valueOf(counter);
                responses.add(counterString+".\t"+property.getName());
                property.setId(counterString);
                counter++;
            }
            
            responses.add("q.\tquit");
            
            String userResponse = "";            
            
            // userResponse starts empty, so the menu is shown at least once; q and quit match in
            // any letter case.
            while (!userResponse.equalsIgnoreCase("q") && !userResponse.equalsIgnoreCase("quit")) {            
	            boolean found = false;	            
	            System.out.println("Which property do you want to read about?");
	            for (String response : responses) {
	                System.out.println(response);
	            }
	            System.out.print(":");
	            Console console = System.console();
	            userResponse = console.readLine();
	            // readLine returns null at end of input, which ends the loop instead of failing on
	            // the comparisons below.
	            if (userResponse == null) {
	            	break;
	            }
	            for (Property property : props.GetProperties()) {
	                // The input matches either the id or the exact, case-sensitive name; the first
	                // matching property wins.
	                if (property.getId().equals(userResponse) || property.getName().equals(userResponse)){
	                    System.out.println(property.toString());
	                    found = true;
	                    break;
	                }
	            }
	            
	            // The pause happens only after a match; unknown input just shows the menu again.
	            if(found) {
	            	System.out.println("Press enter to continue.");
	            	System.in.read();
	            }     
	        }				       					
			
		} catch (JAXBException x) {
			System.out.println(x);
		} catch (IOException x) {
			System.out.println(x);
		} catch (URISyntaxException x) {
			System.out.println(x);
		} finally {
			closeQuietly(in);
			closeQuietly(jarFile);
		}		
	}
	
	/**
	 * Null is skipped because the stream or jar may never have been opened; close errors are
	 * printed, not thrown.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException x) {
				System.out.println(x);
			}
		}
	}
	
	public static void main(String[] args) {
		readFile();
		System.exit(0);
	}	
	
	
	@XmlRootElement( name="properties" )
	private static class Properties {
		
	    @XmlElement( name="property" )
	    private List<Property> properties = null;

	    public List<Property> GetProperties() {
	        return properties;
	    }

	    public void setProperties(List<Property> properties) {
	        this.properties = properties;
	    }
	}
	
	@XmlRootElement( name="property" )
    private static class Property {
		
		/**
		 * Defaults of "" keep toString from printing null when the XML lacks an element.
		 */
		private String name = "";
		private String description = "";
		private String usage = "";
		private String id = "";
		
		/**
		 * JAXB needs this no-argument constructor to create entries while unmarshalling.
		 */
		public Property(){
			
		}
		
		public Property( String name, String description, String usage ) {	      
	        this.name = name;
	        this.description = description;
	        this.usage = usage;	        
	    }
		
		/**
		 * The id is not bound to the XML; readFile assigns it after unmarshalling.
		 */
		public void setId(String id) {
			this.id = id;
		}
		public String getId() {
			return id;
		}

	    @XmlAttribute( name = "name" )
	    public void setName( String name ) {
	        this.name = name;
	    }
	    public String getName() {
	        return this.name;
	    }

	    @XmlElement( name = "description" )
	    public void setDescription( String description ) {
	        this.description = description;
	    }
	    public String getDescription() {
	        return this.description;
	    }

	    @XmlElement( name = "usage" )
	    public void setUsage( String usage ) {
	        this.usage = usage;
	    }
	    public String getUsage() {
	        return this.usage;
	    }
		
		@Override
		public String toString() {			
			
			return "\nname: " + this.name +
				   "\ndescription: " + this.description +
				   "\nusage: " + this.usage;
		}
		
	}

	
}
