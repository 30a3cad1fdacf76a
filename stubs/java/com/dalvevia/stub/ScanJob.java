package com.dalvevia.stub;

import com.dalvevia.scanner.scan.ScanStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One scan of an uploaded zip: run in the background, file by file, applying the rules of a
 * repository to every line of every text file. Also reads the text files of a zip for the
 * query and resource calls.
 */
final class ScanJob implements Runnable {

    /** A finding: a source line where a rule's pattern is found. */
    record Finding(String id, RuleRepository.Rule rule, String file, int line, String code) {

        /** A hash of the rule and the line's code, so it survives the line moving. */
        String hash() {
            return digest("SHA-256", rule.id() + "|" + file + "|" + code.trim());
        }
    }

    private final byte[] zip;
    private final RuleRepository repository;
    private ScanStatus.State state = ScanStatus.State.RUNNING;
    private String message;
    private int tasksDone;
    private int expectedTasks;
    private int linesOfCode;
    private List<Finding> findings = List.of();
    private Instant end;

    private ScanJob(byte[] zip, RuleRepository repository) {
        this.zip = zip;
        this.repository = repository;
    }

    /** A scan to run, of the given zip with the given rules. */
    static ScanJob of(byte[] zip, RuleRepository repository) {
        return new ScanJob(zip, repository);
    }

    /** A scan refused at launch; it stays REJECTED with the given reason. */
    static ScanJob rejected(String reason) {
        ScanJob job = new ScanJob(new byte[0], null);
        job.state = ScanStatus.State.REJECTED;
        job.message = reason;
        job.end = Instant.now();
        return job;
    }

    @Override
    public void run() {
        Map<String, String> files;
        try {
            files = textFiles(zip);
        } catch (IOException e) {
            finish(ScanStatus.State.FAILURE, "Unreadable zip: " + e.getMessage(), List.of());
            return;
        }
        synchronized (this) {
            expectedTasks = files.size();
        }
        List<Finding> found = new ArrayList<>();
        for (Map.Entry<String, String> file : files.entrySet()) {
            String[] lines = file.getValue().split("\r\n|\r|\n");
            int locs = 0;
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].isBlank()) {
                    locs++;
                }
                for (RuleRepository.Rule rule : repository.rules()) {
                    if (rule.pattern().matcher(lines[i]).find()) {
                        String id = digest("SHA-1", rule.id() + "|" + file.getKey() + "|" + (i + 1)).substring(0, 16);
                        found.add(new Finding(id, rule, file.getKey(), i + 1, lines[i]));
                    }
                }
            }
            synchronized (this) {
                linesOfCode += locs;
                tasksDone++;
            }
        }
        found.sort(Comparator.comparing(Finding::file).thenComparingInt(Finding::line)
                .thenComparing(f -> f.rule().id()));
        finish(ScanStatus.State.SUCCESS, null, found);
    }

    private synchronized void finish(ScanStatus.State state, String message, List<Finding> findings) {
        this.state = state;
        this.message = message;
        this.findings = List.copyOf(findings);
        this.end = Instant.now();
    }

    /** A copy of the current status. */
    synchronized ScanStatus status() {
        ScanStatus status = new ScanStatus();
        status.setState(state);
        status.setMessage(message);
        status.setTasksDone(tasksDone);
        status.setExpectedAmountOfTasks(expectedTasks);
        return status;
    }

    synchronized boolean isRunning() {
        return state == ScanStatus.State.RUNNING;
    }

    synchronized boolean isSuccess() {
        return state == ScanStatus.State.SUCCESS;
    }

    synchronized List<Finding> findings() {
        return findings;
    }

    synchronized int linesOfCode() {
        return linesOfCode;
    }

    synchronized Instant end() {
        return end;
    }

    int zipSize() {
        return zip.length;
    }

    /** Findings of the given severity. */
    int count(String severity) {
        return (int) findings().stream().filter(f -> f.rule().severity().equals(severity)).count();
    }

    /**
     * The text files of a zip (entries without a NUL byte), by entry name, in zip order.
     * @throws IOException when the bytes are not a readable zip
     */
    static Map<String, String> textFiles(byte[] zip) throws IOException {
        boolean zipMagic = zip.length >= 4 && zip[0] == 'P' && zip[1] == 'K'
                && ((zip[2] == 3 && zip[3] == 4) || (zip[2] == 5 && zip[3] == 6));
        if (!zipMagic) {
            throw new IOException("not a zip archive");
        }
        Map<String, String> files = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                byte[] content = in.readAllBytes();
                boolean text = true;
                for (byte b : content) {
                    if (b == 0) {
                        text = false;
                        break;
                    }
                }
                if (text) {
                    files.put(entry.getName(), new String(content, StandardCharsets.UTF_8));
                }
            }
        }
        return files;
    }

    private static String digest(String algorithm, String text) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return HexFormat.of().formatHex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
