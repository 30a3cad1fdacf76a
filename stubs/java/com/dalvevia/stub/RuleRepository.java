package com.dalvevia.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A rule repository of the stand-in: one rule per line, written
 * {@code id|severity|name|tags|remediation|regex}.
 * Severity is critical, major or minor; tags are comma-separated; tags and remediation may be
 * empty; the regex is the rest of the line, so it may hold '|'. Blank lines and lines starting
 * with '#' are ignored.
 */
final class RuleRepository {

    /** Class-path location of the stand-in's default repository. */
    static final String DEFAULT_RESOURCE = "default-rules.txt";

    static final Set<String> SEVERITIES = Set.of("critical", "major", "minor");

    /** One rule: a finding for every source line where its pattern is found. */
    record Rule(String id, String severity, String name, List<String> tags, String remediation,
            Pattern pattern) {

        /** The rule as described by api/issues/rule. */
        String description() {
            StringBuilder text = new StringBuilder("Flags every source line matching /" + pattern.pattern() + "/.");
            if (!tags.isEmpty()) {
                text.append(" Tags: ").append(String.join(", ", tags)).append('.');
            }
            if (remediation != null) {
                text.append(" Remediation: ").append(remediation);
            }
            return text.toString();
        }
    }

    private final String text;
    private final List<Rule> rules;

    private RuleRepository(String text, List<Rule> rules) {
        this.text = text;
        this.rules = rules;
    }

    /**
     * Parses a repository file.
     * @throws IllegalArgumentException naming the first line that is not a valid rule
     */
    static RuleRepository parse(String text) {
        List<Rule> rules = new ArrayList<>();
        String[] lines = text.split("\r\n|\r|\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", 6);
            if (fields.length < 6) {
                throw new IllegalArgumentException("line " + (i + 1) + ": expecting id|severity|name|tags|remediation|regex");
            }
            String id = fields[0].trim();
            String severity = fields[1].trim().toLowerCase(Locale.ROOT);
            if (id.isEmpty() || !SEVERITIES.contains(severity)) {
                throw new IllegalArgumentException("line " + (i + 1) + ": expecting an id and a severity among " + SEVERITIES);
            }
            if (rules.stream().anyMatch(r -> r.id().equals(id))) {
                throw new IllegalArgumentException("line " + (i + 1) + ": rule " + id + " given twice");
            }
            List<String> tags = fields[3].isBlank() ? List.of()
                    : Arrays.stream(fields[3].split(",")).map(String::trim).filter(t -> !t.isEmpty()).toList();
            String remediation = fields[4].isBlank() ? null : fields[4].trim();
            try {
                rules.add(new Rule(id, severity, fields[2].trim(), tags, remediation, Pattern.compile(fields[5])));
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("line " + (i + 1) + ": bad regex: " + e.getDescription());
            }
        }
        return new RuleRepository(text, Collections.unmodifiableList(rules));
    }

    /** The default repository, read from the class path. */
    static RuleRepository defaults() {
        try (InputStream in = RuleRepository.class.getClassLoader().getResourceAsStream(DEFAULT_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("missing class-path resource " + DEFAULT_RESOURCE);
            }
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file as it was given. */
    String text() {
        return text;
    }

    List<Rule> rules() {
        return rules;
    }

    Optional<Rule> rule(String id) {
        return rules.stream().filter(r -> r.id().equals(id)).findFirst();
    }
}
