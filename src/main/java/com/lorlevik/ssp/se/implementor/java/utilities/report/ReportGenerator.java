package com.lorlevik.ssp.se.implementor.java.utilities.report;

import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Interface of reportGenerator, which generates a report file describing the environment.
 */
public interface ReportGenerator {
	/**
	 * Method to generate the report.
	 * @param nameOfProject First project for entire test
	 */
	void generate(String nameOfProject);
	
	/**
	 * Add properties list into basic information in report.
	 * @param title Title of this table
	 * @param properties Properties list this table hold
	 */
	void addNewPropertiesSectionToBasicInfo(String title, LinkedHashMap<String, String> properties);
	
	/**
	 * Add a table with properties value to summary report.
	 * @param keySet Keys of the properties to summary.
	 * @param properties Properties to summary.
	 */
	void addPropertiesTable(ArrayList<String> keySet, BIFProperties properties);

	/**
	 * End current collapse section in body details part.
	 */
	void endCollapseSectionInBodyDetailsPart();

	/**
	 * Start a new collapse section with given title in body details part.
	 * @param title Title of new collapse in details part.
	 */
	void startNewCollapseInBodyDetailsPart(String title);

	/**
	 * Add command and its target to the details of current task
	 * @param command the full command the task ran
	 * @param target the target of the command
	 */
	void addCommandExecutionToDetailsPart(List<String> command, String target);

	/**
	 * Add a summary into basic information part of report.
	 * @param title Title of the summary in body basic information part.
	 * @param summary Summary details of this part.
	 */
	void addSummary(String title, List<String> summary);
	
	/**
	 * Add a new part in body details part with a given title for this new part.
	 * @param title Title for new part.
	 */
	void startNewPartToBodyDetails(String title);
	
	/**
	 * Add a parent part in body details part if it is not existed.
	 */
	void addDetailsPartIfNotExists();

	/**
	 * Add a description into basic information part of report.
	 * @param description Description to added into report.
	 */
	void addDescription(String description);

	/**
	 * Save current version info of project.
	 */
	void saveWcVersion();
}
