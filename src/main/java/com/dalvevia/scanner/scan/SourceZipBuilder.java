/*
 * Packs the chosen files of a project directory into a zip archive. The constructor keeps the
 * included extensions, plus the extra resource paths whose extension is not already covered by
 * them. pack walks the directory tree, skipping hidden folders, and asks a fresh SourcePredicate
 * per call whether each file goes in. Jar files are written uncompressed, and each jar file name
 * is added only once per call. A file that cannot be read or added is logged and skipped; failing
 * to open the zip or walk the tree is logged too, and pack then returns without throwing.
 */
package com.dalvevia.scanner.scan;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceZipBuilder {

    /**
     * Filter holding per-pack state in libraries, so one instance should serve only one pack call.
     */
    private static class SourcePredicate implements Predicate<Path> {

        private final Set<Path> includedResources;
        private final Set<String> includedExtensions;
        private final Set<String> librariesExtensions;
        private final Set<String> libraries;

        public SourcePredicate(Set<Path> includedResources, Set<String> includedExtensions,
                Set<String> librariesExtensions) {
            super();
            this.includedResources = includedResources;
            this.includedExtensions = includedExtensions;
            this.librariesExtensions = librariesExtensions;
            // File names of library files already accepted; because test adds to it, a second
            // "x.jar" in another folder makes add return false and that copy is left out.
            this.libraries = new HashSet<>();
        }

        @Override
        public boolean test(java.nio.file.Path path) {
            // Hidden files are refused before anything else, even when they are listed as included
            // resources.
            if (path.getFileName().toString().startsWith(".")) {
                return false;
            }
            // Explicit resources, such as the relocated C sources handed in by the launcher, pass
            // whatever their extension.
            if (includedResources.contains(path)) {
                return true;
            }

            // The extension has no dot and is taken after the last one, e.g. "lib.tar.gz" gives
            // "gz" and "Makefile" gives "".
            String fileExtension = FilenameUtils.getExtension(path.getFileName().toString());
            if (includedExtensions.contains(fileExtension)) {
                if (isLibrary(fileExtension)) {
                    // Not sure about that, we might lose the fact that two different version
                    // might exist
                    return libraries.add(path.getFileName().toString());
                } else {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only "jar" is passed as a library extension by pack, so this is true only for jar files.
         */
        public boolean isLibrary(String fileExtension) {
            return librariesExtensions.contains(fileExtension);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(SourceZipBuilder.class);

    private final Set<String> includedExtensions;
    private final ImmutableSet<Path> includedResources;

    public SourceZipBuilder(Set<String> includedExtensions, Collection<Path> includedResources) {
        super();
        this.includedExtensions = includedExtensions;
        // Resources whose extension is already included are dropped here, because test accepts
        // them by extension anyway; e.g. with extensions {"c","h"}, "main.c" is dropped and
        // "rules.mk" is kept.
        this.includedResources = includedResources.stream().filter(
                p -> !includedExtensions.contains(FilenameUtils.getExtension(p.getFileName().toString())))
                .collect(ImmutableSet.toImmutableSet());
    }

    /**
     * Both paths must be absolute, or Preconditions throws IllegalArgumentException; entry names
     * are paths relative to directory, so "/w/app/src/a.c" packed from "/w/app" becomes "src/a.c".
     */
    public void pack(Path directory, Path zipFilePath) {
        Preconditions.checkArgument(directory.isAbsolute());
        Preconditions.checkArgument(zipFilePath.isAbsolute());

        // Built per call so the jar de-duplication set starts empty on every pack.
        final SourcePredicate predicate = new SourcePredicate(includedResources, includedExtensions,
                ImmutableSet.of("jar"));

        // try-with-resources closes the stream, which writes the zip's central directory; without
        // it the archive would be unreadable.
        try (final ZipOutputStream zipOutputStream = new ZipOutputStream(Files.newOutputStream(zipFilePath))) {
            Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    String folderName = dir.getFileName().toString();
                    // Skips hidden folders such as ".git" but not "." itself, which is what the
                    // walk reports for a relative start, nor the packed directory itself.
                    if (folderName.startsWith(".") && folderName.length() > 1 && !dir.equals(directory)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // The zip being written is skipped so it is never read into itself when it
                    // lies under the packed directory.
                    if (!file.equals(zipFilePath) && predicate.test(file)) {
                        String fileExtension = com.google.common.io.Files.getFileExtension(file.getFileName().toString());
                        try {
                            final byte[] bytes = Files.readAllBytes(file);
                            ZipEntry zipEntry = new ZipEntry(directory.relativize(file).toString());
                            // ZipOutputStream requires size and CRC on a STORED entry before
                            // putNextEntry, otherwise it throws ZipException; both are computed
                            // here from the file's bytes and length.
                            if (predicate.isLibrary(fileExtension)) {
                                zipEntry.setMethod(ZipEntry.STORED);
                                zipEntry.setSize(file.toFile().length());
                                CRC32 crc32 = new CRC32();
                                crc32.update(bytes);
                                zipEntry.setCrc(crc32.getValue());
                            }
                            zipOutputStream.putNextEntry(zipEntry);
                            zipOutputStream.write(bytes);
                            zipOutputStream.closeEntry();

                        } catch (Exception e) {
                            LOGGER.error("Unable to zip an entry", e);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // The error is only logged, so a caller sees no exception and may go on to use a
            // partial or empty zip.
            LOGGER.error("Unable to zip directory {}", directory, e);
        }
    }
}
