/*
 * Rewrites compile_commands.json files so that every path in them is written relative to the
 * project root ($ROOT) or to a folder of copied outside resources ($CCFILES).
 * relocateCompileCommands drives one run. It drops unusable inputs and loads the rest into a
 * CompileCommandsCache. HeaderCCGenerator then finds external includes, which are copied when the
 * white list allows. Each file is rewritten in parallel through relocateCompileCommand,
 * relocateOption, copyLibsIfNeeded, copy and relocatable, and an index of the new files is
 * written. Paths refused by the white list go into one shared concurrent set, reported in a single
 * warning at the end.
 */
package com.dalvevia.scanner.scan;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Streams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.reflect.TypeToken;
import com.dalvevia.compilecommands.AbstractCompileCommand;
import com.dalvevia.compilecommands.CompileCommandDTO;
import com.dalvevia.compilecommands.CompileCommandsCache;
import com.dalvevia.compilecommands.HeaderCCGenerator;
import com.dalvevia.compilecommands.ISystemIncludesCache;
import com.dalvevia.compilecommands.Relocator;
import com.dalvevia.compilecommands.SystemIncludesCache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompileCommandsRelocator {
	private static final Logger LOGGER = LoggerFactory.getLogger(CompileCommandsRelocator.class);

	private final Path projectRoot;
	/**
	 * Folders outside the project whose content may be copied; copyAllowed needs a path inside or
	 * equal to one, and partialCopyAllowed also accepts ancestors of one.
	 */
	private final List<Path> whiteListFolders;
	/**
	 * Root of the mirrored copies: an outside path has its root stripped and is resolved here, so
	 * /usr/include/x.h lands at copyTarget/usr/include/x.h.
	 */
	private final Path copyTarget;
	private final Path dalveviaTarget;
	private final ISystemIncludesCache sysPathCache;
	/**
	 * Memoizes, per system include folder, the relocated form of its copy, so a folder shared by
	 * many commands is copied and relocated once.
	 */
	private final LoadingCache<Path,String> relocatedSysPath;
	/**
	 * When false, copy only creates the target folder and returns the rewritten path; when true it
	 * also walks and copies the allowed part of the tree.
	 */
	private final boolean copyAllExternalHeaders;
	/**
	 * Paths refused by the white list during one run, reported at the end of
	 * relocateCompileCommands.
	 */
	private final Set<Path> foldersWithForbiddenCopies;

	public CompileCommandsRelocator(Path projectRoot, List<Path> whiteListFolders, boolean copyAllExternalHeaders) {
		this.projectRoot=projectRoot;
		this.whiteListFolders=whiteListFolders;
		this.copyAllExternalHeaders = copyAllExternalHeaders;
		dalveviaTarget=Relocator.getTargetPath(projectRoot);
		copyTarget = dalveviaTarget.resolve("compile_commands_files");
		this.sysPathCache=new SystemIncludesCache();
		// The loader passes a null directory, so it relies on system include paths being absolute;
		// relocatable then accepts the copied path only if copyTarget lies inside projectRoot.
		relocatedSysPath=CacheBuilder.newBuilder().build(
				CacheLoader.from(p -> relocatable(null,copy(null,p.toString()))));
		// Concurrent: copy() adds to it from the parallel relocation of the files.
		foldersWithForbiddenCopies=ConcurrentHashMap.newKeySet();
	}

	/**
	 * Returns the sources named by the commands of the kept files plus every regular file under
	 * copyTarget. The list passed in must be modifiable, because missing, non-file and unreadable
	 * entries are removed from it in place.
	 */
	public Collection<Path> relocateCompileCommands(List<Path> ccFiles) {
		// Cleared first so a second call on the same instance reports only its own refusals.
		foldersWithForbiddenCopies.clear();
		for(Iterator<Path> ccfilesIt=ccFiles.iterator();ccfilesIt.hasNext();){
			Path ccFile=ccfilesIt.next();
			if(!ccFile.toFile().exists()){
				LOGGER.warn("File "+ccFile+" does not exist. Ignoring it...");
				ccfilesIt.remove();
				continue;
			}
			if(!ccFile.toFile().isFile()){
				LOGGER.warn(ccFile+" should be a file. Ignoring it...");
				ccfilesIt.remove();
				continue;
			}
			if(!ccFile.toFile().canRead()){
				LOGGER.warn("Cannot read "+ccFile+". Ignoring it...");
				ccfilesIt.remove();
				continue;
			}
		}
		final CompileCommandsCache ccCache=new CompileCommandsCache(projectRoot, Optional.of(ccFiles));
		ccFiles.parallelStream().forEach(ccCache::loadCompileCommand);
		ccCache.removeNonExistingFile();
		final HeaderCCGenerator ccgen=new HeaderCCGenerator(projectRoot,ccCache,sysPathCache);
		ccgen.generateCompileCommands4Headers(ccCache.getKnownSources());
		final Set<Path> externalIncludes=ccgen.getExternalIncludes();
		// Refusals found while copying the external headers join those recorded later by copy, so
		// one warning covers both.
		foldersWithForbiddenCopies.addAll(copyExternalHeadersIfAllowed(externalIncludes));
		// Output files are numbered in the order parallel workers reach them, not in input order,
		// hence the atomic counter and the concurrent map of new name to relocated source path.
		AtomicInteger fileCounter = new AtomicInteger();
		ConcurrentHashMap<String, String> ccLocations = new ConcurrentHashMap<>(ccFiles.size());
		ccFiles.parallelStream().forEach(ccFile -> relocateCompileCommandsFile(ccFile, ccCache, fileCounter, ccLocations));
		// No index is written when no file kept any command.
		if(!ccLocations.isEmpty()) {
			Path indexFile = Relocator.getIndexFile(dalveviaTarget);
			try (BufferedWriter out = Files.newBufferedWriter(indexFile, StandardCharsets.UTF_8)) {
				Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
				gson.toJson(ccLocations, new TypeToken<Map<String, String>>() {}.getType(), out);
			} catch (IOException | JsonIOException e) {
				throw new RuntimeException("Error while serializing the index of compile_commands.json files to " + indexFile, e);
			}
		}
		List<Path> currentSources = new ArrayList<>();
		for (Path ccFile : ccFiles) {
			for (AbstractCompileCommand command : ccCache.getFileContent(ccFile)) {
				currentSources.add(command.getFile());
			}
		}
		try {
			// The copy folder exists only if something was copied; otherwise only the command
			// sources are returned.
			if (Files.exists(copyTarget)) {
				try (Stream<Path> copies = Files.walk(copyTarget)) {
					copies.filter(file -> Files.isRegularFile(file)).forEach(currentSources::add);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (!foldersWithForbiddenCopies.isEmpty()) {
			List<Path> foldersWithForbiddenCopies = new ArrayList<>(this.foldersWithForbiddenCopies);
			// Sorted so the warning lists folders in a stable order despite the concurrent set.
			foldersWithForbiddenCopies.sort(Comparator.naturalOrder());
			StringBuilder msg = new StringBuilder();
			msg.append("Some ");
			if (foldersWithForbiddenCopies.size() == 1) {
				msg.append("directory was");
			} else {
				msg.append("directories were");
			}
			msg.append(" referenced in a compile_commands.json but access to the ");
			if (foldersWithForbiddenCopies.size() == 1) {
				msg.append("directory");
			} else {
				msg.append("directories");
			}
			msg.append(" is not granted. See --allow-access option of the command line. ");
			if (foldersWithForbiddenCopies.size() == 1) {
				msg.append("Directory : ").append(foldersWithForbiddenCopies.get(0));
			} else {
				msg.append("Directories : ");
				foldersWithForbiddenCopies.forEach(dir -> msg.append("\n  - ").append(dir.toString()));
			}
			LOGGER.warn(msg.toString());
		}
		return currentSources;
	}

	/**
	 * Writes one input file's surviving commands to a numbered JSON in dalveviaTarget. Commands of
	 * language OTHER are skipped, and a command throwing any RuntimeException, such as the root
	 * check in relocateCompileCommand or a Preconditions failure, is logged and dropped without
	 * losing the rest of the file.
	 */
	private void relocateCompileCommandsFile(Path ccFile, CompileCommandsCache ccCache, AtomicInteger fileCounter, ConcurrentHashMap<String, String> ccLocations) {
		Collection<AbstractCompileCommand> compileCommands = ccCache.getFileContent(ccFile);
		ArrayList<CompileCommandDTO> newCompileCommands = new ArrayList<>(compileCommands.size());
		for(AbstractCompileCommand cc : compileCommands){
			try {
				if(cc.getLanguage()!= AbstractCompileCommand.Language.OTHER){
					newCompileCommands.add(relocateCompileCommand(ccFile, cc));
				}
			} catch (RuntimeException e) {
				LOGGER.warn("Failed to adapt compile command for file {} in {}. Reason: {}. Ignoring this command.",cc.getFile(),ccFile,e.getMessage());
			}
		}
		if(!newCompileCommands.isEmpty()) {
			// A number is taken only once at least one command survived; a failure further down
			// still consumes it and leaves a gap.
			String newCCFileName = "compile_commands_" + fileCounter.incrementAndGet() + ".json";
			Path newCCPath = dalveviaTarget.resolve(newCCFileName);
			try {
				Files.createDirectories(dalveviaTarget);
			} catch (IOException e) {
				String msg = "Error while creating directory " + dalveviaTarget + ". Ignoring file " + ccFile + ".";
				LOGGER.error(msg, e);
				return;
			}
			try (BufferedWriter out = Files.newBufferedWriter(newCCPath, StandardCharsets.UTF_8)) {
				Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
				gson.toJson(newCompileCommands, new TypeToken<List<CompileCommandDTO>>() {}.getType(), out);
			} catch (IOException | JsonIOException e) {
				LOGGER.error("Error while serializing the translation of " + ccFile + " to " + newCCPath + ". Ignoring this file.", e);
				return;
			}
			// relocatable needs the original file's absolute path to lie inside projectRoot,
			// otherwise its checkArgument throws out of this method.
			ccLocations.put(newCCFileName, relocatable(newCCPath, ccFile.toString()));
		}
	}

	/**
	 * The command's file is relocated against the command directory, while the directory itself is
	 * relocated against the parent of the compile_commands.json. The compiler path is kept as is
	 * and followed by one -isystem per system include of that compiler, e.g. /usr/bin/gcc -isystem
	 * $CCFILES/usr/include.
	 */
	protected CompileCommandDTO relocateCompileCommand(Path ccFile, AbstractCompileCommand cc) {
		Path directory=cc.getDirectory().normalize();
		if(!directory.startsWith(projectRoot)) {
			throw new IllegalArgumentException("Project root should contain the directories referenced in compile_commands.json, i.e., "+directory.toString());
		}
		String newFile=relocatable(directory,copyLibsIfNeeded(directory,cc.getFile().toString()));
		String newDirectory=relocatable(ccFile.getParent(),cc.getDirectory().toString());
		CompileCommandDTO newCC;
		if(cc.getCompiler()!=null){
			StringBuilder newCommand=new StringBuilder();
			// Each argument is escaped once relocated, so that splitting the command gives back
			// arguments holding blanks or quotes, such as -DMSG="a b", unchanged.
			newCommand.append(AbstractCompileCommand.Argument.escape(cc.getCompiler().toString()));
			for(Path sysInclude:sysPathCache.getSystemIncludes(cc.getLanguage(),cc.getCompiler())){
				String sysInc=relocatedSysPath.getUnchecked(sysInclude);
				newCommand.append(" -isystem ").append(AbstractCompileCommand.Argument.escape(sysInc));
			}

			// Starts at 1 because the compiler written above takes the place of the first
			// argument.
			for(int i=1;i<cc.getArguments().size();i++){
				newCommand.append(' ');
				String option=cc.getArguments().get(i).toString();
				StringBuilder newOption=new StringBuilder();
				relocateOption(directory, newOption, option);
				newCommand.append(AbstractCompileCommand.Argument.escape(newOption.toString()));
			}
			newCC=new CompileCommandDTO(newDirectory,newCommand.toString(),newFile,new ArrayList<>());
		} else {
			// Without a compiler the command string is null, and the arguments list is empty in
			// both branches.
			newCC=new CompileCommandDTO(newDirectory,null,newFile,new ArrayList<>());
		}
		return newCC;
	}

	/**
	 * Appends the relocated form of one argument; the order of checks decides how it is split.
	 * Anything not starting with '-' is taken as a path.
	 */
	private void relocateOption(Path directory, StringBuilder newCommand, String option) {
		if(!option.startsWith("-")){
			String newFile=copyLibsIfNeeded(directory,option);
			newCommand.append(relocatable(directory,newFile));
			return;
		}
		// Comma lists are split and each piece handled alone: -Wl,-rpath,/opt/lib keeps -Wl and
		// -rpath and relocates /opt/lib, which does not start with '-'.
		if(option.indexOf(',')>0){
			boolean first=true;
			for(String subOption:option.split(",")){
				if(first){ first=false;}
				else{newCommand.append(',');}
				relocateOption(directory,newCommand,subOption);
			}
			return;
		}
		int eq=option.indexOf('=');
		// For --sysroot=/opt/sdk the text up to and including '=' is kept and /opt/sdk is
		// relocated.
		if(eq>0){
			newCommand.append(option.substring(0,eq+1));
			String arg=option.substring(eq+1);
			newCommand.append(relocatable(directory,copyLibsIfNeeded(directory,arg)));
			return;
		}
		// The first listed option name that prefixes the argument is kept and the remainder is
		// relocated, so the list order decides between names that prefix one another.
		for(String knownOption:AbstractCompileCommand.Argument.OPTIONS_WITH_ARG){
			if(option.startsWith(knownOption)){
				newCommand.append(knownOption);
				String arg = option.substring(knownOption.length());
				newCommand.append(relocatable(directory,copyLibsIfNeeded(directory,arg)));
				return;
			}
		}
		// Short options such as -c or -O reach here only when no known name matched, and pass
		// unchanged.
		if(option.length()<=2){
			newCommand.append(option);
			return;
		}
		// Unknown option holding a separator: the text before the first separator is kept and the
		// rest, from the separator on, is relocated as a path.
		int fileSeparatorIdx = option.indexOf(File.separatorChar);
		if(fileSeparatorIdx>-1){
			LOGGER.warn("Option seems to contain a path but option name is unknown and path start is unknown: "+option);
			if(File.separatorChar=='\\'){
				/* if it is a windows path, starts with a drive name, e.g., "D:\\", though we want to keep
				 * only the path if is starts with another prefix e.g. = or a second character of option :
				 * names are short...
				 */
				if(fileSeparatorIdx>2 && option.charAt(fileSeparatorIdx-1)==':' &&
						CharMatcher.inRange('a','z').or(CharMatcher.inRange('A','Z'))
						.matches(option.charAt(fileSeparatorIdx-2))){
					// For -XC:\lib the separator is at index 4, ':' at 3 and the letter C at 2, so
					// -X is kept and C:\lib is relocated.
					newCommand.append(option.substring(0, fileSeparatorIdx-2));
					String arg = option.substring(fileSeparatorIdx-2);
					newCommand.append(relocatable(directory, copyLibsIfNeeded(directory, arg)));
					return;
				}else{
					newCommand.append(option.replaceAll(".{2,}",""));
					return;
				}
			}
			newCommand.append(option.substring(0,fileSeparatorIdx));
			String arg = option.substring(fileSeparatorIdx);
			newCommand.append(relocatable(directory, copyLibsIfNeeded(directory, arg)));
			return;
		}else{
			// Option is alone: maybe not needed for compilation
			newCommand.append(option);
			return;
		}
	}

	/**
	 * A string that is not a valid path, such as a macro, is returned untouched.
	 */
	protected String copyLibsIfNeeded(Path directory, String resource) {
		Path resourcePath;
		try{
			resourcePath=Paths.get(resource);
		}catch(InvalidPathException e){
			// resource may be a macro etc. Do not alter it
			return resource;
		}
		return copyLibsIfNeeded(directory,resource,resourcePath);
	}

	/**
	 * Relative paths without a ".." element are returned as is. With one, they are resolved
	 * against the command directory: if still inside the root they are kept, otherwise copied and
	 * returned relative to that directory. Absolute paths inside the root are kept, and the rest
	 * are copied and returned absolute. For example, from /proj/build, ../../ext/a.h resolves to
	 * /ext/a.h and becomes the relative path to copyTarget/ext/a.h.
	 */
	protected String copyLibsIfNeeded(Path directory, String resource, Path resourcePath) {
		if(!resourcePath.isAbsolute()){
			// The resource is relative
			if (Lists.newArrayList(resourcePath.iterator()).contains(Paths.get(".."))) {
				// The path contains ".."
				resourcePath = directory.resolve(resourcePath).normalize();
				if (resourcePath.startsWith(projectRoot)) {
					// The path does not reference something outside of the
					// project
					return resource;
				} else {
					return copy(directory, resource);
				}
			}else{
				return resource;
			}
		}
		if (resourcePath.normalize().startsWith(projectRoot)) {
			// The path is absolute and does not reference something outside of
			// the project
			return resource;
		}
		return copy(null,resource);
	}

	/**
	 * Copies only the white-listed includes into the mirrored layout and returns the distinct
	 * parent folders of the refused ones, or an empty list when none were refused.
	 */
	private List<Path> copyExternalHeadersIfAllowed(Set<Path> externalIncludesSet) {
		int sourceSize = externalIncludesSet.size();
		ArrayList<Path> externalIncludes = new ArrayList<>(sourceSize);
		externalIncludesSet.stream().filter(this::copyAllowed).forEach(externalIncludes::add);
		List<Path> foldersWithForbiddenCopies;
		if(externalIncludes.size() != sourceSize) {
			foldersWithForbiddenCopies = externalIncludesSet.stream().filter(p -> !copyAllowed(p)).map(Path::getParent).distinct().collect(Collectors.toList());
		} else {
			foldersWithForbiddenCopies = ImmutableList.of();
		}
		externalIncludes.sort(Comparator.naturalOrder());
		List<Path> folders = externalIncludes.stream().map(Path::getParent).distinct().collect(Collectors.toList());
		folders.sort(Comparator.naturalOrder());
		for(Path folder:folders){
			try {
				// A failed folder creation is only logged; copying the files meant for it then
				// fails and is logged per file below.
				Files.createDirectories(copyTarget.resolve(folder.getRoot().relativize(folder)));
			} catch (IOException e) {
				LOGGER.error("Error while copying includes");
			}
		}
		for(Path src:externalIncludes){
			try {
				Files.copy(src,copyTarget.resolve(src.getRoot().relativize(src)),StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				LOGGER.warn("Failed to copy an external include file: ignoring it.",e);
			}
		}
		return foldersWithForbiddenCopies;
	}

	/**
	 * Requires a null or absolute in-project directory, and a resolved path that is outside the
	 * project and not one of its ancestors. Returns the copy location, absolute for absolute input
	 * and relative to directory otherwise. From /proj/build, ../../usr/lib/ gives the path to
	 * copyTarget/usr/lib relative to /proj/build, with the trailing separator kept.
	 */
	protected String copy(Path directory, String toCopy) {
		final Path path = Paths.get(toCopy);
		final boolean toCopyWasAbsolute = path.isAbsolute();
		final Path pathToCopy = (toCopyWasAbsolute ? path : directory.resolve(path)).normalize();
		Preconditions.checkArgument(directory == null || directory.isAbsolute() && directory.startsWith(projectRoot));
		Preconditions.checkArgument(!pathToCopy.startsWith(projectRoot), "Cannot copy a resource already in the project");
		Preconditions.checkArgument(!projectRoot.startsWith(pathToCopy), "Copying a parent directory of the project in the project is not supported");
		try {
			// For a file, only its parent folder is created here; the file itself is copied by the
			// walk.
			final Path folder = Files.isDirectory(pathToCopy) ? pathToCopy : pathToCopy.getParent();
			final Path folder4Copy = copyTarget.resolve(folder.getRoot().relativize(folder));
			final boolean fullyAllowed = copyAllowed(pathToCopy);
			Files.createDirectories(folder4Copy);
			// The walk runs only when copyAllExternalHeaders is set and the path is inside a
			// white-listed folder or on the way to one. A path refused outright is recorded whole;
			// when copyAllExternalHeaders is false, nothing is checked or recorded.
			if (!copyAllExternalHeaders || (fullyAllowed || partialCopyAllowed(pathToCopy))) {
				if (copyAllExternalHeaders) {
					//file.walkFileTree with filter
					Files.walkFileTree(pathToCopy, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
							// Folders above a white-listed one are entered so allowed subtrees can
							// be reached, but their own files are copied only if copyAllowed
							// passes, because fullyAllowed was decided once for the start path.
							if (fullyAllowed || partialCopyAllowed(dir)) {
								Files.createDirectories(getTargetPath(dir));
								return FileVisitResult.CONTINUE;
							} else {
								foldersWithForbiddenCopies.add(dir);
								return FileVisitResult.SKIP_SUBTREE;
							}
						}

						@Override
						public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
							if (exc != null) {
								LOGGER.warn("Failed to copy some potential resource: the resource may also be missing at analysis time", exc);
							}
							return FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
							if (fullyAllowed || copyAllowed(file)) {
								Files.copy(file, getTargetPath(file), StandardCopyOption.REPLACE_EXISTING);
							} else {
								foldersWithForbiddenCopies.add(file);
							}
							return FileVisitResult.CONTINUE;
						}

						private Path getTargetPath(Path file) {
							return copyTarget.resolve(file.getRoot().relativize(file));
						}

						@Override
						public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
							LOGGER.warn("Failed to copy some potential resource: the resource may also be missing at analysis time", exc);
							return FileVisitResult.CONTINUE;
						}
					});
				}
			} else {
				foldersWithForbiddenCopies.add(pathToCopy);
			}
		} catch (IOException e) {
			// The rewritten path is returned even after an I/O error, so the command may point at
			// a location left empty.
			LOGGER.warn("Failed to copy some potential resource: the resource may also be missing at analysis time",e);
		}
		final String suffix = toCopy.endsWith(File.separator) ? File.separator : "";
		final Path copiedTo = copyTarget.resolve(pathToCopy.getRoot().relativize(pathToCopy));
		if(toCopyWasAbsolute){
			return copiedTo.toString() + suffix;
		}else{
			return directory.relativize(copiedTo).toString() + suffix;
		}
	}

	/**
	 * Also true for ancestors of an allowed folder: with /opt/sdk allowed, /opt passes so a walk
	 * can descend to it. Path.startsWith compares whole elements, so /opt/sdk2 is not under
	 * /opt/sdk.
	 */
	private boolean partialCopyAllowed(Path path) {
		for(Path allowed : whiteListFolders){
			if(path.startsWith(allowed) || allowed.startsWith(path)){
				return true;
			}
		}
		return false;
	}

	private boolean copyAllowed(Path path) {
		for(Path allowed : whiteListFolders){
			if(path.startsWith(allowed)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns a path into its portable form. Relative input is checked to resolve inside the root
	 * against directory, which must then be non-null, and returned with '/' separators. Absolute
	 * input must be inside the root: the root itself gives $ROOT, paths under copyTarget give
	 * $CCFILES/..., and others give $ROOT/..., e.g. /proj/src/a.c gives $ROOT/src/a.c.
	 */
	protected String relocatable(Path directory, String file){
		try{
			Paths.get(file);
		}catch(InvalidPathException e){
			// this option may contain macros etc.
			return file;
		}
		Preconditions.checkArgument(projectRoot.normalize().equals(projectRoot));
		Preconditions.checkArgument(directory==null || directory.normalize().equals(directory));
		Path filePath=Paths.get(file).normalize();
		if(!filePath.isAbsolute()){
			// Options have already been made relocatable or they are using the copy target, in this case
			Preconditions.checkState(directory.resolve(file).normalize().startsWith(projectRoot));
			if(File.separatorChar=='\\'){
				return file.replace('\\','/');
			}else {
				return file;
			}
		}
		Preconditions.checkArgument(filePath.startsWith(projectRoot));
		// normalize drops a trailing separator, so it is read from the raw string and written back
		// as '/'.
		final String suffix = file.endsWith(File.separator) ? "/" : "";
		if(filePath.equals(projectRoot)){
			return "$ROOT" + suffix;
		}
		final Path reference;
		final String prefixVar;
		// Checked before the root case so copies inside the project get $CCFILES rather than a
		// longer $ROOT path.
		if(filePath.startsWith(copyTarget)){
			reference = copyTarget;
			prefixVar = "CCFILES";
		}else{
			Preconditions.checkState(filePath.startsWith(projectRoot));
			reference = projectRoot;
			prefixVar = "ROOT";
		}
		final Path relative=reference.relativize(filePath);
		if(File.separatorChar=='\\'){
			// Components are joined with '/' so the output uses forward slashes on every platform.
			return "$"+prefixVar+"/"+Streams.stream(relative).map(Path::toString).collect(Collectors.joining("/")) + suffix;
		}else{
			return "$"+prefixVar+"/"+relative + suffix;
		}
	}
}
