/*
 * Models one assembly's record in an install registry as an XML element, which is stored in a .ia
 * file named after the assembly id. The File, stream and element constructors hand their source to
 * the XmlFragment superclass, while initFrom(Element) parses attributes and child nodes, the
 * value-based initFrom validates explicit values, and setAttributesOn writes everything back. Both
 * init paths set fields in a fixed order because later setters validate against earlier ones:
 * release id and support values first, then base release data, then intermediate lists that must
 * lie above the base. Saving merges with the registry's existing copy, or defers to a merge
 * directory when the installer's registry code is not current. A static main offers a command line
 * to print or create .ia files.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.register;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The nested InstalledComponent class is an inner class, so each component reads its version
 * defaults and product version through the assembly instance that created it.
 */
public final class InstalledAssembly extends XmlFragment {

	/**
	 * Instreg version recorded while initialized_ was still false, that is the value first read or
	 * set during construction; later raises by updateAssembly leave it unchanged. Example: an
	 * element with instregVersion 0 read by an installer at version 2 keeps 0 here while
	 * instregVersion_ becomes 2.
	 */
	private int originalInstregVersion_;
	/**
	 * Current registry format version; setAttributesOn and saveToRegistryDir refuse to write when
	 * it exceeds the installer's version.
	 */
	private int instregVersion_;
	/**
	 * Gates getInstregVersion and getOriginalInstregVersion, and once true stops setInstregVersion
	 * from overwriting originalInstregVersion_.
	 */
	private boolean initialized_;

    /**
     * Set first on every init path; getAssemblyId, the default version code and all base and
     * intermediate checks read it.
     */
    private ReleaseId releaseIdentifier_;
    private String displayName_;
    private String versionCode_;
    private String supportDateCode_;
    private String supportReleaseNumber_;
    private String installerSequence_;
    /**
     * Stored inverted so the default false means complete; written as incomplete="true" only when
     * set.
     */
    private boolean isNotComplete_;
    /**
     * Set when the element has InstalledComponent or Installer children; isInstalled then requires
     * at least one installed component.
     */
    private boolean isInstallAnywhereAssembly_;

    private ReleaseId baseReleaseIdentifier_;
    private String baseSupportDateCode_;
    private String baseInstallerSequence_;
    /**
     * The three intermediate lists are parallel: checkIntermediateReleaseInformation requires
     * equal sizes, and each is null rather than empty when there are no entries.
     */
    private ArrayList intermediateReleaseIdentifiersList_;
    private ArrayList intermediateSupportDateCodesList_;
    private ArrayList intermediateInstallerSequencesList_;

	/**
	 * TreeMap keyed by component id, so components are written and listed in sorted id order; null
	 * until a component is read or added.
	 */
	private Map installedComponents_;

    /**
     * Child nodes other than InstalledComponent elements and whitespace-only text, kept as read
     * and imported back into the output element on write; getInstallerElement searches this list
     * for the Installer element.
     */
    private ArrayList extensionNodes_;
	/**
	 * The element this object was read from; only initFrom(Element) assigns it.
	 */
	private Element element_ = null;
	/**
	 * Set by mergeAssemblyWithInstalledAssembly when the merge cannot run in this process;
	 * saveToRegistryDir then writes to the merge directory instead of the registry directory.
	 */
	private boolean mergeOutOfProcess_ = false;

	
	/**
	 * Only the value-based initFrom sets these; when the map is present, setAttributesOn appends a
	 * copy of its root element after a comment.
	 */
	private File installerComponentMapFile_ = null;
	private InstallerComponentMap installerComponentMap_ = null;
	
    /**
     * Text of the XML comment placed before the copied installer component map; the surrounding
     * spaces keep it apart from the comment delimiters.
     */
    private static final String INSTALLER_ELEM_COMMENT =
    	" The following is a summary of the structure of the installer used to install this assembly. ";


	/********************************************
	 *           Initialization
	 ********************************************/

	public InstalledAssembly(final File file) throws IAException
	{
		super(file);
		// Marked initialized after the superclass has processed the source, so the instreg getters
		// stop throwing from here on.
		initialized_ = true;
		final String file_name = file.getName();
		// The file name minus its three-character ".ia" suffix must match the assembly id ignoring
		// case; for example core.ia is accepted for assembly id CORE but rejected for assembly id
		// base.
		final String expected_assembly_id = file_name.substring(0, file_name.length() - ".ia".length());
		if (!getAssemblyId().toLowerCase().equals(expected_assembly_id.toLowerCase()))
		{
			throw new IAException("File " + file + " contains a release identifier with an assembly name (" +
				getAssemblyId() + ") that differs from the expected assembly name based on the file's name.");
		}
	}

	public InstalledAssembly(final InputStream input_stream) throws IAException
	{
		// A stream has no file name, so unlike the File constructor no name check is made here.
		super(input_stream);
		initialized_ = true;
	}

	InstalledAssembly(final Element element) throws IAException
	{
		super(element);
		initialized_ = true;
	}

    /**
	 * Constructor for InstalledAssembly objects.
	 * Only use this constructor without an installerComponentFile argument if
	 * the file object is not available, since it is needed to initialize the
	 * InstallerComponentMap.
     *
     * @param release_id ReleaseId containing the full release identifier.
     * @param display_name String containing the display label.
     * @param support_date_code String containing support date code.
     * @param support_release_number String containing the support release
     * number.
	 * @param installer_sequence_number String containing the installer sequence
	 *		number.
	 * @param is_complete boolean that specifies if this entry represents a
	 *		complete installation or not.
     * @param version_code String containing the version code.
     * @param base_release_id ReleaseId containing the base release identifier.
     * @param base_support_datecode String containing the base support date
     * code.
     * @param base_installer_sequence String containing the base installer
     * sequence number.
     * @param intermediate_release_ids_list String[] containing the
     * intermediate release identifiers.
     * @param intermediate_support_datecodes_list String[] containing the
     * intermediate support date codes.
     * @param intermediate_installer_sequences_list String[] containing the
     * intermediate installer sequence numbers.
	 * @throws IAException if a problem occurs.
     */
    InstalledAssembly(final ReleaseId release_id, final String display_name,
        final String support_date_code, final String support_release_number,
		final String installer_sequence_number, final boolean is_complete,
		final String version_code, final ReleaseId base_release_id,
		final String base_support_datecode,
		final String base_installer_sequence,
		final String[] intermediate_release_ids_list,
		final String[] intermediate_support_datecodes_list,
		final String[] intermediate_installer_sequences_list)
		throws IAException
    {
		// Passing null as the map file leaves installerComponentMap_ null, so setAttributesOn
		// writes no installer summary for this assembly.
		this.initFrom(release_id, display_name, support_date_code,
			support_release_number, installer_sequence_number, is_complete,
			version_code, base_release_id, base_support_datecode,
			base_installer_sequence, intermediate_release_ids_list,
			intermediate_support_datecodes_list,
			intermediate_installer_sequences_list, null);
    }

    /**
	 * Constructor for InstalledAssembly objects.
     *
     * @param release_id ReleaseId containing the full release identifier.
     * @param display_name String containing the display label.
     * @param support_date_code String containing support date code.
     * @param support_release_number String containing the support release
     * number.
	 * @param installer_sequence_number String containing the installer sequence
	 *		number.
	 * @param is_complete boolean that specifies if this entry represents a
	 *		complete installation or not.
     * @param version_code String containing the version code.
     * @param base_release_id ReleaseId containing the base release identifier.
     * @param base_support_datecode String containing the base support date
     * code.
     * @param base_installer_sequence String containing the base installer
     * sequence number.
     * @param intermediate_release_ids_list String[] containing the
     * intermediate release identifiers.
     * @param intermediate_support_datecodes_list String[] containing the
     * intermediate support date codes.
     * @param intermediate_installer_sequences_list String[] containing the
     * intermediate installer sequence numbers.
     * @param installer_comp_map_file File object for the installer component
	 *		map.
	 * @throws IAException if a problem occurs.
     */
    InstalledAssembly(final ReleaseId release_id, final String display_name,
        final String support_date_code, final String support_release_number,
		final String installer_sequence_number, final boolean is_complete,
		final String version_code, final ReleaseId base_release_id,
		final String base_support_datecode,
		final String base_installer_sequence,
		final String[] intermediate_release_ids_list,
		final String[] intermediate_support_datecodes_list,
		final String[] intermediate_installer_sequences_list,
		final File installer_comp_map_file)
		throws IAException
    {
		this.initFrom(release_id, display_name, support_date_code,
			support_release_number, installer_sequence_number, is_complete,
			version_code, base_release_id, base_support_datecode,
			base_installer_sequence, intermediate_release_ids_list,
			intermediate_support_datecodes_list,
			intermediate_installer_sequences_list, installer_comp_map_file);
    }

    /**
	 * Constructor for InstalledAssembly objects.  Only use this constructor
	 * without an installerComponentFile argument if the file object is not
	 * available, since it is needed to initialize the InstallerComponentMap.
     *
     * @param release_id String containing the full release identifier.
     * @param display_name String containing the display label.
     * @param support_date_code String containing support date code.
     * @param support_release_number String containing the support release
     * number.
	 * @param installer_sequence_number String containing the installer sequence
	 *		number.
	 * @param is_complete boolean that specifies if this entry represents a
	 *		complete installation or not.
     * @param version_code String containing the version code.
     * @param base_release_id ReleaseId containing the base release identifier.
     * @param base_support_datecode String containing the base support date
     * code.
     * @param base_installer_sequence String containing the base installer
     * sequence number.
     * @param intermediate_release_ids_list String[] containing the
     * intermediate release identifiers.
     * @param intermediate_support_datecodes_list String[] containing the
     * intermediate support date codes.
     * @param intermediate_installer_sequences_list String[] containing the
     * intermediate installer sequence numbers.
     * @throws IAException if a problem occurs.
	 */
    InstalledAssembly(final String release_id, final String display_name,
        final String support_date_code, final String support_release_number,
		final String installer_sequence_number, final boolean is_complete,
		final String version_code, final ReleaseId base_release_id,
		final String base_support_datecode,
		final String base_installer_sequence,
		final String[] intermediate_release_ids_list,
		final String[] intermediate_support_datecodes_list,
		final String[] intermediate_installer_sequences_list)
		throws IAException
    {
		try
		{
			// The release id string is parsed before initFrom runs, so a malformed id fails before
			// any field is set; the parse error's stack trace goes to the debug log and it is
			// rethrown wrapped in IAException with the offending string.
			this.initFrom(ReleaseId.createFrom(release_id), display_name,
				support_date_code, support_release_number,
				installer_sequence_number, is_complete, version_code,
				base_release_id, base_support_datecode, base_installer_sequence,
				intermediate_release_ids_list,
				intermediate_support_datecodes_list,
				intermediate_installer_sequences_list, null);
		}
		catch (ReleaseIdException e)
		{
			BIFLogger.writeline(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
			throw new IAException(e, "Error parsing release identifier '" +
				release_id + "'");
		}
    }

    /**
	 * Constructor for InstalledAssembly objects.
     *
     * @param release_id String containing the full release identifier.
     * @param display_name String containing the display label.
     * @param support_date_code String containing support date code.
     * @param support_release_number String containing the support release
     * number.
	 * @param installer_sequence_number String containing the installer sequence
	 *		number.
	 * @param is_complete boolean that specifies if this entry represents a
	 *		complete installation or not.
     * @param version_code String containing the version code.
     * @param base_release_id ReleaseId containing the base release identifier.
     * @param base_support_datecode String containing the base support date
     * code.
     * @param base_installer_sequence String containing the base installer
     * sequence number.
     * @param intermediate_release_ids_list String[] containing the
     * intermediate release identifiers.
     * @param intermediate_support_datecodes_list String[] containing the
     * intermediate support date codes.
     * @param intermediate_installer_sequences_list String[] containing the
     * intermediate installer sequence numbers.
     * @param installer_comp_map_file File object for the installer component
	 *		map.
     * @throws IAException if a problem occurs.
	 */
    InstalledAssembly(final String release_id, final String display_name,
        final String support_date_code, final String support_release_number,
		final String installer_sequence_number, final boolean is_complete,
		final String version_code, final ReleaseId base_release_id,
		final String base_support_datecode,
		final String base_installer_sequence,
		final String[] intermediate_release_ids_list,
		final String[] intermediate_support_datecodes_list,
		final String[] intermediate_installer_sequences_list,
		final File installer_comp_map_file)
		throws IAException
    {
		try
		{
			// Same as the overload above, except that the installer component map file is passed
			// through and loaded by initFrom.
			this.initFrom(ReleaseId.createFrom(release_id), display_name,
				support_date_code, support_release_number,
				installer_sequence_number, is_complete, version_code,
				base_release_id, base_support_datecode, base_installer_sequence,
				intermediate_release_ids_list,
				intermediate_support_datecodes_list,
				intermediate_installer_sequences_list, installer_comp_map_file);
		}
		catch (ReleaseIdException e)
		{
			BIFLogger.writeline(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
			throw new IAException(e, "Error parsing release identifier '" +
				release_id + "'");
		}
    }

	/**
	 * Required text values are rejected when null or empty, while installer sequence and version
	 * code are optional and a missing version code gets a generated default. The instreg version
	 * is set first while initialized_ is still false, which also records it as
	 * originalInstregVersion_. The order of the remaining steps matters: setVersionCode reads the
	 * release id and support release number, setBaseReleaseInformation needs the release id and
	 * support date code, and the intermediate setters need the base release id, so reordering them
	 * makes valid input throw.
	 */
	protected void initFrom(final ReleaseId release_id, final String display_name,
        final String support_date_code, final String support_release_number,
		final String installer_sequence_number, final boolean is_complete,
		final String version_code, final ReleaseId base_release_id,
		final String base_support_datecode,
		final String base_installer_sequence,
		final String[] intermediate_release_ids_list,
		final String[] intermediate_support_datecodes_list,
		final String[] intermediate_installer_sequences_list,
		final File installer_comp_map_file)
		throws IAException
	{
		// Need to be done first
		setInstregVersion(InstallationRegistryCodeManager.getInstallersInstregVersion());

		if( release_id != null )
		{
			releaseIdentifier_ = release_id;
		}
		else
		{
			throw new IAException("InstalledAssembly value cannot be null or " +
				 "empty for releaseIdentifier");
		}

		if( display_name == null || display_name.equals("") )
		{
			throw new IAException("InstalledAssembly value cannot be null or " +
				"empty for displayName");
		}
		displayName_ = display_name;

		if (support_date_code == null || support_date_code.equals("") )
		{
			throw new IAException("InstalledAssembly value cannot be null or " +
				"empty for supportDateCode");
		}
		supportDateCode_ = support_date_code;

		if( support_release_number == null ||
			support_release_number.equals("") )
		{
			throw new IAException("InstalledAssembly value cannot be null or " +
				 "empty for supportReleaseNumber");
		}
		supportReleaseNumber_ = support_release_number;

		setInstallerSequence(installer_sequence_number);

		setVersionCode(version_code);

		isNotComplete_ = !is_complete;

		// Runs after supportDateCode_ is stored because setBaseSupportDateCode rejects a base date
		// code while supportDateCode is unset.
		this.setBaseReleaseInformation(base_release_id, base_support_datecode,
			base_installer_sequence);

		// Must follow the base values: each intermediate release id is checked to lie above the
		// base release id, and a non-empty list with no base release id throws.
		this.setIntermediateReleaseInformation(
				intermediate_release_ids_list,
				intermediate_support_datecodes_list,
				intermediate_installer_sequences_list);

		// If the installerComponentFile is not available, the
		// InstallerComponentMap instance cannot be initialized yet.
		installerComponentMapFile_ = installer_comp_map_file;
		if (installerComponentMapFile_ != null)
		{
			// Initialize the component map from the file.
			this.installerComponentMap_ = new InstallerComponentMap(
				this.installerComponentMapFile_);
		}

		// Set last, so getInstregVersion only works once every field has been validated and
		// stored.
		initialized_ = true;
	}

	/**
	 * Reads the instreg version first because the displayName fallback depends on it, then the
	 * release id, which every later message and setter uses. Missing required attributes throw,
	 * while absent optional base and intermediate attributes become null and are validated as
	 * groups. Child nodes are then sorted into installed components and preserved extension nodes,
	 * and finally the instreg version is raised to the installer's.
	 */
	@Override
	protected void initFrom(final Element element) throws IAException
	{
		element_ = element;

		// Also records originalInstregVersion_, because initialized_ is still false at this point.
		setInstregVersion(element_);

		// The release id is parsed before any other attribute so that the error messages below can
		// name the assembly through getAssemblyId.
		if (!element.hasAttribute("releaseIdentifier"))
		{
			throw new IAException("InstalledAssembly element does not have the required attribute releaseIdentifier");
		}
		final String release_id_string = element.getAttribute("releaseIdentifier");
		try
		{
			releaseIdentifier_ = ReleaseId.createFrom(release_id_string);
		}
		catch (ReleaseIdException e)
		{
			BIFLogger.writeline(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
			throw new IAException(e, "Error parsing release identifier '" +
				release_id_string + "'");
		}

		// Reads instregVersion_ directly because getInstregVersion would throw while initialized_
		// is still false.
		this.logInstallerMessage("Processing assembly '" +
			this.getAssemblyId() + "', instreg version: " + this.instregVersion_);

		// Backwards compatibility hack to get displayName attribute that
		// prior to instreg version v1, was called displayLabel.
		String display_label_key = "displayName";
		// With an instreg version above 0, displayName is mandatory; at version 0 the displayLabel
		// attribute is accepted in its place, and display_label_key records which attribute was
		// used so its value is read below and the mapping is logged.
		if (!element.hasAttribute(display_label_key))
		{
			if (this.instregVersion_ > 0)
			{
				throw new IAException("Assembly '" + this.getAssemblyId() +
					"' does not contain expected attribute '" + display_label_key + "'.");
			}
			else
			{
				display_label_key = "displayLabel";
				if (!element.hasAttribute(display_label_key))
				{
					throw new IAException("Assembly '" + this.getAssemblyId() +
						"' " + "InstalledAssembly" +
						" element does not have the required attribute " +
						"displayName");
				}
			}
		}

		if (!element.hasAttribute("supportDateCode"))
		{
			throw new IAException("Assembly '" + this.getAssemblyId() +
				"' " + "InstalledAssembly" +
				" element does not have the required attribute " +
				"supportDateCode");
		}

		if (!element.hasAttribute("supportReleaseNumber"))

		{
			throw new IAException("Assembly '" + this.getAssemblyId() +
				"' " + "InstalledAssembly" +
				" element does not have the required attribute " +
				"supportReleaseNumber");
		}

		displayName_ = element.getAttribute(display_label_key);
		supportDateCode_ = element.getAttribute("supportDateCode");
		supportReleaseNumber_ = element.getAttribute("supportReleaseNumber");

		// An absent installerSequence attribute reads as an empty string, which
		// setInstallerSequence stores unchanged.
		setInstallerSequence(element.getAttribute("installerSequence"));

		// DOM returns an empty string for a missing attribute, so an absent incomplete attribute
		// means complete; only true or yes, in any letter case, mark the assembly incomplete.
		final String incomplete = element.getAttribute("incomplete");
		isNotComplete_ = (incomplete.equalsIgnoreCase("true") ||
			incomplete.equalsIgnoreCase("yes"));

		if (display_label_key.equals("displayLabel"))
		{
			this.logInstallerMessage("Assembly '" + this.getAssemblyId() +
				"' does not contain attribute '" + "displayName" +
				"', mapped the contents of attribute '" +
				"displayLabel" + "' to it.");
		}

		// Each base attribute stays null when absent, and setBaseReleaseInformation then requires
		// all three or none of them.
		String base_release_id = null;
		if (element.hasAttribute(
			InstalledAssembly.getBaseReleaseIdentifierAttributeName()))
		{
			base_release_id = element.getAttribute(
				InstalledAssembly.getBaseReleaseIdentifierAttributeName());
		}
		String base_support_datecode = null;
		if (element.hasAttribute(
			InstalledAssembly.getBaseSupportDateCodeAttributeName()))
		{
			base_support_datecode = element.getAttribute(
				InstalledAssembly.getBaseSupportDateCodeAttributeName());
		}
		String base_installer_sequence = null;
		if (element.hasAttribute(
			InstalledAssembly.getBaseInstallerSequenceAttributeName()))
		{
			base_installer_sequence = element.getAttribute(
				InstalledAssembly.getBaseInstallerSequenceAttributeName());
		}
		this.setBaseReleaseInformation(base_release_id, base_support_datecode,
			base_installer_sequence);

		// The comma-separated lists are split by getListEntries; they must be set after the base
		// values because intermediate release ids are checked against the base release id.
		String inter_rel_ids_list = null;
		if (element.hasAttribute(
			InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName()))
		{
			inter_rel_ids_list = element.getAttribute(
				InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName());
		}
		String inter_support_codes_list = null;
		if (element.hasAttribute(
			InstalledAssembly.getIntermediateSupportDateCodesListAttributeName()))
		{
			inter_support_codes_list = element.getAttribute(
				InstalledAssembly.getIntermediateSupportDateCodesListAttributeName());
		}
		String inter_installer_sequences_list = null;
		if (element.hasAttribute(
			InstalledAssembly.getIntermediateInstallerSequencesListAttributeName()))
		{
			inter_installer_sequences_list = element.getAttribute(
				InstalledAssembly.getIntermediateInstallerSequencesListAttributeName());
		}
		this.setIntermediateReleaseInformation(inter_rel_ids_list, inter_support_codes_list, inter_installer_sequences_list);

		// versionCode is read after supportReleaseNumber_ and the release id are set, because the
		// default built by setVersionCode uses both of them.
		if (!element.hasAttribute("versionCode"))
		{
			// No versionCode attribute, so a default value is generated.
			this.setVersionCode(null);
		}
		else
		{
			this.setVersionCode(element.getAttribute("versionCode"));
		}

		// Children are classified in document order; each InstalledComponent element becomes a map
		// entry keyed by its component id, so a later duplicate id replaces an earlier one.
		final NodeList kids = element.getChildNodes();
		extensionNodes_ = new ArrayList(kids.getLength());
		for( int i = 0; i < kids.getLength(); i++ ) {
			final Node kid = kids.item(i);
			if (kid instanceof Element && kid.getNodeName().equals("InstalledComponent") )
			{
				isInstallAnywhereAssembly_ = true;
				final Element ice = (Element)kid;
				final InstalledComponent ic = new InstalledComponent(ice);
				if( installedComponents_ == null )
				{
					installedComponents_ = new TreeMap();
				}
				installedComponents_.put(ic.getComponentId(), ic);

			}
			else if(kid instanceof Text && kid.getNodeValue() != null &&
				kid.getNodeValue().trim().equals(""))
			{
				// don't save this off
			}
			else
			{
				// Anything else, including comments, processing instructions and non-blank text,
				// is kept for output, and an Installer element also marks the assembly as
				// component-based. The summary comment and map element written by setAttributesOn
				// come back through this branch on the next read.
				if (kid.getNodeName().equals("Installer"))
				{
					isInstallAnywhereAssembly_ = true;
				}

				extensionNodes_.add(kid);
			}
		}

		// initialized_ is set before updateAssembly so the raise no longer changes
		// originalInstregVersion_ and getInstregVersion can be used in its log message.
		initialized_ = true;

		updateAssembly();
	}

	/**
	 * Writes every header attribute onto the given element, then appends child nodes in a fixed
	 * order: the sorted InstalledComponent elements, the preserved extension nodes, and optionally
	 * the installer component map.
	 */
	@Override
	protected void setAttributesOn(final Element element) throws IAException
	{
		// Refuses to write a registry format newer than the running installer supports; the error
		// text is looked up through instassmResource with the assembly id and both versions.
		if (this.getInstregVersion() > InstallationRegistryCodeManager.getInstallersInstregVersion())
		{
			throw new IAException(instassmResource.class.getName(), "54",
				new Object[]{this.getAssemblyId(), this.getInstregVersion(),
				InstallationRegistryCodeManager.getInstallersInstregVersion()});
		}
		element.setAttribute("instregVersion",
			Integer.toString(this.getInstregVersion()));

		// Required header values are written unconditionally; every successful init path has
		// checked or defaulted them, so none is null here.
		element.setAttribute("releaseIdentifier", releaseIdentifier_.toString());
		element.setAttribute("displayName", displayName_);
		element.setAttribute("supportDateCode", supportDateCode_);
		element.setAttribute("supportReleaseNumber",
			supportReleaseNumber_);
		element.setAttribute("versionCode", versionCode_);
		// An empty installer sequence removes the attribute rather than writing an empty value,
		// which also clears a value left on a reused element.
		if (this.getInstallerSequence().compareTo("") == 0)
		{
			element.removeAttribute("installerSequence");
		}
		else
		{
			element.setAttribute("installerSequence",
				this.getInstallerSequence());
		}

		// incomplete is only present when the assembly is incomplete, matching how
		// initFrom(Element) treats a missing attribute as complete.
		if (this.isComplete())
		{
			if (element.hasAttribute("incomplete"))
			{
				element.removeAttribute("incomplete");
			}
		}
		else
		{
			element.setAttribute("incomplete", "true");
		}

		// Optional base and intermediate values are written only when set; the list values are
		// joined with commas so getListEntries can split them again on read.
		if (this.getBaseReleaseIdentifier() != null)
		{
			element.setAttribute(
				InstalledAssembly.getBaseReleaseIdentifierAttributeName(),
				this.getBaseReleaseIdentifier().toString());
		}
		if (this.getBaseSupportDateCode() != null)
		{
			element.setAttribute(
				InstalledAssembly.getBaseSupportDateCodeAttributeName(),
				this.getBaseSupportDateCode());
		}
		if (this.getBaseInstallerSequence() != null)
		{
			element.setAttribute(
				InstalledAssembly.getBaseInstallerSequenceAttributeName(),
				this.getBaseInstallerSequence());
		}
		if (this.getIntermediateReleaseIdentifiersListAsString() != null)
		{
			element.setAttribute(
				InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName(),
				this.getIntermediateReleaseIdentifiersListAsString());
		}
		if (this.getIntermediateSupportDateCodesListAsString() != null)
		{
			element.setAttribute(
				InstalledAssembly.getIntermediateSupportDateCodesListAttributeName(),
				this.getIntermediateSupportDateCodesListAsString());
		}
		if (this.getIntermediateInstallerSequencesListAsString() != null)
		{
			element.setAttribute(
				InstalledAssembly.getIntermediateInstallerSequencesListAttributeName(),
				this.getIntermediateInstallerSequencesListAsString());
		}

		// Each component element is preceded by a newline text node and one more follows the last,
		// to keep the output readable; initFrom(Element) drops these whitespace nodes when
		// reading.
		if( installedComponents_ != null ) {
			Document doc = element.getOwnerDocument();
			for( Iterator iter = installedComponents_.keySet().iterator(); iter.hasNext(); ) {
				final String component_id = (String) iter.next();
				final InstalledComponent comp = (InstalledComponent) installedComponents_.get(component_id);
				final Element ice = element.getOwnerDocument().createElement("InstalledComponent");
				comp.setAttributesOn(ice);
				element.appendChild(doc.createTextNode("\n"));
				element.appendChild(ice);
			}
			element.appendChild(doc.createTextNode("\n"));
		}
		// Extension nodes may belong to the document they were read from, so each is deep-imported
		// into the target document before appending; the stored nodes themselves are not moved.
		if( extensionNodes_ != null ) {
			for( Iterator iter = extensionNodes_.iterator(); iter.hasNext(); ) {
				Node n = (Node) iter.next();
				n = element.getOwnerDocument().importNode(n, true);
				element.appendChild(n);
			}
		}

		// include a copy of the installer component map
		if (this.installerComponentMap_ != null)
		{
			// The comment and the map copy are framed by newline text nodes in the same way as the
			// components.
			Document doc = element.getOwnerDocument();
			element.appendChild(doc.createTextNode("\n"));

			element.appendChild(doc.createComment(
					InstalledAssembly.INSTALLER_ELEM_COMMENT));

			element.appendChild(doc.createTextNode("\n"));

			// Import a structural copy of the installerComponentMap_ root node
			// into the installedAssembly element's document.  True indicates
			// to include children of the element.
			element.appendChild(
				doc.importNode(this.installerComponentMap_.getRootElement(),
					true));

			element.appendChild(doc.createTextNode("\n"));
		}
	}

	// Called when constructing this object from an element; raises the
	// instreg version to the installer's version.
	private void updateAssembly() throws IAException
	{
		// Only raises the version; an assembly already at the installer's version is left
		// unchanged, and a higher one is rejected later when saving or writing.
		if( instregVersion_ < InstallationRegistryCodeManager.getInstallersInstregVersion() )
		{
			this.setInstregVersion(InstallationRegistryCodeManager.getInstallersInstregVersion());
			this.logInstallerMessage("Updated installed assembly '" +
				this.getAssemblyId() + "' to instreg version: " +
				this.getInstregVersion());
		}
	}

	/********************************************
	 *       Basic data element accessors.
	 ********************************************/

	public ReleaseId getReleaseId()
	{
		return releaseIdentifier_;
	}

	/**
	 * Requires releaseIdentifier_ to be set; every init path sets it before the setters that call
	 * this.
	 */
	public String getAssemblyId() {
		return releaseIdentifier_.getAssemblyId();
	}

	/**
	 * Parses the new value as a full release id; when its assembly id differs from this
	 * assembly's, only its release component is kept and re-prefixed with this assembly's id, so
	 * the assembly id never changes. Parse failures are wrapped in IAException and leave the old
	 * id in place.
	 */
	public void updateReleaseIdVersion(String new_version) throws IAException {
		try {
			ReleaseId new_rid = ReleaseId.createFrom(new_version);
			if (!new_rid.hasSameAssemblyIdAs(releaseIdentifier_)) {
				new_rid = ReleaseId.createFrom(this.getAssemblyId() + "." +
					new_rid.getReleaseIdComponent());
			}
			releaseIdentifier_ = new_rid;
		}
		catch (ReleaseIdException ex)
		{
			throw new IAException(ex, "Unable to update version number.");
		}
	}

	public String getDisplayLabel() {
		return displayName_;
	}

	public void setDisplayLabel(final String new_display_name)
		throws IAException
	{
		if( new_display_name == null || new_display_name.equals("") ) {
			throw new IAException("The displayName attribute cannot be null " +
				"or empty.");
		}
		else
		{
			displayName_ = new_display_name;
		}
	}

	/**
	 * Never returns null; an unset version code reads as an empty string.
	 */
	public String getVersionCode() { return versionCode_ != null ? versionCode_ : ""; }

	/**
	 * Null or empty input is replaced by assemblyId:supportReleaseNumber:build, so
	 * supportReleaseNumber_ and the release id must already be set. Example: assembly core,
	 * support release 8.0 and build 18 give core:8.0:18, which is also logged when running inside
	 * an installer.
	 */
	public void setVersionCode(final String new_version_code) throws IAException
	{
		String version_code = new_version_code;

		if( version_code == null || version_code.equals("") )
		{
			version_code = this.getAssemblyId() + ":" +
				supportReleaseNumber_ + ":" + releaseIdentifier_.getBuild();
			this.logInstallerMessage(
				"    The versionCode attribute is undefined.  Assigning it " +
				"the value \"" + version_code + "\".");
		}

		versionCode_ = version_code;
	}

	public String getSupportReleaseNumber() { return supportReleaseNumber_; }

	public void setSupportReleaseNumber(final String new_release_number) throws IAException {
		if( new_release_number == null || new_release_number.equals("") ) {
			throw new IAException("The supportReleaseNumber cannot be null or empty.");
		}
		else
		{
			supportReleaseNumber_ = new_release_number;
		}
	}

	public String getSupportDateCode() { return supportDateCode_; }

	public void setSupportDateCode(final String new_date_code) throws IAException {
		if( new_date_code == null || new_date_code.equals("") ) {
			throw new IAException("The supportDateCode cannot be null or empty.");
		}
		else
		{
			supportDateCode_ = new_date_code;
		}
	}

	/**
	 * Replaces a null value with an empty string on first read and returns it trimmed, so callers
	 * such as setAttributesOn can compare against an empty string without a null check.
	 */
	public String getInstallerSequence() {
		if( installerSequence_ == null )
		{
			installerSequence_ = "";
		}
		return installerSequence_.trim();
	}

	/**
	 * Normalizes null to an empty string and trims, so surrounding spaces are never stored.
	 */
	public void setInstallerSequence(final String new_installer_sequence)
	{
		installerSequence_ = new_installer_sequence;
		if( installerSequence_ == null )
		{
			installerSequence_ = "";
		}
		installerSequence_ = installerSequence_.trim();
	}

	public void setComplete(final boolean is_complete)
	{
		isNotComplete_ = !is_complete;
	}

	public boolean isComplete() { return !isNotComplete_; }

	/**
	 * Assemblies not marked as component-based always count as installed; component-based ones
	 * count only while at least one installed component remains, so removing the last one through
	 * setComponentIsInstalled makes them stop counting.
	 */
	public boolean isInstalled()
	{
		return !isInstallAnywhereAssembly_ ||
			(installedComponents_ != null && installedComponents_.size() > 0);
	}

    /********************************************
     *    Base and Intermediate release value
	 *             information
     ********************************************/

    public void setBaseReleaseInformation(final ReleaseId base_release_id,
        final String base_support_datecode,
        final String base_installer_sequence) throws IAException
	{
		// All three values are stored before checkBaseReleaseInformation runs, so a partial set is
		// judged as a whole rather than by whichever setter runs first.
		this.setBaseReleaseIdentifier(base_release_id);
		this.setBaseSupportDateCode(base_support_datecode);
		this.setBaseInstallerSequence(base_installer_sequence);
		this.checkBaseReleaseInformation();
	}

    /**
     * Same as the overload above, but parses the base release id from a string; null or empty
     * means no base release.
     */
    public void setBaseReleaseInformation(final String base_release_id,
        final String base_support_datecode,
        final String base_installer_sequence) throws IAException
	{
		this.setBaseReleaseIdentifier(base_release_id);
		this.setBaseSupportDateCode(base_support_datecode);
		this.setBaseInstallerSequence(base_installer_sequence);
		this.checkBaseReleaseInformation();
	}

	/**
	 * An absent attribute means version 0 and a present but blank one throws; a non-numeric value
	 * raises NumberFormatException from Integer.parseInt rather than IAException.
	 */
	private void setInstregVersion(final Element element) throws IAException
	{
		if(element.hasAttribute("instregVersion"))
		{
			final String instreg_version = element.getAttribute("instregVersion");
			if( instreg_version == null || instreg_version.trim().equals("") )
			{
				throw new IAException(instassmResource.class.getName(), "48",
					new Object[]{"InstalledAssembly", "instregVersion"});
			}
			else
			{
				this.setInstregVersion(Integer.parseInt(instreg_version));
			}
		}
		else
		{
			this.setInstregVersion(0);
		}
	}

	/**
	 * Negative versions are rejected before anything is stored.
	 */
	private void setInstregVersion(final int instreg_version)
		throws IAException
	{
		if (instreg_version < 0)
		{
			throw new IAException(instassmResource.class.getName(), "52",
				new Object[]{"InstalledAssembly", "instregVersion", instreg_version});
		}

		instregVersion_ = instreg_version;

		// Remember the version read before initialization completed.
		if (!this.initialized_)
		{
			originalInstregVersion_ = instregVersion_;
		}
	}

	/**
	 * Throws until construction has finished, so code running inside initFrom must read
	 * instregVersion_ directly.
	 */
	public int getInstregVersion() throws IAException
	{
		if (initialized_)
		{
			return instregVersion_;
		}
		else throw new IAException("Installed Assembly instregVersion is not initialized.");
	}

	/**
	 * Also throws before initialization, but its message still reports the value recorded so far.
	 */
	public int getOriginalInstregVersion() throws IAException
	{
		if (initialized_)
		{
			return originalInstregVersion_;
		}
		else throw new IAException("Installed Assembly is not initialized. " +
			"Original instreg version is: " + originalInstregVersion_);
	}

	/**
	 * Base release values must be all present or all absent. When only some are present, the first
	 * matching branch picks the message; for example only a base installer sequence gives bri
	 * false, bsdc false and bis true, which fails the first four tests and reports the missing
	 * base release identifier.
	 */
	private void checkBaseReleaseInformation() throws IAException
	{
		final boolean bri_defined = this.baseReleaseIdentifier_ != null;
		final boolean bsdc_defined = this.baseSupportDateCode_ != null;
		final boolean bis_defined = this.baseInstallerSequence_ != null;
		if (!(bri_defined && bsdc_defined && bis_defined) &&
			(bri_defined || bsdc_defined || bis_defined))
		{
			if (bri_defined && !bsdc_defined)
			{
				throw new IAException("A \"" +
					InstalledAssembly.getBaseReleaseIdentifierAttributeName() +
					"\" attribute is defined, but a corresponding \"" +
					InstalledAssembly.getBaseSupportDateCodeAttributeName() +
					"\" attribute is not defined.");
			}
			else if (bri_defined && !bis_defined)
			{
				throw new IAException("A \"" +
					InstalledAssembly.getBaseReleaseIdentifierAttributeName() +
					"\" attribute is defined, but a corresponding \"" +
					InstalledAssembly.getBaseInstallerSequenceAttributeName() +
					"\" attribute is not defined.");
			}
			else if(bsdc_defined && !bri_defined)
			{
				throw new IAException("A \"" +
					InstalledAssembly.getBaseSupportDateCodeAttributeName() +
					"\" attribute is defined, but a corresponding \"" +
					InstalledAssembly.getBaseReleaseIdentifierAttributeName() +
					"\" attribute is not defined.");
			}
			else if(bsdc_defined && !bis_defined)
			{
				throw new IAException("A \"" +
					InstalledAssembly.getBaseSupportDateCodeAttributeName() +
					"\" attribute is defined, but a corresponding \"" +
					InstalledAssembly.getBaseInstallerSequenceAttributeName() +
					"\" attribute is not defined.");
			}
			else if (bis_defined && !bri_defined)
			{
				throw new IAException("A \"" +
					InstalledAssembly.getBaseInstallerSequenceAttributeName() +
					"\" attribute is defined, but a corresponding \"" +
					InstalledAssembly.getBaseReleaseIdentifierAttributeName() +
					"\" attribute is not defined.");
			}
			else
			{
				throw new IAException("A \"" +
					InstalledAssembly.getBaseInstallerSequenceAttributeName() +
					"\" attribute is defined, but a corresponding \"" +
					InstalledAssembly.getBaseSupportDateCodeAttributeName() +
					"\" attribute is not defined.");
			}
		}
	}

	public ReleaseId getBaseReleaseIdentifier()
	{
		return baseReleaseIdentifier_;
	}

	public static final String getBaseReleaseIdentifierAttributeName()
	{
		return "baseReleaseIdentifier";
	}

	/**
	 * The base release must belong to the same assembly as this one and compare no higher than
	 * this assembly's release id by ReleaseId.compareTo; null clears it. The release id must
	 * already be set because both checks read it.
	 */
	private void setBaseReleaseIdentifier(final ReleaseId base_release_id)
		throws IAException
	{
		if (base_release_id != null)
		{
			if (!this.getReleaseId().hasSameAssemblyIdAs(base_release_id))
			{
				throw new IAException("The base assembly id (" +
					base_release_id.toString() +
					") must match the assembly id of this assembly (" +
					this.getReleaseId().toString() + ").");
			}
			// Compare base release to this assembly's release id.  It can be no
			// higher.
			if (this.getReleaseId().compareTo(base_release_id) < 0)
			{
				throw new IAException("The base ReleaseId (" +
					base_release_id.toString() +
					") version must be no higher than the ReleaseId of " +
					"this assembly (" + this.getReleaseId().toString() + ").");
			}
		}
		baseReleaseIdentifier_ = base_release_id;
	}

	/**
	 * Null or empty strings mean no base release; anything else must parse as a ReleaseId before
	 * the checks in the overload above.
	 */
	private void setBaseReleaseIdentifier(
		final String base_release_id_string) throws IAException
	{
		ReleaseId base_release_id = null;

		if((base_release_id_string != null) &&
			(base_release_id_string.compareTo("") != 0))
		{
			try
			{
				base_release_id = ReleaseId.createFrom(base_release_id_string);
			}
			catch( ReleaseIdException ex ) 
			{
				throw new IAException(ex, "Error parsing release identifier '" +
					base_release_id_string + "'");
			}								    
		}

		this.setBaseReleaseIdentifier(base_release_id);
	}

	public String getBaseSupportDateCode()
	{
		return baseSupportDateCode_;
	}

	public static final String getBaseSupportDateCodeAttributeName()
	{
		return "baseSupportDateCode";
	}

	/**
	 * Blank input is stored as null and other input trimmed; a non-null value requires
	 * supportDateCode to be set first.
	 */
	private void setBaseSupportDateCode(final String base_support_datecode)
		throws IAException
	{
		baseSupportDateCode_ = ((base_support_datecode != null) &&
			!(base_support_datecode.trim().equals(""))) ?
				base_support_datecode.trim() : null;
		if ((baseSupportDateCode_ != null) && (this.getSupportDateCode() == null))
		{
			throw new IAException("The \"supportDateCode\" attribute must be " +
				"defined before the \"" +
				InstalledAssembly.getBaseSupportDateCodeAttributeName() +
				"\" attribute is defined.");
		}
	}

	public String getBaseInstallerSequence()
	{
		return baseInstallerSequence_;
	}

	public static final String getBaseInstallerSequenceAttributeName()
	{
		return "baseInstallerSequence";
	}

	/**
	 * Same blank-to-null and trimming rule as the base support date code, with no dependency on
	 * other fields.
	 */
	private void setBaseInstallerSequence(final String base_installer_sequence)
	{
		baseInstallerSequence_ = (base_installer_sequence != null) &&
			!(base_installer_sequence.trim().equals("")) ?
				base_installer_sequence.trim() : null;
	}

	/**
	 * Stores the three lists, then checks that their sizes match; must be called after the base
	 * release information, since each intermediate release id is checked against the base.
	 */
	public void setIntermediateReleaseInformation(
		final String[] intermediate_release_ids_list,
        final String[] intermediate_support_datecodes_list,
        final String[] intermediate_installer_sequences_list)
		throws IAException
	{
		this.setIntermediateReleaseIdentifiersList(
			intermediate_release_ids_list);
		this.setIntermediateSupportDateCodesList(
			intermediate_support_datecodes_list);
		this.setIntermediateInstallerSequencesList(
			intermediate_installer_sequences_list);
		this.checkIntermediateReleaseInformation();
	}

	/**
	 * Splits each comma-separated string with getListEntries, where null or blank input gives null
	 * and clears that list.
	 */
	public void setIntermediateReleaseInformation(
		final String intermediate_release_ids_list,
        final String intermediate_support_datecodes_list,
        final String intermediate_installer_sequences_list)
		throws IAException
	{
		this.setIntermediateReleaseIdentifiersList(
			getListEntries(intermediate_release_ids_list,
			InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName()));
		this.setIntermediateSupportDateCodesList(
			getListEntries(intermediate_support_datecodes_list,
			InstalledAssembly.getIntermediateSupportDateCodesListAttributeName()));
		this.setIntermediateInstallerSequencesList(getListEntries(
			intermediate_installer_sequences_list,
			InstalledAssembly.getIntermediateInstallerSequencesListAttributeName()));
		this.checkIntermediateReleaseInformation();
	}

	/**
	 * Splits on commas and trims each entry, returning null for null or blank input. Commas are
	 * returned as tokens so empty entries can be found: a leading comma, two commas in a row or a
	 * trailing comma leave last_was_comma true and throw, with j giving the empty entry's
	 * position. Example: "a,b," adds a and b, j reaches 3, ends on a comma and reports entry 3 as
	 * empty.
	 */
	private static String[] getListEntries(final String list,
		final String attribute) throws IAException
	{
		if ((list != null) && !(list.trim().equals("")))
		{
			final ArrayList ret = new ArrayList(1);
			final StringTokenizer st = new StringTokenizer(list, ",", true);
			int j = 1;
			boolean last_was_comma = true;
			while (st.hasMoreTokens())
			{
				// Blank pieces between commas are skipped, so in "a, ,b" the space is ignored, the
				// two commas meet, the loop breaks with j at 2 and entry 2 is reported empty.
				final String entry = st.nextToken().trim();
				if (entry.equals(""))
				{
					continue;
				}

				final boolean entry_is_comma = entry.equals(",");
				if (last_was_comma && entry_is_comma)
				{
					break;
				}
				last_was_comma = entry_is_comma;
				if (!entry_is_comma)
				{
					ret.add(entry);
					j++;
				}
			}
			// Ending on a comma, including after a break, means an empty entry; a list starting
			// with a comma breaks at once and reports entry 1.
			if (last_was_comma)
			{
				throw new IAException("The \"" +
					attribute + "\" attribute cannot have empty entries.  " +
					"Entry " + j + " is empty in: \"" + list.trim() + "\"");
			}
			return (String[])(ret.toArray(new String[ret.size()]));
		}
		else
		{
			return null;
		}
	}

	/**
	 * Counts a null list as size 0 and requires all three sizes to match; for example two
	 * intermediate release ids with one support date code and two installer sequences throw with
	 * sizes 2, 1 and 2.
	 */
	private void checkIntermediateReleaseInformation() throws IAException
	{
		final int iril_size = this.intermediateReleaseIdentifiersList_ != null &&
			this.intermediateReleaseIdentifiersList_.size() != 0 ?
				this.intermediateReleaseIdentifiersList_.size() : 0;
		final int isdcl_size = this.intermediateSupportDateCodesList_ != null &&
			this.intermediateSupportDateCodesList_.size() != 0 ?
				this.intermediateSupportDateCodesList_.size() : 0;
		final int iisl_size = this.intermediateInstallerSequencesList_ != null &&
			this.intermediateInstallerSequencesList_.size() != 0 ?
				this.intermediateInstallerSequencesList_.size() : 0;
		if (!(iril_size == isdcl_size && iril_size == iisl_size))
		{
			throw new IAException("There is a mismatch in the list sizes " +
				"of the \"" +
				InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName() +
				"\" (" + iril_size + "), \"" +
				InstalledAssembly.getIntermediateSupportDateCodesListAttributeName() +
				"\" (" + isdcl_size + "), and \"" +
				InstalledAssembly.getIntermediateInstallerSequencesListAttributeName() +
				"\" (" + iisl_size + ") attributes.  They must all be the " +
				"same size.");
		}
	}

	/**
	 * Returns a new array on each call, or null rather than an empty array when there are no
	 * entries.
	 */
	public ReleaseId[] getIntermediateReleaseIdentifiersList()
	{
		return (this.intermediateReleaseIdentifiersList_ != null) &&
			this.intermediateReleaseIdentifiersList_.size() != 0 ?
				(ReleaseId[])(this.intermediateReleaseIdentifiersList_.toArray(
					new ReleaseId[this.intermediateReleaseIdentifiersList_.size()])) :
				null;
	}

	public static final String getIntermediateReleaseIdentifiersListAttributeName()
	{
		return "intermediateReleaseIdentifiersList";
	}

	/**
	 * Joins the ids with commas and no spaces, the form setAttributesOn writes and getListEntries
	 * reads back; null when the list is empty.
	 */
	public String getIntermediateReleaseIdentifiersListAsString()
	{
		if ((this.intermediateReleaseIdentifiersList_ != null) &&
			this.intermediateReleaseIdentifiersList_.size() != 0)
		{
			final StringBuffer ret = new StringBuffer(((ReleaseId)(this.intermediateReleaseIdentifiersList_.get(0))).toString());
			for (int i = 1; i < this.intermediateReleaseIdentifiersList_.size(); i++)
			{
				ret.append(",").append(((ReleaseId)(this.intermediateReleaseIdentifiersList_.get(i))).toString());
			}
			return ret.toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Each entry must be non-null, belong to this assembly, be no higher than this assembly's
	 * release id and be strictly higher than the base release id, so base < entry <= release. The
	 * base release id must already be set, which is why setIntermediateReleaseInformation runs
	 * after setBaseReleaseInformation. Null or empty input clears the list.
	 */
	private void setIntermediateReleaseIdentifiersList(
		final ReleaseId[] intermediate_release_ids_list)
		throws IAException
	{
		if ((intermediate_release_ids_list != null) &&
			(intermediate_release_ids_list.length != 0))
		{
			if (this.getReleaseId() == null)
			{
				throw new IAException("The \"" +
					"releaseIdentifier" +
					"\" attribute must be defined before the \"" +
					InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName() +
					"\" attribute is defined.");
			}
			final ReleaseId base_relid = this.getBaseReleaseIdentifier();
			if (base_relid == null)
			{
				throw new IAException("The \"" +
					InstalledAssembly.getBaseReleaseIdentifierAttributeName() +
					"\" attribute must be defined before the \"" +
					InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName() +
					"\" attribute is defined.");
			}
			// A new list is built on every call, replacing any earlier one.
			this.intermediateReleaseIdentifiersList_ = new ArrayList(1);
			for (int i = 0; i < intermediate_release_ids_list.length; i++)
			{
				final ReleaseId intermediate_release_id =
					intermediate_release_ids_list[i];
				if (intermediate_release_id == null)
				{
					throw new IAException("The \"" +
						InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName() +
						"\" attribute entry number " + (i + 1) + " was null.  The entire list " +
						"may be null, but not an individual entry.");
				}
				if (!this.getReleaseId().hasSameAssemblyIdAs(intermediate_release_id))
				{
					throw new IAException("The \"" +
						InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName() +
						"\" attribute assembly id (" +
						intermediate_release_id.toString() + "), entry number " + (i + 1) +
						", does not match the assembly id of this " +
						"assembly (" + this.getReleaseId().toString() + ").");
				}
				// Compare intermediate release to this assembly's release id.  It can
				// be no higher.
				if (this.getReleaseId().compareTo(intermediate_release_id) < 0)
				{
					throw new IAException("The \"" +
						InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName() +
						"\" attribute version (" +
						intermediate_release_id.toString() + "), entry number " + (i + 1) +
						", must be no higher than the ReleaseId of " +
						"this assembly (" + this.getReleaseId().toString() + ").");
				}
				// Compare intermediate release id to the base release.  It must be higher.
				if (intermediate_release_id.compareTo(base_relid) <= 0)
				{
					throw new IAException("The \"" +
						InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName() +
						"\" attribute version (" +
						intermediate_release_id.toString() + "), entry number "
						+ (i + 1) + ", must be greater than the \"" +
						InstalledAssembly.getBaseReleaseIdentifierAttributeName() +
						"\" attribute value used in this assembly (" + base_relid.toString() + ").");
				}
				this.intermediateReleaseIdentifiersList_.add(intermediate_release_id);
			}
		}
		else
		{
			this.intermediateReleaseIdentifiersList_ = null;
		}
	}

	/**
	 * Parses every string before handing the whole array to the ReleaseId overload, so a parse
	 * error fails before any range check. The index advances only after a successful parse, and a
	 * failure reports the offending string.
	 */
	private void setIntermediateReleaseIdentifiersList(
		final String[] intermediate_release_ids_list)
		throws IAException
	{
		if ((intermediate_release_ids_list != null) &&
			(intermediate_release_ids_list.length != 0))
		{
			final ReleaseId[] inter_rel_ids = new ReleaseId[intermediate_release_ids_list.length];
			for (int i = 0; i < intermediate_release_ids_list.length;) {
				final String inter_rel_id_string =
					intermediate_release_ids_list[i];
				if (inter_rel_id_string == null || inter_rel_id_string.equals(""))
				{
					throw new IAException("The \"" +
						InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName() +
						"\" attribute cannot have null or empty entries.  " +
						"Entry " + (i + 1) + " was \"" + inter_rel_id_string +
						"\".");
				}
				try
				{
					inter_rel_ids[i] = ReleaseId.createFrom(inter_rel_id_string);
					i++;
				}
				catch( ReleaseIdException ex )
				{
					throw new IAException(ex, "Error parsing the \"" +
						InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName() +
						"\" attribute '" + inter_rel_id_string + "'");
				}
			}
			this.setIntermediateReleaseIdentifiersList(inter_rel_ids);
		}
		else
		{
			// The cast selects the ReleaseId[] overload; a bare null would match both overloads.
			this.setIntermediateReleaseIdentifiersList(
				(ReleaseId[])null);
		}
	}

	public String[] getIntermediateSupportDateCodesList()
	{
		return (this.intermediateSupportDateCodesList_ != null) &&
			this.intermediateSupportDateCodesList_.size() != 0 ?
				(String[])(this.intermediateSupportDateCodesList_.toArray(
					new String[this.intermediateSupportDateCodesList_.size()])) :
				null;
	}

	public static final String getIntermediateSupportDateCodesListAttributeName()
	{
		return "intermediateSupportDateCodesList";
	}

	public String getIntermediateSupportDateCodesListAsString()
	{
		if ((this.intermediateSupportDateCodesList_ != null) &&
			this.intermediateSupportDateCodesList_.size() != 0)
		{
			final StringBuffer ret = new StringBuffer((String)(this.intermediateSupportDateCodesList_.get(0)));
			for (int i = 1; i < this.intermediateSupportDateCodesList_.size(); i++)
			{
				ret.append(",").append(((String)(this.intermediateSupportDateCodesList_.get(i))));
			}
			return ret.toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Entries are trimmed and blank ones rejected with their 1-based position; null or empty input
	 * clears the list.
	 */
	private void setIntermediateSupportDateCodesList(
		final String[] inter_support_data_codes_list)
		throws IAException
	{
		if ((inter_support_data_codes_list != null) &&
			(inter_support_data_codes_list.length != 0))
		{
			this.getBaseSupportDateCode();
			this.getSupportDateCode();
			this.intermediateSupportDateCodesList_ =
				new ArrayList(inter_support_data_codes_list.length);
			for (int i = 0; i < inter_support_data_codes_list.length; i++)
			{
				final String inter_sdc = inter_support_data_codes_list[i].trim();
				if (inter_sdc.equals(""))
				{
					throw new IAException("A \"" +
						InstalledAssembly.getIntermediateSupportDateCodesListAttributeName() +
						"\" attribute cannot have null or empty entries.  " +
						"Entry " + (i + 1) + " was \"" + inter_sdc + "\".");
				}
				this.intermediateSupportDateCodesList_.add(inter_sdc);
			}
		}
		else
		{
			this.intermediateSupportDateCodesList_ = null;
		}
	}

	public String[] getIntermediateInstallerSequencesList()
	{
		return (this.intermediateInstallerSequencesList_ != null) &&
			this.intermediateInstallerSequencesList_.size() != 0 ?
				(String[])(this.intermediateInstallerSequencesList_.toArray(
					new String[this.intermediateInstallerSequencesList_.size()])) :
				null;
	}

	public static final String getIntermediateInstallerSequencesListAttributeName()
	{
		return "intermediateInstallerSequencesList";
	}

	/**
	 * Converts the given strings, not the stored list, to ints; i is declared outside the loop so
	 * the catch can name the entry that failed. Example: {"20", "x"} fails at i = 1 and reports
	 * 'x'. Null or empty input returns null.
	 */
	public int[] getIntermediateInstallerSequencesList(final String[] string_list) throws IAException
	{
		if ((string_list != null) && !(string_list.length == 0))
		{
			final int[] int_list = new int[string_list.length];
			int i = 0;
			try
			{
				for (i = 0; i < string_list.length; i++)
				{
					int_list[i] = Integer.parseInt(string_list[i]);
				}
				return int_list;
			}
			catch (NumberFormatException nfe)
			{
				throw new IAException(nfe, "Error parsing the \"" +
					InstalledAssembly.getIntermediateInstallerSequencesListAttributeName() +
					"\" attribute value: '" +
						string_list[i] + "'");
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Same comma joining as the other list getters, with null for an empty list.
	 */
	public String getIntermediateInstallerSequencesListAsString()
	{
		if ((this.intermediateInstallerSequencesList_ != null) &&
			(this.intermediateInstallerSequencesList_.size() != 0))
		{
			final StringBuffer ret = new StringBuffer((String)(this.intermediateInstallerSequencesList_.get(0)));
			for (int i = 1; i < this.intermediateInstallerSequencesList_.size(); i++)
			{
				ret.append(",").append(((String)(this.intermediateInstallerSequencesList_.get(i))));
			}
			return ret.toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Entries are trimmed and stored as strings, so leading zeros such as 07 are kept; blank
	 * entries throw with their 1-based position.
	 */
	private void setIntermediateInstallerSequencesList(
		final String[] inter_installer_sequences_list)
		throws IAException
	{
		if ((inter_installer_sequences_list != null) &&
			(inter_installer_sequences_list.length != 0))
		{
			this.intermediateInstallerSequencesList_ =
				new ArrayList(inter_installer_sequences_list.length);
			for (int i = 0; i < inter_installer_sequences_list.length; i++)
			{
				final String seq_num = inter_installer_sequences_list[i].trim();
				if (seq_num.equals(""))
				{
					throw new IAException("The \"" +
						InstalledAssembly.getIntermediateInstallerSequencesListAttributeName() +
						"\" attribute cannot have null or empty entries.  " +
						"Entry " + (i + 1) + " was \"" + seq_num + "\".");
				}
				this.intermediateInstallerSequencesList_.add(seq_num);
			}
		}
		else
		{
			this.intermediateInstallerSequencesList_ = null;
		}
	}

	/********************************************
	 *       Read/write static methods
	 ********************************************/

	static InstalledAssembly[] findInstalledAssemblies() throws IAException
	{
		// By default only assemblies that report isInstalled are returned.
		return findInstalledAssemblies(true);
	}

	/**
	 * Collects the names of .ia files from the registry directory and, if it exists, the merge
	 * directory; the TreeSet sorts them and removes duplicates so each assembly is handled once.
	 * For each name a copy in the merge directory takes precedence. When the installer's registry
	 * code is current, that copy is saved into the registry, the merge file is deleted and the
	 * assembly is reread from the registry directory.
	 */
	static InstalledAssembly[] findInstalledAssemblies( boolean must_actually_be_installed ) throws IAException
	{
		final File reg_dir = IAConstants.getRegistryDir(true);
		final File merge_dir = IAConstants.getRegistryMergeDir();

		class InstalledAssemblyFileFilter implements FileFilter {
			@Override
			public boolean accept(File file) {
				// Matches the suffix ignoring case, so NAME.IA is listed too.
				return file.getName().toLowerCase().endsWith(".ia");
			}
		}
		InstalledAssemblyFileFilter ia_filter = new InstalledAssemblyFileFilter();

		File[] reg_files = reg_dir.listFiles(ia_filter);
		final TreeSet files_set = new TreeSet();
		for (int i = 0; i < reg_files.length; i++) {
			files_set.add(reg_files[i].getName());
		}

		if (merge_dir.exists())
		{
			final File[] merge_files = merge_dir.listFiles(ia_filter);
			for (int i = 0; i < merge_files.length; i++)
			{
				files_set.add(merge_files[i].getName());
			}
		}

		final String[] names = (String[])(files_set.toArray(new String[files_set.size()]));
		final ArrayList ret = new ArrayList(names.length);
		for (int i = 0; i < names.length; i++)
		{
			// Every name came from one of the two listings, so when no merge copy exists the
			// registry copy is the one that was listed.
			final File reg_file = new File(reg_dir, names[i]);
			final File merge_file = new File(merge_dir, names[i]);
			InstalledAssembly ia = null;

			if (merge_file.exists())
			{
				ia = new InstalledAssembly(merge_file);
				if(InstallationRegistryCodeManager.installersInstallRegistryCodeIsCurrent())
				{
					// saveToRegistryDir merges with the existing registry copy before writing; the
					// result is then read back so the returned object reflects the file on disk.
					ia.saveToRegistryDir();
					merge_file.delete();
					ia = new InstalledAssembly(reg_file);
				}
			}
			else
			{
				ia = new InstalledAssembly(reg_file);
			}

			if (!must_actually_be_installed || ia.isInstalled())
			{
				ret.add(ia);
			}
		}

		return (InstalledAssembly[])(ret.toArray(new InstalledAssembly[ret.size()]));
	}

	public InstalledAssembly getInstalledAssembly(final String aid) throws IAException {
		return getInstalledAssembly(aid, true);
	}

	/**
	 * Looks only in the registry directory, not the merge directory, using the lowercased id plus
	 * .ia as file name; returns null when the directory is unavailable, the file is missing, or
	 * the assembly is not installed while must_actually_be_installed is true.
	 */
	public InstalledAssembly getInstalledAssembly(final String aid, final boolean must_actually_be_installed) throws IAException {
		InstalledAssembly ret = null;
		
		final File dir = IAConstants.getRegistryDir(false);
		if (dir != null) {
			final File ia_file = new File(dir, aid.toLowerCase() + ".ia");
			if (ia_file.exists()) {
				InstalledAssembly ia = new InstalledAssembly(ia_file);
				if (!must_actually_be_installed || ia.isInstalled()) {
					ret = ia;
				}
			}
		}

		return ret;
	}

	/**
	* Saves this installed assembly to the install registry directory,
	* after merging it with an already installed assembly of the same id.
	* If the installer's install registry code is not current, the assembly
	* is saved to the install registry merge directory instead.
	* 
	* @throws IAException if a problem occurs.
	*/
	@Override
	public void saveToRegistryDir() throws IAException
	{
		this.logInstallerMessage("Saving assembly: " + this.getAssemblyId());

		// Checked before merging, so nothing is written when this object's format is newer than
		// the installer's.
		if (this.getInstregVersion() > InstallationRegistryCodeManager.getInstallersInstregVersion())
		{
			throw new IAException(instassmResource.class.getName(), "55",
				new Object[]{this.getReleaseId().getAssemblyId(),
				this.getInstregVersion(),
				InstallationRegistryCodeManager.getInstallersInstregVersion()});
		}

		// The merge decides mergeOutOfProcess_, so it must run before the branch below picks the
		// target directory.
		this.mergeAssemblyWithInstalledAssembly();
		if( mergeOutOfProcess_ )
		{
			saveToDir(IAConstants.getRegistryMergeDir());
		}
		else
		{
			super.saveToRegistryDir();
		}
	}

	/**
	 * Combines this assembly with its registry copy when the registry code is current. If the
	 * registry copy has a higher release id, its header fields replace this object's and the
	 * installer sequence is cleared, while base and intermediate values are left alone. Components
	 * from both are combined, with this object's entries replacing registry entries that share an
	 * id.
	 */
	void mergeAssemblyWithInstalledAssembly() throws IAException
	{
		// If the installer's install registry code is not current, the merge
		// has to be done out of process.
		if(!InstallationRegistryCodeManager.installersInstallRegistryCodeIsCurrent())
		{
			mergeOutOfProcess_ = true;
			return;
		}

		// If no previously installed assembly, then we just want to add this assembly.
		final InstalledAssembly ia = getInstalledAssembly(this.getReleaseId().getAssemblyId(), false);
		if (ia == null)
		{
			return;
		}

		this.logInstallerMessage("Merging this assembly with installed assembly=" + ia.getReleaseId().toString());

		// Take over the header values of the registry copy if its release id
		// is higher than this one.
		if (ia.getReleaseId().compareTo(getReleaseId()) > 0)
		{
			// Taking over header fields from a registry copy written in a newer format than the
			// installer supports is refused.
			if(ia.getInstregVersion() > InstallationRegistryCodeManager.getInstallersInstregVersion())
			{
				throw new IAException(instassmResource.class.getName(), "56",
					new Object[]{this.getReleaseId().getAssemblyId(),
					ia.getInstregVersion(),
					InstallationRegistryCodeManager.getInstallersInstregVersion()});
			}

			// All five header fields are copied together so name, version code and support values
			// stay consistent with the higher release id.
			this.releaseIdentifier_ = ia.releaseIdentifier_;
			this.displayName_ = ia.displayName_;
			this.versionCode_ = ia.versionCode_;
			this.supportDateCode_ = ia.supportDateCode_;
			this.supportReleaseNumber_ = ia.supportReleaseNumber_;
			this.setInstallerSequence("");
		}
    
    	// Merge installed components, if necessary.
		if( ia.installedComponents_ != null || installedComponents_ != null ) {
			// putAll order gives this object's components priority: for ids A and B in the
			// registry and B and C here, the result holds the registry's A and this object's B and
			// C.
			TreeMap merged_ics = new TreeMap();
			if( ia.installedComponents_ != null ) {
				merged_ics.putAll(ia.installedComponents_);
			}
			if( installedComponents_ != null ) {
				merged_ics.putAll(installedComponents_);
			}
			installedComponents_ = merged_ics;
		}

	}

	/**
	 * The file name depends only on the assembly id, so every release of one assembly saves to the
	 * same file.
	 */
	@Override
	protected String getSaveToFileName() {
		final String assembly_id = getReleaseId().getAssemblyId();
		return IAConstants.getFileNameForIaFile(assembly_id);
	}

	@Override
	protected String getRootElementName() { return "InstalledAssembly"; }

	/**
	 * Shared zero-length array passed to toArray as the element type; an empty collection returns
	 * this same instance.
	 */
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	/********************************************
	 *               Component support
	 ********************************************/

	
	/**
	 * For use in software that is editing elements.
	 * 
	 * @return array of component's ids
	 */
	public String[] getInstalledComponentIds()
	{
		// Ids come back in sorted order because the map is a TreeMap.
		if( installedComponents_ == null )
		{
			return EMPTY_STRING_ARRAY;
		}
		return (String[])installedComponents_.keySet().toArray(EMPTY_STRING_ARRAY);
	}

	/**
	 * For use in software that is editing elements.  Adds or removes the
	 * installed component with the given id.
	 */
	public void setComponentIsInstalled(String component_id, boolean is_installed ) throws IAException {
		// Creates the map on first use, even when removing. Adding an id already present keeps the
		// existing component; adding a new one builds it from the matching Component element
		// inside the Installer extension node and throws if there is none.
		if( installedComponents_ == null )
		{
			installedComponents_ = new TreeMap();
		}
		if( !is_installed )
		{
			installedComponents_.remove(component_id);
		}
		else
		{
			InstalledComponent ic = (InstalledComponent)installedComponents_.get(component_id);
			if( ic == null )
			{
				installedComponents_.put(component_id, new InstalledComponent(component_id));
			}
		}
	}
		
	/**
	 * If the original install was performed with an install anywhere installer, this element will
	 * be present and will detail the installed files.
	 */
	private Element getInstallerElement()
	{
		// Returns the first Installer element among the preserved direct children, or null when
		// there is none.
		if (extensionNodes_ == null)
		{
			return null;
		}
		Iterator iter = extensionNodes_.iterator();
		while( iter.hasNext() )
		{
			final Node node = (Node) iter.next();
			if( node instanceof Element && node.getNodeName().equals("Installer") )
			{
				return (Element)node;
			}
		}
		return null;
	}

	/**
	 * For use in software that is editing elements.
	 */
	public String[] getComponentIdsForFeatures ( String[] feature_short_names ) {
		// Returns null when there is no Installer element, otherwise the sorted, deduplicated
		// uniqueId values of ComponentRef elements under every Feature whose shortName matches a
		// requested name. getElementsByTagName searches all descendants, so nested features and
		// references count too; unmatched names add nothing.
		final Element installer_element = getInstallerElement();
		if( installer_element == null )
		{
			return null;
		}

		final TreeSet tmp = new TreeSet();
		// Feature elements are gathered once and scanned again for each requested short name.
		final NodeList feature_nodes = installer_element.getElementsByTagName("Feature");
		for( int k = 0; k < feature_short_names.length; k++  ) 
		{
			for( int i = 0; i < feature_nodes.getLength(); i++ )
			{
				final Element feature_element = (Element)feature_nodes.item(i);
				if( feature_element.getAttribute("shortName").equals(feature_short_names[k] )) {
					final NodeList component_nodes = feature_element.getElementsByTagName("ComponentRef");
					for( int m = 0; m < component_nodes.getLength(); m++ ) 
					{
						final String component_id = ((Element)component_nodes.item(m)).getAttribute("uniqueId");
						tmp.add(component_id);
					}
				}
			}
		}
		return (String[])tmp.toArray(EMPTY_STRING_ARRAY);
	}

	/**
	 * For use in software that is editing elements.
	 */
	public InstalledComponent getInstalledComponent(final String component_id)
	{
		if (installedComponents_ == null)
		{
			return null;
		}
		return (InstalledComponent)installedComponents_.get(component_id);
	}

	/**
	 * Replaces every character of the short name that is not a letter or
	 * digit with '_'.  An invalid leading character is dropped.
	 */
	public static String sanitizeComponentShortName(String short_name) {
		// Any run of leading invalid characters is dropped, not just the first: deleting index 0
		// and stepping i back rechecks the new first character. Example: "--my comp" loses both
		// dashes and becomes "my_comp".
		StringBuffer buffer = new StringBuffer(short_name);
		for  (int i = 0; i < buffer.length(); i++) {
			if (!Character.isLetterOrDigit(buffer.charAt(i))) {
				buffer.setCharAt(i, '_');
				if (i == 0) {
					buffer.deleteCharAt(0);
					i--;
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Finds the first Component descendant of the Installer element whose uniqueId matches; null
	 * when there is no Installer element or no match.
	 */
	private Element getComponentElement(String component_id) {
		final Element installer_element = getInstallerElement();
		if( installer_element == null )
		{
			return null;
		}
		final NodeList component_nodes = installer_element.getElementsByTagName("Component");
		for( int i = 0; i < component_nodes.getLength(); i++ )
		{
			Element component_elem = (Element)component_nodes.item(i);
			if (component_elem.getAttribute("uniqueId").equals(component_id)) {
				return component_elem;
			}
		}
		return null;
	}

	public String getProductId() 
	{
		Element elem = getProductElement();
		if( elem == null ) 
		{
			return null;
		}
		return elem.getAttribute("uniqueId");
	}

	public String getProductName() 
	{
		Element elem = getProductElement();
		if( elem == null ) 
		{
			return null;
		}
		return elem.getAttribute("name");
	}

	/**
	 * Uses the first Product descendant of the Installer element; getProductId and getProductName
	 * return null when there is none.
	 */
	private Element getProductElement() 
	{
		final Element installer_element = getInstallerElement();
		if( installer_element == null )
		{
			return null;
		}

		final NodeList product_nodes = installer_element.getElementsByTagName("Product");
		if( product_nodes.getLength() > 0 ) {
			return (Element)product_nodes.item(0);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Prints to standard output only when running inside an installer; otherwise messages are
	 * dropped.
	 */
	private void logInstallerMessage(final String msg)
	{
		if (IAConstants.inAnInstaller())
		{
			System.out.println(msg);
		}
	}

	@Override
	public String toString() {
		return toString(", ");
	}

	/**
	 * Every field, including the last, is followed by sep, and unset base and intermediate values
	 * print as null; main passes a newline plus indent to print one field per line.
	 */
	public String toString(final String sep) {
		StringBuffer msg = new StringBuffer();
		msg.append("releaseIdentifier" + "=\"" +
			getReleaseId().toString() + "\"").append(sep);
		msg.append("displayName" + "=\"" +
			getDisplayLabel() + "\"").append(sep);
		msg.append("supportReleaseNumber" + "=\"" +
			getSupportReleaseNumber() + "\"").append(sep);
		msg.append("versionCode" + "=\"" +
			getVersionCode() + "\"").append(sep);
		msg.append("supportDateCode" + "=\"" +
			getSupportDateCode() + "\"").append(sep);
		msg.append("installerSequence" + "=\"" +
			getInstallerSequence() + "\"").append(sep);
		msg.append("incomplete" + "=\"" +
			!isComplete() + "\"").append(sep);
		msg.append(InstalledAssembly.getBaseReleaseIdentifierAttributeName() +
			"=\"" + this.getBaseReleaseIdentifier() + "\"").append(sep);
		msg.append(InstalledAssembly.getBaseSupportDateCodeAttributeName() +
			"=\"" + this.getBaseSupportDateCode() + "\"").append(sep);
		msg.append(InstalledAssembly.getBaseInstallerSequenceAttributeName() +
			"=\"" + this.getBaseInstallerSequence() + "\"").append(sep);
		msg.append(InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName() +
			"=\"" + this.getIntermediateReleaseIdentifiersListAsString() +
			"\"").append(sep);
		msg.append(InstalledAssembly.getIntermediateSupportDateCodesListAttributeName() +
			"=\"" + this.getIntermediateSupportDateCodesListAsString() +
			"\"").append(sep);
		msg.append(InstalledAssembly.getIntermediateInstallerSequencesListAttributeName() +
			"=\"" + this.getIntermediateInstallerSequencesListAsString() +
			"\"").append(sep);
		return msg.toString();
	}



	/********************************************
	 *            Installed component
	 ********************************************/

	/**
	 *  Components are represented in the installed assembly as <InstalledComponent>
	 *  elements.  The meta data about a component is taken from the installer
	 *  element.
	 *
	 *  This class is an inner class of InstalledAssembly so that can use its private
	 *  methods.
	 */

	public class InstalledComponent {

		private String id_;
		private String name_;
		private String shortName_;
		/**
		 * Built as sanitized short name plus the version attribute, so it parses as a ReleaseId
		 * whose leading part is the short name.
		 */
		private ReleaseId componentVersion_;
		private ReleaseId productVersion_;

		/**
		 * Builds a component from the Installer's Component element with this id;
		 * validateComponent throws if the element is missing or lacks name, shortName or version.
		 * shortName_ is assigned before createComponentVersion because that method reads it. The
		 * product version is this assembly's own release id.
		 */
		InstalledComponent(String id) throws IAException {
			id_ = id;
			final Element element = getComponentElement(id);
			validateComponent(element, "Component");
			this.name_ = element.getAttribute("name");
			this.shortName_ = element.getAttribute("shortName");
			this.componentVersion_ = createComponentVersion(element.getAttribute("version"));

			// For a version created based on a component from the Installer:
			// Imply the product version as our assembly's version
			this.productVersion_ = InstalledAssembly.this.getReleaseId();
		}

		/**
		 * Reads a stored InstalledComponent element; validateComponent may first write default
		 * values into missing attributes of the element itself. The product version is rebuilt by
		 * prefixing this assembly's id to the productVersion attribute, pairing with
		 * setVersionAttributeOn, which writes only the release component.
		 */
		InstalledComponent(final Element element) throws IAException {
			validateComponent(element, "InstalledComponent");
			this.id_ = element.getAttribute("uniqueId");
			this.name_ = element.getAttribute("name");
			this.shortName_ = element.getAttribute("shortName");
			this.componentVersion_ = createComponentVersion(element.getAttribute("version"));
			
			// For a version created based on an installed component element:
			// Construct the product version from our assembly's id and the productVersion attribute

			try {
				this.productVersion_ = ReleaseId.createFrom(InstalledAssembly.this.getReleaseId().getAssemblyId() +
					"." + element.getAttribute("productVersion"));
			}
			catch (ReleaseIdException ex)
			{
				throw new IAException(ex, "Error parsing product release id " +
					"from installed component element using: \"" +
					element.getAttribute("productVersion") + "\"");
			}

		}

		/**
		 * Create a component version from the shortName and the passed in version
		 */
		private ReleaseId createComponentVersion(String version) throws IAException {
			// Example: short name "my comp" and version 2.1 give "my_comp.2.1" for
			// ReleaseId.createFrom.
			String new_comp_ver = sanitizeComponentShortName(this.shortName_) + "." + version;
			try
			{
				return ReleaseId.createFrom(new_comp_ver);
			}
			catch (ReleaseIdException ex)
			{
				throw new IAException(ex, "Error parsing component version " +
					"using: \"" + new_comp_ver + "\"");
			}
		}
		
		/**
		 * Rejects a null element or one of another type. For Component elements each checked
		 * attribute is required; for InstalledComponent elements a missing name or shortName is
		 * filled with the assembly id and a missing version or productVersion with the assembly's
		 * release component, each with a warning on standard error. Then the version must parse
		 * with ReleaseId.createFrom, and for InstalledComponent elements the productVersion as
		 * well.
		 */
		private void validateComponent(final Element elem,
			final String element_type) throws IAException
		{
			if (elem == null) {
				throw new IAException("The component does not exist in the registry.");
			} else if (!elem.getNodeName().equals(element_type)) {
				throw new IAException("Expected element type \"" + element_type + "\"" + ", found " + "\"" +
					elem.getNodeName() + "\"" + ".");					
			}
			else
			{
				// Replace missing component attributes with the 	
				// assembly values.
				final String iae = "InstalledAssembly";
				final String ice = "InstalledComponent";
				final String rid = "releaseIdentifier";
				String attr = "name";
				if (!this.validateComponentHasAttribute(elem, attr, element_type) &&
					element_type.equals(ice))
				{
					// Defaults are written into the element itself, so the values read by the
					// constructor and any later use of the element include them.
					final String aid = InstalledAssembly.this.getAssemblyId();
					elem.setAttribute(attr, aid);
					System.err.println("WARNING:    " + "Assigning the " + iae + " \"" +
						rid + "\" attribute assembly id value (" + aid + ") " +
						"to the \"" + attr + "\" attribute.");
				}

				attr = "shortName";
				if (!this.validateComponentHasAttribute(elem, attr, element_type) &&
					element_type.equals(ice))
				{
					final String aid = InstalledAssembly.this.getAssemblyId();
					elem.setAttribute(attr, aid);
					System.err.println("WARNING:    " + "Assigning the " + iae + " \"" +
						rid + "\" attribute assembly id value (" + aid + ") " +
						"to the \"" + attr + "\" attribute.");
				}

				attr = "version";
				if (!this.validateComponentHasAttribute(elem, attr, element_type) &&
					element_type.equals(ice))
				{
					// Version defaults use the release component of this assembly's release id,
					// the same form setVersionAttributeOn writes.
					setVersionAttributeOn(elem, attr, InstalledAssembly.this.releaseIdentifier_);
					System.err.println("WARNING:    " + "Assigning the " + iae + " \"" +
						rid + "\" attribute value (" + elem.getAttribute(attr) + ") " +
						"to the \"" + attr + "\" attribute.");
				}

				// Only get validated for InstalledComponent elements.
				attr = "productVersion";
				// The type test comes first so Component elements skip this check entirely; the
				// attribute check would otherwise throw for them.
				if (element_type.equals(ice) &&
					!this.validateComponentHasAttribute(elem, attr, element_type))
				{
					setVersionAttributeOn(elem, attr,
						InstalledAssembly.this.releaseIdentifier_);
					System.err.println("WARNING:    " + "Assigning the " + iae + " \"" +
						rid + "\" attribute value (" +
						elem.getAttribute(attr) + ") " + "to the \"" + attr +
						"\" attribute.");
				}

				try {
					ReleaseId.createFrom(elem.getAttribute("version"));
				}
				catch (ReleaseIdException ex) {
					throw new IAException(ex,
						"Error parsing component version from referenced " +
						"component.");
				}
				if (elem.getNodeName().equals("InstalledComponent")) {
					try {
						ReleaseId.createFrom(elem.getAttribute("productVersion"));
					}
					catch(ReleaseIdException ex) {
						throw new IAException(ex,
							"Error parsing product release id from referenced " +
							"component.");
					}
				}
			}
		}

		/**
		 * DOM getAttribute returns an empty string for a missing attribute, so the length test is
		 * the real absence check. Missing attributes throw for Component elements and only warn
		 * for others, returning false so the caller can fill a default.
		 */
		private boolean validateComponentHasAttribute(final Element elem,
			final String attr, final String element_type) throws IAException
		{
			if (elem.getAttribute(attr) == null ||
				elem.getAttribute(attr).length() == 0)
			{
				if (element_type.equals("Component"))
				{
					throw new IAException(element_type + " element does not " +
						"have the required attribute \"" + attr + "\": " +
						elem.toString());
				}
				else
				{
					System.err.println("WARNING: " + element_type +
						" element " +
						elem.getAttribute("uniqueId") +
						" does not have the required attribute \"" + attr + "\"");
					return false;
				}
			}
			return true;
		}

		public String getComponentId() {
			return id_;
		}

		public String getName() {
			return name_;
		}

		public String getShortName() {
			return shortName_;
		}

		public ReleaseId getComponentVersion() {
			return componentVersion_;
		}

		public ReleaseId getProductVersion() {
			return productVersion_;
		}

		/**
		 * Both comparisons use ReleaseId.compareTo on the stored versions, so the sign follows
		 * that method's ordering.
		 */
		public int compareProductVersion(InstalledComponent other) {
			return getProductVersion().compareTo(other.getProductVersion());
		}

		public int compareComponentVersion(InstalledComponent other) {
			return getComponentVersion().compareTo(other.getComponentVersion());
		}

		@Override
		public String toString() {
			final StringBuffer msg = new StringBuffer();

			msg.append("uniqueId" + "= \"" +
				this.getComponentId()  + "\"");
			msg.append(", " + "name" + "= \"" +
				this.getName()  + "\"");
			msg.append(", " + "shortName" + "= \"" +
				this.getShortName()  + "\"");
			msg.append(", " + "version" + "= \"" +
				this.getComponentVersion().toString()  + "\"");
			msg.append(", " + "productVersion" +
				"= \"" + this.getProductVersion().toString()  + "\"");

			return msg.toString();
		}

		/**
		 * Writes all five attributes, then validates the written element, which rechecks that the
		 * stored versions parse when read back.
		 */
		protected void setAttributesOn(final Element element) throws IAException
		{
			element.setAttribute("uniqueId",
				this.id_);
			element.setAttribute("name",
				this.name_);
			element.setAttribute("shortName",
				this.shortName_);
			setVersionAttributeOn(element, "version",
				this.componentVersion_);
			setVersionAttributeOn(element, "productVersion",
				this.productVersion_);
			validateComponent(element, "InstalledComponent");
		}

		/**
		 * Writes only getReleaseIdComponent of the version, leaving out the assembly or short-name
		 * prefix that the readers add back.
		 */
		protected void setVersionAttributeOn(final Element element,
			final String attr, final ReleaseId version) throws IAException
		{
			element.setAttribute(attr, version.getReleaseIdComponent());
		}

		/**
		 * Keeps the sanitized short-name prefix, so only the version part changes; parse failures
		 * leave the old version in place.
		 */
		public void updateComponentVersion(final String new_version) throws IAException {
			try {
				componentVersion_ = ReleaseId.createFrom(
					sanitizeComponentShortName(this.shortName_) + "." + new_version);
			}
			catch (ReleaseIdException ex) {
				throw new IAException(ex, "Unable to update component version number.");
			}
		}

		public void updateProductVersion(final ReleaseId new_rid) {
			this.productVersion_ = new_rid;
		}

	} // end of InstalledComponent class


	/**
	 * Command-line entry point with three modes: -f prints an .ia file, -a with -d prints one
	 * assembly from a registry directory, and otherwise the header arguments create a new .ia file
	 * in the -d directory. Exit codes: 0 after printing, -3 for help or an unknown option, -2 for
	 * a missing file or option argument, 2 for missing required arguments and -1 for any other
	 * error.
	 */
	public static void main(String[] args) {
		String release_identifier = null;
		String display_name = null;
		String version_code = null;
		String support_date_code = null;
		String support_release_number = null;
		// Installer sequence defaults to empty and completeness to true when those options are not
		// given.
		String installer_sequence = "";
		boolean is_complete = true;
		String install_reg_dir = null;

		File installed_assm_file = null;
		String assembly_id = null;

		String base_release_identifier = null;
		String base_support_date_code = null;
		String base_installer_sequence = null;
		String intermediate_release_identifier = null;
		String intermediate_support_date_code = null;
		String intermediate_instaler_sequence = null;
		File installer_comp_map_file = null;

		try {
			// Long dashes are normalized before Getopt sees the arguments, so pasted options still
			// parse.
			convertLeadingLongDashesToRegularDashes(args);

			LongOpt[] longopts = new LongOpt[] {
				new LongOpt( "help", LongOpt.NO_ARGUMENT, null, 'h'),
				new LongOpt( "installedAssemblyFile", LongOpt.REQUIRED_ARGUMENT, null, 'f'),
				new LongOpt( "installedAssembly", LongOpt.REQUIRED_ARGUMENT, null, 'a'),
				new LongOpt( "installRegistry", LongOpt.REQUIRED_ARGUMENT, null, 'R'),
				new LongOpt( "installRegistryDirectory", LongOpt.REQUIRED_ARGUMENT, null, 'd'),
				new LongOpt( "releaseIdentifier", LongOpt.REQUIRED_ARGUMENT, null, 'r'),
				new LongOpt( "displayName", LongOpt.REQUIRED_ARGUMENT, null, 'N'),
				new LongOpt( "versionCode", LongOpt.REQUIRED_ARGUMENT, null, 'v'),
				new LongOpt( "supportDateCode", LongOpt.REQUIRED_ARGUMENT, null, 'c'),
				new LongOpt( "supportReleaseNumber", LongOpt.REQUIRED_ARGUMENT, null, 'n'),
				new LongOpt( "installerSequence", LongOpt.REQUIRED_ARGUMENT, null, 's'),
				new LongOpt( "isComplete", LongOpt.OPTIONAL_ARGUMENT, null, 'i'),
				new LongOpt( InstalledAssembly.getBaseReleaseIdentifierAttributeName(), LongOpt.OPTIONAL_ARGUMENT, null, 'b'),
				new LongOpt( InstalledAssembly.getBaseSupportDateCodeAttributeName(), LongOpt.OPTIONAL_ARGUMENT, null, 'B'),
				new LongOpt( InstalledAssembly.getBaseInstallerSequenceAttributeName(), LongOpt.OPTIONAL_ARGUMENT, null, 'q'),
				new LongOpt( InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName(), LongOpt.OPTIONAL_ARGUMENT, null, 'm'),
				new LongOpt( InstalledAssembly.getIntermediateSupportDateCodesListAttributeName(), LongOpt.OPTIONAL_ARGUMENT, null, 'M'),
				new LongOpt( InstalledAssembly.getIntermediateInstallerSequencesListAttributeName(), LongOpt.OPTIONAL_ARGUMENT, null, 'Q'),
				new LongOpt( "installerComponentMap", LongOpt.OPTIONAL_ARGUMENT, null, 'I'),
			};

			// The leading '-' in the option string makes Getopt return non-option arguments as
			// code 1, which falls into the default branch and is ignored.
			Getopt g = new Getopt (InstalledAssembly.class.getName(), args, "-hf:a:A:R:d:r:N:v:c:n:s:i:b:B:q:m:M:Q:I:", longopts, false);
			int c;
			while ((c = g.getopt()) != -1) {
				switch (c){
				   case ':':
				   case '?':
				   case 'h':
					   showHelp();
					   System.exit(-3);
						break;
				   // -f is handled as soon as it is parsed and exits, so options after it are
				   // never read.
				   case 'f':
					   installed_assm_file = new File(checkGetOptarg(c, g.getOptarg(), ""));
					   if (!installed_assm_file.exists()) {
						   System.out.println("ERROR: InstalledAssembly file does not exist: \"" + installed_assm_file + "\"");
						   System.exit(-2);
					   }
					   final InstalledAssembly ia = new InstalledAssembly(installed_assm_file);
					   System.out.println("");
					   System.out.println(ia.toString( "\n  "));
					   System.exit(0);
					   break;
				   case 'a':
				   	assembly_id = checkGetOptarg(c, g.getOptarg(), "");
				   	break;
				   case 'd':
					  install_reg_dir = checkGetOptarg(c, g.getOptarg(), "");
					  break;
				   case 'r':
					   release_identifier = checkGetOptarg(c, g.getOptarg());
					   break;
				   case 'N':
					   display_name = checkGetOptarg(c, g.getOptarg(), "");
					   break;
				   case 'v':
					   version_code = checkGetOptarg(c, g.getOptarg(), "");
					   break;
				   case 'c':
					   support_date_code = checkGetOptarg(c, g.getOptarg(), "");
					   break;
				   case 'n':
					   support_release_number = checkGetOptarg(c, g.getOptarg(), "");
					   break;
				   case 'i':
						// The optional argument must be present; 1 means complete and any other
						// value means incomplete, after a warning when it is not 0 or 1.
						if ( checkGetOptarg(c, g.getOptarg()).equals("") ||
							 !(g.getOptarg().equals("0") || g.getOptarg().equals("1")) )
						{
							System.out.println( "Argument for \"" + String.valueOf((char)c) + "\" cannot be \"" + g.getOptarg() + "\", use 0 or 1" );
						}
						is_complete = g.getOptarg().equals("1");
						break;
				   case 's':
						installer_sequence = checkGetOptarg(c, g.getOptarg(), "");
						break;
				   case 'b':
					   base_release_identifier = checkGetOptarg(c, g.getOptarg());
					   break;
				   case 'B':
					   base_support_date_code = checkGetOptarg(c, g.getOptarg());
					   break;
				   case 'q':
					   base_installer_sequence = checkGetOptarg(c, g.getOptarg());
					   break;
				   case 'm':
				   	intermediate_release_identifier = checkGetOptarg(c, g.getOptarg());
					   break;
				   case 'M':
					   intermediate_support_date_code = checkGetOptarg(c, g.getOptarg());
					   break;
				   case 'Q':
					   intermediate_instaler_sequence = checkGetOptarg(c, g.getOptarg());
					   break;
				   case 'I':
					   // The map file must exist at parse time; it is read later when the assembly
					   // is created.
					   installer_comp_map_file = new File(checkGetOptarg(c, g.getOptarg(), ""));
					   if (!installer_comp_map_file.exists())
					   {
						   System.out.println("ERROR: Installer component map file does not exist: \"" + installer_comp_map_file + "\"");
						   System.exit(-2);
					   }
					   break;
				   default:
					   break;
				}
			}

			// -a mode takes precedence over file creation and exits after printing; it points the
			// registry constants at the given directory and reads the registry from there.
			if (assembly_id != null) {
				if (install_reg_dir == null) {
					 System.out.println("");
					 System.out.println("ERROR: The installRegistryDirectory argument is missing.");
					 showHelp();
					 System.exit(2);
				 }
				final File dir = new File(install_reg_dir);
				if (!dir.exists()) {
					System.out.println("Directory for \"d\" does not exist.");
				}
				IAConstants.initFor3rdPartyProduct(dir);
				final InstallationRegistry ir = InstallationRegistry.readFromLocalFile();
				final InstalledAssembly ia = ir.getAssemblyFor(assembly_id);
				System.out.println("");
				System.out.println(ia.toString("\n   "));
				System.exit(0);
			}

			/* Collect all null variables for error reporting.
			 */
			if (release_identifier == null || install_reg_dir == null || display_name == null || support_date_code == null || support_release_number == null) {
				System.out.println("\n");
				if (install_reg_dir == null) System.out.println("ERROR: The installRegistryDirectory argument is missing.");
				if (release_identifier == null) System.out.println("ERROR: The releaseIdentifier argument is missing.");
				if (display_name == null) System.out.println("ERROR: The displayName argument is missing.");
				if (support_date_code == null) System.out.println("ERROR: The supportDateCode argument is missing.");
				if (support_release_number == null) System.out.println("ERROR: The supportReleaseNumber argument is missing.");
				showHelp();
				System.exit(2);
			}

			// The intermediate option values are comma-separated strings split by getListEntries,
			// which rejects empty entries before any file is written.
			createInstalledAssemblyElement(install_reg_dir, release_identifier, display_name, support_date_code, support_release_number, installer_sequence, is_complete, version_code, 
				base_release_identifier, base_support_date_code, base_installer_sequence,
				InstalledAssembly.getListEntries(intermediate_release_identifier,
					InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName()),
				InstalledAssembly.getListEntries(intermediate_support_date_code,
					InstalledAssembly.getIntermediateSupportDateCodesListAttributeName()),
				InstalledAssembly.getListEntries(intermediate_instaler_sequence,
					InstalledAssembly.getIntermediateInstallerSequencesListAttributeName()),
				installer_comp_map_file);
		}
		catch (Throwable t) {
			System.err.println("Unexpected error.");
			t.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Exits with -2 when Getopt supplied no argument, so callers never receive null.
	 */
	static String checkGetOptarg(final int c, final String arg) {
		if (arg == null) {
			System.out.println("getopt error with: " + String.valueOf((char)c));
			System.exit(-2);
		}
		return arg;
	}

	/**
	 * An empty argument is reported but still returned to the caller.
	 */
	static String checkGetOptarg(final int c, final String arg, final String not_string) {
		final String ret = checkGetOptarg(c, arg);
		if (ret.equals(""))
		{
			System.out.println( "Argument for \"" + String.valueOf((char)c) + "\" cannot be \"" + ret + "\"" );
		}
		return ret;
	}

	/**
	 * Splits the comma-separated intermediate lists and delegates; null or blank lists become
	 * null.
	 */
	public static void createInstalledAssemblyElement(String install_reg_dir_name,
		String release_id, String display_name, String support_date_code,
		String support_release_number, String installer_sequence_number,
		boolean is_complete, String version_code,
		String base_release_id_string, String base_support_date_code,
		String base_installer_sequence_number,
		String intermediate_release_ids_list,
		String intermediate_support_datecodes_list,
		String intermediate_installer_sequences_list)
		throws IAException 
	{
		createInstalledAssemblyElement(install_reg_dir_name, release_id,
			display_name, support_date_code, support_release_number,
			installer_sequence_number, is_complete, version_code,
			base_release_id_string, base_support_date_code, 
			base_installer_sequence_number,
			InstalledAssembly.getListEntries(intermediate_release_ids_list,
				InstalledAssembly.getIntermediateReleaseIdentifiersListAttributeName()),
			InstalledAssembly.getListEntries(intermediate_support_datecodes_list,
				InstalledAssembly.getIntermediateSupportDateCodesListAttributeName()),
			InstalledAssembly.getListEntries(intermediate_installer_sequences_list,
				InstalledAssembly.getIntermediateInstallerSequencesListAttributeName()));
	}

	/**
	 * Delegates without an installer component map.
	 */
	public static void createInstalledAssemblyElement(String install_reg_dir_name,
		String release_id, String display_name, String support_date_code,
		String support_release_number, String installer_sequence_number,
		boolean is_complete, String version_code,
		String base_release_id_string, String base_support_date_code, 
		String base_installer_sequence_number,
		String[] intermediate_release_ids_list,
		String[] intermediate_support_datecodes_list,
		String[] intermediate_installer_sequences_list)
		throws IAException
	{
		createInstalledAssemblyElement(install_reg_dir_name, release_id,
			display_name, support_date_code, support_release_number,
			installer_sequence_number, is_complete, version_code,
			base_release_id_string, base_support_date_code,
			base_installer_sequence_number, intermediate_release_ids_list,
			intermediate_support_datecodes_list,
			intermediate_installer_sequences_list, null);
	}

	/**
	 * Parses the release ids first, so a malformed id fails before the directory is touched. mkdir
	 * creates only the last directory level and leaves an existing directory alone. saveToDir is
	 * called rather than this class's saveToRegistryDir, which is where the merge with an existing
	 * registry copy happens.
	 */
	public static void createInstalledAssemblyElement(String install_reg_dir_name,
		String release_id, String display_name, String support_date_code,
		String support_release_number, String installer_sequence_number,
		boolean is_complete, String version_code,
		String base_release_id_string, String base_support_date_code, 
		String base_installer_sequence_number,
		String[] intermediate_release_ids_list,
		String[] intermediate_support_datecodes_list,
		String[] intermediate_installer_sequences_list,
	    File installer_comp_map_file)
		throws IAException
	{
		ReleaseId release_identifier = null;
		ReleaseId base_release_id = null;

		final File install_reg_dir = new File(install_reg_dir_name);
		try
		{
			// Create the release identifiers and check the quality of the
			// identifiers.  Invalid ones will throw parse exceptions here.
			release_identifier = ReleaseId.createFrom(release_id);
			// Null or empty base release strings mean no base release, matching
			// setBaseReleaseIdentifier(String).
			if((base_release_id_string != null) &&
				(base_release_id_string.compareTo("") != 0))
			{
				base_release_id = ReleaseId.createFrom(base_release_id_string);
			}

			// create the directory if it doesn't exist
			install_reg_dir.mkdir();

			InstalledAssembly ia = new InstalledAssembly(release_identifier,
				display_name, support_date_code, support_release_number, 
				installer_sequence_number, is_complete, version_code,
				base_release_id, base_support_date_code, 
				base_installer_sequence_number, intermediate_release_ids_list,
				intermediate_support_datecodes_list,
				intermediate_installer_sequences_list,
				installer_comp_map_file);
			ia.saveToDir(install_reg_dir);
		}
		catch( ReleaseIdException ex )
		{
			throw new IAException(ex, "ReleaseId construction exception");
		}
	}

	/**
	 * Holds the locks of both standard streams while printing, so other code that locks the same
	 * streams cannot interleave with the usage text.
	 */
	private static void showHelp() {
		synchronized (System.out)
		{
			synchronized (System.err)
			{
				System.out.println("");
				System.out.println("Usage: ");

				System.out.println("  java -cp CommonCore.jar;xercesImpl.jar;xmlParserAPIs.jar;gnu-getopt.jar;saxon.jar " + InstalledAssembly.class.getName() + " (arguments)");

				System.out.println("Arguments:");

				System.out.println("Read an ia file and display the InstalledAssembly header:");
				System.out.println("  --installedAssemblyFile|-f <value>          (required)  (e.g. C:\\ptc\\Windchill\\codebase\\instreg\\ie.ia)");

				System.out.println("  or");

				System.out.println("Read a registry file and display the InstalledAssembly header for the specified assembly:");
				System.out.println("  --installedAssembly|-a <value>              (required)  (e.g. ie)");
				System.out.println("  --installRegistryDirectory|-d <value>       (required)  (e.g. C:\\ptc\\Windchill\\codebase\\instreg)");

				System.out.println("  or");

				System.out.println("Create an ia file from the following command line arguments:");
				System.out.println("  --installRegistryDirectory|-d <value>       (required)  (e.g. C:\\ptc\\Windchill\\codebase\\instreg)");
				System.out.println("  --releaseIdentifier|-r <value>              (required)  (e.g. wnc.8.0.30.18)");
				System.out.println("  --displayName|-N <value>                    (required)  (e.g. \"Windchill Services\")");
				System.out.println("  --versionCode|-v <value>                    (required)  (e.g. \"wnc/x-05/17\")");
				System.out.println("  --supportDateCode|-c <value>                (required)  (e.g. F000)");
				System.out.println("  --supportReleaseNumber|-n <value>           (required)  (e.g. 8.0)");
				System.out.println("  --installerSequence|-s <value>              (optional)  (e.g. 03)");
				System.out.println("  --isComplete|-i <value>                     (optional)  (e.g. 0 ( 0==incomplete, 1==complete ))");
				System.out.println("  --baseReleaseIdentifier|-b <value>          (optional)  (e.g. wnc.8.0.0.67)");
				System.out.println("  --baseSupportDateCode|-B <value>            (optional)  (e.g. F000)");
				System.out.println("  --baseInstallerSequence|-q <value>          (optional)  (e.g. 07)");
				System.out.println("  --intermediateReleaseIdentifiersList|-m <value> (optional)  (e.g. wnc.8.0.10.20,wnc.8.0.20.18)");
				System.out.println("  --intermediateSupportDateCodesList|-M <value>   (optional)  (e.g. M010,M020)");
				System.out.println("  --intermediateInstallerSequencesList|-Q <value> (optional)  (e.g. 20,18)");
				System.out.println("  --installerComponentMap|-I < file>               (optional)  (e.g. D:\\Windchill\\src_install\\CD_WNC\\componentMap.xml)");
				System.out.println("  --help|-h");
				System.out.println("");
			}
		}
	}

	private static final String BREAK_AND_INDENT = System.getProperty("line.separator") + "                   ";
	private static final int MAX_WRAPPED_MESSAGE_WIDTH = 61;

    /**
     * Rewrites the array in place: an en or em dash at position 0 becomes '-', and one at position
     * 1 is converted only when position 0 was. Example: two em dashes followed by help become
     * --help, while an argument with a dash only in its second position is left unchanged. Empty
     * arguments are skipped.
     */
    public static void convertLeadingLongDashesToRegularDashes (String args[]) {
        // Convert leading en and em dashes to regular dashes, since GNU getopt
        // doesn't recognize them as option prefixes.
        char long_dash_a = '\u2013'; // en dash: \u2013
        char long_dash_b = '\u2014'; // em dash: \u2014
		for (int i = 0;  i < args.length;  i++) {
			if (args[i].length() > 0) {
				StringBuffer arg =  new StringBuffer(args[i]);
				if (arg.charAt(0) == long_dash_a || arg.charAt(0) == long_dash_b) {
					arg.setCharAt(0, '-');
					if (arg.length() > 1 && (arg.charAt(1) == long_dash_a || arg.charAt(1) == long_dash_b)) {
						arg.setCharAt(1, '-');
					}
				}
				args[i] = arg.toString();
			}
		}
    }

}
