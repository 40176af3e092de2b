// Stand-in for the host server's packaging task (the host program is not rebuilt here): only what the
// generated BIFTarPackager.xml asks of it.
package com.lorvitec.administration.packaging;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.taskdefs.Tar;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant task packager: packs the files of dir (narrowed by includes/excludes) into outputDir/name.tar,
 * entries relative to dir, so that installing the package extracts them into the server's home.
 */
public class AntPackager extends MatchingTask {

	private String name;
	private File dir;
	private File outputDir;

	public void setName(String name) {
		this.name = name;
	}

	public void setDir(File dir) {
		this.dir = dir;
	}

	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	@Override
	public void execute() throws BuildException {
		if (dir == null || !dir.isDirectory()) {
			throw new BuildException("packager: dir " + dir + " is not a folder.");
		}
		if (outputDir == null) {
			throw new BuildException("packager: outputDir is not set.");
		}
		String packageName = name != null ? name : dir.getName();
		File tarFile = new File(outputDir, packageName + ".tar");
		outputDir.mkdirs();
		FileSet files = (FileSet) getImplicitFileSet().clone();
		files.setDir(dir);
		Tar tar = new Tar();
		tar.bindToOwner(this);
		tar.setDestFile(tarFile);
		tar.add(files);
		tar.execute();
		log("Packaged " + files.size() + " files of " + dir + " into " + tarFile);
	}
}
