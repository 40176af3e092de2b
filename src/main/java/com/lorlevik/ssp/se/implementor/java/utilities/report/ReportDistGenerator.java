/*
 * Implements ReportGenerator with a no-argument constructor and empty bodies, so every call
 * returns at once and creates or changes no report. It can be passed wherever a ReportGenerator is
 * needed, and callers may then make their section, summary and command calls in any order with no
 * effect.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.report;

import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ReportDistGenerator implements ReportGenerator {

	public ReportDistGenerator() {
		
	}

	/**
	 * Ignores the header and writes no file.
	 */
	@Override
	public void generate(String header) {
		
	}

	@Override
	public void addNewPropertiesSectionToBasicInfo(String name,LinkedHashMap<String, String> values) {
		
	}

	@Override
	public void addPropertiesTable(ArrayList<String> keyList, BIFProperties properties) {

		
	}

	@Override
	public void endCollapseSectionInBodyDetailsPart() {

		
	}

	@Override
	public void startNewCollapseInBodyDetailsPart(String newsection) {

		
	}

	@Override
	public void addCommandExecutionToDetailsPart(List<String> commands,	String target) {

		
	}

	@Override
	public void addSummary(String nameOfTool, List<String> summaryLines) {

	}
	
	@Override
	public void startNewPartToBodyDetails(String nameOfTool) {

	}

	@Override
	public void addDetailsPartIfNotExists() {

	}

	@Override
	public void addDescription(String description) {

	}

	@Override
	public void saveWcVersion() {
		
	}

}
