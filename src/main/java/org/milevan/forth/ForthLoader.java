/*
 * Finds a Forth source file by package-style name along a search path and interprets it through
 * the VM, then puts the VM's input back. load walks the path, choosing loadJar or loadFile per
 * entry; whichever matches leaves the found name in fileName, which load then reads for the echoed
 * title. While the file runs, its reader replaces vm.reader and the caller's instruction pointer
 * waits on the call stack.
 */
package org.milevan.forth;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.milevan.stack.OverflowException;

public class ForthLoader {
    private String[] 			classPath;
    private String 			fileName;
    private VM				vm;


    public ForthLoader(VM vm) {
        this.vm = vm;
        initPath(null);
    }

    public ForthLoader(VM vm, String pathList) {
        this.vm = vm;
        initPath(pathList);
    }

    private void initPath(String path) {
        String classpath = System.getProperty("java.class.path");
        // An extra path list goes ahead of the JVM class path, so its entries are searched first.
        if (path != null) {
            classpath = path + File.pathSeparator + classpath;
        }
        this.classPath = classpath.split(File.pathSeparator);
        this.fileName  = null;
    }

    public void load(String packageName) throws FileNotFoundException, IOException, ForthException {
	InputStreamReader sin = null;
	String name = packageName.replace('.', File.separatorChar);

	for (String path : classPath) {
	    String test = path.toLowerCase();
	    // Entries ending in .jar or .zip, in any case, are opened as archives; all others are
	    // treated as directories.
	    if (test.endsWith(".jar") || test.endsWith(".zip"))
		sin = loadJar(path, name);
	    else
		sin = loadFile(path, name);

	    if (sin != null) {
		break;
	    }
	}

	if (sin == null) {
	    throw new FileNotFoundException(packageName);
	}

	int pos = fileName.lastIndexOf(File.separatorChar);
	if (pos < 0) {
	    pos = fileName.lastIndexOf('/');
	}
	// pos++ tests the old value, then skips the separator: lib/core.fs has pos 3 and yields
	// core.fs, while a name with no separator is used whole.
	name = (pos++ < 0) ? fileName : fileName.substring(pos);

	if (vm.getEcho()) {
	    vm.writer.println("\n" + name + ":");
	}

	/* Remember the old reader */
	ForthReader oldReader	= vm.reader;

	/* Create new reader for file */
	BufferedReader bin	= new BufferedReader(sin);
	ForthReader fin		= new ForthStreamReader(bin, name);

	/* Interpret the file */
	vm.reader = fin;

	try {
	    // Saves the running ip and starts the file's code at 0; a full call stack becomes
	    // ForthException(-5).
	    vm.call.push(vm.kernel.ip);
	    vm.kernel.ip = 0;
	} catch (OverflowException ex) {
	    throw new ForthException(-5);
	}

	// Depth is taken after the push, so a file that leaves extra or missing call entries is caught
	// below.
	int depth = vm.call.size();

	while (fin.ready()) {
	    vm.interpret();
	}

	try {
	    fin.close();
	} catch (IOException ex) {
	    vm.writer.println(ex.getMessage());
	    System.exit(1);
	}

	vm.reader = oldReader;


	if (vm.call.size() != depth) {
	    throw new ForthException(-25);
	}

	// Resumes the caller at the saved ip.
	vm.kernel.ip = (Integer) vm.call.pop();
    }

    String[] extensions = { "", ".forth", ".fth", ".fs", ".fh" };

    private InputStreamReader loadFile(String path, String name) {
	File file = null;

	// Extensions are tried in order, starting with the bare name; on no match, file and fileName
	// keep the last candidate, which the exists check then rejects.
	for (String ext : extensions) {
	    fileName = name + ext;
	    file = new File(path, fileName);
	    if (file.exists() && file.isFile()) {
		break;
	    }
	}

	if (file.exists()) {
	    try {
		FileInputStream in = new FileInputStream(file);
		return new InputStreamReader(in);
	    } catch (FileNotFoundException ex) {
		return null;
	    }
	}

	return null;
    }

    private InputStreamReader loadJar(String path, String name) {
	ZipEntry entry = null;
	ZipFile zip;
	File archive = new File(path);

	// Archive entry names always use '/', whatever the platform separator.
	name = name.replace(File.separator, "/");

	try {
	    zip = new ZipFile(archive);
	} catch (IOException ex) {
	    return null;
	}

	for (String ext : extensions) {
	    fileName = name + ext;
	    entry = zip.getEntry(fileName);
	    if (entry != null) {
		break;
	    }
	}

	// The entry is read whole, so the archive is closed whether or not it holds the file.
	try (zip) {
	    if (entry == null) {
		return null;
	    }
	    InputStream in = new ByteArrayInputStream(zip.getInputStream(entry).readAllBytes());
	    return new InputStreamReader(in);
	} catch (IOException ex) {
	    return null;
	}
    }

}
