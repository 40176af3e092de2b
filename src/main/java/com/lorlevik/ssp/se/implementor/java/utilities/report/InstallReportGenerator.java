/*
 * Builds an HTML installation report in memory and writes it to a timestamped file when generate
 * is called. Callers fill separate buffers through the ReportGenerator methods: property sections
 * and a properties table for basic information, summary wells, version tables, and body-detail
 * parts holding collapsible panels with descriptions and command tables. Each time a body-detail
 * collapse starts, and again in generate, command files in DEVROOT selected by the previous
 * collapse header are rendered into that collapse before it closes. Every fragment comes from
 * openTag and closeTag, which share an indentation counter, and every panel draws a unique id from
 * a shared counter.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.report;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class InstallReportGenerator implements ReportGenerator {

	/**
	 * Body-detail markup (parts, collapses, descriptions, command tables), appended in call order
	 * and emitted last inside the page body.
	 */
	private StringBuffer bodyDetailsBuilder;
	/**
	 * Collapsible property sections from addNewPropertiesSectionToBasicInfo, placed inside the
	 * Basic Information part.
	 */
	private StringBuffer basicInfoBuilder;
	/**
	 * Begins with an opened "Installation Summary" part whose div is closed only by getSummaryPart
	 * at generation time.
	 */
	private StringBuffer summaryBuilder;
	private StringBuffer allPropertiesBuilder;
	/**
	 * The complete document; it is created afresh on each generate and stays null until then.
	 */
	private StringBuffer generalBuilder;
	/**
	 * Version panels: the before-install panel comes from saveWcVersion, and getBasicInfoPart
	 * appends the after-install panel while generating.
	 */
	private StringBuffer wcVersionBuilder;
	/**
	 * Current indentation depth. openTag raises it and closeTag lowers it, so a balanced fragment
	 * leaves it unchanged; indentation follows the order in which fragments are built.
	 */
	private int tabCounter;

	private boolean collapseStarted = false;
	private boolean partStarted = false;
	/**
	 * Set only by addDetailsPartIfNotExists and never reset, so that method opens the
	 * "Installation details" part once per instance.
	 */
	private boolean detailsPartStarted = false;

	/**
	 * Incremented by every getNewCollapse call to make panel ids unique: HEADER1, HEADER2 and so
	 * on.
	 */
	private int collapseCounter;
	/**
	 * Header of the collapse currently open in the body details. It is read when the next collapse
	 * starts, or when the report is generated, to decide whether extension or SQL commands belong to it.
	 */
	private String oldHeader = "";

	public InstallReportGenerator() {
		bodyDetailsBuilder = new StringBuffer();
		basicInfoBuilder = new StringBuffer();
		summaryBuilder = new StringBuffer();
		allPropertiesBuilder = new StringBuffer();
		wcVersionBuilder = new StringBuffer();

		// Only the summary part is opened here; the basic-information part is built whole during
		// generate.
		summaryBuilder.append(getNewPart("Installation Summary"));

		tabCounter = 0;
		collapseCounter = 0;
	}

	/**
	 * Returns the head resources: the jQuery script, the Bootstrap stylesheet and theme links and
	 * the Bootstrap script. Attribute values carry their own quotes because openTag writes them
	 * verbatim.
	 */
	private StringBuffer addScriptsAndCss() {
		StringBuffer builder = new StringBuffer();

		HashMap<String, String> attrsForJQuery = new HashMap<String, String>();
		attrsForJQuery.put("src", "'https://ajax.googleapis.com/ajax/libs/jquery/1.12.4/jquery.min.js'");
		builder.append(addTag("script", attrsForJQuery, ""));

		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put("rel", "'stylesheet'");
		attrs.put("href", "'https://maxcdn.bootstrapcdn.com/bootstrap/3.3.6/css/bootstrap.min.css'");
		attrs.put("integrity", "'sha384-1q8mTJOASx8j1Au+a5WDVnPi2lkFfwwEAa8hDDdjZlpLegxhjVME1fgjWPGmkzs7'");
		attrs.put("crossorigin", "'anonymous'");
		builder.append(openTag("link", attrs));

		// The link element gets an explicit closing tag, as every openTag here is paired with
		// closeTag to keep the depth balanced.
		builder.append(closeTag("link"));

		// Copying the stylesheet attributes keeps rel and crossorigin; only href and integrity are
		// replaced for the theme.
		HashMap<String, String> attrsThemeLink = new HashMap<String, String>(attrs);

		attrsThemeLink.put("href", "'https://maxcdn.bootstrapcdn.com/bootstrap/3.3.6/css/bootstrap-theme.min.css'");
		attrsThemeLink.put("integrity", "'sha384-fLW2N01lMqjakBkx3l/M9EahuwpSfeNvV63J5ezn3uZzapT0u7EYsXMjQV+0En5r'");

		builder.append(openTag("link", attrsThemeLink));
		builder.append(closeTag("link"));

		HashMap<String, String> attrsForScript = new HashMap<String, String>();
		attrsForScript.put("src", "'https://maxcdn.bootstrapcdn.com/bootstrap/3.3.6/js/bootstrap.min.js'");
		attrsForScript.put("integrity", "'sha384-0mSbJDEHialfmuBBQP6A4Qrprq5OVfW37PRR3j5ELqxss1yVqOtnepnHVP9aJ7xS'");
		attrsForScript.put("crossorigin", "'anonymous'");

		builder.append(openTag("script", attrsForScript));
		builder.append(closeTag("script"));
		return builder;
	}

	/**
	 * Wraps value in an opening and a closing tag; the depth is raised for the content and
	 * restored afterwards.
	 */
	private StringBuffer addTag(String tag, HashMap<String, String> attrs, String value) {
		StringBuffer builder = new StringBuffer();

		builder.append(openTag(tag, attrs));

		builder.append(value);
		builder.append(closeTag(tag));
		return builder;
	}

	private StringBuffer addTag(String tag, String value) {
		StringBuffer builder = new StringBuffer();
		builder.append(openTag(tag));
		builder.append(value);
		builder.append(closeTag(tag));
		return builder;
	}

	/**
	 * Writes a newline and tabs at the current depth, raises the depth, then writes the tag and a
	 * newline at the deeper level. Example: at depth 1, openTag("tr") yields "\n\t<tr>\n\t\t" and
	 * leaves the depth at 2.
	 */
	private StringBuffer openTag(String tag) {
		StringBuffer builder = new StringBuffer();
		builder.append(addTabs());
		tabCounter++;
		builder.append("<");
		builder.append(tag);
		builder.append(">");
		builder.append(addTabs());

		return builder;
	}

	/**
	 * Returns a newline plus one tab per depth level; a depth of zero or below gives only the
	 * newline.
	 */
	private StringBuffer addTabs() {
		StringBuffer builder = new StringBuffer();
		builder.append("\n");
		for (int i = 0; i < tabCounter; i++) {
			builder.append("\t");
		}
		return builder;
	}

	/**
	 * Lowers the depth before indenting so the closing tag lines up with its opening tag.
	 * Continuing the openTag example, depth 2 drops to 1 and yields "\n\t</tr>".
	 */
	private StringBuffer closeTag(String tag) {
		StringBuffer builder = new StringBuffer();
		tabCounter--;

		builder.append(addTabs());

		builder.append("</");
		builder.append(tag);
		builder.append(">");
		return builder;
	}

	/**
	 * Each attribute is written as name=value with no quoting added, in HashMap iteration order
	 * rather than insertion order; an empty map gives a bare tag.
	 */
	private StringBuffer openTag(String tag, HashMap<String, String> attributes) {
		StringBuffer builder = new StringBuffer();

		builder.append(addTabs());
		tabCounter++;
		builder.append("<");

		builder.append(tag);

		Set<String> attributeNames = attributes.keySet();

		for (String name : attributeNames) {
			builder.append(" ");
			builder.append(name);
			builder.append("=");
			builder.append(attributes.get(name));
		}
		builder.append(">");

		builder.append(addTabs());

		return builder;
	}

	@Override
	public void generate(String fileName) {

		// Pending extension and SQL commands for the last collapse header must be rendered before
		// that collapse closes; otherwise the last collapse and part divs would stay open in the
		// output.
		if (collapseStarted) {
			addCommandsFromExtensionIfExists();
			addSqlCommandsIfExists();
			endCollapseSectionInBodyDetailsPart();
		}
		if (partStarted) {
			endPartBodyDetails();
		}

		generalBuilder = new StringBuffer();
		generalBuilder.append("<!DOCTYPE html>");

		generalBuilder.append(addTag("html", getHeadAndBody().toString()));

		// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f..."; dropping colons and turning the
		// space into a dash yields a directory name of the form "yyyy-mm-dd-hhmmss.f...".
		String timestamp = new Timestamp(Calendar.getInstance().getTime().getTime()).toString();
		timestamp = timestamp.replaceAll(":", "");
		timestamp = timestamp.replaceAll(" ", "-");

		String dirPath = BIFMaster.WTHOME + File.separator + "installer" + File.separator + fileName + File.separator
				+ timestamp;
		String filePath = fileName + "-installation-report.html";

		PrintStream out = null;
		try {
			File dir = new File(dirPath);
			// mkdirs returns false when the directory already exists and the code continues;
			// FileOutputStream then truncates any file already there.
			dir.mkdirs();
			File file = new File(dirPath + File.separator + filePath);
			file.createNewFile();
			out = new PrintStream(new FileOutputStream(file));
			out.print(generalBuilder.toString());
			out.flush();
		} catch (IOException e) {
			BIFLogger.writeline(e.getMessage(), BIFLogger.VERBOSE);
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	private StringBuffer getHeadAndBody() {
		StringBuffer builder = new StringBuffer();

		builder.append(addTag("head", getHead()));

		builder.append(addTag("body", getBody()));

		return builder;
	}

	/**
	 * The show/hide script comes after the content, so the button it binds to exists when it runs.
	 */
	private String getBody() {
		StringBuffer builder = new StringBuffer();

		HashMap<String, String> attrsForDiv = new HashMap<>();

		builder.append(addTag("div", attrsForDiv, getBodyWithHeading().toString()));
		builder.append(addTag("script", getScriptForShowHideAll().toString()));

		return builder.toString();
	}

	/**
	 * Toggles every collapsible panel body under the accordion parts, which getNewPart opens.
	 */
	private StringBuffer getScriptForShowHideAll() {
		StringBuffer builder = new StringBuffer();
		builder.append("$('#showHideAll').on('click', function () {");
		builder.append("\n");
		builder.append("$('#accordion .panel-collapse').collapse('toggle');");
		builder.append("\n");
		builder.append("});");
		builder.append("\n");
		return builder;
	}

	/**
	 * Page order is heading, basic information, summary, then body details.
	 */
	private StringBuffer getBodyWithHeading() {
		StringBuffer builder = new StringBuffer();

		HashMap<String, String> attrsForHeader = new HashMap<String, String>();
		attrsForHeader.put("class", "page-header");

		builder.append(addTag("div", attrsForHeader, addTag("h1", "Installation Overview").toString()));

		builder.append(getBasicInfoPart());
		builder.append(getSummaryPart());

		builder.append(bodyDetailsBuilder);

		return builder;
	}

	private StringBuffer getSummaryPart() {
		StringBuffer builder = new StringBuffer();
		builder.append(summaryBuilder);
		// Closes the part div opened in the constructor.
		builder.append(closeTag("div"));
		return builder;
	}

	private StringBuffer getBasicInfoPart() {
		StringBuffer builder = new StringBuffer();
		builder.append(getNewPart("Basic Information"));

		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put("id", "'showHideAll'");
		attrs.put("class", "'btn btn-primary btn-lg'");

		builder.append(addTag("button", attrs, "Show/hide all"));
		builder.append(addTag("br", ""));
		builder.append(basicInfoBuilder);
		builder.append(allPropertiesBuilder);

		// Runs the version command at this point, so each call appends a further after-install
		// panel to the shared buffer.
		wcVersionBuilder.append(getWCVersion("Windchill Version After Installation"));

		builder.append(wcVersionBuilder);
		// Closes the part div opened by getNewPart at the start of this method.
		builder.append(closeTag("div"));

		return builder;
	}

	private String getHead() {
		StringBuffer builder = new StringBuffer();
		builder.append(addTag("title", "Installation overview"));
		builder.append(addScriptsAndCss());
		return builder.toString();
	}

	/**
	 * Ends any open part, and through endPartBodyDetails any open collapse, before opening the new
	 * part, so parts never nest.
	 */
	@Override
	public void startNewPartToBodyDetails(String header) {
		if (partStarted) {
			endPartBodyDetails();
		}
		bodyDetailsBuilder.append(getNewPart(header));
		partStarted = true;
	}

	/**
	 * Acts when the previous collapse header contains "EXTENSION": the trimmed text after the
	 * first occurrence names DEVROOT/<NAME>-commands.txt. Example: header "Installing extension
	 * abc" gives "ABC-commands.txt". Each line becomes one command table in the still-open
	 * collapse.
	 */
	private void addCommandsFromExtensionIfExists() {
		String extensionText = "EXTENSION";
		String extensionHeader = oldHeader.toUpperCase();
		if (extensionHeader.contains(extensionText)) {
			int indexOfExt = extensionHeader.indexOf(extensionText);
			String extension = extensionHeader.substring(indexOfExt + extensionText.length(), extensionHeader.length());
			extension = extension.trim();
			File file = new File(BIFMaster.DEVROOT + File.separator + extension.toUpperCase() + "-commands.txt");
			if (file.exists()) {
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(file));
					String line = "";
					while ((line = reader.readLine()) != null) {
						String[] command = line.split(" ");
						// The last space-separated token supplies the target when it contains
						// TARGET; the text starts one character past the word, skipping its
						// separator. Example: "ant -f x.xml target=deploy" gives target "deploy"
						// and command [ant, -f, x.xml].
						String lastLine = command[command.length - 1];
						String target = "";
						String targetText = "TARGET";
						if (lastLine.toUpperCase().contains(targetText)) {
							int indexOfTarget = lastLine.toUpperCase().indexOf(targetText);
							target = lastLine.substring(indexOfTarget + targetText.length() + 1, lastLine.length());
							target = target.trim();
						}
						// The last token holds the target, so it is not part of the command
						List<String> commandList = new ArrayList<>();
						int length = command.length;
						// The last token is dropped even when it has no TARGET; an empty line
						// yields an empty command and an empty target.
						for (int i = 0; i < length - 1; i++) {
							commandList.add(command[i]);
						}
						addCommandExecutionToDetailsPart(commandList, target);
					}

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

	}

	private void endPartBodyDetails() {
		// The collapse is closed first so its divs end inside the part div.
		if (collapseStarted) {
			endCollapseSectionInBodyDetailsPart();
		}
		bodyDetailsBuilder.append(closeTag("div"));
		partStarted = false;
	}

	@Override
	public void addPropertiesTable(ArrayList<String> keys, BIFProperties configuredProperties) {
		// Each call adds another "All Properties" collapse, with rows in the order of keys.
		String header = "All Properties";
		allPropertiesBuilder.append(getNewCollapse(header));

		allPropertiesBuilder.append(getTable(keys, configuredProperties));

		allPropertiesBuilder.append(getCollapseEnd());
	}

	/**
	 * Appends the three closing divs unconditionally, so callers should only call it while a
	 * collapse is open.
	 */
	@Override
	public void endCollapseSectionInBodyDetailsPart() {
		bodyDetailsBuilder.append(getCollapseEnd());
		collapseStarted = false;
	}

	/**
	 * Closes the panel-body, the collapse body and the panel div, the three divs getNewCollapse
	 * leaves open.
	 */
	private StringBuffer getCollapseEnd() {
		StringBuffer builder = new StringBuffer();

		builder.append(closeTag("div"));
		builder.append(closeTag("div"));
		builder.append(closeTag("div"));
		return builder;
	}

	@Override
	public void startNewCollapseInBodyDetailsPart(String header) {

		// These read oldHeader, the header of the collapse still open, so its commands are
		// rendered inside it before it is closed. On the first call oldHeader is empty and nothing
		// is added.
		addCommandsFromExtensionIfExists();

		addSqlCommandsIfExists();

		StringBuffer builder = getNewCollapse(header);
		if (collapseStarted) {
			endCollapseSectionInBodyDetailsPart();
		}
		bodyDetailsBuilder.append(builder);
		collapseStarted = true;
		// Remembered so the next collapse start, or generate, can render command files belonging
		// to this header.
		oldHeader = header;
	}

	private void addSqlCommandsIfExists() {

		String header = oldHeader.toUpperCase();
		// Both words must appear in the uppercased header; sql-commands.txt takes precedence, and
		// sqlServer-commands.txt is used only when the first file is absent.
		if (header.contains("SQL") && header.contains("EXECUTING")) {
			File file = new File(BIFMaster.DEVROOT + File.separator + "sql-commands.txt");
			if (file.exists()) {
				processSqlCommandFile(file, false);
			} else {
				File secondFile = new File(BIFMaster.DEVROOT + File.separator + "sqlServer-commands.txt");
				if (secondFile.exists()) {
					processSqlCommandFile(secondFile, true);
				}
			}
		}

	}

	private void processSqlCommandFile(File file, boolean isSqlServer) {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line = null;
			StringBuffer buffer = new StringBuffer();

			if (isSqlServer) {
				buffer.append(getTableHeaders(new String[] { "Executed sql files" }));
			}
			while ((line = reader.readLine()) != null) {

				ArrayList<String> command = new ArrayList<>();
				StringBuffer textInFile = new StringBuffer();

				String[] splittedLine = line.split(" ");
				boolean isFileContent = false;
				// Everything from the @FILE marker on is the content of the executed file
				for (String param : splittedLine) {
					if (param.startsWith("@FILE")) {
						int beginIndex = param.indexOf("@FILE") + 5;
						textInFile.append(param.substring(beginIndex, param.length()));
						textInFile.append(" ");
						isFileContent = true;
					} else {
						if (isFileContent) {
							textInFile.append(param);
							textInFile.append(" ");
						} else {
							command.add(param);
						}
					}
				}

				// A server line with no command tokens, such as one starting with @FILE, falls
				// through to the per-line table; an empty line still yields one empty token.
				if (isSqlServer && command.size() > 0) {
					buffer.append(addTag("tr", addTag("td", command.get(0)).toString()));
				} else {
					// Adds a content row only when text followed @FILE, because
					// addCommandExecutionToDetailsPart skips empty targets.
					addCommandExecutionToDetailsPart(command, "File temp.sql content", textInFile.toString());
				}
			}
			if (isSqlServer) {
				bodyDetailsBuilder.append(
						getTableWithClasses(buffer, "'table table-condensed table-striped table-bordered'"));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a collapse, runs the version command into WTHOME/ver.txt and parses the output into a
	 * release table and an optional patch table. If the command reports an error or fails, the
	 * collapse stays empty.
	 */
	private StringBuffer getWCVersion(String header) {

		StringBuffer versionBuilder = new StringBuffer();

		versionBuilder.append(getNewCollapse(header));

		String fileName = BIFMaster.WTHOME + File.separator + "ver.txt";
		BufferedReader reader = null;
		try {
			boolean result = runWindchillVersion(fileName);
			if (result) {

				File file = new File(fileName);
				InputStreamReader streamReader = new InputStreamReader(new FileInputStream(file));

				reader = new BufferedReader(streamReader);

				ArrayList<String> versionList = new ArrayList<>();
				String line = null;
				while ((line = reader.readLine()) != null) {
					versionList.add(line);
				}

				StringBuffer tableBuilder = new StringBuffer();

				tableBuilder.append(getTableHeaders(
						new String[] { "Datecode", "Release Number", "Release Id", "Sequence", "Display Label" }));

				int length = versionList.size();

				// Release rows start after the header lines and end at the first blank line
				int i = 0;
				// Rows need more than five whitespace-separated tokens: the first four become
				// cells and the rest are joined into the label cell. Example: "a b c d Label Text"
				// gives four cells plus "Label Text ". Rows with five or fewer tokens are skipped.
				for (i = 5; i < length; i++) {

					String nextElement = versionList.get(i);
					if (nextElement.trim().isEmpty()) {
						break;
					}

					ArrayList<String> splittedWithoutSpaces = getSplittedWithoutSpaces(nextElement, " ");

					int splittedLength = splittedWithoutSpaces.size();

					if (splittedLength > 5) {
						tableBuilder.append(openTag("tr"));
						for (int j = 0; j < 4; j++) {
							tableBuilder.append(addTag("td", splittedWithoutSpaces.get(j)));
						}
						tableBuilder.append(openTag("td"));
						for (int j = 4; j < splittedLength; j++) {
							tableBuilder.append(splittedWithoutSpaces.get(j));
							tableBuilder.append(" ");
						}

						tableBuilder.append(closeTag("td"));
						tableBuilder.append(closeTag("tr"));
					}
				}

				versionBuilder.append(getTableWithClasses(tableBuilder,
						"'table table-condensed table-striped table-bordered'"));

				// i points at the blank line that ended the loop, or at length when none was
				// found, so this moves to the line after the blank.
				i++;
				if (i < length) {

					String nextLine = versionList.get(i);

					if (!nextLine.contains("There are no patches installed")) {
						// Skips three lines after the "Patches:" line to reach the first patch
						// row, and stops at the next blank line.
						if (nextLine.contains("Patches:")) {
							tableBuilder = new StringBuffer();
							tableBuilder.append(addTag("tr", ""));
							tableBuilder.append(addTag("strong", "Patches"));
							tableBuilder.append(getTableHeaders(new String[] { "Label", "Description", "Install date" }));

							for (i = i + 3; i < length; i++) {
								String nextElement = versionList.get(i);
								if (nextElement.trim().isEmpty()) {
									break;
								}

								// Splitting on double spaces keeps single spaces inside a column.
								// Example: "P1  Fixes login  x" gives cells "P1", "Fixes login"
								// and "x".
								ArrayList<String> splitted = getSplittedWithoutSpaces(nextElement, "  ");

								int splittedSize = splitted.size();

								tableBuilder.append(openTag("tr"));

								if (splittedSize > 0) {
									for (int j = 0; j < splittedSize; j++) {
										String value = splitted.get(j);
										if (!value.trim().isEmpty()) {
											tableBuilder.append(addTag("td", value));
										}
									}
								}
								tableBuilder.append(closeTag("tr"));
							}

							versionBuilder.append(getTableWithClasses(tableBuilder,
									"'table table-condensed table-striped table-bordered'"));
						}
					}

				}
			}
		} catch (IOException e) {
			BIFLogger.verbose(e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					BIFLogger.verbose(e.getMessage());
				}
			}
		}

		versionBuilder.append(getCollapseEnd());
		return versionBuilder;
	}

	/**
	 * Splits by the regex, trims each piece and drops empty ones. Example: "a  b   c" split on two
	 * spaces gives "a", "b", " c", trimmed to a, b, c.
	 */
	private ArrayList<String> getSplittedWithoutSpaces(String nextElement, String regex) {
		String[] splitted = nextElement.split(regex);

		ArrayList<String> splittedWithoutSpaces = new ArrayList<>();
		for (String split : splitted) {
			split = split.trim();
			if (!split.isEmpty()) {
				splittedWithoutSpaces.add(split);
			}
		}
		return splittedWithoutSpaces;
	}

	/**
	 * Writes the output of "windchill version" to fileName and returns true when the command wrote
	 * nothing to its error stream. Otherwise it logs the first error line at level 10 and returns
	 * false, as it also does on an IOException.
	 */
	private boolean runWindchillVersion(String fileName) {
		ArrayList<String> command = new ArrayList<>();
		command.add("windchill");
		command.add("version");

		ProcessBuilder builder = new ProcessBuilder(command);

		try {
			// Standard output goes straight to the file, so only the error stream is read here.
			builder.redirectOutput(new File(fileName));
			Process process = builder.start();

			BufferedReader errInput = new BufferedReader(new InputStreamReader(process.getErrorStream()));

			String errorLine = null;
			try {
				// readLine blocks until the command writes an error line or closes its error
				// stream; null means no error output, and waitFor ensures the file is complete
				// before it is parsed.
				if ((errorLine = errInput.readLine()) == null) {
					process.waitFor();
					return true;
				}
			} finally {
				errInput.close();
			}
			BIFLogger.writeline(errorLine, BIFLogger.INFO);
			process.destroy();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	private StringBuffer getNewCollapse(String header) {
		// With no icon, the link text begins with a space.
		return getNewCollapse(header, "");
	}

	/**
	 * Opens a bootstrap collapsible panel; the caller closes it with getCollapseEnd().
	 */
	private StringBuffer getNewCollapse(String header, String icon) {
		StringBuffer builder = new StringBuffer();

		collapseCounter++;

		// Example: the third panel gets heading id HEADER3 and body id HEADER3collapse, which the
		// link's href and aria-controls point at.
		String id = "HEADER" + collapseCounter;

		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put("class", "'panel panel-default'");

		builder.append(openTag("div", attrs));

		HashMap<String, String> attrsSecond = new HashMap<String, String>();
		attrsSecond.put("class", "'panel-heading'");
		attrsSecond.put("role", "'tab'");
		attrsSecond.put("id", "'" + id + "'");

		builder.append(openTag("div", attrsSecond));

		HashMap<String, String> attrsForH = new HashMap<String, String>();
		attrsForH.put("class", "'panel-title'");

		builder.append(openTag("h4", attrsForH));

		HashMap<String, String> attrsForA = new HashMap<String, String>();
		attrsForA.put("role", "'button'");
		attrsForA.put("data-toggle", "'collapse'");
		attrsForA.put("href", "'#" + id + "collapse" + "'");
		attrsForA.put("aria-expanded", "'true'");
		attrsForA.put("aria-controls", "'" + id + "collapse" + "'");

		builder.append(addTag("a", attrsForA, icon + " " + header));

		builder.append(closeTag("h4"));

		builder.append(closeTag("div"));

		HashMap<String, String> attrsForBody = new HashMap<String, String>();
		attrsForBody.put("id", "'" + id + "collapse" + "'");
		// Without the "in" class the body starts collapsed until the link or the show/hide button
		// toggles it.
		attrsForBody.put("class", "'panel-collapse collapse'");
		attrsForBody.put("role", "'tabpanel'");
		attrsForBody.put("aria-labelledby", "'" + id + "'");

		// The collapse body and panel-body divs, plus the outer panel div, remain open for the
		// caller's content.
		builder.append(openTag("div", attrsForBody));
		HashMap<String, String> attrsForPanelBody = new HashMap<String, String>();
		attrsForPanelBody.put("class", "'panel-body'");
		builder.append(openTag("div", attrsForPanelBody));

		return builder;
	}

	/**
	 * Opens a panel-group div that the caller closes: the basic-information and summary parts in
	 * getBasicInfoPart and getSummaryPart, body detail parts in endPartBodyDetails.
	 */
	private StringBuffer getNewPart(String header) {
		StringBuffer builder = new StringBuffer();

		HashMap<String, String> attrsForRootDiv = new HashMap<String, String>();
		attrsForRootDiv.put("class", "'panel-group'");
		attrsForRootDiv.put("id", "'accordion'");
		attrsForRootDiv.put("role", "'tablist'");
		attrsForRootDiv.put("aria-multiselectable", "'true'");

		builder.append(openTag("div", attrsForRootDiv));
		builder.append(addTag("h1", addTag("small", header).toString()));
		return builder;
	}

	/**
	 * A bordered Name/Value table with one row per key.
	 */
	private StringBuffer getTable(ArrayList<String> keys, BIFProperties configuredProperties) {
		StringBuffer tableBuilder = new StringBuffer();
		tableBuilder.append(getTableHeaders(new String[] { "Name", "Value" }));
		tableBuilder.append(getRows(keys, configuredProperties));
		return getTableWithClasses(tableBuilder, "'table table-condensed table-striped table-bordered'");
	}

	private StringBuffer getTableWithClasses(StringBuffer tableBuilder, String classes) {
		StringBuffer builder = new StringBuffer();

		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put("class", classes);

		builder.append(addTag("table", attrs, tableBuilder.toString()));

		return builder;
	}

	private StringBuffer getRows(ArrayList<String> keys, BIFProperties configuredProperties) {
		StringBuffer tableBuilder = new StringBuffer();
		for (String key : keys) {
			tableBuilder.append(getRow(new String[] { key, configuredProperties.get(key) }));
		}
		return tableBuilder;
	}

	/**
	 * Rows follow LinkedHashMap insertion order; the table has no header row and is not bordered.
	 */
	private StringBuffer getPropertiesTable(LinkedHashMap<String, String> properties) {
		StringBuffer tableBuilder = new StringBuffer();

		Set<String> names = properties.keySet();

		for (String name : names) {
			tableBuilder.append(getRow(new String[] { name, properties.get(name) }));
		}

		return getTableWithClasses(tableBuilder, "'table table-condensed table-striped'");
	}

	/**
	 * Returns bare th cells with no enclosing row.
	 */
	private StringBuffer getTableHeaders(String[] headings) {
		StringBuffer builder = new StringBuffer();

		for (String heading : headings) {
			builder.append(addTag("th", heading));
		}

		return builder;
	}

	private StringBuffer getRow(String[] cells) {
		StringBuffer builder = new StringBuffer();

		builder.append(openTag("tr"));
		for (String cell : cells) {
			builder.append(addTag("td", cell));
		}
		builder.append(closeTag("tr"));

		return builder;
	}

	@Override
	public void addCommandExecutionToDetailsPart(List<String> command, String target) {

		// Labels the optional extra row with "TARGET".
		addCommandExecutionToDetailsPart(command, "TARGET", target);
	}

	/**
	 * Appends a table laying out the command, then a collapsed "show command" panel with the raw
	 * command text. Example: [ant, -f, b.xml, -Dx=1, go] gives rows "ant | -f", "b.xml", "-D x = |
	 * 1", "go". target must be non-null; an empty target adds no extra row.
	 */
	public void addCommandExecutionToDetailsPart(List<String> command, String extraParamName, String target) {

		StringBuffer builder = new StringBuffer();

		Iterator<String> it = command.iterator();

		boolean openTr = false;
		int i = 0;
		// -D options get a row of their own; other tokens are laid out two per row
		while (it.hasNext()) {

			String opt = it.next();
			if (opt.startsWith("-D") && opt.contains("=")) {
				if (openTr) {
					builder.append(closeTag("tr"));
					openTr = false;
				}

				builder.append(openTag("tr"));

				int dIndex = opt.indexOf("-D");
				int eqIndex = opt.indexOf("=");
				// Name runs from after the first "-D" to the first "=", and the value is
				// everything after it. Example: "-Dk=a=b" gives name "k" and value "a=b".
				String propertyName = opt.substring(dIndex + 2, eqIndex);
				String propertyValue = opt.substring(eqIndex + 1, opt.length());

				builder.append(addTag("td", "-D " + propertyName + " = "));
				builder.append(addTag("td", propertyValue));

				builder.append(closeTag("tr"));
			} else {
				// The parity counts every token, -D options included; a plain token after a -D row
				// starts a new row.
				if (i % 2 == 0 || !openTr) {
					if (openTr) {
						builder.append(closeTag("tr"));
						openTr = false;
					}
					builder.append(openTag("tr"));
					openTr = true;
				}
				// Only the first token overall becomes a header cell; a -D option in first place
				// takes index 0, so no header cell is written.
				if (i == 0) {
					builder.append(addTag("th", opt));
				} else {
					builder.append(addTag("td", opt));
				}
			}
			i++;
		}

		if (openTr) {
			builder.append(closeTag("tr"));
			openTr = false;
		}

		if (!target.isEmpty()) {
			builder.append(openTag("tr"));

			builder.append(addTag("td", addTag("strong", extraParamName).toString()));

			builder.append(addTag("td", target));
			builder.append(closeTag("tr"));
		}

		bodyDetailsBuilder.append(getTableWithClasses(builder, "'table table-condensed table-striped table-bordered'"));

		builder = new StringBuffer();
		// Wraps the collapse in a div, closed after getCollapseEnd, so the depth stays balanced.
		builder.append(openTag("div"));
		builder.append(getNewCollapse(addTag("em", "show command").toString(), addIcon("glyphicon-tag").toString()));
		builder.append(openTag("em"));
		it = command.iterator();
		while (it.hasNext()) {
			builder.append(it.next());
			builder.append(" ");
		}

		builder.append(closeTag("em"));
		if (!target.isEmpty()) {
			builder.append(addTag("strong", extraParamName));
			builder.append(target);
		}
		builder.append(getCollapseEnd());
		builder.append(closeTag("div"));
		builder.append(addTag("hr", ""));

		bodyDetailsBuilder.append(builder);
	}

	/**
	 * An empty span that Bootstrap styles as the named glyph icon.
	 */
	private StringBuffer addIcon(String icon) {
		StringBuffer builder = new StringBuffer();

		HashMap<String, String> attrs = new HashMap<>();
		attrs.put("class", "'glyphicon " + icon + "'");
		attrs.put("aria-hidden", "'true'");
		builder.append(openTag("span", attrs));
		builder.append(closeTag("span"));

		return builder;
	}

	@Override
	public void addNewPropertiesSectionToBasicInfo(String header, LinkedHashMap<String, String> properties) {
		// Each call appends another collapsible section to the basic-information part.
		basicInfoBuilder.append(getNewCollapse(header));

		basicInfoBuilder.append(getPropertiesTable(properties));

		basicInfoBuilder.append(getCollapseEnd());
	}

	@Override
	public void addDetailsPartIfNotExists() {
		if (!detailsPartStarted) {
			// Starting this part closes any part still open in the body details.
			startNewPartToBodyDetails("Installation details");

			detailsPartStarted = true;
		}
	}

	@Override
	public void addSummary(String header, List<String> elements) {
		// Removes every "=", so "== Copied files ==" becomes " Copied files "; getWell chooses its
		// formatting from the stripped header.
		header = header.replaceAll("=", "");
		summaryBuilder.append(getNewCollapse(header));

		summaryBuilder.append(getWell(elements.iterator(), header));

		summaryBuilder.append(getCollapseEnd());
	}

	private StringBuffer getWell(Iterator<String> it, String header) {
		StringBuffer builder = new StringBuffer();

		HashMap<String, String> attrs = new HashMap<String, String>();
		attrs.put("class", "'well well-sm'");

		boolean isAddColumnsSummary = false;
		// Header checks are case-sensitive: a header with LoadFile, column and adjustments renders
		// tables, a header with Copied and files shortens paths, and any other gets plain italic
		// lines.
		if (header.contains("LoadFile") && header.contains("column") && header.contains("adjustments")) {
			isAddColumnsSummary = true;
		}

		boolean isCopiedFiles = false;
		if (header.contains("Copied") && header.contains("files")) {
			isCopiedFiles = true;
		}

		builder.append(openTag("div", attrs));

		while (it.hasNext()) {
			builder.append(addIcon("glyphicon-tag"));
			if (isAddColumnsSummary) {
				builder.append(getAddColumnsSummary(it.next()));
			} else if (isCopiedFiles) {
				builder.append(getCopiedFilesSummary(it.next()));
			} else {
				builder.append(addTag("em", it.next()));
			}
			builder.append(addTag("br", ""));
		}

		builder.append(closeTag("div"));

		return builder;
	}

	/**
	 * Removes every occurrence of the DEVROOT absolute path; only when that form is absent does it
	 * try the forward-slash form. Example: DEVROOT "C:\dev" and text "C:/dev/src/A.java" give
	 * "/src/A.java".
	 */
	private StringBuffer getCopiedFilesSummary(String text) {
		StringBuffer builder = new StringBuffer();
		String path = BIFMaster.DEVROOT.getAbsolutePath();
		String secondPath = path.replace('\\', '/');
		// Show the copied files relative to the dev root
		if (text.contains(path)) {
			text = text.replace(path, "");
		} else {
			if (text.contains(secondPath)) {
				text = text.replace(secondPath, "");
			}
		}
		builder.append(addTag("em", text));
		return builder;
	}

	private StringBuffer getAddColumnsSummary(String text) {

		StringBuffer builder = new StringBuffer();

		StringBuffer tableBuilder = new StringBuffer();
		// Splits the text on the literal "${line.separator}" placeholder followed by the object
		// label, giving one table per object.
		String[] splittedObjects = text.split("\\$\\{line.separator\\}Windchill Object:");

		for (String newElem : splittedObjects) {
			newElem = newElem.trim();
			if (!newElem.isEmpty()) {
				tableBuilder = new StringBuffer();
				// Placeholders become newlines; when a chunk has several lines the first becomes a
				// header cell and each later line a row. A single-line chunk gives an empty table.
				String elem = newElem.replaceAll("\\$\\{line.separator\\}", "\n");

				String[] splitted = elem.split("\n");

				int length = splitted.length;

				if (length > 1) {
					tableBuilder.append(addTag("th", splitted[0]));
				}

				for (int i = 1; i < length; i++) {
					String part = splitted[i];
					tableBuilder.append(addTag("tr", addTag("td", part).toString()));
				}

				builder.append(getTableWithClasses(tableBuilder, "'table table-condensed table-striped table-bordered'"));

			}
		}
		return builder;
	}

	@Override
	public void addDescription(String text) {
		// The text is appended as given inside a paragraph in the body details.
		bodyDetailsBuilder.append(openTag("p"));
		bodyDetailsBuilder.append(addTag("strong", "Description: "));
		bodyDetailsBuilder.append(text);

		bodyDetailsBuilder.append(closeTag("p"));

	}

	@Override
	public void saveWcVersion() {
		// Runs the version command now, so calling this before installation records the prior
		// state; its panel comes before the after-install panel.
		wcVersionBuilder.append(getWCVersion("Windchill Version Before Installation"));
	}
}
