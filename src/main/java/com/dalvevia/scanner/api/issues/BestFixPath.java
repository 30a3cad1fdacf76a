/*
 * Ties a relation id to a propagation path and tracks the ids of related edges and vertices in two
 * mutable sets.
 */
package com.dalvevia.scanner.api.issues;

import java.util.HashSet;
import java.util.Set;

public class BestFixPath {
    private final Long relationId;

    private final PropagationPath path;
    private final Set<Long> relatedEdges;

    private final Set<Long> relatedVertices;

    public BestFixPath(Long relationId, PropagationPath path) {
        this.relationId = relationId;
        this.path = path;
        // Both sets start empty and are handed out by the getters without copying, so callers fill
        // them through getRelatedEdges and getRelatedVertices.
        relatedEdges = new HashSet<>();
        relatedVertices = new HashSet<>();
    }

    public Set<Long> getRelatedEdges() {
        return relatedEdges;
    }

    public Set<Long> getRelatedVertices() {
        return relatedVertices;
    }

    public PropagationPath getPath() {
        return path;
    }

    public Long getRelationId() {
        return relationId;
    }


}
