/*
 * Queries a project's issues and per-issue details over the shared HttpConnector. The private
 * request classes set the query parameters for each endpoint. findAll fetches everything in one
 * call, while find, findInFile and findInFiles all funnel into a private find that pages through
 * results 500 at a time and gathers them. The detail methods diagnostic, bestfix, remediations and
 * paths each send an IssueRequest and return an empty Optional or list on a non-success status,
 * whereas the search methods throw IllegalStateException.
 */
package com.dalvevia.scanner.api.issues;

import com.google.common.collect.ImmutableList;
import com.google.common.reflect.TypeToken;
import com.dalvevia.scanner.api.AbstractPageableRequest;
import com.dalvevia.scanner.api.AbstractRequest;
import com.dalvevia.scanner.api.AbstractRestService;
import com.dalvevia.scanner.api.PageableBody;
import com.dalvevia.scanner.http.HttpConnector;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import okhttp3.Request;
import okhttp3.Response;

public class IssuesService extends AbstractRestService {

	/**
	 * Shared request shape for the per-issue endpoints: only the path varies, and pid and issue
	 * are always set from the constructor.
	 */
	private static class IssueRequest extends AbstractRequest {
		public IssueRequest(String path, long projectId, String issue) {
	        super(path);
	        setProject(projectId);
	        setIssue(issue);
	    }
	    
	    public void setProject(long projectId) {
            setParameter("pid", Long.toString(projectId));
        }

        public void setIssue(String issue) {
            setParameter("issue", issue);
        }
	}
	
	/**
	 * Base for the paged search endpoints; it adds filtering parameters on top of the setSize and
	 * setPage paging used by the private find.
	 */
	private static abstract class AbstractFindIssuesRequest extends AbstractPageableRequest {
		protected AbstractFindIssuesRequest(String path) {
			super(path);
		}
		
		public void setProject(long projectId) {
			setParameter("pid", Long.toString(projectId));
		}
		
		public void setSeverities(String severities) {
			setParameter("severities", severities);
		}
		
		public void setRules(String rules) {
			setParameter("rules", rules);
		}
		
		public void setTags(String tags) {
			setParameter("tags", tags);
		}
		
		public void setWithHash(boolean withHash) {
			setParameter("withHash", Boolean.toString(withHash));
		}
	}
	
	private static final class FindIssuesRequest extends AbstractFindIssuesRequest {
		public FindIssuesRequest() {
		    super("api/issues/search");
		}
		
		public void setFilter(String filter) {
			setParameter("filter", filter);
		}
    }
	
	private static final class FindAllIssuesRequest extends AbstractRequest {
		public FindAllIssuesRequest() {
		    super("api/issues/all");
		}
		
		public void setProject(long projectId) {
			setParameter("pid", Long.toString(projectId));
		}
		
		public void setWithHash(boolean withHash) {
			setParameter("withHash", Boolean.toString(withHash));
		}
		
		public void setMinBelief(int minBelief) {
			setParameter("minBelief", Integer.toString(minBelief));
		}
    }
	
	private static final class FindIssuesInFileRequest extends AbstractFindIssuesRequest {
		public FindIssuesInFileRequest(String filePath) {
		    super("api/issues/searchInFile");
		    setParameter("file", filePath);
		}
    }
	
	private static final class FindIssuesInFilesRequest extends AbstractFindIssuesRequest {
		public FindIssuesInFilesRequest(List<String> filePaths) {
			super("api/issues/searchInFiles");
			// Paths are joined into one comma-separated value, so the list [a.java, b.java]
			// becomes "a.java,b.java".
			setParameter("files", String.join(",", filePaths));
		}
	}
	
	public IssuesService(HttpConnector connector) {
		super(connector);
	}
	
	/**
	 * Unlike the search methods, this sends a single request with no paging and throws
	 * IllegalStateException on a failed status; minBelief is sent as a decimal string.
	 */
	public List<Issue> findAll(long project, boolean withHash, int minBelief) {
		FindAllIssuesRequest issuesRequest = new FindAllIssuesRequest();
		issuesRequest.setMinBelief(minBelief);
		issuesRequest.setProject(project);
		issuesRequest.setWithHash(withHash);
		
		try (Response response = connector.call(get(issuesRequest).build())) {
			if (response.isSuccessful()) {
				Type type = new TypeToken<List<Issue>>(){}.getType();
				return body(response, type);
			} else {
				throw new IllegalStateException("Call to API failed with status code " + response.code());
			}
		}
	}
	
	/**
	 * Null arguments are simply not sent as parameters; filter applies only to this general search
	 * endpoint.
	 */
	public List<Issue> find(long project, @Nullable String severities, @Nullable String rules, @Nullable String tags, boolean withHash, @Nullable String filter) {
		FindIssuesRequest issuesRequest = new FindIssuesRequest();
		if(filter != null) {
			issuesRequest.setFilter(filter);
		}
		return find(issuesRequest, project, severities, rules, tags, withHash);
	}
	
	public List<Issue> findInFile(long project, @Nullable String severities, @Nullable String rules, @Nullable String tags, boolean withHash, String filePath) {
		FindIssuesInFileRequest issuesRequest = new FindIssuesInFileRequest(filePath);
		return find(issuesRequest, project, severities, rules, tags, withHash);
	}
	
	public List<Issue> findInFiles(long project, @Nullable String severities, @Nullable String rules, @Nullable String tags, boolean withHash, List<String> filePaths) {
		FindIssuesInFilesRequest issuesRequest = new FindIssuesInFilesRequest(filePaths);
		return find(issuesRequest, project, severities, rules, tags, withHash);
	}

	/**
	 * Shared paging loop: it sets the common parameters once, then requests page after page,
	 * taking each next page number from the last response, until the server marks a page as last.
	 */
	private List<Issue> find(AbstractFindIssuesRequest issuesRequest, long project, String severities, String rules, String tags, boolean withHash) {
		issuesRequest.setProject(project);
		if(severities != null) {
			issuesRequest.setSeverities(severities);
		}
		if(rules != null) {
			issuesRequest.setRules(rules);
		}
		if(tags != null) {
			issuesRequest.setTags(tags);
		}
		issuesRequest.setWithHash(withHash);
		issuesRequest.setSize(500);
		

		boolean finished = false;
		List<Issue> issues = new ArrayList<>();
		do {
			// The GET is rebuilt on every pass so it picks up the page number set at the end of
			// the previous pass.
			Request getRequest = get(issuesRequest).build();
			
			Request request;
			if (issuesRequest instanceof FindIssuesInFilesRequest) {
				// File paths go in the query; fall back to a form POST when the URL gets too long
				String getURL = getRequest.url().toString();
				// The 2000-character threshold is measured on the full GET URL, including every
				// query parameter; a longer URL switches to a form POST built from the same
				// request object.
				if(getURL.length() > 2000) {
					request = postForm(issuesRequest).build();
				} else {
					request = getRequest;	
				}
			} else {
				request = getRequest;
			}

			try (Response response = connector.call(request)) {
				if (response.isSuccessful()) {
					Type type = new TypeToken<PageableBody<Issue>>(){}.getType();
					PageableBody<Issue> pageable = body(response, type);
					finished = pageable.isLast();
					// A single-page result, both first and last, returns the server's list
					// directly and skips the copy into issues.
					if(pageable.isFirst() && pageable.isLast()) {
						return pageable.getContent();
					} else {
						issues.addAll(pageable.getContent());
						// The next page number comes from the response rather than a local
						// counter: if the response reports page 2, the next request asks for page
						// 3.
						issuesRequest.setPage(pageable.getNumber() + 1);
					}
				} else {
					// Any failed page aborts the whole search with an exception, and the pages
					// already gathered are discarded.
					throw new IllegalStateException("Call to API failed with status code " + response.code());
				}
			}
		} while (!finished);
		return issues;
	}
	
	public Optional<Diagnostic> diagnostic(long project, String issue) {
		Request request = get(new IssueRequest("api/issues/diagnostic", project, issue)).build();
    	try (Response response = connector.call(request)) {
    		if (response.isSuccessful()) {
    			Diagnostic diag = body(response, Diagnostic.class);
    			// A body without a rule is treated as no diagnostic and yields empty.
    			if (diag.getRule()!=null) {
    				return Optional.of(diag);
    			}
    		}
    	}	
    	return Optional.empty();
	}
	
	public Optional<BestFix> bestfix(long project, String issue, boolean global) {
		IssueRequest ir = new IssueRequest("api/issues/bestfix", project, issue);
		// global is the only extra parameter among the detail endpoints and is sent as "true" or
		// "false".
		ir.setParameter("global", Boolean.toString(global));
		Request request = get(ir).build();
    	try (Response response = connector.call(request)) {
    		if (response.isSuccessful()) {
    			BestFix bestFix = body(response, BestFix.class);
    			return Optional.of(bestFix);
    		}
    	}	
    	return Optional.empty();
	}
	
	public Optional<Remediations> remediations(long project, String issue) {
    	Request request = get(new IssueRequest("api/issues/remediations", project, issue)).build();
    	try (Response response = connector.call(request)) {
    		if (response.isSuccessful()) {
    			Remediations remediations = body(response, Remediations.class);
    			// An empty remediation list is reported as an empty Optional rather than as an
    			// empty Remediations object.
    			if (!remediations.getRemediations().isEmpty()) {
    				return Optional.of(remediations);
    			}
    		}
    	}	
    	return Optional.empty();
	}
	
	public List<PropagationPath> paths(long project, String issue) {
    	Request request = get(new IssueRequest("api/issues/paths", project, issue)).build();
    	try (Response response = connector.call(request)) {
    		if (response.isSuccessful()) {
    			Type type = new TypeToken<List<PropagationPath>>(){}.getType();
    			return body(response, type);
    		}
    	}	
    	// On failure this returns an empty immutable list, so callers cannot add to it.
    	return ImmutableList.of();
	}
	
	
}
