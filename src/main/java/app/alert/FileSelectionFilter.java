/*
 * Accepts readable, unhidden entries; when cancelable they must also be writable, when selecting
 * directories they must be directories, and files must end with the default name if one is set.
 */
package app.alert;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FilenameFilter used in FileDialog to browse files.
 */
class FileSelectionFilter implements FilenameFilter {
	final FileDialog browser;

	FileSelectionFilter(FileDialog browser) {
		this.browser = browser;
	}

	@Override
	public boolean accept(File dir, String name) {
		File sel = new File(dir, name);
		return sel.canRead()
				&& (!FileDialog.isCancelable(browser) || sel.canWrite())
				&& (!FileDialog.isSelectDirectory(browser) || sel.isDirectory())
				&& !sel.isHidden()
				&& (sel.isDirectory() || FileDialog.getDefaultName(browser) == null ||
				sel.getName().endsWith(FileDialog.getDefaultName(browser)));
	}
}
