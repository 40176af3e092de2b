package com.lorlevik.ssp.se.implementor.java.utilities.register;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReleaseId implements Comparable
{
    //
    // Constant fields
    //
    private static final DecimalFormat twoPadFormat__ = new DecimalFormat("00");
    private static final Integer ZERO = Integer.valueOf(0);
	/** 
	 * The separator.
	 */
	static final String VERSION_SEPARATOR = ".";
	/** 
	 * The version tag name.
	 */
	public static final String VERSION_TAG = "ReleaseId";
	/** 
	 * The number attribute name.
	 */
	public static final String NUMBER_ATTR = "number";
	/** 
	 * The old version major tag name.
	 */
	private static final String OLD_MAJOR_ATTR = "major";
	/** 
	 * The old version minor tag name.
	 */
	private static final String OLD_MINOR_ATTR = "minor";
	/** 
	 * The old version micro tag name.
	 */
	private static final String OLD_MICRO_ATTR = "micro";
	/** 
	 * The old version build tag name.
	 */
	private static final String OLD_BUILD_ATTR = "build";
    /** 
     * The resource.
     */
    private static final String RESOURCE = instassmResource.class.getName();
    /** 
     * The classname.
     */
    private static final String CLASSNAME = ReleaseId.class.getName();

    //
    // Public class fields
    //
    public static final ReleaseId POSITIVE_INFINITY = new ReleaseId()
            {
                public int compareTo(Object obj) { return 1; }
                public int compareTo(ReleaseId other) { return 1; }
                public int compareVersionTo(ReleaseId other) { return 1; }
                public boolean equals(Object obj) { return false; }
                public String toString() { return "+inf"; }
            };

    public static final ReleaseId NEGATIVE_INFINITY = new ReleaseId()
            {
                public int compareTo(Object obj) { return -1; }
                public int compareTo(ReleaseId other) { return -1; }
                public int compareVersionTo(ReleaseId other) { return -1; }
                public boolean equals(Object obj) { return false; }
                public String toString() { return "-inf"; }
            };
            
    //
    // Public class methods.
    //
    /** 
     * Gets the version separator.
     *  
     * @return The version separator.
     */
    public static final String getVersionSeparator()
    {
        return VERSION_SEPARATOR;
    }
    

    //
    // A public type used by the ReleaseId class to resolve the assembly id
    // for a windchill installation based on the installed version.
    //
    public interface AssemblyIdResolver
    {
        public abstract String resolveAssemblyIdFor(
                 int        major_
                ,int        minor_
                ,int        service_pack_
                ,int        cps_
                ,int        build_)
            throws ReleaseIdException;
    }

    /** 
     * The default assembly id resolver, which always resolves to "wnc".
     */
    private static final AssemblyIdResolver WNC_ASSEMBLY_ID_RESOLVER =
        new AssemblyIdResolver()
            {
                public String resolveAssemblyIdFor(
                         int        major_
                        ,int        minor_
                        ,int        service_pack_
                        ,int        cps_
                        ,int        build_)
                {
                    //
                    // Assume a Windchill installation.
                    //
                    return "wnc";
                }
            };


    
    //
    // Private instance fields
    //
    private String  assemblyId_                     = "";
    private int     major_                          = 0;
    private int     minor_                          = 0;
    private int     servicePack_                    = 0;
    private int     cps_                            = 0;
    private int     build_                          = 0;
    private String  releaseIdentifier_              = null;
    private Integer cachedHashCode_                 = null;
    private String  versionComponent_               = null;
    private String  shortenedReleaseIdComponent_    = null;




    //
    // Constructor(s)
    //
    private ReleaseId()
    {
        //
        // Private constructor used only to create constants.
        //
    }

    /** 
     * Constructs the release id.
     * 
     * @param assembly_id       The assembly id.
     * @param major             The major.
     * @param minor             The minor.
     * @param service_pack      The service pack.
     * @param cps               The cps.
     * @param build             The build.
     * 
     * @throws ReleaseIdException 
     */
    public ReleaseId(
             String     assembly_id
            ,Integer    major
            ,Integer    minor
            ,Integer    service_pack
            ,Integer    cps
            ,Integer    build)
        throws ReleaseIdException
    {
        // Null parts count as zero before the int constructor checks the range.
        this(
             assembly_id
            ,asIntZeroIfNull (major)
            ,asIntZeroIfNull (minor)
            ,asIntZeroIfNull (service_pack)
            ,asIntZeroIfNull (cps)
            ,asIntZeroIfNull (build));        
    }
    
    /** 
     * Returns the int value, or zero if the value is null.
     * 
     * @param value The value.
     * 
     * @return The int value, or zero if null.
     */
    private static final int asIntZeroIfNull(
            Integer value)
    {
         if(null == value)
            {
            return 0;
            }

         return value.intValue();
    }

    /** 
     * Creates the new release id.
     * 
     * @param assembly_id The assembly id.
     * @param major The major.
     * @param minor The minor.
     * @param service_pack The service pack.
     * @param cps The cps.
     * @param build The build.
     * 
     * @throws ReleaseIdException 
     */
    public ReleaseId(
             String     assembly_id
            ,int        major
            ,int        minor
            ,int        service_pack
            ,int        cps
            ,int        build)
        throws ReleaseIdException
    {
        //
        // Validate arguments first.
        //
        {
            int[] parts = new int [] { 
                                major,
                                minor,
                                service_pack,
                                cps,
                                build };

            // Each part must be zero or more. The first negative value is reported under key "4".
            for (int i = 0; i < parts.length; i++)
            {
                if (parts[i] < 0)
                {
                    throw new ReleaseIdException(
                        RESOURCE,
                        "4",
                        new Integer [] { Integer.valueOf(parts[i]) });
                }
            }
        }
        validateAssemblyId(assembly_id);


        // Stored in lower case, so toString and hashCode agree for ids that differ only in case.
        this.assemblyId_ = assembly_id.toLowerCase();
        this.major_ = major;
        this.minor_ = minor;
        this.servicePack_ = service_pack;
        this.cps_ = cps;
        this.build_ = build;


        // getReleaseIdComponent caches its result, so it must run only after all fields are set,
        // or it would keep zeros.
        StringBuffer buffer = new StringBuffer(this.assemblyId_)
                                    .append(VERSION_SEPARATOR)
                                    .append(this.getReleaseIdComponent());

        this.releaseIdentifier_ = buffer.toString();
    }



    public final String getAssemblyId()
    {
        return assemblyId_;
    }

    public final boolean hasAssemblyId(String assembly_id)
    {
        return assemblyId_.equalsIgnoreCase(assembly_id);
    }


    public final boolean hasSameAssemblyIdAs(ReleaseId other_version)
    {
        return hasAssemblyId(other_version.assemblyId_);
    }


    public final String getReleaseIdComponent()
    {
        if (null == versionComponent_)
        {
            StringBuffer buffer = new StringBuffer();

            buffer.append(major_).append(VERSION_SEPARATOR)
                  .append(minor_).append(VERSION_SEPARATOR);
        
            // && binds before ||. The five-part layout applies to 6.2 and to 10.2 or later. For
            // example 11.0 with sp 2, cps 5 and build 7 gives "11.0.2.05.07".
            if (major_ == 6 && minor_ == 2 || major_ > 10 || major_ == 10 && minor_ >= 2)
                buffer.append(servicePack_).append(VERSION_SEPARATOR).append(twoPad(cps_));
            else
                buffer.append(twoPad(getCombinedSpAndDsu()));
                
            buffer.append(VERSION_SEPARATOR)
                  .append(twoPad(build_));
                  
            versionComponent_ = buffer.toString();
        }
        
        return versionComponent_;
    }
    
    
    private final int getCombinedSpAndDsu()
    {
        return servicePack_ * 1000 + cps_;
    }
    
    
    /** 
     * Gets the shortened release id component.
     * 
     * @return The shortened release id component.
     */
    public final String getShortenedReleaseIdComponent()
    {
        if (null == shortenedReleaseIdComponent_)
        {
            StringBuffer buffer = new StringBuffer();

            if (major_ == 6 && minor_ == 2 || major_ > 10 || major_ == 10 && minor_ >= 2)
                {
                if (0 != cps_)
                    buffer.append(VERSION_SEPARATOR)
                          .append(cps_);

                // A service pack of zero is still written when a cps follows it.
                if (0 != servicePack_ || buffer.length() > 0)
                    buffer.insert(0, servicePack_)
                          .insert(0, VERSION_SEPARATOR);
                }
            else
                if (0 != getCombinedSpAndDsu())
                    buffer.append(VERSION_SEPARATOR)
                          .append(getCombinedSpAndDsu());

            // Minor is written when it is non-zero or anything follows it.
            if (0 != minor_ || buffer.length() > 0)
                buffer.insert(0, minor_)
                      .insert(0, VERSION_SEPARATOR);

            buffer.insert(0, major_);

            shortenedReleaseIdComponent_ = buffer.toString();
        }
    
        return shortenedReleaseIdComponent_;
    }



    public final String getTwoPartVersionString()
    {
        return new StringBuffer()
                .append(major_)
                .append(VERSION_SEPARATOR)
                .append(minor_)
                .toString();
    }

    @Deprecated
    public final String getThreePartVersionString()
    {
        // Here the four-part layout starts at 10.2 only; 6.2 gets the combined form.
        if (major_ > 10 || major_ == 10 && minor_ >= 2)
            return new StringBuffer()
                    .append(major_)
                    .append(VERSION_SEPARATOR)
                    .append(minor_)
                    .append(VERSION_SEPARATOR)
                    .append(servicePack_)
                    .append(VERSION_SEPARATOR)
                    .append(cps_)
                    .toString();
        else
            return new StringBuffer()
                    .append(major_)
                    .append(VERSION_SEPARATOR)
                    .append(minor_)
                    .append(VERSION_SEPARATOR)
                    .append(getCombinedSpAndDsu())
                    .toString();
    }


    public final String getFourPartVersionString()
    {
        if (major_ > 10 || major_ == 10 && minor_ >= 2)
            return new StringBuffer()
                    .append(major_)
                    .append(VERSION_SEPARATOR)
                    .append(minor_)
                    .append(VERSION_SEPARATOR)
                    .append(servicePack_)
                    .append(VERSION_SEPARATOR)
                    .append(cps_)
                    .toString();
        else
            return new StringBuffer()
                    .append(major_)
                    .append(VERSION_SEPARATOR)
                    .append(minor_)
                    .append(VERSION_SEPARATOR)
                    .append(getCombinedSpAndDsu())
                    .toString();
    }



    /** 
     * Gets the shortened major.minor.servicePack component.
     * 
     * @return The shortened major.minor.servicePack component.
     */
    @Deprecated
    public final String getShortenedMajorMinorServicePackComponent()
    {
        // 7 is only the initial capacity; longer results grow the buffer. For example sp 1 gives
        // "9.0.1", and 9.0 with sp 0 gives "9".
        StringBuffer buffer = new StringBuffer(7);

        if (0 != servicePack_)
            buffer.append(VERSION_SEPARATOR)
                  .append(servicePack_);

        if (0 != minor_ || buffer.length() > 0)
            buffer.insert(0, minor_)
                  .insert(0, VERSION_SEPARATOR);

        buffer.insert(0, major_);

        return buffer.toString();
    }
    
    
    public final int getMajor()
    {
        return major_;
    }

    public final int getMinor()
    {
        return minor_;
    }

    public final int getServicePack()
    {
        return servicePack_;
    }

    public final int getCps()
    {
        return cps_;
    }

    public final int getBuild()
    {
        return build_;
    }

    //
    // Public overridden methods of java.lang.Object
    //
    public String toString()
    {
        return this.releaseIdentifier_;
    }

    /**
     * Computed once from toString. No field changes after construction, so the cached value stays
     * valid.
     */
    public int hashCode()
    {
        if (null == cachedHashCode_)
        {
            cachedHashCode_ = 
                    Integer.valueOf(toString().hashCode());
        }
        
        return cachedHashCode_.intValue();

    }

    /**
     * Equal instances share assembly id and all five numbers, hence the same toString, which keeps
     * hashCode consistent.
     */
    public boolean equals(Object other)
    {
        return 0 == compareTo(other);
    }




    //
    // Public methods of interface java.lang.Comparable
    //
    public int compareTo(Object other_)
    {
        // Any other object, null included, gives -1. This makes equals(null) false.
        if (other_ instanceof ReleaseId)
        {
            ReleaseId other = (ReleaseId) other_;

            return compareTo(other);
        }
        else
        {
            //
            // Incomparable
            //
            return -1;
        }
    }

    /**
     * Ordering is by assembly id first, case-insensitive, then by version. So any "abc" id sorts
     * before any "wnc" id regardless of numbers.
     */
    public int compareTo(ReleaseId other)
    {
        //
        // Trivial cases first.
        //

        //
        // Sanity check.
        //
        if (this == other)
            return 0;

        if (other == POSITIVE_INFINITY)
            return -1;

        if (other == NEGATIVE_INFINITY)
            return 1;
    
        //
        // Compare the assembly ids first
        //
        int comp = this.getAssemblyId().toUpperCase().compareTo(
                        other.getAssemblyId().toUpperCase());

        //
        // If the assembly ids do not match, then simply return the result.
        //
        if (comp == 0)
            //
            // The assembly ids match, so compare the versions.
            //
            return compareVersionTo(other);
        else
            //
            // The assembly ids differ so the comparison is the same as the
            // difference of the assembly ids.
            //
            return comp;
    }

    /**
     * Ignores the assembly id. Compares major, minor, service pack, cps and build in that order,
     * using the split fields, so both string layouts order the same way.
     */
    public int compareVersionTo(ReleaseId other)
    {
        if (this == other)
            return 0;
    
        if (other == POSITIVE_INFINITY)
            return -1;
    
        if (other == NEGATIVE_INFINITY)
            return 1;
    
        int comp;

        comp = compareIntValues(getMajor(), other.getMajor());
        
        if (comp != 0)
            return comp;
        
        comp = compareIntValues(getMinor(), other.getMinor());
        
        if (comp != 0)
            return comp;

        comp = compareIntValues(getServicePack(), other.getServicePack());
        
        if (comp != 0)
            return comp;

        comp = compareIntValues(getCps(), other.getCps());
        
        if (comp != 0)
            return comp;
        
        comp = compareIntValues(getBuild(), other.getBuild());
        
        return comp;
    }



    //
    // Private methods
    //
    private static final int compareIntValues(int source, int target)
    {
        // Every field is non-negative (checked in the constructor), so the difference cannot
        // overflow.
        return source-target;
    }

    


	/**
	 * Converts this instance to a DOM element as a child of the specified document.
	 * 
	 * @param doc - the document.
	 * 
	 * @return the DOM element.
	 */
	public Element asDOM(Document doc) 
    {
		return asDOM(doc, VERSION_TAG);
	}

	/** 
	 * Converts this instance to a DOM element as a child of the specified document using the specified name.
	 *  
	 * @param doc - the document.
     * @param element_name - the element name.
     * 
	 * @return the DOM element.
     */
	public Element asDOM(
             Document doc
            ,String   element_name)
    {
		Element version_element = doc.createElement(element_name);

		// Only the number attribute is written, and createFrom(Element) reads it back.
		version_element.setAttribute(NUMBER_ATTR, this.toString());

		return version_element;
	}

    /** 
     * Creates the version from the element.
     * 
     * @param element The element.
     * 
     * @return The version.
     * 
     * @throws ReleaseIdException 
     */
    public static ReleaseId createFrom(Element element)
        throws ReleaseIdException
    {
		if (null == element)
			throw new IllegalArgumentException("The element parameter cannot be null.");

		String version_string;

		//
		// Use number attribute, if present.
		//
		if (element.hasAttribute(NUMBER_ATTR))
        {
			version_string = element.getAttribute(NUMBER_ATTR);
		}
		else
        {
		    //
		    // Otherwise, use major.minor.micro.build attribute names.
		    //
			StringBuffer buffer = new StringBuffer();
		
			// The old attributes form four numbers, so for pre-10.2 majors micro is read as the
			// combined sp/cps value.
			buffer.append(getAttr(element, OLD_MAJOR_ATTR, "0"))
				  .append(VERSION_SEPARATOR)
				  .append(getAttr(element, OLD_MINOR_ATTR, "0"))
				  .append(VERSION_SEPARATOR)
				  .append(getAttr(element, OLD_MICRO_ATTR, "0"))
				  .append(VERSION_SEPARATOR)
				  .append(getAttr(element, OLD_BUILD_ATTR, "0"));
		
			version_string = buffer.toString();
		}
	
        return createFrom(version_string);
    }

	/** 
     * Gets the attribute.
     * 
     * @param element The element.
     * @param attr_name The attribute name.
     * @param fallback_value The fallback value.
     * 
     * @return The attribute.
     */
    private static String getAttr(
             Element element
            ,String  attr_name
            ,String  fallback_value)
    {
		String ret = element.getAttribute(attr_name);

		// DOM getAttribute returns an empty string for a missing attribute, so both missing and
		// empty fall back to "0".
		if (null == ret || 0 == ret.length())
			ret = fallback_value;

		return ret;
	}

	
	public static final ReleaseId createFrom(String version_string)
        throws ReleaseIdException
    {
	    return createFrom(version_string, WNC_ASSEMBLY_ID_RESOLVER);
	}

    /** 
     * Creates the version from the version string.
     * 
     * @param version_string The version string.
     * @param assm_id_resolver The assembly id resolver.
     * 
     * @return The version.
     * 
     * @throws ReleaseIdException 
     */
    public static final ReleaseId createFrom( 
             String                 version_string
            ,AssemblyIdResolver     assm_id_resolver)
        throws ReleaseIdException
    {
        if (null == version_string)
            throw new IllegalArgumentException("The version_string parameter cannot be null.");
        // Only the emptiness check trims; the tokens themselves are parsed untrimmed.
        if (version_string.trim().length() == 0)
            throw new IllegalArgumentException("The version_string parameter cannot be empty.");


        String assembly_id = null;
        ArrayList parsed_parts = new ArrayList(10);

        try
        {
            //
            // Parse the version string
            //
            {
                int                 part_index = 0;
                StringTokenizer     st = new StringTokenizer(
                                                version_string, 
                                                VERSION_SEPARATOR, 
                                                true);
    
                while(st.hasMoreTokens())
                {
                    String part = st.nextToken();

						if (!part.equals(VERSION_SEPARATOR))
						{
							// part_index counts separator tokens too, so a number must sit at an
							// even index. "9..0" and ".9" fail here.
							if ((part_index % 2) != 0)
								{
								throw new ReleaseIdException("Misplaced separator in version.");
								}

							// Only the first token may be the assembly id, and only when it starts
							// with a letter. A later token with letters fails in new Integer and
							// is reported through the catch below.
							if ( parsed_parts.size() == 0 
									&& assembly_id == null 
									&& Character.isLetter(part.charAt(0)) )
								{
								assembly_id = part;
								} else 
								{
								// Negative numbers parse here but are rejected by the constructor.
								// Leading or trailing spaces inside a token cause a
								// NumberFormatException.
								parsed_parts.add(new Integer(part));
								}
						}
            
						++part_index;
					}

				// More than five numbers throws. Fewer are padded with zeros in parts below.
				if ( parsed_parts.size() > 5 )
					{
					throw new ReleaseIdException("A version string cannot have a version number with more than five parts");
					}
            }
        }
        catch(NumberFormatException ex)
        {
            Object params[] = { version_string };

            throw new ReleaseIdException(
                ex,
                RESOURCE, 
                 "2",
                 params);
        }

        //
        // Now that we have parsed the individual components, extract
        // the necessary items.
        //
        {
            //
            // Variables to hold version components.
            //
            int[] parts = new int[] { 0, 0, 0, 0, 0 };

            // Five numbers are always taken as major, minor, sp, cps and build, whatever the
            // major. This is why toString output parses back to the same values in both layouts.
            if ( parsed_parts.size() == 5 )
                {
                for(int i=0; i<5; i++)
                    {
                    parts[i] = ((Integer) parsed_parts.get(i)).intValue();
                    }
                } else 
                {

                //
                // Always use the first two numbers for major and minor.
                //
                for(int i=0; i<Math.min(2, parsed_parts.size()); i++)
                    {
                    parts[i] = ((Integer) parsed_parts.get(i)).intValue();
                    }


                // Majors up to 10, and 10.0 or 10.1, use the older layout; 6.2 is sent here as
                // well, because its major is below 10.
                if (parts[0] <= 10 && ( parts[0] != 10 || parts[1] < 2) )
                    {

                    //
                    // The third number is a combined number (servicePack * 1000 + DSU),
                    // the fourth one is the build.
                    //
                    for(int i=2; i<Math.min(4, parsed_parts.size()); i++)
                        {
                        parts[i+1] = ((Integer) parsed_parts.get(i)).intValue();
                        }


                    //
                    // Handle case: 6.0.2.<build>
                    //
                    if (parts[0] == 6 && parts[1] == 0 && parts[3] == 2)
                        parts[3] = 1000;
        
                    // Values of 999 or less are taken as cps only, with service pack 0.
                    if (parts[3] > 999)
                        {
                            parts[2] = parts[3] / 1000;
                            parts[3] %= 1000;
                        }
                    } else 
                    {
                    //
                    // Starting with 10.2, the third part is the service pack and
                    // the fourth part is the cps.
                    //
                    for(int i=2; i<Math.min(4, parsed_parts.size()); i++)
                        {
                        parts[i] = ((Integer) parsed_parts.get(i)).intValue();
                        }                        
                    }
            }
        
            //
            // Resolve the assembly id, if necessary.
            //
            if (null == assembly_id)
            {
                assembly_id = assm_id_resolver.resolveAssemblyIdFor(
                        parts[0], parts[1], parts[2], parts[3], parts[4]);
            }
        

            return new ReleaseId(
                        assembly_id,
                        parts[0],
                        parts[1],
                        parts[2],
                        parts[3],
                        parts[4]);
        }
    }

	 /** 
     * Validates the assembly id.
     * 
     * @param potential_assembly_id The assembly id.
     * 
     * @throws ReleaseIdException 
     */
    private static final void validateAssemblyId(
            String potential_assembly_id)
        throws ReleaseIdException
    {
        // assembly_id must be non-null. It needs at least two characters, a leading letter, and
        // then only letters, digits, '-' or '_'.
        if (potential_assembly_id.length() < 2)
            throw new ReleaseIdException(
                "An assembly id must be at least two characters.");

        if (!Character.isLetter(potential_assembly_id.charAt(0)))
            throw new ReleaseIdException(
                "An assembly id must start with a letter.");


        int len = potential_assembly_id.length();

        for(int i=1; i<len; i++)
        {
            char c = potential_assembly_id.charAt(i);

            if (!Character.isLetterOrDigit(c) && '-' != c && '_' != c)
                throw new ReleaseIdException(
                    "The second and remaining characters of assembly id '" +
                    potential_assembly_id + "' must be letters or the characters " +
                    "'-' or '_'.");
        }
    }

    /** 
     * Formats the number with at least two digits.
     * 
     * @param number The number.
     * 
     * @return The string value.
     */
    private final String twoPad(int number)
    {
        // Pads to at least two digits without truncating: 5 gives "05", 1005 stays "1005".
        synchronized (twoPadFormat__)
        {
            return twoPadFormat__.format(number);
        }
    }


    //
    // The test main -- used for debugging
    //
    public static void main(String[] argv)
    {
        for (int i=0; i<argv.length; i++)
        {
            try
            {
                System.out.println("\nReleaseId.createFrom                          : (" + argv[i] + ")");
                ReleaseId release_id = ReleaseId.createFrom(argv[i]);
                System.out.println("   ReleaseId                                  : \"" + release_id                          + "\"");
                System.out.println("   getAssemblyId                              : \"" + release_id.getAssemblyId()                 + "\"");
                System.out.println("   getMajor                                   : \"" + release_id.getMajor()                                + "\"");
                System.out.println("   getMinor                                   : \"" + release_id.getMinor()                                + "\"");
                System.out.println("   getServicePack                             : \"" + release_id.getServicePack()                          + "\"");
                System.out.println("   getCps                                     : \"" + release_id.getCps()                                  + "\"");
                System.out.println("   getBuild                                   : \"" + release_id.getBuild()                                + "\"");
                System.out.println("   getCombinedSpAndDsu                        : \"" + release_id.getCombinedSpAndDsu()                     + "\"");
                System.out.println("   getThreePartVersionString                  : \"" + release_id.getThreePartVersionString()               + "\"");
                System.out.println("   getReleaseIdComponent                      : \"" + release_id.getReleaseIdComponent()                   + "\"");
                System.out.println("   getShortenedReleaseIdComponent             : \"" + release_id.getShortenedReleaseIdComponent()          + "\"");
                System.out.println("   getShortenedMajorMinorServicePackComponent : \"" + release_id.getShortenedMajorMinorServicePackComponent()  + "\"");
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }
        }
    }
}
