package com.dalvevia.stub;

import com.dalvevia.scanner.api.PageableBody;
import com.dalvevia.scanner.api.issues.BestFix;
import com.dalvevia.scanner.api.issues.BestFixPoint;
import com.dalvevia.scanner.api.issues.CodeFragment;
import com.dalvevia.scanner.api.issues.Detector;
import com.dalvevia.scanner.api.issues.Diagnostic;
import com.dalvevia.scanner.api.issues.Issue;
import com.dalvevia.scanner.api.issues.PropagationPath;
import com.dalvevia.scanner.api.issues.Remediation;
import com.dalvevia.scanner.api.issues.RemediationProposal;
import com.dalvevia.scanner.api.issues.Remediations;
import com.dalvevia.scanner.api.issues.ScanRuleDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Issue calls of the stand-in: the findings of a project's latest successful scan, searched and
 * paged, the details of one finding, and rule details.
 */
final class IssueEndpoints {

    /** Every stand-in finding is certain: a minBelief above this keeps none. */
    private static final int BELIEF = 100;

    private final ScanServiceStandIn service;

    IssueEndpoints(ScanServiceStandIn service) {
        this.service = service;
    }

    void routes() {
        service.route("GET", "api/issues/all", this::all);
        service.route("GET", "api/issues/search", call -> search(call, f -> true));
        service.route("GET", "api/issues/searchInFile", call -> {
            String file = call.required("file");
            search(call, f -> f.file().equals(file));
        });
        ScanServiceStandIn.Handler inFiles = call -> {
            List<String> files = call.list("files");
            search(call, f -> files != null && files.contains(f.file()));
        };
        service.route("GET", "api/issues/searchInFiles", inFiles);
        service.route("POST", "api/issues/searchInFiles", inFiles);
        service.route("GET", "api/issues/diagnostic", this::diagnostic);
        service.route("GET", "api/issues/bestfix", this::bestfix);
        service.route("GET", "api/issues/remediations", this::remediations);
        service.route("GET", "api/issues/paths", call -> call.json(200, List.of(path(finding(call)))));
        service.route("GET", "api/issues/rule", this::rule);
    }

    private void all(Call call) throws IOException {
        ProjectState project = service.project(call.required("pid"));
        boolean withHash = Boolean.parseBoolean(call.param("withHash"));
        long minBelief = call.number("minBelief", 0);
        List<Issue> issues = minBelief > BELIEF ? List.of()
                : project.findings().stream().map(f -> issue(f, withHash)).toList();
        call.json(200, issues);
    }

    /**
     * A page of the findings kept by the filters: severities, rules and tags (comma-separated,
     * any of), filter (a case-insensitive part of the file, rule id or rule name).
     */
    private void search(Call call, Predicate<ScanJob.Finding> where) throws IOException {
        ProjectState project = service.project(call.required("pid"));
        List<String> severities = call.list("severities");
        List<String> rules = call.list("rules");
        List<String> tags = call.list("tags");
        String filter = call.param("filter");
        boolean withHash = Boolean.parseBoolean(call.param("withHash"));
        long page = call.number("page", 0);
        long size = call.number("size", 20);
        if (page < 0 || size < 1) {
            throw new Call.Failure(400, "Expecting page >= 0 and size >= 1");
        }
        Stream<ScanJob.Finding> found = project.findings().stream().filter(where);
        if (severities != null) {
            found = found.filter(f -> severities.stream().anyMatch(s -> s.equalsIgnoreCase(f.rule().severity())));
        }
        if (rules != null) {
            found = found.filter(f -> rules.contains(f.rule().id()));
        }
        if (tags != null) {
            found = found.filter(f -> f.rule().tags().stream().anyMatch(tags::contains));
        }
        if (filter != null && !filter.isBlank()) {
            String part = filter.toLowerCase(Locale.ROOT);
            found = found.filter(f -> (f.file() + "\n" + f.rule().id() + "\n" + f.rule().name())
                    .toLowerCase(Locale.ROOT).contains(part));
        }
        List<ScanJob.Finding> all = found.toList();
        PageableBody<Issue> body = new PageableBody<>();
        body.setContent(all.stream().skip(page * size).limit(size).map(f -> issue(f, withHash)).toList());
        body.setNumber((int) page);
        body.setFirst(page == 0);
        body.setLast((page + 1) * size >= all.size());
        call.json(200, body);
    }

    private static Issue issue(ScanJob.Finding finding, boolean withHash) {
        Issue issue = new Issue();
        issue.setId(finding.id());
        issue.setRule(finding.rule().id());
        issue.setSeverity(finding.rule().severity());
        issue.setTags(finding.rule().tags());
        issue.setFile(finding.file());
        issue.setLine(finding.line());
        if (withHash) {
            issue.setHash(finding.hash());
        }
        return issue;
    }

    /** The finding of the "pid" and "issue" parameters; 404 when unknown. */
    private ScanJob.Finding finding(Call call) {
        ProjectState project = service.project(call.required("pid"));
        String id = call.required("issue");
        return project.findings().stream().filter(f -> f.id().equals(id)).findFirst()
                .orElseThrow(() -> new Call.Failure(404, "No issue " + id + " in project " + call.param("pid")));
    }

    private static CodeFragment fragment(ScanJob.Finding finding) {
        CodeFragment code = new CodeFragment();
        code.setFile(finding.file());
        code.setLine(finding.line());
        code.setCode(finding.code());
        return code;
    }

    private static Detector detector(ScanJob.Finding finding) {
        Detector detector = new Detector();
        detector.setName(finding.rule().name());
        return detector;
    }

    private static PropagationPath path(ScanJob.Finding finding) {
        PropagationPath path = new PropagationPath();
        path.getFragments().add(fragment(finding));
        return path;
    }

    private void diagnostic(Call call) throws IOException {
        ScanJob.Finding finding = finding(call);
        Diagnostic diagnostic = new Diagnostic(fragment(finding), finding.rule().id(), detector(finding));
        diagnostic.getPaths().add(path(finding));
        call.json(200, diagnostic);
    }

    /** A fix point at the finding; with global, one at each finding of its rule in the project. */
    private void bestfix(Call call) throws IOException {
        ScanJob.Finding finding = finding(call);
        List<ScanJob.Finding> points = List.of(finding);
        if (Boolean.parseBoolean(call.param("global"))) {
            points = service.project(call.param("pid")).findings().stream()
                    .filter(f -> f.rule().id().equals(finding.rule().id())).toList();
        }
        BestFix fix = new BestFix();
        fix.setSymptom(finding.rule().name() + " at " + finding.file() + ":" + finding.line());
        List<BestFixPoint> fixPoints = new ArrayList<>();
        for (ScanJob.Finding f : points) {
            BestFixPoint point = new BestFixPoint();
            point.setCode(fragment(f));
            point.setWeight(1);
            fixPoints.add(point);
        }
        fix.setFixPoints(fixPoints);
        call.json(200, fix);
    }

    /** The rule's remediation, if it gives one; an empty list otherwise. */
    private void remediations(Call call) throws IOException {
        ScanJob.Finding finding = finding(call);
        Remediations remediations = new Remediations();
        if (finding.rule().remediation() != null) {
            RemediationProposal proposal = new RemediationProposal();
            proposal.setDetector(detector(finding));
            proposal.getExamples().add(fragment(finding));
            Remediation remediation = new Remediation();
            remediation.setCountermeasure(finding.rule().remediation());
            remediation.setProposals(List.of(proposal));
            remediations.add(remediation);
        }
        call.json(200, remediations);
    }

    /** A rule of the project's repository (its selected one, else the default); 404 when unknown. */
    private void rule(Call call) throws IOException {
        ProjectState project = service.project(call.required("pid"));
        String id = call.required("rid");
        RuleRepository.Rule rule = service.rulesOf(project).rule(id)
                .orElseThrow(() -> new Call.Failure(404, "No rule " + id));
        ScanRuleDetails details = new ScanRuleDetails();
        details.setId(rule.id());
        details.setName(rule.name());
        details.setSeverity(rule.severity());
        details.setDescription(rule.description());
        call.json(200, details);
    }
}
